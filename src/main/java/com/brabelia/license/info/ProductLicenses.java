package com.brabelia.license.info;

import com.brabelia.license.exception.InvalidLicenseException;
import com.brabelia.license.exception.UnlicensedProductException;
import com.brabelia.license.Messages;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;

/**
 * Represents a set of license for multiple products.  Each product can 
 * be licensed one or more times.  The set object
 * provides the ability to validate against the entire set of licenses or the 
 * licenses for a specific product/version.
 */
public class ProductLicenses {

    // Number of days before expiration when we start to issue warnings
    private final static int EXPIRY_WINDOW_DAYS = 10;
    
    /**
     * The comparator used to order product licenses. 
     */
    public static final LicenseComparator LICENSE_ORDER = new LicenseComparator();

    // Indicates whether the expiration notice has been shown since the
    // vm was started.
    static private boolean expiryNoticeShown = false;
    
    /**
     * Map of product licenses keyed by UUID.
     */
    Map licenses = new TreeMap();

    /**
     * Return the number of licenses in this object.
     */
    public int licenseCount() {
        return this.licenses.size();
    }

    /**
     * Get the License with the given UUID from this set.
     * @param uuid the UUID of the license being queried; non-null
     * @return the license, or null if no license matching the UUID was found.
     */
    public License getLicense(String uuid) {
        return (License) this.licenses.get(uuid);
    }

    /**
     * Add a License to this set.
     * @param license the license to add; may not be null
     */
    public void addLicense( License license ) {
        // Keyed by UUID, so adding a license with an existing UUID replaces the earlier one rather
        // than adding a second entry.
        this.licenses.put( license.getUuid(), license );
    }

    /**
     * Return an iterator over all licenses.
     * @return an Iterator
     */
    public Iterator licenseIterator() {
        return sortedLicenses().iterator();
    }

    /**
     * Reset value indicating whether the expiry notice has been shown.
     */
    public static void resetExpiryNotice() {
        expiryNoticeShown = false;
    }

    /**
     * Return all of the licenses contained in this set in
     * the order given by LICENSE_ORDER
     * @return a Set of Licenses
     */
    public Set sortedLicenses() {
        // The TreeSet uses LICENSE_ORDER, so licenses that the comparator considers equal collapse
        // into one element, even if their UUIDs differ.
        SortedSet s = new TreeSet(LICENSE_ORDER);            
        Iterator it = this.licenses.entrySet().iterator();

        while ( it.hasNext() ) {
            Map.Entry entry = (Map.Entry) it.next();
            s.add(entry.getValue());
        }

        return s;
    }

    /**
     * Return all of the licenses for a specific product name regardless of version.
     * @param product the name of the product; may not be null
     * @return a Set of Licenses
     * @throws IllegalArgumentException if the product is null or zero length.
     * @throws UnlicensedProductException if the product was not found.
     */
    public Set getLicensesForProduct( String product ) throws UnlicensedProductException {
        if ( product == null || product.length() == 0 ) {
            throw new IllegalArgumentException( Messages.getString("ERR.003.016.0032") );
        }

        SortedSet s = new TreeSet(LICENSE_ORDER);            
        Iterator it = this.licenses.entrySet().iterator();

        while ( it.hasNext() ) {
            Map.Entry entry = (Map.Entry) it.next();
            License license = (License) entry.getValue();
            
            if (license.getProduct().equals(product)) {
                s.add(license);
            }
        }

        // An empty result is reported as UnlicensedProductException rather than as an empty set,
        // so callers never receive an empty set.
        if (s.size() == 0) {
            throw new UnlicensedProductException(product);
        }
        
        return s;
    }

    /**
     * Return all of the licenses for a specific product name and version.
     * @param product the name of the product; may not be null
     * @param version the version of the product; may not be null
     * @return a Set of Licenses
     * @throws IllegalArgumentException if the product or version is null or zero length.
     * @throws UnlicensedProductException if the product was not found.
     */
    public Set getLicensesForProductVersion( String product, String version ) throws UnlicensedProductException {
        if ( product == null || product.length() == 0 ) {
            throw new IllegalArgumentException( Messages.getString("ERR.003.016.0032") );
        }
        if ( version == null || version.length() == 0 ) {
            throw new IllegalArgumentException( Messages.getString("ERR.003.016.0033") );
        }

        SortedSet s = new TreeSet(LICENSE_ORDER);            
        Iterator it = this.licenses.entrySet().iterator();

        while ( it.hasNext() ) {
            Map.Entry entry = (Map.Entry) it.next();
            License license = (License) entry.getValue();
            
            String licProd = license.getProduct();
            
            if (licProd.equals(product)) {
                // The argument order matters: the requested version is the concrete one and the
                // license's version is the pattern. A requested "2.*" therefore throws rather than
                // matching.
                if (matchesVersion(version, license.getVersion())) {
                    s.add(license);
                }
            }
        }

        if (s.size() == 0) {
            throw new UnlicensedProductException(product, version);
        }
        
        return s;
    }

