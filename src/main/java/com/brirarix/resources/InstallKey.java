/*
 * Creates, stores and returns a 64-byte random install key as Base64, kept on disk encrypted with
 * an RSA key pair held in the Android keystore. The one method serializes callers with the class
 * monitor and an exclusive file lock. On first use it creates the keystore pair and then the
 * encrypted key file. Every successful call reads that file back, decrypts it and returns the key.
 */
package com.brirarix.resources;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.channels.FileLock;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class InstallKey {
    private static final String ALIAS = "rtl.resource.cache.v2";

    /**
     * The synchronized modifier covers threads in this process, and the lock on key.lock covers
     * other processes using the same directory.
     */
    public static synchronized String load(Context context) throws Exception {
        File dir = new File(context.getNoBackupFilesDir(), "rtl-resource-key");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Resource key directory unavailable");
        File encrypted = new File(dir, "install.key");
        try (RandomAccessFile lock = new RandomAccessFile(new File(dir, "key.lock"), "rw");
             FileLock ignored = lock.getChannel().lock()) {
            KeyStore platform = KeyStore.getInstance("AndroidKeyStore");
            platform.load(null);
            if (!platform.containsAlias(ALIAS)) {
                // A new key pair could not decrypt a key file written under the old one, so a
                // missing alias with an existing file throws rather than replacing the key.
                if (encrypted.exists())
                    throw new KeyStoreException("Existing resource key is inaccessible");
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 50);
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore");
                generator.initialize(new KeyPairGeneratorSpec.Builder(
                        context.getApplicationContext())
                        .setAlias(ALIAS)
                        .setKeySize(2048)
                        .setSubject(new X500Principal("CN=RTL Resources"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(new Date())
                        .setEndDate(end.getTime())
                        .build());
                generator.generateKeyPair();
            }
            // The random install key is stored on disk wrapped with the keystore RSA key.
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            if (!encrypted.exists()) {
                // A 2048-bit key with PKCS#1 v1.5 padding can encrypt up to 245 bytes, so these 64
                // bytes fit in one block.
                byte[] raw = new byte[64];
                try {
                    new SecureRandom().nextBytes(raw);
                    // Writing to a temporary file in the same directory, syncing it, then renaming
                    // it means install.key only ever appears complete.
                    File temporary = File.createTempFile("install-", ".tmp", dir);
                    try {
                        rsa.init(Cipher.ENCRYPT_MODE,
                                platform.getCertificate(ALIAS).getPublicKey());
                        byte[] wrapped = rsa.doFinal(raw);
                        try (FileOutputStream out = new FileOutputStream(temporary)) {
                            out.write(wrapped);
                            out.getFD().sync();
                        }
                        if (!temporary.renameTo(encrypted))
                            throw new IOException("Cannot save resource key");
                    } finally {
                        // After a successful rename the temporary file is gone, so this only
                        // removes leftovers from a failed write.
                        if (temporary.exists()) temporary.delete();
                    }
                } finally {
                    Arrays.fill(raw, (byte) 0);
                }
            }
            // A 2048-bit RSA ciphertext is exactly 256 bytes, so any other size is rejected before
            // decryption.
            if (encrypted.length() != 256)
                throw new IOException("Invalid resource key");
            byte[] wrapped = new byte[256];
            try (DataInputStream in = new DataInputStream(new FileInputStream(encrypted))) {
                in.readFully(wrapped);
            }
            rsa.init(Cipher.DECRYPT_MODE, platform.getKey(ALIAS, null));
            byte[] raw = rsa.doFinal(wrapped);
            try {
                if (raw.length != 64) throw new IOException("Invalid resource key length");
                return Base64.encodeToString(raw, Base64.NO_WRAP);
            } finally {
                // Zeroes the decrypted bytes once the Base64 string has been built or the length
                // check has failed.
                Arrays.fill(raw, (byte) 0);
            }
        }
    }
}
