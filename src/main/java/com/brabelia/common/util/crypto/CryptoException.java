package com.brabelia.common.util.crypto;

/**
 * A failure of the crypto classes: a missing algorithm, a keystore that cannot be written or
 * opened, or a protected password that cannot be recovered.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
