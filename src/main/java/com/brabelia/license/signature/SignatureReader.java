package com.brabelia.license.signature;

import com.brabelia.license.Messages;

import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads the signature of a license document from the element at a dotted path of element names
 * (the first is the root's): its text is the signature in base 64, its attribute
 * <code>digestAlgorithm</code> the digest algorithm. The signed content is the rest of the document.
 */
public class SignatureReader {

    private Document document;

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getSignature(String path) {
        return element(this.document, path).getTextTrim();
    }

    public String getDigestAlgorithm(String path) {
        return element(this.document, path).getAttributeValue("digestAlgorithm"); //$NON-NLS-1$
    }

    /**
     * @return the document without the signature element, written in the compact format as UTF-8:
     * the bytes that the signature signs
     */
    public byte[] getSignedContent(String path) {
        Document content = (Document) this.document.clone();
        element(content, path).detach();
        XMLOutputter outputter = new XMLOutputter(Format.getCompactFormat().setEncoding("UTF-8")); //$NON-NLS-1$
        return outputter.outputString(content).getBytes(StandardCharsets.UTF_8);
    }

    private static Element element(Document document, String path) {
        String[] names = path.split("\\."); //$NON-NLS-1$
        Element element = document.getRootElement();
        if (!element.getName().equals(names[0])) {
            element = null;
        }
        for (int i = 1; element != null && i < names.length; i++) {
            element = element.getChild(names[i]);
        }
        if (element == null) {
            throw new IllegalArgumentException(Messages.getString("SignatureReader.noSignature", path)); //$NON-NLS-1$
        }
        return element;
    }
}
