package com.brabelia.metamodels.xsd;

import java.util.Iterator;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers about the annotations of XML Schema components. A component's tags are the attributes of
 * the <code>xs:appinfo</code> element of its annotation (e.g.
 * <code>&lt;xs:appinfo nativeType="VARCHAR"/&gt;</code>), so tag names are XML names; its
 * descriptions are <code>xs:documentation</code> elements.
 */
public class XsdUtil {

    /**
     * @return the component's annotation (for a schema, its first top-level one), made if it has
     * none; the component itself if it is an annotation
     */
    public static XSDAnnotation getAnnotation(XSDConcreteComponent component) {
        if (component instanceof XSDAnnotation) {
            return (XSDAnnotation)component;
        }
        if (component instanceof XSDSchema) {
            XSDSchema schema = (XSDSchema)component;
            for (Iterator iter = schema.getContents().iterator(); iter.hasNext();) {
                Object next = iter.next();
                if (next instanceof XSDAnnotation) {
                    return (XSDAnnotation)next;
                }
            }
            XSDAnnotation annotation = XSDFactory.eINSTANCE.createXSDAnnotation();
            schema.getContents().add(0, annotation);
            return annotation;
        }
        EStructuralFeature feature = component.eClass().getEStructuralFeature("annotation"); //$NON-NLS-1$
        XSDAnnotation annotation = (XSDAnnotation)component.eGet(feature);
        if (annotation == null) {
            annotation = XSDFactory.eINSTANCE.createXSDAnnotation();
            component.eSet(feature, annotation);
        }
        return annotation;
    }

    /**
     * Adds a <code>xs:documentation</code> holding the text to the component's annotation.
     */
    public static void addUserInfoAttribute(XSDConcreteComponent component, String text) {
        XSDAnnotation annotation = getAnnotation(component);
        Element documentation = annotation.createUserInformation(null);
        documentation.appendChild(documentation.getOwnerDocument().createTextNode(text));
        getElement(annotation).appendChild(documentation);
    }

    /**
     * Sets the tag on the component (replacing its value if it has the tag).
     */
    public static void addApplicationInfoTag(XSDConcreteComponent component, String name, String value) {
        XSDAnnotation annotation = getAnnotation(component);
        Element appInfo = getAppInfo(annotation);
        if (appInfo == null) {
            appInfo = annotation.createApplicationInformation(null);
            getElement(annotation).appendChild(appInfo);
        }
        appInfo.setAttribute(name, value == null ? "" : value); //$NON-NLS-1$
    }

    /**
     * @return the value of the component's tag; null if it has none (or there is no component)
     */
    public static String getAppInfoAttributeValue(XSDConcreteComponent component, String name) {
        XSDAnnotation annotation = component == null ? null : component instanceof XSDAnnotation ? (XSDAnnotation)component
                                   : (XSDAnnotation)component.eGet(component.eClass().getEStructuralFeature("annotation")); //$NON-NLS-1$
        Element appInfo = annotation == null ? null : getAppInfo(annotation);
        return appInfo == null || !appInfo.hasAttribute(name) ? null : appInfo.getAttribute(name);
    }

    private static Element getElement(XSDAnnotation annotation) {
        if (annotation.getElement() == null) {
            annotation.updateElement();
        }
        return annotation.getElement();
    }

    /**
     * @return the annotation's first <code>xs:appinfo</code> element; null if it has none
     */
    private static Element getAppInfo(XSDAnnotation annotation) {
        Element element = annotation.getElement();
        for (Node node = element == null ? null : element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "appinfo".equals(node.getLocalName())) { //$NON-NLS-1$
                return (Element)node;
            }
        }
        return null;
    }
}
