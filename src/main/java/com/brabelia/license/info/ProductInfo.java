/*
 * Holds a product name as an immutable value; createSample picks the name from License.PRODUCTS by
 * kind.
 */
package com.brabelia.license.info;

/**
 * The product that a license document is issued for.
 */
public class ProductInfo {

    private final String productName;

    public ProductInfo(String productName) {
        this.productName = productName;
    }

    public static ProductInfo createSample(int kind) {
        // The modulo wraps kind into the array, e.g. kind 7 with three products gives index 1.
        return new ProductInfo(License.PRODUCTS[kind % License.PRODUCTS.length]);
    }

    public String getProductName() {
        return this.productName;
    }

    public String toString() {
        return "Product: " + this.productName; //$NON-NLS-1$
    }
}