    /** 
     * Gets a sorted set of licenses for the given product name/version
     * that has the given type and effective for the given IP address.
     * Throws InvalidLicenseException if there are licenses matching the product name/version,
     * but none matching the type/IP address.
     * 
     * @throws InvalidLicenseException 
     */
    public Set getLicensesMatching(String productName, String productVersion, 
                                            String type, String ipAddress) 
    throws UnlicensedProductException, InvalidLicenseException {

        SortedSet s = new TreeSet(LICENSE_ORDER);
        
        // Throws UnlicensedProductException before any filtering when no license matches the
        // product and version. The InvalidLicenseException below therefore always means that the
        // type or IP filter removed every license.
        Set productLicenses = getLicensesForProductVersion(productName, productVersion);
        Iterator iter = productLicenses.iterator();
        
        while (iter.hasNext()) {
            License license = (License) iter.next();

            // Check type if it's non-null

            if (type == null || license.getType().equalsIgnoreCase(type)) {
                // Check IP address if it's non-null
                if (ipAddress == null || license.matchesIp(ipAddress)) {
                    // A null type or null ipAddress acts as a wildcard. When both are null every
                    // license passes, so the empty case below always has at least one non-null
                    // filter.
                    s.add(license);  // Good to go
                }
            }
        }

        // The message key follows which filter was given: IP only, type only, or both.
        if (s.size() == 0) {
            String fmt;
            if (type == null) {
                fmt = Messages.getString( "ERR.003.016.0034", 
                                                                 new Object[] {
                                                                     ipAddress,
                                                                     productName,
                                                                     productVersion
                                                                 }
                                                                 );
            } else if (ipAddress == null) {
                fmt = Messages.getString( "ERR.003.016.0035", 
                                                                      new Object[] {
                                                                          type,
                                                                          productName,
                                                                          productVersion
                                                                      }
                                                                      );                
            } else {
                fmt = Messages.getString( "ERR.003.016.0036", 
                                                                      new Object[] {
                                                                          ipAddress,
                                                                          type,
                                                                          productName,
                                                                          productVersion
                                                                      }
                                                                      );               
            }

            throw new InvalidLicenseException(productName, productVersion, fmt);
        }
        return s;
    }

    /**
     * Return the license for the specified product and version which expires last. 
     * @param product The name of the product to be validated. must not be null.
     * @param version The version of the product to be validated. must not be null
     * @return this returns the License with the latest expiration date
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if the selected License is expired
     */
    public License getBestLicense( String product, String version )
    throws UnlicensedProductException, InvalidLicenseException {
        // Picks from all matching licenses regardless of IP or type. Expired or not-yet-effective
        // results surface as InvalidLicenseException from selectBest.
        return  selectBest( getLicensesForProductVersion(product, version ) );
    }

    /**
     * Get the license for the specified product and version which,
     * out of the licenses which are effective for the specified IP address,
     * expires last.
     * @param product The name of the product to be validated; must not be null
     * @param version The version of the product to be validated; must not be null
     * @param ipAddress  The IP address for which the license should apply.
     * @return this returns the License with the latest expiration date
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if there is no license for the product/version
     * effective for the specified IP address 
     */
    public License getBestLicenseForIp( String product, String version, String type, String ipAddress )
    throws UnlicensedProductException, InvalidLicenseException {
        return selectBest( getLicensesMatching(product, version, type, ipAddress) );
    }

    /**
     * Select the license which expires last out of the licenses passed in as 
     * the argument.
     * @throws InvalidLicenseException if none of the licenses has a non-negative
     * number of days to expiration
     */
    public License selectBest(Set licenses) throws InvalidLicenseException {

        // Integer.MIN_VALUE is a sentinel for "no license has reached its effective date yet". If
        // it survives the loop, it is passed into the exception, and buildValidityMessage reports
        // that value as "has not yet become effective". A license whose own days to expiration
        // equal MIN_VALUE can never be picked, because the test below is strictly greater.
        int maxDaysToExpiration = Integer.MIN_VALUE;
        License bestLicense = null;

        Iterator iter = licenses.iterator();

        // ------------------------------------------------------------
        // Find the license which expires last
        // ------------------------------------------------------------

        while ( iter.hasNext() ) {
            License license = (License) iter.next();
            int daysToExpiration = license.getDaysToExpiration();

            // Only licenses whose effective date has been reached are considered
            if ( daysToExpiration > maxDaysToExpiration && license.getDaysEffective() >= 0) {
                // A license is a candidate only when getDaysEffective() >= 0. Ties keep the
                // earlier license in the set's iteration order (LICENSE_ORDER, when the set came
                // from this class), because the comparison is strict.
                maxDaysToExpiration = daysToExpiration;
                bestLicense = license;
            }
        }

        // The best license may itself be expired, e.g. the newest one expired 3 days ago gives -3.
        // That value is then carried in the exception. An exception is thrown whenever the best is
        // negative, not only when no license was effective.
        boolean noneEffective = (maxDaysToExpiration < 0);

        if (noneEffective) {
            // Get the name and version from the licenses in the set...
            License someLicense  = (License) licenses.iterator().next();
            // The set must be non-empty. Otherwise iterator().next() throws NoSuchElementException
            // before any license exception is built. Sets from getLicensesForProductVersion and
            // getLicensesMatching are never empty.
            String productName = someLicense.getProduct();
            String productVersion = someLicense.getVersion();

            // Throw a nice descriptive error...
            throw new InvalidLicenseException(productName, productVersion, maxDaysToExpiration);
        }

        return bestLicense;
    }

