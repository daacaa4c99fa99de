/*
 * Checks ProductLicenses' validity rules on License objects built in memory, so no signature is
 * involved. The add helper turns day offsets from now into effective and expiration dates and
 * registers the license with addLicense. Before each test, the JVM-wide expiry notice is reset so
 * the warning starts out unshown. Expected errors are built with Messages.getString or an
 * InvalidLicenseException of their own, so the tests follow the message keys rather than fixed
 * wording. The checks cover version patterns, dates, the choice of the best license, unit totals,
 * type and IP filters, and the sample system-id license.
 */
package com.brabelia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.license.exception.InvalidLicenseException;
import com.brabelia.license.exception.UnlicensedProductException;
import com.brabelia.license.info.IpAddress;
import com.brabelia.license.info.License;
import com.brabelia.license.info.License2;
import com.brabelia.license.info.ProductLicenses;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The validity rules, on licenses built in code (no license passes the signature check). */
class ProductLicensesTest {

    /**
     * JUnit 5 makes a new test instance per test method, so each test starts with an empty license
     * set.
     */
    private final ProductLicenses licenses = new ProductLicenses();

    @BeforeEach
    void resetNotice() {
        ProductLicenses.resetExpiryNotice();
    }

    /** Adds a Modeler license effective from today + effective days until today + expires days. */
    private License add(String version, int effective, int expires) {
        License license = new License("Modeler", version); //$NON-NLS-1$
        // The dates keep the current time of day; only the day moves.
        Calendar day = new GregorianCalendar();
        day.add(Calendar.DATE, effective);
        license.setEffectiveDate(day.getTime());
        // Moves from the effective day to the expiry day: for add("1.0", -30, -3) it adds -3 -
        // (-30) = 27 days, so the license expires 3 days ago.
        day.add(Calendar.DATE, expires - effective);
        license.setExpirationDate(day.getTime());
        licenses.addLicense(license);
        return license;
    }

    @Test
    void versionsMatchExactlyOrByMajorPattern() throws Exception {
        assertTrue(ProductLicenses.matchesVersion("2.1", "2.*"));
        // The pattern's major part must equal the whole version "5" or its part before the dot;
        // passing a pattern as the requested version is rejected.
        assertTrue(ProductLicenses.matchesVersion("5", "5.*"));
        assertFalse(ProductLicenses.matchesVersion("3.0", "2.*"));
        assertFalse(ProductLicenses.matchesVersion("2.0", "2.1"));
        assertThrows(IllegalArgumentException.class, () -> ProductLicenses.matchesVersion("2.*", "2.*"));
        add("2.*", 0, 100);
        // An empty string means valid with nothing to report; this license has 100 days left.
        assertEquals("", licenses.getValidityInfo("Modeler", "2.7"));
        assertThrows(UnlicensedProductException.class, () -> licenses.getValidityInfo("Modeler", "3.0"));
        assertThrows(UnlicensedProductException.class, () -> licenses.getValidityInfo("Server", "2.0"));
    }

    @Test
    void datesDecideValidity() throws Exception {
        add("1.0", -30, -3);
        add("2.0", 5, 100);
        add("3.0", 0, 0);
        // 1.0 expired 3 days ago, so its message matches one built with -3 days.
        assertEquals(new InvalidLicenseException("Modeler", "1.0", -3).getMessage(),
                     assertThrows(InvalidLicenseException.class, () -> licenses.getValidityInfo("Modeler", "1.0")).getMessage());
        // 2.0 starts in 5 days, so it is refused as not yet effective.
        assertTrue(assertThrows(InvalidLicenseException.class, () -> licenses.getValidityInfo("Modeler", "2.0"))
                       .getMessage().endsWith(Messages.getString("ProductLicenses.has_not_yet_become_effective")));
        // Expiring today is still valid; it returns a warning instead of throwing.
        assertTrue(licenses.getValidityInfo("Modeler", "3.0").endsWith(Messages.getString("ProductLicenses.expires_today")));
    }

    @Test
    void bestLicenseIsTheEffectiveOneThatExpiresLast() throws Exception {
        // Of the four licenses, the one starting in 5 days is not yet effective and the one that
        // ended yesterday is expired. Of the remaining two, the one that expires in 40 days
        // outlasts the one that expires in 20.
        add("2.*", -10, 20);
        License best = add("2.*", -5, 40);
        add("2.*", 5, 100);
        add("2.*", -50, -1);
        assertSame(best, licenses.getBestLicense("Modeler", "2.0"));
    }

