/*
 * Tests pre-shared-key contexts in local mode, where the encryption key and MAC key are passed in
 * encrypted under a master key held by the hardware module. setUpModule makes fixed master,
 * encryption and MAC keys, writes a PKCS12 key file per module user, and points the module session
 * at that directory. CryptexRemoteModeTest calls it as well. underMaster produces the encrypted
 * key strings the contexts take. setUp must run setUpModule before restarting the library in local
 * mode.
 */
package com.netflix.cryptexclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ingrian.security.nae.NAESession;
import com.netflix.config.NetflixConfiguration;
import com.netflix.cryptexclient.localclient.LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.library.NFLibraryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pre-shared-key contexts in local mode: their keys arrive encrypted under a key that only the
 * hardware security module holds (here the software stand-in, keyed by a PKCS12 file per user).
 */
public class HardwareModuleKeysTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * 16-byte AES master key, filled by setUpModule and used by underMaster.
     */
    static final byte[] MASTER = new byte[16];
    /**
     * 16-byte encryption key, which matches the AES_128 cipher spec the tests use.
     */
    static final byte[] KPE = new byte[16];
    /**
     * 32-byte MAC key for HMAC_SHA_256.
     */
    static final byte[] KPH = new byte[32];

    @BeforeClass
    public static void setUp() throws Exception {
        setUpModule(dir.getRoot());
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.localMode", "true");
        // Restarting the library makes the manager start in local mode, with the module property
        // already set.
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        NFLibraryManager.initLibrary(CryptexClientManager.class);
    }

    /** Keys of the hardware-module stand-in: the same master key for users hsmuser and otheruser. */
    static void setUpModule(File root) throws Exception {
        // Fixed seeds 5, 6 and 7 give the same bytes on every call, so a second call from another
        // test class writes the same keys again.
        new java.util.Random(5).nextBytes(MASTER);
        new java.util.Random(6).nextBytes(KPE);
        new java.util.Random(7).nextBytes(KPH);
        // One secret-key entry, "psk-master", protected by the module password; the same keystore
        // is written once for each user file.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setEntry("psk-master", new KeyStore.SecretKeyEntry(new SecretKeySpec(MASTER, "AES")),
                new KeyStore.PasswordProtection("hsm-secret".toCharArray()));
        for (String user : new String[] { "hsmuser", "otheruser" }) {
            FileOutputStream out = new FileOutputStream(new File(root, user + ".p12"));
            ks.store(out, "hsm-secret".toCharArray());
            out.close();
        }
        // Points the module session at the directory that holds the per-user .p12 files.
        System.setProperty(NAESession.KEYSTORE_DIR_PROPERTY, root.getPath());
        NetflixConfiguration.getConfigInstance().setProperty("netflix.cryptexclient.usingIngrian", "true");
    }

    /**
     * Encrypts key with AES in ECB mode under MASTER and returns it in base64; with PKCS5 padding
     * a 16-byte KPE becomes 32 bytes and a 32-byte KPH becomes 48 bytes.
     */
    static String underMaster(byte[] key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MASTER, "AES"));
        return CryptexB64.encode(c.doFinal(key));
    }

    @AfterClass
    public static void stopLibrary() throws Exception {
        NFLibraryManager.shutdownLibrary(CryptexClientManager.class);
        // Clears the module property that setUpModule set.
        NetflixConfiguration.getConfigInstance().clearProperty("netflix.cryptexclient.usingIngrian");
    }

    @Test
    public void preSharedKeyContextThroughTheModule() throws Exception {
        IClientCryptoContext a = CryptexClientFactory.getPreSharedKeyContext("psk-master", CipherSpec.AES_128_CBC_PKCS5,
                underMaster(KPE), MacSpec.HMAC_SHA_256, underMaster(KPH), 5, "hsmuser", "hsm-secret");
        byte[] data = "device message".getBytes("UTF-8");
        byte[] encrypted = a.encrypt(data);
        // the key the module decrypted is KPE: a context given KPE itself reads the cipher text
        IClientCryptoContext b = new LocalPreDecryptedPreSharedKeyContextEncryptDecryptOnlyImpl("psk-master",
                CipherSpec.AES_128_CBC_PKCS5, "", MacSpec.HMAC_SHA_256, "", 5, "hsmuser", "hsm-secret", KPE);
        assertArrayEquals(data, b.decrypt(encrypted));
        assertTrue(a.verify(data, a.getMac(data)));
    }

    @Test
    public void wrongModulePasswordIsRefused() throws Exception {
        try {
            // The file for otheruser exists and holds the same master key, so the refusal comes
            // from the password alone.
            CryptexClientFactory.getPreSharedKeyContext("psk-master", CipherSpec.AES_128_CBC_PKCS5,
                    underMaster(KPE), MacSpec.HMAC_SHA_256, underMaster(KPH), 5, "otheruser", "wrong");
            fail("module session opened with a wrong password");
        } catch (CryptexClientException expected) {
        }
    }
}
