package com.brabelia.license;

import com.brabelia.license.info.License;
import com.brabelia.license.info.License2;

/**
 * The license document together with the license in it that was found for a product and version.
 */
public class LicenseDescriptor {

    private final License2 license;
    private final License detail;

    public LicenseDescriptor(License2 license, License detail) {
        this.license = license;
        this.detail = detail;
    }
}
