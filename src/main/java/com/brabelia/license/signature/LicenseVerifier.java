package com.brabelia.license.signature;

import com.brabelia.license.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Verifies the signature of a license's content with the public key of an X.509 certificate (DER
 * or PEM). The signature algorithm is the digest algorithm with the key's: e.g. SHA256withRSA.
 */
public class LicenseVerifier {

    private Certificate certificate;
    private String signature;
    private String digestAlgorithm;
    private byte[] signedContent;
    private Signature engine;

    public void loadCertificateFile(String fileName) throws IOException, CertificateException {
        loadCertificateStream(new FileInputStream(fileName));
    }

    /** Reads the certificate and closes the stream. */
    public void loadCertificateStream(InputStream stream) throws IOException, CertificateException {
        try {
            this.certificate = CertificateFactory.getInstance("X.509").generateCertificate(stream); //$NON-NLS-1$
        } finally {
            stream.close();
        }
    }

    /** @param signature the signature in base 64 */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** @param digestAlgorithm e.g. SHA256 or SHA-256 */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /** @param content the bytes that the signature signs */
    public void setSignedContent(byte[] content) {
        this.signedContent = content;
    }

    /**
     * @throws IllegalStateException if the certificate, the signature, its digest algorithm or the
     * content is missing
     */
    public void initVerification() throws GeneralSecurityException {
        if (this.certificate == null || this.signature == null || this.signature.length() == 0
            || this.digestAlgorithm == null || this.signedContent == null) {
            throw new IllegalStateException(Messages.getString("LicenseVerifier.incomplete")); //$NON-NLS-1$
        }
        PublicKey key = this.certificate.getPublicKey();
        String keyAlgorithm = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm(); //$NON-NLS-1$ //$NON-NLS-2$
        this.engine = Signature.getInstance(this.digestAlgorithm.replace("-", "") + "with" + keyAlgorithm); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        this.engine.initVerify(key);
        this.engine.update(this.signedContent);
    }

    /** @return true only when the signature verifies over the content */
    public boolean verify() throws GeneralSecurityException {
        return this.engine != null && this.engine.verify(Base64.getMimeDecoder().decode(this.signature));
    }

    public void cleanup() {
        this.certificate = null;
        this.signature = null;
        this.digestAlgorithm = null;
        this.signedContent = null;
        this.engine = null;
    }
}