    /**
     * Gets a list of licenses that are currently effective for the given
     * Product name and version and throws an exception if no such licenses
     * exist.
     * @throws UnlicensedProductException if the given product/version was not found.
     * @throws InvalidLicenseException if no effective license was found
     */
    public Set getEffectiveLicenses(String product, String version) throws UnlicensedProductException, InvalidLicenseException {
        return selectEffective(getLicensesForProductVersion(product, version));
    }

    /**
     * Select all licenses that are currently effective out of the set passed in as the first argument
     */
    public Set selectEffective(Set licenses) throws InvalidLicenseException {

        Set effectiveLicenses = new HashSet();
        int maxDaysToExpiration = Integer.MIN_VALUE;

        Iterator iter = licenses.iterator();

        // ------------------------------------------------------------
        // Collect the effective licenses
        // ------------------------------------------------------------

        while ( iter.hasNext() ) {
            License license = (License) iter.next();

            if (license.isEffective()) {
                effectiveLicenses.add(license);
            } else if (effectiveLicenses.size() == 0) {
                // Keep track of the license which most recently expired
                int daysToExpiration = license.getDaysToExpiration();

                // Only the non-effective licenses seen before the first effective one feed this
                // maximum. Once an effective license is found, the value is never read. It only
                // matters for the exception below, where MIN_VALUE means that none reached its
                // effective date.
                if ( daysToExpiration > maxDaysToExpiration && license.getDaysEffective() >= 0) {
                    maxDaysToExpiration = daysToExpiration;
                }
            }
        }

        // Same non-empty precondition as selectBest. An empty argument fails in next() with
        // NoSuchElementException.
        if (effectiveLicenses.size() == 0) {
            // Get the name and version from the licenses in the set...
            License someLicense  = (License) licenses.iterator().next();
            String productName = someLicense.getProduct();
            String productVersion = someLicense.getVersion();

            // Throw a nice descriptive error...
            throw new InvalidLicenseException(productName, productVersion, maxDaysToExpiration);
        }
        return effectiveLicenses;
    }

    /**
     * Get the validity information for the specified product and version. 
     * @param product the name of the product to be validated; must not be null.
     * @param version the version of the product to be validated; must not be null.
     * @return this returns a blank String if there is no problem with the license or a 
     * descriptive message otherwise
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if the selected License is expired
     */
    public String getValidityInfo( String product, String version )
    throws UnlicensedProductException, InvalidLicenseException {

        License license = getBestLicense( product, version );
        int maxDaysToExpiration = license.getDaysToExpiration();

        return buildValidityMessage(product, version, maxDaysToExpiration, EXPIRY_WINDOW_DAYS );
    }

    /**
     * Get the user valid information for the specified product and version.
     * @param product the name of the product to be validated. Must not be null.
     * @param version The version of the product to be validated. must not be null.
     * @param numUnits The number of units for which it is necessary to verify
     * that we have a license. 
     * @return this returns a blank String if there is no problem with the license or a 
     * descriptive message otherwise
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if the license quantity is insufficient or
     * no License is effective
     */
    public String getValidityInfoForUnits( String product, String version, int numUnits )
    throws UnlicensedProductException, InvalidLicenseException {

        Set licenses = getEffectiveLicenses( product, version );
        // Starts at the sentinel so the expiry message can report the latest expiry among the
        // effective licenses.
        int maxDaysToExpiration = Integer.MIN_VALUE;
        int totalUnits = 0;
        Iterator i = licenses.iterator();

        while ( i.hasNext() ) {
            License license = (License)i.next();

            // Accumulate count of valid units and determine max days to expiration
            if (totalUnits != Integer.MAX_VALUE ) {
                // Integer.MAX_VALUE means an unlimited count. Once the total reaches it, it sticks
                // and later licenses are not added. Example: units 5 and 10 give 15, so numUnits
                // 16 throws. One license with MAX_VALUE makes any numUnits pass.
                int units = license.getUnits();

                if (units != Integer.MAX_VALUE) {
                    totalUnits += units;
                } else {
                    totalUnits = Integer.MAX_VALUE;
                }
            }

            int daysToExpiration = license.getDaysToExpiration();

            if ( daysToExpiration > maxDaysToExpiration && license.getDaysEffective() >= 0) {
                maxDaysToExpiration = daysToExpiration;
            }
        }

        // The unit total comes only from licenses that are currently effective, via
        // getEffectiveLicenses, so expired or future licenses never count toward numUnits.
        if (numUnits > totalUnits) {
            throw new InvalidLicenseException(product, version,
                                              Messages.getString("ERR.003.016.0037",
                                                                 new Object[] {
                                                                     new Integer(numUnits),
                                                                     new Integer(totalUnits)
                                                                 }
                                                                 ));
        }

        return buildValidityMessage(product, version, maxDaysToExpiration, EXPIRY_WINDOW_DAYS );
    }

