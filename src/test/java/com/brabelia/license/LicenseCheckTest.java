/*
 * Checks that LicenseChecker, LicensePlugin and LicenseManager.main refuse a license in each
 * failure case, with the matching localized message. The resources come from a class loader with
 * no parent that serves them only from a map, either handed to loadLicense or set as the thread's
 * context class loader. The tests without such a loader expect the default lookup to find no
 * license file. Before each test, recordErrors registers a Notifier that collects reported errors,
 * so a test can check what was reported as well as what was returned.
 */
package com.brabelia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.brabelia.license.exception.LicenseVerificationException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The check refuses: no license file, no certificate, no signature, a changed document. No key,
 * certificate or signed license is made here: where a certificate is needed, it is a public CA
 * certificate of the JDK's trust store, whose key nobody here holds.
 */
class LicenseCheckTest {

    /**
     * %s is filled by String.format with a signature element; an empty string gives a license with
     * no signature at all.
     */
    static final String LICENSE = "<license version=\"3\"><licenseInfo><key systemId=\"test\"/><product name=\"Modeler\"/>" //$NON-NLS-1$
        + "<productLicenses><productLicense product=\"Modeler\" version=\"5.*\" type=\"Importer/ERwin\" units=\"10\"" //$NON-NLS-1$
        + " issued=\"01-Jan-2026\" effective=\"01-Jan-2026\" expires=\"31-Dec-2099\"/></productLicenses>%s</licenseInfo></license>"; //$NON-NLS-1$

    /**
     * Raw list of the messages passed to reportError; JUnit makes a new instance for each test, so
     * every test starts with an empty list.
     */
    private final List errors = new ArrayList();

    @BeforeEach
    void recordErrors() {
        // Registered before each test, so the notifier writes to the current test's list.
        LicenseChecker.registerNotifier(new LicenseChecker.Notifier() {
            public void reportError(String message) {
                errors.add(message);
            }
            // Info messages are dropped; only errors are checked.
            public void reportInfo(String message) {
            }
        });
    }

    /** @return a class loader that serves these resources only */
    static ClassLoader loader(Map resources) {
        // A null parent leaves out the application class path, so only the map answers; a name not
        // in the map gives null, as for a missing resource.
        return new ClassLoader(null) {
            public InputStream getResourceAsStream(String name) {
                byte[] bytes = (byte[]) resources.get(name);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            }
        };
    }

    /** @return a license and, unless null, a public CA certificate as brabelia.cert */
    static Map resources(String license, X509Certificate certificate) throws Exception {
        // Raw map from resource name to its bytes, which loader() serves.
        Map resources = new HashMap();
        resources.put(LicenseChecker.LICENSE_FILE, license.getBytes(StandardCharsets.UTF_8));
        if (certificate != null) {
            // getEncoded gives the certificate's DER bytes, the form read back as brabelia.cert.
            resources.put(LicenseChecker.CERT_FILE, certificate.getEncoded());
        }
        return resources;
    }

