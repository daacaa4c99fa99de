/*
 * Parses an XML license document with JDOM into a License2 holding the system key, product, named
 * IP address sets and the product licenses, and keeps the parsed Document for the signature check.
 * Construct it with a file name or a stream, call parse, then read getLicense and getDocument. A
 * failure after the XML is built leaves the document set but the license null.
 */
package com.brabelia.license.reader;

import com.brabelia.license.Messages;
import com.brabelia.license.info.IpSets;
import com.brabelia.license.info.License;
import com.brabelia.license.info.License2;
import com.brabelia.license.info.LicenseKey;
import com.brabelia.license.info.ProductInfo;
import com.brabelia.license.info.ProductLicenses;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads a license document into a {@link License2}, and keeps the document for the signature check:
 * <pre>
 * &lt;license version="3"&gt;
 *   &lt;licenseInfo&gt;
 *     &lt;key systemId="..."/&gt;
 *     &lt;product name="Modeler"/&gt;
 *     &lt;ipSets&gt;&lt;ipSet name="..."&gt;&lt;ip&gt;192.0.2.10&lt;/ip&gt;&lt;/ipSet&gt;&lt;/ipSets&gt;
 *     &lt;productLicenses&gt;
 *       &lt;productLicense uuid="..." product="Modeler" version="5.*" type="..." units="10|unlimited"
 *                       issued="01-Jan-2025" effective="01-Jan-2025" expires="31-Dec-2030"&gt;
 *         &lt;ip&gt;192.0.2.10&lt;/ip&gt;
 *       &lt;/productLicense&gt;
 *     &lt;/productLicenses&gt;
 *     &lt;signature digestAlgorithm="SHA256"&gt;base 64 signature&lt;/signature&gt;
 *   &lt;/licenseInfo&gt;
 * &lt;/license&gt;
 * </pre>
 * Dates are in the form of {@link License2#parseDate(String)}.
 */
public class LicenseReader {

    /**
     * Owned by this reader and closed by parse, so one reader parses its stream only once.
     */
    private final InputStream stream;
    private Document document;
    private License2 license;

    public LicenseReader(String fileName) throws FileNotFoundException {
        // The file stays open until parse closes it.
        this(new FileInputStream(fileName));
    }

    public LicenseReader(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Reads and closes the stream.
     * @throws IllegalArgumentException or IllegalStateException when a required part is missing
     */
    public void parse() throws JDOMException, IOException {
        try {
            // The finally closes the stream even when building the document fails.
            this.document = new SAXBuilder().build(this.stream);
        } finally {
            this.stream.close();
        }
        Element root = this.document.getRootElement();
        Element info = child(root, "licenseInfo"); //$NON-NLS-1$
        License2 result = new License2();
        // The version attribute is optional; when absent, License2 keeps the version it already
        // has.
        if (root.getAttributeValue("version") != null) { //$NON-NLS-1$
            result.setVersion(root.getAttributeValue("version")); //$NON-NLS-1$
        }
        // The key and product elements are required, but a missing attribute on them gives a null
        // id or name rather than an error.
        result.setKey(new LicenseKey(child(info, "key").getAttributeValue("systemId"))); //$NON-NLS-1$ //$NON-NLS-2$
        result.setProduct(new ProductInfo(child(info, "product").getAttributeValue("name"))); //$NON-NLS-1$ //$NON-NLS-2$

        IpSets ipSets = new IpSets();
        // ipSets is optional; without it an empty IpSets is still set on the result.
        Element sets = info.getChild("ipSets"); //$NON-NLS-1$
        if (sets != null) {
            for (Iterator it = sets.getChildren("ipSet").iterator(); it.hasNext();) { //$NON-NLS-1$
                Element set = (Element) it.next();
                // The ip children of each set go into the set that IpSets returns for its name.
                addAddresses(set, ipSets.getIpSet(set.getAttributeValue("name"))); //$NON-NLS-1$
            }
        }
        result.setIpSets(ipSets);

        ProductLicenses detail = new ProductLicenses();
        // productLicenses is required but may hold no productLicense elements, which yields an
        // empty detail.
        for (Iterator it = child(info, "productLicenses").getChildren("productLicense").iterator(); it.hasNext();) { //$NON-NLS-1$ //$NON-NLS-2$
            Element element = (Element) it.next();
            License license = new License(element.getAttributeValue("product"), element.getAttributeValue("version")); //$NON-NLS-1$ //$NON-NLS-2$
            // Without a uuid attribute the license keeps whatever uuid its constructor gave it.
            if (element.getAttributeValue("uuid") != null) { //$NON-NLS-1$
                license.setUuid(element.getAttributeValue("uuid")); //$NON-NLS-1$
            }
            // A missing type becomes the empty string.
            license.setType(element.getAttributeValue("type", "")); //$NON-NLS-1$ //$NON-NLS-2$
            String units = element.getAttributeValue("units", "1"); //$NON-NLS-1$ //$NON-NLS-2$
            // A missing units attribute counts as 1, "unlimited" as Integer.MAX_VALUE, and
            // anything else goes through parseInt, so "10" gives 10 while "ten" throws
            // NumberFormatException.
            license.setUnits("unlimited".equals(units) ? Integer.MAX_VALUE : Integer.parseInt(units)); //$NON-NLS-1$
            // Each date is optional and becomes null when its attribute is absent.
            license.setIssuanceDate(date(element, "issued")); //$NON-NLS-1$
            license.setEffectiveDate(date(element, "effective")); //$NON-NLS-1$
            license.setExpirationDate(date(element, "expires")); //$NON-NLS-1$
            addAddresses(element, license.getIpAddresses());
            // Validating before adding means one invalid license stops the whole parse.
            license.validate();
            detail.addLicense(license);
        }
        result.setDetail(detail);
        // Assigned last, so getLicense returns a license only after the whole document has been
        // read.
        this.license = result;
    }

    /**
     * getChild looks only at direct children and takes the first with the name; a missing one
     * fails with the name in the message.
     */
    private static Element child(Element parent, String name) {
        Element child = parent.getChild(name);
        if (child == null) {
            throw new IllegalArgumentException(Messages.getString("LicenseReader.missing", name)); //$NON-NLS-1$
        }
        return child;
    }

    private static java.util.Date date(Element element, String name) {
        String value = element.getAttributeValue(name);
        return value == null ? null : License2.parseDate(value);
    }

    /**
     * Adds the trimmed text of each direct ip child; as the target is a Set, repeated addresses
     * collapse into one.
     */
    private static void addAddresses(Element element, java.util.Set addresses) {
        for (Iterator it = element.getChildren("ip").iterator(); it.hasNext();) { //$NON-NLS-1$
            addresses.add(((Element) it.next()).getTextTrim());
        }
    }

    public License2 getLicense() {
        return this.license;
    }

    public Document getDocument() {
        return this.document;
    }
}
