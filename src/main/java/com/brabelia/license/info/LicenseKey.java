package com.brabelia.license.info;

/**
 * The key of a license document: the id of the system that the license is issued for.
 */
public class LicenseKey {

    private final String systemId;

    public LicenseKey(String systemId) {
        this.systemId = systemId;
    }

    public static LicenseKey createSample(int kind) {
        return new LicenseKey("sample-system-" + kind); //$NON-NLS-1$
    }

    public String getSystemId() {
        return this.systemId;
    }

    public String toString() {
        return "Key: system id " + this.systemId; //$NON-NLS-1$
    }
}
