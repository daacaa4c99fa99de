package com.brabelia.license.exception;

/**
 * Thrown when a license can't be read, or its signature can't be verified with the certificate.
 */
public class LicenseVerificationException extends Exception {

    public LicenseVerificationException(String message) {
        super(message);
    }

    public LicenseVerificationException(Throwable cause, String message) {
        super(message, cause);
    }
}
