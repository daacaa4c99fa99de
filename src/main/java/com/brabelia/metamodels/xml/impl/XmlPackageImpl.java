package com.brabelia.metamodels.xml.impl;

import com.brabelia.metamodels.core.impl.CodedPackageImpl;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.impl.RelationalPackageImpl;
import com.brabelia.metamodels.xml.XmlDocument;
import com.brabelia.metamodels.xml.XmlElement;
import com.brabelia.metamodels.xml.XmlFactory;

import org.eclipse.emf.ecore.EClass;

/**
 * The XML document metamodel, built in code like the relational one: a document is a relational
 * table (its one column holds the document) with a tree of elements.
 */
public class XmlPackageImpl extends CodedPackageImpl {

    public static final String eNS_URI = "http://www.brabelia.com/metamodels/XmlDocument"; //$NON-NLS-1$

    public static final XmlPackageImpl eINSTANCE = new XmlPackageImpl();

    private XmlPackageImpl() {
        super("xmldocument", eNS_URI, "xmldocument", XmlFactory.eINSTANCE); //$NON-NLS-1$ //$NON-NLS-2$
        EClass document = eClass(XmlDocument.class, false, RelationalPackageImpl.eINSTANCE.getEClass(Table.class));
        EClass element = eClass(XmlElement.class, false, null);
        attribute(element, "name", TYPES.getEString()); //$NON-NLS-1$
        attribute(element, "mappingClass", TYPES.getEString()); //$NON-NLS-1$
        attribute(element, "criteria", TYPES.getEString()); //$NON-NLS-1$
        attribute(element, "column", TYPES.getEString()); //$NON-NLS-1$
        attribute(element, "recursive", TYPES.getEBooleanObject()); //$NON-NLS-1$
        reference(element, "children", element, true, true); //$NON-NLS-1$
        reference(document, "root", element, false, true); //$NON-NLS-1$
    }
}
