package com.brabelia.metamodels.xml;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;

/**
 * An element of an XML document. An element bound to a mapping class (the full name of a view of
 * the VDB) repeats once per row of that class, its rows limited by its criteria, which name the
 * class's columns and those of the enclosing elements' classes. A recursive element repeats the
 * nearest enclosing element of the same class: its criteria name the rows it repeats as
 * <code>&lt;class&gt;_R</code>. An element with a column holds that column's value of the
 * enclosing row.
 */
public class XmlElement extends CodedObjectImpl {

    public XmlElement(EClass eClass) {
        super(eClass);
    }

    public String getName() {
        return (String)get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public String getMappingClass() {
        return (String)get("mappingClass"); //$NON-NLS-1$
    }

    public void setMappingClass(String groupName) {
        set("mappingClass", groupName); //$NON-NLS-1$
    }

    public String getCriteria() {
        return (String)get("criteria"); //$NON-NLS-1$
    }

    public void setCriteria(String criteria) {
        set("criteria", criteria); //$NON-NLS-1$
    }

    public String getColumn() {
        return (String)get("column"); //$NON-NLS-1$
    }

    public void setColumn(String elementName) {
        set("column", elementName); //$NON-NLS-1$
    }

    public boolean isRecursive() {
        return Boolean.TRUE.equals(get("recursive")); //$NON-NLS-1$
    }

    public void setRecursive(boolean recursive) {
        set("recursive", Boolean.valueOf(recursive)); //$NON-NLS-1$
    }

    /** @return the child {@link XmlElement}s, in order */
    public EList getChildren() {
        return (EList)get("children"); //$NON-NLS-1$
    }
}
