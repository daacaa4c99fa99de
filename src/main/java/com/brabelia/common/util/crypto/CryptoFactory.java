package com.brabelia.common.util.crypto;

import com.brabelia.dqp.tools.DQPToolsPlugin;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the keystore password that is stored in mm.properties: {@link #encrypt(char[])} encrypts
 * it with AES/GCM under a fixed application key (derived with PBKDF2 from a fixed phrase) and
 * returns Base64 text; {@link PasswordCryptoFactory#init(char[])} recovers it.
 */
public class CryptoFactory {

    private static final char[] APPLICATION_PHRASE = "brabelia.security.password.PasswordKeyStore".toCharArray(); //$NON-NLS-1$
    private static final byte[] APPLICATION_SALT = "brabelia.mmshell".getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$
    private static final int ITERATIONS = 10000;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecretKey getApplicationKey() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(CryptoUtil.KEY_DERIVATION);
        byte[] key = factory.generateSecret(new PBEKeySpec(APPLICATION_PHRASE, APPLICATION_SALT, ITERATIONS, 128)).getEncoded();
        return new SecretKeySpec(key, CryptoUtil.KEY_ALGORITHM);
    }

    /**
     * Protects a password for storing as text.
     * @return the protected password: Base64 of the IV and the encrypted password
     */
    public static char[] encrypt(char[] password) throws CryptoException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CryptoUtil.CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getApplicationKey(), new GCMParameterSpec(TAG_BITS, iv));
            ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
            byte[] plainBytes = Arrays.copyOf(plain.array(), plain.limit());
            byte[] encrypted = cipher.doFinal(plainBytes);
            Arrays.fill(plainBytes, (byte) 0);
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(stored).toCharArray();
        } catch (Exception e) {
            throw new CryptoException(DQPToolsPlugin.UTIL.getString("CryptoFactory.cannot_protect"), e); //$NON-NLS-1$
        }
    }

    /**
     * Recovers a password protected by {@link #encrypt(char[])}.
     * @throws CryptoException when the text is not a password protected by encrypt
     */
    static char[] recover(char[] protectedPassword) throws CryptoException {
        try {
            byte[] stored = Base64.getDecoder().decode(new String(protectedPassword).trim());
            Cipher cipher = Cipher.getInstance(CryptoUtil.CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getApplicationKey(), new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            char[] password = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain)).toString().toCharArray();
            Arrays.fill(plain, (byte) 0);
            return password;
        } catch (Exception e) {
            throw new CryptoException(DQPToolsPlugin.UTIL.getString("CryptoFactory.invalid_stored_password"), e); //$NON-NLS-1$
        }
    }
}
