package com.brabelia.license.exception;

import com.brabelia.license.Messages;

/**
 * Thrown when the license holds no license for a product, or for a version of it.
 */
public class UnlicensedProductException extends Exception {

    public UnlicensedProductException(String product) {
        super(Messages.getString("UnlicensedProductException.product", product)); //$NON-NLS-1$
    }

    public UnlicensedProductException(String product, String version) {
        super(Messages.getString("UnlicensedProductException.productVersion", product, version)); //$NON-NLS-1$
    }
}
