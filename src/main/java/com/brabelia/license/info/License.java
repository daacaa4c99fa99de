package com.brabelia.license.info;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One license of a license document. It grants one product in the versions that its version
 * matches (exactly, or a pattern such as "2.*"), from its effective date to its expiration date
 * (both inclusive), for a number of units (<code>Integer.MAX_VALUE</code>: unlimited), and only on
 * the IP addresses it names: a license that names none matches no IP address. Day counts are
 * whole calendar days from today, so they change as the days pass.
 */
public class License {

    /** The names of the products that licenses are issued for. */
    public static final String[] PRODUCTS = new String[] {"Modeler", "Server", "Connector"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private String uuid = UUID.randomUUID().toString();
    private final String product;
    private final String version;
    private String type = ""; //$NON-NLS-1$
    private int units = 1;
    private Date issuanceDate = new Date();
    private Date effectiveDate = issuanceDate;
    private Date expirationDate = issuanceDate;
    private final Set ipAddresses = new TreeSet();

    /**
     * A new license has a new UUID, one unit, no type and no IP address, and is issued, effective
     * and expiring today.
     */
    public License(String product, String version) {
        this.product = product;
        this.version = version;
    }

    /**
     * A sample license: the product by <code>kind</code>, versions "5.*", <code>kind + 1</code>
     * units and a sample IP address, effective from today for one year.
     */
    public static License createLicense(int kind) {
        License license = new License(PRODUCTS[kind % PRODUCTS.length], "5.*"); //$NON-NLS-1$
        license.setType("Sample"); //$NON-NLS-1$
        license.setUnits(kind + 1);
        Calendar date = new GregorianCalendar();
        license.setEffectiveDate(date.getTime());
        date.add(Calendar.YEAR, 1);
        license.setExpirationDate(date.getTime());
        license.setIpAddress(IpAddress.createSample(kind));
        license.validate();
        return license;
    }

    public static String getLocalHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * Checks that the license is whole: product, version, type and its three dates are set.
     * @throws IllegalStateException naming the first part that is missing
     */
    public void validate() {
        Object[] parts = {product, version, type, issuanceDate, effectiveDate, expirationDate};
        String[] names = {"product", "version", "type", "issued", "effective", "expires"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                throw new IllegalStateException(com.brabelia.license.Messages.getString("LicenseReader.missing", names[i])); //$NON-NLS-1$
            }
        }
    }

    public boolean matchesIp(String ipAddress) {
        return this.ipAddresses.contains(ipAddress);
    }

    /** @return the days from today to the expiration date: 0 today, negative once expired */
    public int getDaysToExpiration() {
        return daysFromToday(this.expirationDate);
    }

    /** @return the days from the effective date to today: negative before the effective date */
    public int getDaysEffective() {
        return -daysFromToday(this.effectiveDate);
    }

    public boolean isExpired() {
        return getDaysToExpiration() < 0;
    }

    /** @return whether the effective date is reached and the license has not expired */
    public boolean isEffective() {
        return getDaysEffective() >= 0 && !isExpired();
    }

    private static int daysFromToday(Date date) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return (int) ChronoUnit.DAYS.between(LocalDate.now(), day);
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getProduct() {
        return this.product;
    }

    public String getVersion() {
        return this.version;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUnits() {
        return this.units;
    }

    public void setUnits(int units) {
        this.units = units;
    }

    public Date getIssuanceDate() {
        return this.issuanceDate;
    }

    public void setIssuanceDate(Date date) {
        this.issuanceDate = date;
    }

    public Date getEffectiveDate() {
        return this.effectiveDate;
    }

    public void setEffectiveDate(Date date) {
        this.effectiveDate = date;
    }

    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(Date date) {
        this.expirationDate = date;
    }

    /** @return the IP addresses (Strings) the license is bound to; the set may be changed */
    public Set getIpAddresses() {
        return this.ipAddresses;
    }

    /** Binds the license to this one address instead of those it had. */
    public void setIpAddress(IpAddress address) {
        this.ipAddresses.clear();
        this.ipAddresses.add(address.getAddress());
    }

    private String unitsText() {
        return this.units == Integer.MAX_VALUE ? "unlimited" : String.valueOf(this.units); //$NON-NLS-1$
    }

    public String toString() {
        return this.product + " " + this.version + " " + this.type + ", " + unitsText() + " units, expires " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
               + License2.formatDate(this.expirationDate);
    }

    public String describe() {
        return "License " + this.uuid + ": product '" + this.product + "' version '" + this.version //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               + "' type '" + this.type + "' units " + unitsText() //$NON-NLS-1$ //$NON-NLS-2$
               + " issued " + License2.formatDate(this.issuanceDate) //$NON-NLS-1$
               + " effective " + License2.formatDate(this.effectiveDate) //$NON-NLS-1$
               + " expires " + License2.formatDate(this.expirationDate) //$NON-NLS-1$
               + " IP addresses " + this.ipAddresses; //$NON-NLS-1$
    }
}
