package com.brabelia.common.util.crypto;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;

/**
 * Opens the shell's keystore with the password stored in mm.properties and checks its key. The
 * keystore is the <code>.keystore</code> file in the <code>lib</code> folder beside the file named
 * by the system property <code>mm.properties</code>, where the shell creates it.
 */
public class PasswordCryptoFactory {

    /** The alias of the key in the keystore. */
    public static final String KEY_ALIAS = "encrypt"; //$NON-NLS-1$

    /**
     * Recovers the keystore password from its protected form ({@link CryptoFactory#encrypt(char[])}),
     * opens the keystore with it and loads its key.
     * @throws CryptoException when the password cannot be recovered or does not open the keystore
     */
    public static synchronized void init(char[] protectedPassword) throws CryptoException {
        char[] password = CryptoFactory.recover(protectedPassword);
        File keystoreFile = findKeystore();
        try {
            KeyStore store = KeyStore.getInstance(CryptoUtil.KEYSTORE_TYPE);
            InputStream in = new FileInputStream(keystoreFile);
            try {
                store.load(in, password);
            } finally {
                in.close();
            }
            Key found = store.getKey(KEY_ALIAS, password);
            if (found == null) {
                throw new CryptoException(DQPToolsPlugin.UTIL.getString("PasswordCryptoFactory.no_key", keystoreFile, KEY_ALIAS)); //$NON-NLS-1$
            }
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException(DQPToolsPlugin.UTIL.getString("PasswordCryptoFactory.cannot_open", keystoreFile, e.getMessage()), e); //$NON-NLS-1$
        } finally {
            java.util.Arrays.fill(password, ' ');
        }
    }

    private static File findKeystore() throws CryptoException {
        String properties = System.getProperty("mm.properties"); //$NON-NLS-1$
        if (properties != null) {
            File[] files = new File(new File(properties).getAbsoluteFile().getParentFile(), "lib").listFiles(); //$NON-NLS-1$
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".keystore")) { //$NON-NLS-1$
                    return files[i];
                }
            }
        }
        throw new CryptoException(DQPToolsPlugin.UTIL.getString("PasswordCryptoFactory.no_keystore", properties)); //$NON-NLS-1$
    }
}
