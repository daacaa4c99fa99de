package com.brabelia.license;

import com.brabelia.license.exception.InvalidLicenseException;
import com.brabelia.license.exception.LicenseVerificationException;
import com.brabelia.license.exception.UnlicensedProductException;
import com.brabelia.license.exception.UnverifiedLicenseException;
import com.brabelia.license.info.License;
import com.brabelia.license.info.License2;
import com.brabelia.license.reader.LicenseReader;
import com.brabelia.license.signature.LicenseVerifier;
import com.brabelia.license.signature.SignatureReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;

public class LicenseManager {

    /**
     * This is the path to the license element that holds the signature and the digest algorithm
     * name.
     */
    private static final String signaturePath = "license.licenseInfo.signature"; //$NON-NLS-1$
    
    private String licenseFile;
    private String certFile;
    private InputStream licenseStream;
    private InputStream certStream;
    private LicenseVerifier verifier = new LicenseVerifier();
    private SignatureReader signatureReader = new SignatureReader();

    private License2 license;
    private Document licenseDocument;

    /**
     * Gets the licenseFile.
     */
    String getLicenseFile() {
        return licenseFile;
    }

    /**
     * Sets the licenseFile.
     */
    public void setLicenseFile(String file) {
        // The file and stream setters reject null, and the file setters also reject an empty name,
        // with IllegalArgumentException. No field is changed when they reject.
        if (file == null || file.length() == 0) {
            throw new IllegalArgumentException(Messages.UTIL.getString("ERR.003.016.0009")); //$NON-NLS-1$
        }
        licenseFile = file;
    }