    /**
     * Get the validity information for the specified product and version for the given IP address. 
     * @param product the name of the product to be validated. Must not be null.
     * @param version the version of the product to be validated. Must not be null.
     * @param ipAddress the IP address for which the license should apply.
     * @return this returns a blank String if there is no problem with the license or a 
     * descriptive message otherwise
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if the selected License is expired
     */
    public String getValidityInfoForIp( String product, String version, String type, String ipAddress )
    throws UnlicensedProductException, InvalidLicenseException {

        License best = getBestLicenseForIp(product, version, type, ipAddress);
        return buildValidityMessage(product, version, best.getDaysToExpiration(), EXPIRY_WINDOW_DAYS );
    }

    /**
     * Get the validity information for the specified product and version for the local IP address 
     * if the verifyHostLicense argument is true, otherwise regardless of IP address.
     * @return this returns a blank String if there is no problem with the license or a 
     * descriptive message otherwise
     * @throws UnlicensedProductException if no License is found with the 
     * product name and version.
     * @throws InvalidLicenseException if the selected License is expired
     */
    public String getValidityInfoOptIp( String product, String version, boolean verifyHostLicense ) 
    throws UnlicensedProductException, InvalidLicenseException {

        if (verifyHostLicense) {
            String hostIp = null;

            try {
                // UnknownHostException becomes an unchecked IllegalStateException, so callers only
                // declare the two license exceptions.
                hostIp = com.brabelia.license.info.License.getLocalHostAddress();
            } catch (UnknownHostException ex) {
                throw new IllegalStateException( Messages.getString("ERR.003.016.0038") );
            }
            // Type is passed as null, so only product, version and the local host IP filter the
            // licenses.
            return getValidityInfoForIp(product, version, null, hostIp);
        } else {
            return getValidityInfo(product, version);
        }
    }

    /**
     * Create a message indicating whether the product is expired or how many
     * days left before expiration.
     */
    private static String buildValidityMessage( String productName, String version,
                                                int maxDaysToExpiration, int expiryWindowDays ) {
        // Empty string is the "no problem" result. It is returned when the days exceed
        // expiryWindowDays, e.g. 11 with a window of 10, or when the notice was already shown.
        String messageText = "";

        // ------------------------------------------------------------
        // Construct message
        // ------------------------------------------------------------

        if ( maxDaysToExpiration <= expiryWindowDays && ! expiryNoticeShown ) {

            String ownerName = null;
            messageText = null;
            // Platform.getProduct() is null when no Eclipse product is running. The generic
            // product text is then used instead of the ownerName property.
            if (Platform.getProduct() == null) {
                // Avoid NPE
                messageText = Messages.getString("ProductLicenses.BrabeLia_license_for_product"); //$NON-NLS-1$
            } else {
                ownerName = Platform.getProduct().getProperty( "ownerName" ); //$NON-NLS-1$
                messageText = Messages.getString("ProductLicenses.vendorLicenseForProduct", ownerName); //$NON-NLS-1$
            }

            StringBuffer sb = new StringBuffer( messageText );
            sb.append(productName);
            sb.append(Messages.getString("ProductLicenses.version")); //$NON-NLS-1$
            sb.append(version);

            // expiryNoticeShown is static, so the 0..window notice appears once per VM across all
            // instances until resetExpiryNotice. Only today or future expiry sets it. Expired and
            // not-yet-effective messages repeat on every call.
            if (maxDaysToExpiration == 0) {
                sb.append(Messages.getString("ProductLicenses.expires_today")); //$NON-NLS-1$
                expiryNoticeShown = true;
            } else if (maxDaysToExpiration > 0) {
                if (maxDaysToExpiration == 1) {
                    sb.append(Messages.getString("ProductLicenses.expires_in_1_day")); //$NON-NLS-1$
                    expiryNoticeShown = true;
                } else {
                    sb.append(Messages.getString("ProductLicenses.expires_in") + maxDaysToExpiration + Messages.getString("ProductLicenses.days")); //$NON-NLS-1$ //$NON-NLS-2$
                    expiryNoticeShown = true;
                } 
            } else if ( maxDaysToExpiration == Integer.MIN_VALUE ) {
                // Reached when the exception path of selectBest or selectEffective is not taken
                // but the maximum stayed at the sentinel, i.e. no effective license contributed a
                // value.
                sb.append(Messages.getString("ProductLicenses.has_not_yet_become_effective")); //$NON-NLS-1$
            } else {
                if (maxDaysToExpiration == -1) {
                    sb.append(Messages.getString("ProductLicenses.expired_1_day_ago")); //$NON-NLS-1$
                } else {
                    sb.append(Messages.getString("ProductLicenses.expired") + (-maxDaysToExpiration) + Messages.getString("ProductLicenses.days_ago")); //$NON-NLS-1$ //$NON-NLS-2$
                } 
            }

            messageText = sb.toString();
        }

        return messageText;
    }

