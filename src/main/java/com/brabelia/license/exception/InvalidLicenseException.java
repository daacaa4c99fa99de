package com.brabelia.license.exception;

import com.brabelia.license.Messages;

/**
 * Thrown when a product and version are licensed, but no license grants them now: expired, not
 * yet effective, too few units, no match for a type or IP address, or a rejected system id.
 */
public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String product, String version, String message) {
        super(message);
    }

    /**
     * @param daysToExpiration the days to expiration of the best license: negative when it has
     * expired, <code>Integer.MIN_VALUE</code> when none has become effective yet
     */
    public InvalidLicenseException(String product, String version, int daysToExpiration) {
        super(Messages.getString("ProductLicenses.BrabeLia_license_for_product") + product //$NON-NLS-1$
              + Messages.getString("ProductLicenses.version") + version + status(daysToExpiration)); //$NON-NLS-1$
    }

    private static String status(int days) {
        if (days == Integer.MIN_VALUE) {
            return Messages.getString("ProductLicenses.has_not_yet_become_effective"); //$NON-NLS-1$
        } else if (days == -1) {
            return Messages.getString("ProductLicenses.expired_1_day_ago"); //$NON-NLS-1$
        }
        return Messages.getString("ProductLicenses.expired") + (-days) + Messages.getString("ProductLicenses.days_ago"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
