/*
 * Tests InstallKey.load against the in-memory keystore provider: repeated loads agree, and a chain
 * of damaged states each fails with its own message, each state built on the one the previous step
 * left.
 */
package com.brirarix.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;

import keystore.AndroidKeyStoreStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallKeyTest {
    static { Security.addProvider(new AndroidKeyStoreStandIn()); }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void loadKeepsOneKey() throws Exception {
        String key = InstallKey.load(context);
        assertEquals(key, InstallKey.load(context));
        // A valid key is Base64 text that decodes to 64 bytes.
        assertEquals(64, Base64.getDecoder().decode(key).length);
    }

    @Test public void errorPathsThrow() throws Exception {
        File dir = new File(context.getNoBackupFilesDir(), "rtl-resource-key");
        File file = new File(dir, "install.key");
        // A plain file where the key directory belongs makes load fail.
        dir.createNewFile();
        fails("Resource key directory unavailable");
        dir.delete();
        // This load writes a valid key file and its alias, which the next steps damage.
        InstallKey.load(context);
        Files.write(file.toPath(), new byte[255]);
        fails("Invalid resource key");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, store.getCertificate("rtl.resource.cache.v2").getPublicKey());
        // This file decrypts with the stored key but holds 32 bytes, not 64.
        Files.write(file.toPath(), rsa.doFinal(new byte[32]));
        fails("Invalid resource key length");
        // With the alias gone but the file kept, the key can no longer be read.
        store.deleteEntry("rtl.resource.cache.v2");
        fails("Existing resource key is inaccessible");
    }

    private void fails(String message) {
        assertEquals(message, assertThrows(Exception.class, () -> InstallKey.load(context)).getMessage());
    }
}