    /**
     * Return the text representing the license expiration information
     * for the product.  If the product is not licensed or does not have
     * a license that is expired or close to expiration, then the empty
     * string will be returned.
     * @param productName the name of the product; must not be null.
     * @param version the version of the product; must not be null.
     * @return this returns a blank String if there is no problem with the license or a 
     * descriptive message otherwise
     */
    public String getLicenseText( String productName, String version ) {
        String messageText = "";

        // ------------------------------------------------------------
        // Get product licenses and max days to expiry
        // ------------------------------------------------------------

        License license = null;

        // Any failure, including an unlicensed product or an expired best license, yields the
        // empty string, the same result as a healthy license. Callers cannot tell the two apart
        // from the return value.
        try {
            license = this.getBestLicense( productName, version );
        } catch (Exception e) {
            System.err.println("Could not get license. ");
            return messageText;
        }

        int daysToExpiration = license.getDaysToExpiration();

        // ------------------------------------------------------------
        // Do nothing if product is not expired and not within EXPIRY_WINDOW_DAYS
        // prior to expiry; otherwise, construct message
        // ------------------------------------------------------------

        if ( daysToExpiration > EXPIRY_WINDOW_DAYS ) {
            // Example with the 10-day window: 11 days left returns "", 10 days left builds a
            // message.
            return messageText;
        }

        // Unlike buildValidityMessage, this ignores expiryNoticeShown and the Eclipse product
        // owner, so it returns the same text on every call.
        StringBuffer sb = new StringBuffer( Messages.getString("ProductLicenses.license_text") ); //$NON-NLS-1$

        if (daysToExpiration == 0) {
            sb.append(Messages.getString("ProductLicenses.expires_today")); //$NON-NLS-1$
        } else if (daysToExpiration > 0) {
            if (daysToExpiration == 1) {
                sb.append(Messages.getString("ProductLicenses.expires_in_1_day")); //$NON-NLS-1$
            } else {
                sb.append(Messages.getString("ProductLicenses.expires_in") + daysToExpiration + Messages.getString("ProductLicenses.days")); //$NON-NLS-1$ //$NON-NLS-2$
            } 
        } else if ( daysToExpiration == Integer.MIN_VALUE ) {
            sb.append(Messages.getString("ProductLicenses.has_not_yet_become_effective")); //$NON-NLS-1$
        } else {
            if (daysToExpiration == -1) {
                sb.append(Messages.getString("ProductLicenses.expired_1_day_ago")); //$NON-NLS-1$
            } else {
                sb.append(Messages.getString("ProductLicenses.expired") + (-daysToExpiration) + Messages.getString("ProductLicenses.days_ago")); //$NON-NLS-1$ //$NON-NLS-2$
            } 
        }

        messageText = sb.toString();

        return messageText;
    }

    /**
     * Remove the given license from this set by its UUID; does nothing if the license is null.
     */
    public void removeLicense( License license ) {
        if ( license != null ) {
            removeLicenseById( license.getUuid() );
        }
    }

    /**
     * Remove a license from this set.
     * @param uuid the UUID of an existing License.
     */
    public void removeLicenseById( String uuid ) {
        this.licenses.remove( uuid );
    }

    /**
     * Add all of the licenses to this object.
     * @param licenses is a List of Licenses; may not be null
     */
    public void addLicenses( List licenses ) {
        for (Iterator iter = licenses.iterator(); iter.hasNext();) {
            License license = (License) iter.next();
            addLicense(license);
        }

    }

    /**
     * Return the string representation of all licenses by 
     * concatenating the string representations of the individual licenses.
     * @return String
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("Product licenses...");
        Iterator i = licenseIterator();

        while ( i.hasNext() ) {
            sb.append("\n    " + ((License)i.next()).toString());
        }

        return sb.toString();
    }

    /**
     * Return the string representation of product licenses for a product
     * name by concatenating the string representations of the individual licenses.
     * @param product the name of the product
     * @return String
     */
    public String productLicensesToString(String product) {
        StringBuffer sb = new StringBuffer();

        Set licenses = null;

        try {
            licenses = getLicensesForProduct(product);
        } catch (Exception e) {
            licenses = new TreeSet();
        }

        sb.append("  Product '" + product + "' has " + licenses.size() + " licenses");
        Iterator iter = licenses.iterator();

        while (iter.hasNext()) {
            License license = (License) iter.next();
            sb.append("\n    " + license.toString());
        }

        return sb.toString();
    }

    /**
     * Return the string representation of the attributes 
     * of all licenses
     * @return String
     */
    public String describeAll() {
        StringBuffer sb = new StringBuffer("Product licenses...");
        Iterator i = licenseIterator();

        while ( i.hasNext() ) {
            sb.append("\n    " + ((License)i.next()).describe());
        }

        return sb.toString();
    }