    /**
     * Sets the stream the license is read from.
     * @param stream
     */
    public void setLicenseStream(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException(Messages.UTIL.getString("ERR.003.016.0010")); //$NON-NLS-1$
        }
        licenseStream = stream;
        licenseFile = null;
    }


    /**
     * Gets the certFile.
     */
    String getCertFile() {
        return certFile;
    }

    /**
     * Sets the certFile.
     */
    public void setCertFile(String file) {
        if (file == null || file.length() == 0) {
            throw new IllegalArgumentException(Messages.UTIL.getString("ERR.003.016.0011")); //$NON-NLS-1$
        }
        certFile = file;
    }

    /**
     * Sets the stream the certificate is read from.
     * @param stream
     */
    public void setCertStream( InputStream stream ) {
        if ( stream == null ) {
            throw new IllegalArgumentException( Messages.UTIL.getString("ERR.003.016.0012")); //$NON-NLS-1$
        }
        certStream = stream;
        certFile = null;
    }

    /**
     * Loads the specified license and performs the digest and signature verifications
     * @throws FileNotFoundException if any of the files aren't found
     */
    public void loadLicenseFromFile(String fileName) throws
        FileNotFoundException, IOException, LicenseVerificationException {
        // The certificate file must already be set, either by name or by stream, or verification
        // fails.
        setLicenseFile(fileName);
        loadLicense();
    }

    /**
     * Loads the specified license and performs the digest and signature verifications
     * @throws FileNotFoundException if either the license or cert file isn't found
     */
    public void loadLicense() throws
        FileNotFoundException, IOException, LicenseVerificationException {
        // Parsing must come before verification, because verifySignature reads the document that
        // parseLicense stores.
        parseLicense();
        try {
            verifySignature();
        } catch (LicenseVerificationException e) {
            // a license whose signature fails is not kept
            license = null;
            licenseDocument = null;
            throw e;
        }
    }

    /**
     * After the license file(s) are loaded and verified, check to see if a license
     *   has been granted for a particular product and version
     * @param productName the name of the product to retrieve a license for
     * @param productVersion the version of the product to retrieve a license for
     * @return String representing warning message about the license.
     * @throws UnverifiedLicenseException thrown when license was not loaded and verified
     * @throws UnlicensedProductException when no License can be found no license cover given product
     * @throws InvalidLicenseException when the license can be found for given product,
     *         but does not grant permission to produce for given version or has expired
     */
    public String checkProductLicense(String productName, String productVersion) throws
        UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        ensureLoaded();
        return license.fetchValidated(productName, productVersion);
    }
    
    /**
     * The license must already have been parsed, because this method does not go through
     * ensureLoaded.
     */
    public String getExpiringMessage(String productName, String productVersion) throws
    	UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
    	return license.fetchRaw(productName, productVersion);
    }
    
    /**
     * This does not go through ensureLoaded: it only resets the expiry notice.
     */
    public void reset() {
    	com.brabelia.license.info.ProductLicenses.resetExpiryNotice();
    }
    /**
     * After the license file(s) are loaded and verified, check to see if a license
     *   has been granted for a particular product and version
     * @param productName the name of the product to retrieve a license for
     * @param productVersion the version of the product to retrieve a license for
     * @return String representing warning message about the license.
     * @throws UnverifiedLicenseException thrown when license was not loaded and verified
     * @throws UnlicensedProductException when no License can be found no license cover given product
     * @throws InvalidLicenseException when the license can be found for given product,
     *         but does not grant permission to produce for given version or has expired
     */
    public String checkProductLicense(String productName, String productVersion, int numberOfDays) throws
        UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        ensureLoaded();
        return license.fetchValidatedByIndex(productName, productVersion, numberOfDays);
    }


    /**
     * After the license file(s) are loaded and verified, check to see if a license
     * has been granted for a particular product, version and localhost IP
     * @param productName the name of the product to retrieve a license for
     * @param productVersion the version of the product to retrieve a license for
     * @param chkLocalHost to determine if localhost ip should be checked
     * @return String representing warning message about the license.
     * @throws UnverifiedLicenseException thrown when license was not loaded and verified
     * @throws UnlicensedProductException when no License can be found no license cover given product
     * @throws InvalidLicenseException when the license can be found for given product,
     *         but does not grant permission to produce for given version or has expired
     */
    public String checkProductLicense(String productName, String productVersion, boolean chkLocalHost) throws
        UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        ensureLoaded();
        return license.fetchValidatedFlagged(productName, productVersion, chkLocalHost);
    }

    /**
     * After the license file(s) are loaded and verified, returns
     *   the {@link LicenseDescriptor} for the given params
     * @param productName the name of the product to retrieve a license for
     * @param productVersion the version of the product to retrieve a license for
     * @return the License Descriptor for the product
     * @throws UnverifiedLicenseException thrown when license was not loaded and verified
     * @throws UnlicensedProductException when no License can be found no license cover given product
     * @throws InvalidLicenseException when the license can be found for given product,
     *         but does not grant permission to produce for given version or has expired
     */
    public LicenseDescriptor getLicenseDescriptor(String productName, String productVersion) throws
        UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        ensureLoaded();

        // The descriptor pairs the whole license with the part found for this product and version.
        // Lookup failures come out as the declared exceptions.
        License detail = license.lookupPart(productName, productVersion);

        LicenseDescriptor desc = new LicenseDescriptor(license, detail);
        return desc;
    }
    
    /**
     * After the license file(s) are loaded and verified, returns
     *   the {@link LicenseDescriptor} for the given params
     * @param productName the name of the product to retrieve a license for
     * @param productVersion the version of the product to retrieve a license for
     * @param detailKey the metadata key to search for
     * @param detailValue the metadata value to search for
     * @return the License Descriptor for the product
     * @throws UnverifiedLicenseException thrown when license was not loaded and verified
     * @throws UnlicensedProductException when no License can be found no license cover given product
     * @throws InvalidLicenseException when the license can be found for given product,
     *         but does not grant permission to produce for given version or has expired
     */
    public LicenseDescriptor getLicenseDescriptor(String productName, String productVersion, String detailKey, String detailValue) throws
        UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        ensureLoaded();

        // This is the same as lookupPart, but the part must also carry detailKey with detailValue.
        License detail = license.lookupDetail(productName, productVersion, detailKey, detailValue);

        LicenseDescriptor desc = new LicenseDescriptor(license, detail);
        return desc;
    }

    /**
     * Load and cache license, performing multiple validation steps on license
     */
    private void parseLicense() throws FileNotFoundException, IOException,
    LicenseVerificationException {

        LicenseReader reader = null;
        // A file name wins over a stream when both are set. With neither set, an unchecked
        // IllegalStateException leaves this method, outside its declared exceptions.
        if ( licenseFile != null ) {
            reader = new LicenseReader(licenseFile);
        } else if ( licenseStream != null ) {
            reader = new LicenseReader(licenseStream);
        } else {
            throw new IllegalStateException( Messages.UTIL.getString("ERR.003.016.0013")); //$NON-NLS-1$
        }

        // Parse license file
        try {
            reader.parse();
            license = reader.getLicense();
            licenseDocument = reader.getDocument();
        } catch (IOException e) {
            throw e;
        } catch (JDOMException e) {
            throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0014", e.getMessage())); //$NON-NLS-1$
        } catch (NullPointerException e) {
            throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0015", e.getMessage())); //$NON-NLS-1$
        } catch (Exception e) {
            throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0016", e.getMessage())); //$NON-NLS-1$
        }
    }
    
    /**
     * Verify that the license signature matches the license document, using the certificate
     * @throws LicenseVerificationException if the signature is not valid for some reason
     */
    private void verifySignature() throws LicenseVerificationException {

        boolean result = false;

        try {
            // A certificate file name wins over a certificate stream. The IllegalStateException
            // for "neither set" is thrown inside the try, so it reaches callers as a
            // LicenseVerificationException, unlike the one in parseLicense.
            if ( certFile != null ) {
                verifier.loadCertificateFile(certFile);
            } else if ( certStream != null ) {
                verifier.loadCertificateStream(certStream);
            } else {
                throw new IllegalStateException( Messages.UTIL.getString("ERR.003.016.0017")); //$NON-NLS-1$
            }

            signatureReader.setDocument(licenseDocument);
            // Both the signature and its digest algorithm are read from the element at
            // signaturePath in the document kept by parseLicense. This is why parsing must come
            // first.
            String signature = signatureReader.getSignature(LicenseManager.signaturePath);
            verifier.setSignature(signature);
            String digestAlgorithm = signatureReader.getDigestAlgorithm(LicenseManager.signaturePath);      
            verifier.setDigestAlgorithm(digestAlgorithm);
            verifier.setSignedContent(signatureReader.getSignedContent(LicenseManager.signaturePath));
            verifier.initVerification();
            result = verifier.verify();
            verifier.cleanup();
        } catch (Exception e) {

            e.printStackTrace();

            throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0018", e.getMessage())); //$NON-NLS-1$
        }

        // A signature that checks out as false gets its own message key, so it can be told apart
        // from an error raised while verifying.
        if (!result) {
            throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0019")); //$NON-NLS-1$
        }
    }

    /**
     * Check that the license file was loaded and verified
     * @throws UnverifiedLicenseException if the license was NOT loaded and verified
     */
    private void ensureLoaded() throws UnverifiedLicenseException {
        // license stays null until parseLicense has read a license, so every product check called
        // before loading throws here.
        if ( license == null) {
            throw new UnverifiedLicenseException(Messages.UTIL.getString("ERR.003.016.0020")); //$NON-NLS-1$
        }
    }

    /**
     * Main entry point to testing the Licensing
     * <p>usage: <code>java com.brabelia.license.LicenseManager [licenseFile] [certFile] [source] [productName] [version]</code>
     * <p>where: <UL><LI><code>licenseFile</code> is the file containing the license (default is BrabeLiaLicense.xml)</LI>
     *              <LI><code>certFile</code> is the file containing the certificate (default is brabelia.cert)</LI>
     *              <LI><code>source</code> is 'stream' or 'file' selecting where the source to be read from (default is file)</LI>
     *              <LI><code>productName</code> is the name of the product to check license for (default is to not check license)</LI>
     *              <LI><code>version</code> is the product version to check license for (default is to not check license)</LI>
     *            </UL>
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the usage text is printed, and the process exits with status 0.
        if ( args.length == 0 || args[0].equals("help") ) { //$NON-NLS-1$
            System.out.println("\nusage: java com.brabelia.license.LicenseManager [licenseFile] [certFile] [source] [productName] [version]\n"); //$NON-NLS-1$
            System.out.println("  where "); //$NON-NLS-1$
            System.out.println("    licenseFile is file containing the license");  //$NON-NLS-1$
            System.out.println("             (default is " + LicenseChecker.LICENSE_FILE + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println("    certFile    is the file containing the certificate"); //$NON-NLS-1$
            System.out.println("             (default is " + LicenseChecker.CERT_FILE + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println("    source      is 'stream' or 'file' (default)");  //$NON-NLS-1$
            System.out.println("    productName is the name of the product to check license for"); //$NON-NLS-1$
            System.out.println("             (default is to not check license)"); //$NON-NLS-1$
            System.out.println("    version     is the product version to check a license for");  //$NON-NLS-1$
            System.out.println("             (default is to not check license)"); //$NON-NLS-1$
            System.exit(0);
        }

        final String licenseFile = args.length > 0 ? args[0] : LicenseChecker.LICENSE_FILE;
        final String certFile = args.length > 1 ? args[1] : LicenseChecker.CERT_FILE;
        // Any source other than "stream", in any letter case, loads by file name.
        final String source = args.length > 2 ? args[2] : "file"; //$NON-NLS-1$
        final String productName = args.length > 3 ? args[3] : null;
        final String version = args.length > 4 ? args[4] : null;

        // Create new instance of licensemanager
        final LicenseManager manager = new LicenseManager();


        if ( source.equalsIgnoreCase("stream") ) { //$NON-NLS-1$
            loadFromStreams( manager, licenseFile, certFile );
        } else {
            loadFromFiles( manager, licenseFile, certFile );
        }

        // The product check runs only when a non-empty product name and a version are given. It
        // runs twice, first without and then with the localhost IP check.
        if ( productName != null && productName.length() > 0 && version != null ) {
            // Get the license
            obtainLicense( manager, productName, version, false);
            // Get the license
            obtainLicense( manager, productName, version, true );
        }
    }
    private static void loadFromFiles(final LicenseManager manager,
                                      final String licenseFile,
                                      final String certFile)
    throws LicenseVerificationException, FileNotFoundException, IOException {
        manager.setLicenseFile(licenseFile);
        manager.setCertFile(certFile);

        System.out.println("\nAttempting to load and verify '" + licenseFile + //$NON-NLS-1$
            "' using certificate '" + certFile + "'." ); //$NON-NLS-1$ //$NON-NLS-2$

        // Load the license
        try {
            manager.loadLicense();
            System.out.println("\nLicense was successfully loaded and verified.\n"); //$NON-NLS-1$
        }
        catch (LicenseVerificationException e) {
            System.out.println("\nLicense was NOT successfully loaded and verified.\n"); //$NON-NLS-1$
            e.printStackTrace();
        }
        catch (Exception e) {
            System.out.println("\nIO error occurred trying to load license.\n"); //$NON-NLS-1$
            e.printStackTrace();
        }
    }

    private static void loadFromStreams(final LicenseManager manager,
                                        final String licenseFile,
                                        final String certFile)
    throws LicenseVerificationException, FileNotFoundException, IOException {

        InputStream licenseInputStream = null;
        // Both names are looked up as classpath resources through the class loader of
        // LicenseManager. A missing resource ends the process with status -1.
        licenseInputStream = getResourceStream(manager.getClass(), licenseFile);
        if (licenseInputStream == null) {
            System.err.println("License file " + licenseFile + " not found in application classpath."); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(-1);
        }

        InputStream certInputStream = null;
        certInputStream = getResourceStream(manager.getClass(), certFile);
        if (certInputStream == null) {
            System.err.println("Certificate file " + certFile + " not found in application classpath."); //$NON-NLS-1$ //$NON-NLS-2$
            System.exit(-1);
        }

        // Set the stream
        manager.setLicenseStream(licenseInputStream);
        manager.setCertStream(certInputStream);

        System.out.println("\nAttempting to load and verify '" + licenseFile + //$NON-NLS-1$
            "' using certificate '" + certFile + "'." ); //$NON-NLS-1$ //$NON-NLS-2$

        // Load the license
        try {
            manager.loadLicense();
            System.out.println("\nLicense was successfully loaded and verified.\n"); //$NON-NLS-1$
        }
        catch (LicenseVerificationException e) {
            System.out.println("\nLicense was NOT successfully loaded and verified.\n"); //$NON-NLS-1$
            e.printStackTrace();
        }
        catch (Exception e) {
            System.out.println("\nIO error occurred trying to load license.\n"); //$NON-NLS-1$
            e.printStackTrace();
        }
    }

    private static void obtainLicense(final LicenseManager manager,
                                      final String productName,
                                      final String version,
                                      final boolean chkLocalHost) {
        System.out.println("\nAttempting to get a license for '" + productName + "' version '" + version + "'" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            (chkLocalHost ? " localhost IP check" : "") + "." ); //$NON-NLS-1$ //$NON-NLS-2$
        // Only the three license exceptions are caught, so a runtime exception ends main.
        try {
            System.out.print(manager.checkProductLicense(productName, version, chkLocalHost));
            System.out.println("\nLicense was successfully obtained.\n"); //$NON-NLS-1$
        }
        catch (UnverifiedLicenseException e) {
            System.out.println("\nLicense was NOT successfully loaded and verified.\n"); //$NON-NLS-1$
            e.printStackTrace();
        }
        catch (UnlicensedProductException e) {
            System.out.println("\nProduct '" + productName + "' version '" + version + "' is not licensed.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
            e.printStackTrace();
        }
        catch (InvalidLicenseException e) {
            System.out.println("\nLicense for product '" + productName + "' version '" + version + "' is invalid.\n" ); //$NON-NLS-1$ //$NON-NLS-2$
            e.printStackTrace();
        }
    }

    private static InputStream getResourceStream(final Class cls, final String name) {
        InputStream stream = null;
        try {
            // A missing resource gives null. A failure while looking it up is thrown again
            // unchecked, keeping only its message.
            stream = cls.getClassLoader().getResourceAsStream(name);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
        return stream;
    }

}
