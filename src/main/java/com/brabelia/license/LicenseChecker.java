package com.brabelia.license;

import com.brabelia.license.exception.InvalidLicenseException;
import com.brabelia.license.exception.LicenseVerificationException;
import com.brabelia.license.exception.UnlicensedProductException;
import com.brabelia.license.exception.UnverifiedLicenseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

public class LicenseChecker {
    static final String LICENSE_FILE = "BrabeLiaLicense.xml";
    static final String CERT_FILE = "brabelia.cert";
    static final String ABOUT_PLUGIN_NAME = "com.brabelia.modeler";
    static final String ABOUT_MAPPINGS_FILE = "about.mappings";
    
    private static boolean licenseLoaded = false;
    private static final LicenseManager licenseManager = new LicenseManager();
    
    /**
     * Interface to abstract how notify about any potential license problems.
     * Typical use of this is to pass in a reference that is then called whenever
     * ever an unexpected exception is encountered during the various static 
     * calls on {@link LicenseChecker}.
     */
    public interface Notifier {
        void reportError(String message);
        void reportInfo(String message);
    }

    private static Notifier notifier = getNullNotifier();
    
    /**
     * The notifier must not be null, because every failure path calls it without a check. It
     * replaces the null notifier used by default.
     */
    public static void registerNotifier(Notifier errorNotifier) {
        notifier = errorNotifier;
    }
    
    public static String getLicenseFileName() {
        return LICENSE_FILE;
    }
    
    public static synchronized void loadLicense() throws LicenseVerificationException {
        // load license configuration file
        try {
            licenseManager.setLicenseFile(LICENSE_FILE);
            licenseManager.setCertFile(CERT_FILE);
            licenseManager.loadLicense();
            // The file names set here stay on the shared manager until streams are set.
            licenseLoaded = true;
        } catch (FileNotFoundException e) {
            // Alert user to license configuration errors
            notifier.reportError(e.getMessage());
            throw new LicenseVerificationException(e,
                Messages.UTIL.getString("ERR.003.016.0003", LICENSE_FILE)); //$NON-NLS-1$
        } catch (IOException e) {
            // Alert user to license configuration errors
            notifier.reportError(e.getMessage());
            throw new LicenseVerificationException(e,
                Messages.UTIL.getString("ERR.003.016.0005", LICENSE_FILE)); //$NON-NLS-1$
        } catch (LicenseVerificationException e) {
            // Alert user to license verification failure
            notifier.reportError(e.getMessage());
            throw new LicenseVerificationException(e,
                Messages.UTIL.getString("ERR.003.016.0005", LICENSE_FILE)); //$NON-NLS-1$
        }
    }
    
    /**
     * A null loader falls back to the class loader of LicenseChecker itself, looked up by name
     * once and kept in licenseCheckerClass. Both resources are opened before either is checked, so
     * a missing license file is reported ahead of a missing certificate.
     */
    public static synchronized void loadLicense( ClassLoader loader ) throws LicenseVerificationException {
    	try {
    		if ( loader == null ) {
    			loader = (licenseCheckerClass==null?(licenseCheckerClass=classForName("com.brabelia.license.LicenseChecker")):licenseCheckerClass).getClassLoader(); //$NON-NLS-1$
    		}
            InputStream licenseStream = loader.getResourceAsStream(LICENSE_FILE);
            InputStream certStream = loader.getResourceAsStream(CERT_FILE);
            if (licenseStream == null) {
                notifier.reportError(Messages.UTIL.getString("ERR.003.016.0003", LICENSE_FILE)); //$NON-NLS-1$
                throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0003", LICENSE_FILE)); //$NON-NLS-1$
            } else if (certStream == null) {
                notifier.reportError(Messages.UTIL.getString("ERR.003.016.0004", CERT_FILE)); //$NON-NLS-1$
                throw new LicenseVerificationException(Messages.UTIL.getString("ERR.003.016.0004", CERT_FILE)); //$NON-NLS-1$
            }
            // Setting the streams clears the file names that loadLicense() may have set.
            licenseManager.setLicenseStream(licenseStream);
            licenseManager.setCertStream(certStream);
            licenseManager.loadLicense();
            // The flag is set only after parsing and signature verification both return normally.
            // Any exception leaves it false, so the next check tries to load again.
            licenseLoaded = true;
        } catch (FileNotFoundException e) {
            // Alert user to license configuration errors
            notifier.reportError(e.getMessage());
            throw new LicenseVerificationException(e,
                Messages.UTIL.getString("ERR.003.016.0003", LICENSE_FILE)); //$NON-NLS-1$
        } catch (IOException e) {
            // Alert user to license configuration errors
            notifier.reportError(e.getMessage());
            throw new LicenseVerificationException(e,
                Messages.UTIL.getString("ERR.003.016.0005", LICENSE_FILE)); //$NON-NLS-1$
        }
    }
    