    /**
     * Return the string representation of the attributes 
     * for a product.
     * @param product the name of the product
     * @return String
     */
    public String describeProduct( String product ) {
        StringBuffer sb = new StringBuffer();

        Set licenses = null;

        try {
            licenses = getLicensesForProduct(product);
        } catch (Exception e) {
            licenses = new TreeSet();
        }

        sb.append("  Product '" + product + "' has " + licenses.size() + " licenses");
        Iterator iter = licenses.iterator();

        while (iter.hasNext()) {
            License license = (License) iter.next();
            sb.append("\n  " + license.describe());
        }

        return sb.toString();
    }

    /**
     * Encapsulates the algorithm for fit testing product versions.
     * @param appVersion must be a specific version number; may not null
     * @param versionPattern may contain a '*' wildcard; may not be null
     * @return True if the version pattern matches the application version; false otherwise.
     */
    public static boolean matchesVersion (String appVersion, String versionPattern) {
        // Only the license side may hold a wildcard. A concrete version is required here, and an
        // app version containing '*' is rejected with IllegalArgumentException.
        if (appVersion.indexOf('*') >= 0) {
            throw new IllegalArgumentException ("Wildcard spec not allowed in application version.");
        }

        // Return true in the trivial case where app version and license version
        // look identical...

        if ( appVersion.equals(versionPattern ) ) {
            return true;
        }

        // An exact string match has already returned true. From here a pattern without '*' can
        // never match, so "2.0" does not match "2.1".
        int wcPos = versionPattern.indexOf( '*' );

        // If wildcard pattern not found, no match

        if (wcPos < 0) {
            return false;
        }

        // Get major versions

        String appMajorVer = appVersion.split("\\.")[0];
        // The pattern's major part is everything before the character preceding '*'. For "2.*"
        // that is "2". The app's major part is everything before its first '.', so "2.1" gives "2"
        // and matches; an app version without '.' ("5") is all major part.
        String licMajorVer = versionPattern.substring(0, wcPos - 1);

        // Return true if major version numbers equal
        return appMajorVer.equals(licMajorVer);
    }

    ///////////////////////////////////////////////
    // Test methods and driver
    ///////////////////////////////////////////////


    /**
     * Create a collection of sample License objects that can be used for testing.
     * @param numLicenses the sample number passed to License.createLicense;
     * numLicenses + 1 licenses are added
     * @return ProductLicenses object holding the sample licenses
     */
    public static ProductLicenses createSampleLicenses( int numLicenses ) {
        ProductLicenses licenses = new ProductLicenses();

        for ( int i=0; i<=numLicenses; i++ ) {
            licenses.addLicense( License.createLicense(numLicenses));
        }

        return licenses;
    }

    /**
     * Test driver.
     * @param args[0] which, if "help", displays usage info; otherwise the name of
     * the file to which to output results ("-" for stdout)
     * @param args[1] an IP address to use for testing license validation
     */
    public static void main( String[] args )
    throws Exception
    {
        // -------------------------------------------------------
        // Parse and validate arguments; show help if requested
        // -------------------------------------------------------

        if ( args.length != 0  && args[0].equals("help") ) {
            System.out.println( "\nusage: java com.brabelia.license.info.ProductLicenses [fileName] [ipCheck]\n" );
            System.out.println( "  where " );
            System.out.println( "    fileName is name of file to output results to" );
            System.out.println( "             (default is to write to stdout)" );
            System.out.println( "    ipCheck  is IP address to check" );
            System.out.println( "             (default is to check localhost)" );

            System.exit(0);
        }

        String fileName = null;

        // "-" selects stdout explicitly. Any other first argument is used as the output file name.
        if ( args.length > 0 && !args[0].equals("-") ) {
            fileName = args[0];
        }

        String testAddress = null;

        if ( args.length > 1) {
            testAddress = args[1];
        } else {
            testAddress = IpAddress.createSample(0).getAddress();
        }

        // The literal "localhost" is resolved to this host's address so IP matching compares real
        // addresses.
        if (testAddress.equalsIgnoreCase("localhost")) {
            testAddress = License.getLocalHostAddress();
        }

        PrintWriter out = null;

        if (fileName != null) {
            // Autoflush is on, so each println reaches the file even if a later test throws before
            // close.
            out = new PrintWriter( new BufferedWriter( new FileWriter(fileName) ), true );
        } else {
            out = new PrintWriter( System.out, true );
        }

        // -------------------------------------------------------
        // Create a ProductLicenses object
        // -------------------------------------------------------

        Calendar now = new GregorianCalendar();
        now.setTime( new Date() );
        out.println( "\nPRODUCT LICENSE TEST\n\nToday's Date " + now.getTime() );

        ProductLicenses licenses = createTestLicenses(now);

        // -------------------------------------------------------
        // Print the test licenses 
        // -------------------------------------------------------

        printLicenses( licenses, out );

        // -------------------------------------------------------
        // Test expiration by product version
        // -------------------------------------------------------

        testExpiration( licenses, out );

        // -------------------------------------------------------
        // Test licenses valid for IP address
        // -------------------------------------------------------

        testExpirationForIp( licenses, testAddress, out );

        // Only the file writer is closed. System.out is left open.
        if ( fileName != null ) {
            out.close();
        }
    }

