/*
 * Creates XML documents and elements by looking up each interface's EClass in the XML package
 * singleton, passing it to the inherited create and casting the result.
 */
package com.brabelia.metamodels.xml;

import com.brabelia.metamodels.core.impl.CodedFactoryImpl;
import com.brabelia.metamodels.xml.impl.XmlPackageImpl;

/**
 * Creates the objects of the XML document metamodel.
 */
public class XmlFactory extends CodedFactoryImpl {

    /**
     * The shared instance, which is also the factory that XmlPackageImpl's constructor hands to
     * its superclass.
     */
    public static final XmlFactory eINSTANCE = new XmlFactory();

    public XmlDocument createXmlDocument() {
        return (XmlDocument)create(XmlPackageImpl.eINSTANCE.getEClass(XmlDocument.class));
    }

    public XmlElement createXmlElement() {
        return (XmlElement)create(XmlPackageImpl.eINSTANCE.getEClass(XmlElement.class));
    }
}