    static X509Certificate caCertificate() throws Exception {
        // init with a null KeyStore loads the JDK's default trust store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (X509Certificate certificate : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            // The first certificate with an RSA key is taken, since checkerRefusesChangedLicense
            // sizes its signature from the RSA modulus.
            if (certificate.getPublicKey() instanceof RSAPublicKey) {
                return certificate;
            }
        }
        // A failed assumption aborts the test as skipped, so the return below is never reached.
        assumeTrue(false, "no RSA certificate in the JDK trust store"); //$NON-NLS-1$
        return null;
    }

    @Test
    void checkerRefusesWithoutLicenseFile() {
        String missing = Messages.UTIL.getString("ERR.003.016.0003", LicenseChecker.LICENSE_FILE); //$NON-NLS-1$
        // Without a loader, each entry point refuses in its own way: loadLicense throws, the two
        // checks return false and the descriptor is null.
        assertEquals(missing, assertThrows(LicenseVerificationException.class, () -> LicenseChecker.loadLicense()).getMessage());
        assertFalse(LicenseChecker.hasValidProductLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(LicenseChecker.checkProductLicenseForExpiring("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        assertNull(LicenseChecker.getLicenseDescriptor("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        // The missing-file message is also passed to the notifier.
        assertTrue(errors.contains(missing), errors.toString());
    }

    @Test
    void checkerRefusesWithoutCertificate() throws Exception {
        ClassLoader loader = loader(resources(String.format(LICENSE, ""), null)); //$NON-NLS-1$
        assertEquals(Messages.UTIL.getString("ERR.003.016.0004", LicenseChecker.CERT_FILE), //$NON-NLS-1$
                     assertThrows(LicenseVerificationException.class, () -> LicenseChecker.loadLicense(loader)).getMessage());
    }

    @Test
    void checkerRefusesLicenseWithoutSignature() throws Exception {
        ClassLoader loader = loader(resources(String.format(LICENSE, ""), caCertificate())); //$NON-NLS-1$
        // The no-signature message names the missing element's path, and the outer message wraps
        // it.
        String noSignature = Messages.getString("SignatureReader.noSignature", "license.licenseInfo.signature"); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Messages.UTIL.getString("ERR.003.016.0018", noSignature), //$NON-NLS-1$
                     assertThrows(LicenseVerificationException.class, () -> LicenseChecker.loadLicense(loader)).getMessage());
    }

    /** A signature of the key's length that was not made over this content. */
    @Test
    void checkerRefusesChangedLicense() throws Exception {
        X509Certificate certificate = caCertificate();
        // The byte length is the modulus's bit length rounded up to whole bytes: a 2048-bit
        // modulus gives (2048 + 7) / 8 = 256.
        byte[] signature = new byte[(((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() + 7) / 8];
        // All bytes are zero except the last, so the signature has the right length and, as a
        // number, equals 1.
        signature[signature.length - 1] = 1;
        String element = "<signature digestAlgorithm=\"SHA256\">" + Base64.getEncoder().encodeToString(signature) + "</signature>"; //$NON-NLS-1$ //$NON-NLS-2$
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // hasValidProductLicense takes no loader, so the license and certificate are offered
        // through the thread's context class loader.
        Thread.currentThread().setContextClassLoader(loader(resources(String.format(LICENSE, element), certificate)));
        try {
            assertFalse(LicenseChecker.hasValidProductLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            // The previous loader is put back even if the assert fails, so later tests do not find
            // these resources.
            Thread.currentThread().setContextClassLoader(context);
        }
        // Exactly one error is reported, and it is that message; any extra message would fail the
        // equality.
        assertEquals(List.of(Messages.UTIL.getString("ERR.003.016.0019")), errors); //$NON-NLS-1$
    }

    @Test
    void pluginRefusesWithoutLicense() {
        // The plugin passes on the checker's missing-file message as the status of its
        // CoreException.
        CoreException e = assertThrows(CoreException.class, () -> LicensePlugin.checkLicense("Modeler", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Messages.UTIL.getString("ERR.003.016.0003", LicenseChecker.LICENSE_FILE), e.getStatus().getMessage()); //$NON-NLS-1$
        // The capability is the one named in LICENSE's productLicense.
        assertFalse(LicensePlugin.isCapabilityLicensed("Modeler", "Importer/ERwin", "5.0")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    void managerMainRefusesWithoutLicenseFile(@TempDir Path dir) throws Exception {
        // The output helper captures what main prints, given a license path that does not exist.
        String text = LicenseToolsTest.output(() -> LicenseManager.main(new String[] {
            dir.resolve("none.xml").toString(), dir.resolve("brabelia.cert").toString(), "file", "Modeler", "5.0"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        assertTrue(text.contains("\nIO error occurred trying to load license.\n"), text); //$NON-NLS-1$
        // Counted as in the VDB tests: the refusal line is printed twice, and the success line
        // never.
        assertEquals(2, text.split("License was NOT successfully loaded and verified.", -1).length - 1, text); //$NON-NLS-1$
        assertFalse(text.contains("License was successfully"), text); //$NON-NLS-1$
    }

    @Test
    void managerMainRefusesWithoutCertificate(@TempDir Path dir) throws Exception {
        // The license file exists with a signature element, but no certificate is written next to
        // it.
        Path license = Files.writeString(dir.resolve(LicenseChecker.LICENSE_FILE), String.format(LICENSE, "<signature digestAlgorithm=\"SHA256\">AAAA</signature>")); //$NON-NLS-1$
        String text = LicenseToolsTest.output(() -> LicenseManager.main(new String[] {
            license.toString(), dir.resolve("brabelia.cert").toString(), "file", "Modeler", "5.0"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // With the license present but the certificate missing, the refusal line is printed three
        // times.
        assertEquals(3, text.split("License was NOT successfully loaded and verified.", -1).length - 1, text); //$NON-NLS-1$
        assertFalse(text.contains("License was successfully"), text); //$NON-NLS-1$
    }
}