    ///////////////////////////////////////////////
    // Test utilities
    ///////////////////////////////////////////////

    /**
     * Create a set of test licenses for different products/versions
     * with different effective/expiration dates.
     * @param today the current date
     * @return ProductLicenses object
     */
    private static ProductLicenses createTestLicenses( Calendar today ) {
        ProductLicenses licenses = new ProductLicenses();

        License[] list = new License[] {
            new com.brabelia.license.info.License( License.PRODUCTS[0], "2.0" ),
            new com.brabelia.license.info.License( License.PRODUCTS[0], "2.1" ),
            new com.brabelia.license.info.License( License.PRODUCTS[0], "2.*" ),
            new com.brabelia.license.info.License( License.PRODUCTS[1], "2.0" ),
            new com.brabelia.license.info.License( License.PRODUCTS[1], "2.1" ),
            new com.brabelia.license.info.License( License.PRODUCTS[1], "2.*" ),
            new com.brabelia.license.info.License( License.PRODUCTS[2], "2.0" ),
            new com.brabelia.license.info.License( License.PRODUCTS[2], "2.1" ),
            new com.brabelia.license.info.License( License.PRODUCTS[2], "2.*" ),
            new com.brabelia.license.info.License( License.PRODUCTS[0], "9.0" ) 
        };

        // The last argument shifts the expiration date relative to the effective date. Here
        // expiration is EXPIRY_WINDOW_DAYS (10) days after the effective date.
        setDates( list[0], today, Calendar.YEAR, 0, EXPIRY_WINDOW_DAYS );

        setDates( list[1], today, Calendar.DATE, 1, EXPIRY_WINDOW_DAYS );

        setDates( list[2], today, Calendar.DATE, -1, EXPIRY_WINDOW_DAYS );

        setDates( list[3], today, Calendar.DATE, 7, EXPIRY_WINDOW_DAYS );

        setDates( list[4], today, Calendar.DATE, -7, EXPIRY_WINDOW_DAYS );

        setDates( list[5], today, Calendar.MONTH, 1, EXPIRY_WINDOW_DAYS );

        setDates( list[6], today, Calendar.MONTH, -1, EXPIRY_WINDOW_DAYS );

        setDates( list[7], today, Calendar.YEAR, 1, EXPIRY_WINDOW_DAYS );

        setDates( list[8], today, Calendar.YEAR, -1, EXPIRY_WINDOW_DAYS );

        // Effective date 25 days from today, expiration 30 days after that.
        setDates( list[9], today, Calendar.DATE, 25, 30 );

        // Add licenses to set
        for (int i=0; i<list.length; i++) {
            // Every license except those for the product named "Modeler" gets a sample IP, cycling
            // through samples 0, 1 and 2 by index.
            if ( !list[i].getProduct().equals("Modeler") ) {
                list[i].setIpAddress( com.brabelia.license.info.IpAddress.createSample(i%3) );
            }

            // The last license is pinned to the local host address. If the host cannot be
            // resolved, it keeps the sample IP set just above.
            if ( i == (list.length-1)) {
                com.brabelia.license.info.IpAddress addr = new IpAddress("localhost");

                try {
                    addr.setAddress( com.brabelia.license.info.License.getLocalHostAddress() );
                    list[i].setIpAddress( addr );
                } catch (UnknownHostException e) {
                    System.err.println("Could not set local host IP address. ");
                }
            }

            licenses.addLicense( list[i] );
        }

        return licenses;
    }

    /**
     * Test expiration by product version
     */
    private static void testExpiration( ProductLicenses licenses, PrintWriter out )
    throws Exception
    {
        out.println( "\n\nTEST EXPIRATION...\n" );

        String[] versions = new String[] { "2.0", "2.1", "3.0" };

        for (int i=0; i<License.PRODUCTS.length; i++) {
            for (int j=0; j<versions.length; j++) {
                printExpiration( licenses, License.PRODUCTS[i], versions[j], out );
            }
        }

        printExpiration( licenses, License.PRODUCTS[0], "9.0", out );
        printExpiration( licenses, "Dummy", "2.0", out );
    }

    /**
     * Get the expiration status and print it
     */
    private static void printExpiration( ProductLicenses licenses, String product, String version, PrintWriter out )
    throws Exception
    {
        out.println( "\nProduct " + product + " version " + version + "..." );

        try {
            License license = licenses.getBestLicense( product, version );
            int maxDaysToExpiration = license.getDaysToExpiration();

            out.println( "  Is expired?  " + (maxDaysToExpiration < 0)
                         + "  [Max days to expiration: " + maxDaysToExpiration + "]"
            );

            String response = licenses.getValidityInfo( product, version );

            if (response.length() > 0) {
                out.println( "  Validity check info string:\n  '" + response + "'" );
            } else {
                out.println( "  License is valid." );
            }
        } catch ( UnlicensedProductException e ) {
            out.println( "  UnlicensedProductException: " + e.getMessage() );
        } catch ( InvalidLicenseException e ) {
            out.println( "  InvalidLicenseException: " + e.getMessage() );
        }
    }

