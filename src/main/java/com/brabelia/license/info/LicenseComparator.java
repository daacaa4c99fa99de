package com.brabelia.license.info;

import java.util.Comparator;

/**
 * Orders licenses by product, version, expiration date and UUID, so that two licenses are equal
 * only when they have the same UUID.
 */
public class LicenseComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        License l1 = (License) o1;
        License l2 = (License) o2;
        int result = l1.getProduct().compareTo(l2.getProduct());
        if (result == 0) {
            result = l1.getVersion().compareTo(l2.getVersion());
        }
        if (result == 0) {
            result = l1.getExpirationDate().compareTo(l2.getExpirationDate());
        }
        return result != 0 ? result : l1.getUuid().compareTo(l2.getUuid());
    }
}
