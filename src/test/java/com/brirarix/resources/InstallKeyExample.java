/*
 * Prints two successive InstallKey.load results for the Robolectric application so they can be
 * compared by eye.
 */
package com.brirarix.resources;

import java.security.Security;

import keystore.AndroidKeyStoreStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example: registers the keystore stand-in, then loads the install key twice. */
@RunWith(RobolectricTestRunner.class)
public class InstallKeyExample {
    @Test public void run() throws Exception {
        // Registered before the first load so that lookups of the AndroidKeyStore type find this
        // in-memory provider.
        Security.addProvider(new AndroidKeyStoreStandIn());
        System.out.println(InstallKey.load(RuntimeEnvironment.getApplication()));
        System.out.println(InstallKey.load(RuntimeEnvironment.getApplication()));
    }
}
