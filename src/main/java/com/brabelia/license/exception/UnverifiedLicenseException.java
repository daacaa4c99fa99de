package com.brabelia.license.exception;

/**
 * Thrown when a product is checked before a license was loaded and verified.
 */
public class UnverifiedLicenseException extends Exception {

    public UnverifiedLicenseException(String message) {
        super(message);
    }
}
