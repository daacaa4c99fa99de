package com.brabelia.license.info;

/**
 * An IP address, as text.
 */
public class IpAddress {

    private String address;

    public IpAddress(String address) {
        this.address = address;
    }

    /** @return an address of the range kept for documentation (192.0.2.0/24) */
    public static IpAddress createSample(int kind) {
        return new IpAddress("192.0.2." + (kind % 254 + 1)); //$NON-NLS-1$
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String toString() {
        return this.address;
    }
}
