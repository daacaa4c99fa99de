package com.brabelia.license;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The license checks that the other plug-ins call, over {@link LicenseChecker}.
 */
public class LicensePlugin {

    public static final String PLUGIN_ID = "com.brabelia.license"; //$NON-NLS-1$

    /**
     * @throws CoreException holding the reason when the product is not validly licensed in that
     * version
     */
    public static void checkLicense(String product, String version) throws CoreException {
        try {
            LicenseChecker.checkProductLicense(product, version);
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, 0, e.getMessage(), e));
        }
    }

    /**
     * @return whether the product is validly licensed in that version, and one of its licenses in
     * force has the capability (e.g. "Importer/ERwin") as its type
     */
    public static boolean isCapabilityLicensed(String product, String capability, String version) {
        try {
            checkLicense(product, version);
        } catch (CoreException e) {
            return false;
        }
        return capability != null && LicenseChecker.getLicenseDescriptor(product, version, capability, null) != null;
    }
}