    /**
     * This is the same as the two-argument form, except that warnDate is passed on as the
     * chkLocalHost flag. A non-empty warning is reported as info and still counts as valid. Every
     * license exception is reported as an error and gives false.
     */
    public static boolean hasValidProductLicense(String productName, String productVersion, boolean warnDate) {
        boolean result = false;
        try {
                String warn = checkProductLicense(productName, productVersion, warnDate);
                if (warn != null && warn.length() > 0) {
                    notifier.reportInfo(warn);
                }
            result = true;
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        }
        return result;
    }
    
    /**
     * Verify that this instance of the product was properly and validly 
     * licensed for the specified version and is valid.
     * @param productName Name of product
     * @param productVersion Version of product
     * @return Whether product is validly licensed.  
     * Alerts user to license failures and structural problems.
     */
    public static boolean hasValidProductLicense(String productName, String productVersion) {
        boolean result = false;
        try {
                String warn = checkProductLicense(productName, productVersion);
                if (warn != null && warn.length() > 0) {
                    notifier.reportInfo(warn);
                }
            result = true;
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        }
        return result;
    }
    
    /**
     * Verify that this instance of the product was properly and validly 
     * licensed for the specified version and is valid.
     * @param productName Name of product
     * @param productVersion Version of product
     * @return Whether product is validly licensed.  
     * Alerts user to license failures and structural problems.
     */
    public static boolean hasValidProductLicense(String productName, String productVersion, int numberOfHours) {
        boolean result = false;
        try {
                // numberOfHours is passed on unchanged to
                // LicenseManager.checkProductLicense(String, String, int).
                String warn = checkProductLicense(productName, productVersion, numberOfHours);
                if (warn != null && warn.length() > 0) {
                    notifier.reportInfo(warn);
                }
            result = true;
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        }
        return result;
    }
    
   
    public static boolean checkProductLicenseForExpiring(String productName, String productVersion) {
    	boolean result = false;
        try {
            // The manager is reset before the check so that the expiring warning for this product
            // is produced again rather than kept from an earlier call.
            licenseManager.reset(); // reset to check the expiring for product
            String warn = checkProductLicense(productName, productVersion);
            // A non-empty warning writes the expiring message into the about box before it reports
            // the warning. A null or empty warning clears the about box text instead, so an old
            // warning does not stay there.
            if (warn != null && warn.length() > 0) {
            	// This runs inside the same try block, so a failure here is caught like a failed
            	// check, and the method returns false.
            	String warnM = licenseManager.getExpiringMessage(productName, productVersion);
            	updateLicenseExpiringAboutMessage(warnM);
                notifier.reportInfo(warn);
            } else {
            	// NOTE: Here is where we come if no expiration warning should be issued; so clear the string.
            	updateLicenseExpiringAboutMessage(""); //$NON-NLS-1$
            }
            result = true;
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        }
        return result;
    }
    
    /**
     * Append the expiration warning (or lack thereof) to the string used in the product's about box. To do this the
     * <code>about.mappings</code> file is read in and updated; then it is written back out.
     * @param expirationMsg the warning message (or empty string) to be inserted into the file.
     */
    public static void updateLicenseExpiringAboutMessage(final String expirationMsg) {
    	try {
			// The about.mappings file is found inside the bundle named by ABOUT_PLUGIN_NAME. If
			// the bundle or file is absent, the null that results is caught below and nothing is
			// written.
			URL url = Platform.find(Platform.getBundle(ABOUT_PLUGIN_NAME), new Path(ABOUT_MAPPINGS_FILE));
			InputStream input = url.openStream();
    		Properties props = new Properties();
    		props.load(input);
    		// Every other key keeps the value loaded above. Only key "1" is replaced, and the
    		// whole file is then written back, so any comments in it are not kept.
    		props.setProperty("1",expirationMsg); //$NON-NLS-1$
    		// This turns the bundle URL into a local file URL, so the path can be opened with
    		// FileOutputStream.
    		url = Platform.resolve(url);
    		final String fileName = url.getPath(); // get the actual path
    		File file = new File(fileName);
    		OutputStream fos = new FileOutputStream(file);
    		props.store(fos,null);
    		// Any exception skips the rest of the update. The method never throws.
    		fos.close();
		} catch (Exception ex) {
			// failures to update the about box message are ignored
		}
    }
  