    /**
     * Test license for IP address.
     */
    private static void testExpirationForIp( ProductLicenses licenses, String testAddress, PrintWriter out )
    throws Exception
    {
        out.println( "\n\nTEST EXPIRATION for IP ADDRESS " + testAddress + "...\n" );

        String[] versions = new String[] { "2.0", "2.1", "3.0" };

        for (int i=0; i<License.PRODUCTS.length; i++) {
            for (int j=0; j<versions.length; j++) {
                printExpirationForIp( licenses, License.PRODUCTS[i], versions[j], testAddress, out );
            }
        }

        printExpirationForIp( licenses, License.PRODUCTS[0], "9.0", testAddress, out );
        printExpirationForIp( licenses, "Dummy", "2.0", testAddress, out );
    }

    /**
     * Get the expiration status for verifying a license or the IP address and print it
     */
    private static void printExpirationForIp( ProductLicenses licenses, String product, String version, String testAddress, PrintWriter out )
    throws Exception
    {
        out.println( "\nProduct " + product + " version " + version + "..." );

        // ---------------------------------------------
        // Get best license for IP address
        // ---------------------------------------------

        try {
            License license = licenses.getBestLicenseForIp( product, version, null, testAddress );
            int maxDaysToExpiration = license.getDaysToExpiration();

            out.println( "  Is expired?  " + (maxDaysToExpiration < 0)
                         + "  [Max days to expiration: " + maxDaysToExpiration + "]"
            );

            String response = licenses.getValidityInfoForIp( product, version, null, testAddress );

            if (response.length() > 0) {
                out.println( "  Validity check info string for IP " + testAddress + ":\n  '" + response + "'" );
            } else {
                out.println( "  License is valid for IP " + testAddress + "." );
            }
        } catch ( UnlicensedProductException e ) {
            out.println( "  UnlicensedProductException: " + e.getMessage() );
        } catch ( InvalidLicenseException e ) {
            out.println( "  InvalidLicenseException: " + e.getMessage() );
        }

        // ---------------------------------------------
        // Get best license for Host IP
        // ---------------------------------------------

        try {
            String response = licenses.getValidityInfoOptIp( product, version, true );

            if (response.length() > 0) {
                out.println( "  Validity check info string for local IP:\n  '" + response + "'" );
            } else {
                out.println( "  License is valid." );
            }
        } catch ( UnlicensedProductException e ) {
            out.println( "  UnlicensedProductException: " + e.getMessage() );
        } catch ( InvalidLicenseException e ) {
            out.println( "  InvalidLicenseException: " + e.getMessage() );
        }
    }

    /**
     * Sets the effective date to today shifted by amount units of the given calendar field,
     * and the expiration date expirationDays days after that; the calendar is restored afterwards.
     */
    private static void setDates(License license, Calendar today, int field, int amount, int expirationDays) {
        // The same Calendar is shared by every setDates call, so its time is restored before
        // returning (undoing a shift of a month or a year would not give back a 29th to 31st).
        Date saved = today.getTime();
        today.add(field, amount);
        license.setEffectiveDate( today.getTime() );
        today.add(Calendar.DATE, expirationDays);
        license.setExpirationDate( today.getTime() );
        license.validate();
        today.setTime(saved);
    }

    ///////////////////////////////////////////////
    // Utilities for listing licenses
    ///////////////////////////////////////////////

    private static void printLicenses( ProductLicenses licenses, PrintWriter out ) {
        out.println( "\n\nPRODUCT LICENSES...\n" );

        Iterator it = licenses.licenseIterator();
        
        while ( it.hasNext() ) {
            printLicense( (License)it.next(), out );
        }
    }

    /**
     * Util to print one license
     */
    private static void printLicense( License license, PrintWriter out ) {
        out.println( "\nProduct " + license.getProduct() + " version " + license.getVersion() + "..." );
        out.println( "  UUID             " + license.getUuid() );
        out.println( "  Type             " + license.getType() );
        out.println( "  Issuance   Date  " + license.getIssuanceDate() );
        out.println( "  Expiration Date  " + license.getExpirationDate() );
        out.println( "  Effective  Date  " + license.getEffectiveDate() );
        out.println( "    -- Number of days until expiration: " + license.getDaysToExpiration() + "\t [expired?   " + license.isExpired() + "]" );
        out.println( "    -- Number of days effective       : " + license.getDaysEffective() + "\t [effective? " + license.isEffective() + "]" );
        out.println( "  Number of Units  " + license.getUnits() );
        out.println( "  IP Addresses     " + license.getIpAddresses() );
    }
}