    @Test
    void unitsAddUpOverEffectiveLicenses() throws Exception {
        // Only effective licenses count: 5 + 10 = 15 units. The expired Integer.MAX_VALUE license
        // adds nothing, so asking for 16 fails with a message carrying 16 and 15.
        add("2.0", 0, 100).setUnits(5);
        add("2.0", -10, 50).setUnits(10);
        add("2.0", -20, -1).setUnits(Integer.MAX_VALUE);
        assertEquals("", licenses.getValidityInfoForUnits("Modeler", "2.0", 15));
        assertEquals(Messages.getString("ERR.003.016.0037", 16, 15),
                     assertThrows(InvalidLicenseException.class, () -> licenses.getValidityInfoForUnits("Modeler", "2.0", 16)).getMessage());
        // Adding Integer.MAX_VALUE to 15 exceeds the int range, and the test still expects a
        // request for 100000 units to pass.
        add("2.0", 0, 100).setUnits(Integer.MAX_VALUE);
        assertEquals("", licenses.getValidityInfoForUnits("Modeler", "2.0", 100000));
    }

    @Test
    void typeAndIpFilterLicenses() throws Exception {
        License erwin = add("5.0", 0, 100);
        erwin.setType("Importer/ERwin");
        erwin.setIpAddress(new IpAddress("192.0.2.7"));
        add("5.0", 0, 100).setType("Importer/Popkin");
        // The type is matched without regard to case, and a null IP does not filter.
        assertSame(erwin, licenses.getBestLicenseForIp("Modeler", "5.0", "importer/erwin", null));
        // A null type does not filter either; the only license bound to this IP is found.
        assertSame(erwin, licenses.getBestLicenseForIp("Modeler", "5.0", null, "192.0.2.7"));
        // The Popkin license carries no IP, so asking for it with an IP fails with a message
        // naming the IP and type.
        assertEquals(Messages.getString("ERR.003.016.0036", "192.0.2.7", "Importer/Popkin", "Modeler", "5.0"),
                     assertThrows(InvalidLicenseException.class,
                                  () -> licenses.getBestLicenseForIp("Modeler", "5.0", "Importer/Popkin", "192.0.2.7")).getMessage());
        assertEquals(Messages.getString("ERR.003.016.0034", "192.0.2.8", "Modeler", "5.0"),
                     assertThrows(InvalidLicenseException.class,
                                  () -> licenses.getValidityInfoForIp("Modeler", "5.0", null, "192.0.2.8")).getMessage());
        // No license has the type "Server".
        assertThrows(InvalidLicenseException.class, () -> licenses.getBestLicenseForIp("Modeler", "5.0", "Server", null));
    }

    @Test
    void expiryWarningIsShownOncePerJvm() throws Exception {
        add("2.0", -1, 5);
        String inFiveDays = Messages.getString("ProductLicenses.expires_in") + 5 + Messages.getString("ProductLicenses.days");
        // The first check within 5 days of expiry returns the warning text.
        String warning = licenses.getValidityInfo("Modeler", "2.0");
        assertTrue(warning.endsWith(inFiveDays), warning);
        // The second check returns nothing because the notice has been used.
        assertEquals("", licenses.getValidityInfo("Modeler", "2.0"));
        // getLicenseText still includes the expiry part after the notice is used.
        assertTrue(licenses.getLicenseText("Modeler", "2.0").endsWith(inFiveDays));
        ProductLicenses.resetExpiryNotice();
        // After a reset, the same warning comes back.
        assertEquals(warning, licenses.getValidityInfo("Modeler", "2.0"));
    }

    @Test
    void systemIdIsNeverAcceptedByDefault() {
        // Its system id is "sample-system-0", as the License2 main output also shows; the
        // validating fetch refuses it.
        License2 sample = License2.create(0);
        assertEquals(Messages.getString("ERR.003.016.0053", "Modeler", "sample-system-0"),
                     assertThrows(InvalidLicenseException.class, () -> sample.fetchValidated("Modeler", "5.0")).getMessage());
    }
}
