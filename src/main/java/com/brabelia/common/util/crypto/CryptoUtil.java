package com.brabelia.common.util.crypto;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;

/**
 * Checks the JCE provider that the crypto classes use.
 */
public class CryptoUtil {

    /** The algorithm of the keys kept in the keystore. */
    public static final String KEY_ALGORITHM = "AES"; //$NON-NLS-1$
    /** The cipher of the password protection. */
    public static final String CIPHER = "AES/GCM/NoPadding"; //$NON-NLS-1$
    /** The derivation of the application key. */
    public static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256"; //$NON-NLS-1$
    /** The keystore type. */
    public static final String KEYSTORE_TYPE = "PKCS12"; //$NON-NLS-1$

    /**
     * Makes sure that the installed JCE providers offer every algorithm that the crypto classes
     * use.
     * @throws CryptoException naming the first algorithm that is missing
     */
    public static void initJCEProvider() throws CryptoException {
        String algorithm = null;
        try {
            algorithm = KEY_ALGORITHM;
            KeyGenerator.getInstance(KEY_ALGORITHM);
            algorithm = CIPHER;
            Cipher.getInstance(CIPHER);
            algorithm = KEY_DERIVATION;
            SecretKeyFactory.getInstance(KEY_DERIVATION);
            algorithm = KEYSTORE_TYPE;
            KeyStore.getInstance(KEYSTORE_TYPE);
        } catch (Exception e) {
            throw new CryptoException("The JCE provider lacks " + algorithm, e); //$NON-NLS-1$
        }
    }
}
