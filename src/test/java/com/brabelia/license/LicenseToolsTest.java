/*
 * Runs the main methods of three license classes with the console redirected and checks the tables
 * they print, then checks one private factory on a fixed date. Output swaps System.out for an
 * in-memory stream and discards System.err while the given main runs. It restores both streams
 * afterwards and returns the captured text. The table test first resets the JVM-wide expiry notice
 * so that its warning line can be printed. The date test reaches the non-public static
 * createTestLicenses by reflection and passes it a Calendar of its own.
 */
package com.brabelia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.license.info.License;
import com.brabelia.license.info.License2;
import com.brabelia.license.info.LicenseSet;
import com.brabelia.license.info.ProductLicenses;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** The mains of the license tools print their tables. */
class LicenseToolsTest {

    /**
     * Used instead of Runnable so that lambdas calling a main that declares checked exceptions can
     * be passed to output.
     */
    interface Main {
        void run() throws Exception;
    }

    /** @return what the main printed to System.out */
    static String output(Main main) throws Exception {
        // The original streams are kept so they can be put back once the main has run.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        // Error output goes to a buffer that is thrown away, so only System.out text is returned.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    @Test
    void license2PrintsSampleLicense() throws Exception {
        String text = output(() -> License2.main(new String[0]));
        assertTrue(text.startsWith("License: version 3\nKey: system id sample-system-0\nProduct: Modeler\nAvailable IP Sets: \n 192.0.2.1\nProduct licenses...\n    Modeler 5.* Sample, 1 units"), text);
    }

    @Test
    void licenseSetPrintsFlattenedSets() throws Exception {
        String text = output(() -> LicenseSet.main(new String[0]));
        assertTrue(text.contains("Set2 \n 1 2 3 4 5\n 10 11 12 13 14\n 15"), text);
    }

    @Test
    void productLicensesPrintsTestTables() throws Exception {
        // The notice is shared across the JVM, so another test that already showed it would
        // otherwise suppress the "expires in 10 days" line checked below.
        ProductLicenses.resetExpiryNotice();
        String text = output(() -> ProductLicenses.main(new String[] {"-"}));
        assertTrue(text.contains("PRODUCT LICENSES...\n\n\nProduct Connector version 2.*..."), text);
        assertTrue(text.contains("Product Modeler version 2.0...\n  Is expired?  false  [Max days to expiration: 10]\n"
                                 + "  Validity check info string:\n  'The license for product Modeler version 2.0 expires in 10 days.'"), text);
        // Modeler 2.1 is 9 days from expiry, yet the expected text is "License is valid."; the 2.0
        // warning printed just before it has already used up the single notice tested in
        // ProductLicensesTest.
        assertTrue(text.contains("Product Modeler version 2.1...\n  Is expired?  false  [Max days to expiration: 9]\n  License is valid."), text);
        assertTrue(text.contains("Product Dummy version 2.0...\n  UnlicensedProductException: Product 'Dummy' version '2.0' is not licensed."), text);
        assertTrue(text.contains("TEST EXPIRATION for IP ADDRESS 192.0.2.1..."), text);
    }

    /** On the 31st, the licenses after one shifted by a month still take their dates from that day. */
    @Test
    void productLicensesDatesFromTheLastDayOfAMonth() throws Exception {
        // The factory is not public, so it is looked up by its Calendar parameter and opened with
        // setAccessible.
        Method create = ProductLicenses.class.getDeclaredMethod("createTestLicenses", Calendar.class);
        create.setAccessible(true);
        // The null receiver works because the method is static; the month constant is zero-based,
        // so this day is 31 January 2027, where Calendar month arithmetic clamps to the shorter
        // month's last day.
        ProductLicenses licenses = (ProductLicenses)create.invoke(null, new GregorianCalendar(2027, Calendar.JANUARY, 31));
        License nine = (License)licenses.getLicensesForProductVersion("Modeler", "9.0").iterator().next();
        // The expected effective date of 25 February is 25 days after the 31 January start.
        assertEquals(new GregorianCalendar(2027, Calendar.FEBRUARY, 25).getTime(), nine.getEffectiveDate());
    }
}
