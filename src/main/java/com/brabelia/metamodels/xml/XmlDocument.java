package com.brabelia.metamodels.xml;

import com.brabelia.metamodels.relational.Table;

import org.eclipse.emf.ecore.EClass;

/**
 * An XML document of a VDB: a table of one column of the XML type, whose value is the document
 * written from its element tree ({@link #getRoot()}), the elements being filled by the rows of
 * their mapping classes.
 */
public class XmlDocument extends Table {

    public XmlDocument(EClass eClass) {
        super(eClass);
    }

    public XmlElement getRoot() {
        return (XmlElement)get("root"); //$NON-NLS-1$
    }

    public void setRoot(XmlElement root) {
        set("root", root); //$NON-NLS-1$
    }
}