    /**
     * Verify that this instance of the product was properly and validly 
     * licensed for the specified version and is valid.  This requires
     * that the caller deal directly with the package-visible exceptions.
     * @param productName Name of product
     * @param productVersion Version of product
     * @return component warning message
     */
    public static String checkProductLicense(String productName, String productVersion) throws
        LicenseVerificationException, UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        // The license is loaded lazily, from the context class loader of the calling thread, on
        // the first check. A load that fails throws LicenseVerificationException here, and the
        // next call tries again.
        if (!licenseLoaded) {  
            loadLicense(Thread.currentThread().getContextClassLoader());
        }
        return licenseManager.checkProductLicense(productName, productVersion);
    }
    
    /**
     * Verify that this instance of the product was properly and validly 
     * licensed for the specified version and is valid.  This requires
     * that the caller deal directly with the package-visible exceptions.
     * @param productName Name of product
     * @param productVersion Version of product
     * @return component warning message
     */
    public static String checkProductLicense(String productName, String productVersion, boolean chkLocalHost) throws
        LicenseVerificationException, UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        if (!licenseLoaded) {  
            loadLicense(Thread.currentThread().getContextClassLoader());
        }
        return licenseManager.checkProductLicense(productName, productVersion, chkLocalHost);
    }

    /**
     * Verify that this instance of the product was properly and validly 
     * licensed for the specified version and is valid.  This requires
     * that the caller deal directly with the package-visible exceptions.
     * @param productName Name of product
     * @param productVersion Version of product
     * @return component warning message
     */
    public static String checkProductLicense(String productName, String productVersion, int numberOfHours) throws
        LicenseVerificationException, UnverifiedLicenseException, UnlicensedProductException, InvalidLicenseException {
        if (!licenseLoaded) {  
            loadLicense(Thread.currentThread().getContextClassLoader());
        }
        return licenseManager.checkProductLicense(productName, productVersion, numberOfHours);
    }

    /**
     * Delegates to the internal {@link LicenseManager} instance.
     * @param productName
     * @param version
     * @return the {@link LicenseDescriptor} or null if no license has been loaded or the given params don't match
     */
    public static synchronized LicenseDescriptor getLicenseDescriptor(String productName, String version) {
        try {
            if (!licenseLoaded) {  
                loadLicense(Thread.currentThread().getContextClassLoader());
            }
            // Any license exception is reported, and null is returned.
            return licenseManager.getLicenseDescriptor(productName, version);
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        }
        return null;
    }
    
    /**
     * Delegates to the internal {@link LicenseManager} instance.
     * @param productName
     * @param version
     * @param detailName key to look for in Detail
     * @param detailValue value to look for in Detail
     * @return the {@link LicenseDescriptor} or null if no license has been loaded or the given params don't match
     */
    public static synchronized LicenseDescriptor getLicenseDescriptor(String productName, String version, String detailName, String detailValue) {
        try {
            if (!licenseLoaded) {  
                loadLicense(Thread.currentThread().getContextClassLoader());
            }
            return licenseManager.getLicenseDescriptor(productName, version, detailName, detailValue);
        } catch (LicenseVerificationException e) {
            notifier.reportError(e.getMessage());
        } catch (UnverifiedLicenseException e) {
            notifier.reportError(e.getMessage());
        } catch (UnlicensedProductException e) {
            notifier.reportError(e.getMessage());
        } catch (InvalidLicenseException e) {
            notifier.reportError(e.getMessage());
        }
        return null;
    }
    
    
    /** 
     * Dummy notifier that prints to stdout when errors occur.
     * @return
     */
    static Notifier getSystemOutNotifier() {
        return new Notifier() {
            // Errors and info both go to standard output.
            public void reportError(String message) {
                System.out.println(message);    // Alert user to license failures            
            }
            public void reportInfo(String message) {
                System.out.println(message);    // Alert user to license failures            
            }
        };
    }

    /**
     * Dummy notifier that does nothing.
     * @return a notifier ignoring all messages
     */
    static Notifier getNullNotifier() {
        return new Notifier() {
            public void reportError(String message) {
                // Do Nothing
            }
            public void reportInfo(String message) {
                // Do Nothing
            }
        };
    }

    static Class licenseCheckerClass;
    /**
     * ClassNotFoundException becomes NoClassDefFoundError, an Error, so it passes through the
     * catch blocks for license exceptions in the callers.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
