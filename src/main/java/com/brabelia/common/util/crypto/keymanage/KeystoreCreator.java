package com.brabelia.common.util.crypto.keymanage;

import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.CryptoUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * Creates a keystore (PKCS12) holding one newly generated AES key.
 */
public class KeystoreCreator {

    /**
     * Writes a new keystore holding a generated 128-bit AES key, protected by the password.
     * @param path the keystore file; its folder is created when missing
     * @param password the password of the keystore and of the key
     * @param alias the alias of the key
     * @param seedLength the number of fresh seed bytes that the key's random source is seeded
     *        with
     */
    public static void createKeyStore(String path, char[] password, String alias, int seedLength) throws CryptoException {
        try {
            SecureRandom random = new SecureRandom();
            random.setSeed(random.generateSeed(seedLength));
            KeyGenerator generator = KeyGenerator.getInstance(CryptoUtil.KEY_ALGORITHM);
            generator.init(128, random);

            KeyStore store = KeyStore.getInstance(CryptoUtil.KEYSTORE_TYPE);
            store.load(null, password);
            store.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()),
                           new KeyStore.PasswordProtection(password));

            File file = new File(path);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                store.store(out, password);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new CryptoException(DQPToolsPlugin.UTIL.getString("KeystoreCreator.cannot_create", path, e.getMessage()), e); //$NON-NLS-1$
        }
    }
}
