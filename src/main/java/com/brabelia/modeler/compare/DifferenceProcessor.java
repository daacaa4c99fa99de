package com.brabelia.modeler.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Finds the differences between an existing model and a new version of it. Objects are matched by
 * their path in the model: the metaclass and name of each object from the root down (an unnamed
 * object by its metaclass and its rank among its siblings of that metaclass). The report lists the
 * objects added and removed, and the attribute values and references changed in matched objects
 * (a referenced object is named by its model's file name and its path there, one outside the model
 * files by its URI's last segment and fragment, resolved or not).
 */
public class DifferenceProcessor {

    private final Resource existing;
    private final Resource neww;
    private final Map mapping;
    private final List report = new ArrayList();
    private final Map pathsByResource = new HashMap();

    public DifferenceProcessor(Resource existing, Resource neww, Map mapping) {
        this.existing = existing;
        this.neww = neww;
        this.mapping = mapping;
    }

    /**
     * Compares the models, filling the report and the mapping.
     */
    public IStatus execute(IProgressMonitor monitor) {
        report.clear();
        pathsByResource.clear();
        Map oldByPath = index(existing);
        Map newByPath = index(neww);
        for (Iterator iter = newByPath.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            EObject newObject = (EObject)entry.getValue();
            EObject oldObject = (EObject)oldByPath.get(entry.getKey());
            if (oldObject == null) {
                report.add("Added " + entry.getKey()); //$NON-NLS-1$
                continue;
            }
            mapping.put(newObject, oldObject);
            for (Iterator features = newObject.eClass().getEAllStructuralFeatures().iterator(); features.hasNext();) {
                EStructuralFeature feature = (EStructuralFeature)features.next();
                // An XML schema component's DOM nodes (element, document, ...) are its serialized
                // form, a new one in each resource: not compared. Contained objects have paths of
                // their own.
                if (feature.isDerived() || feature.isTransient() || feature.isVolatile()
                    || feature instanceof EReference && (((EReference)feature).isContainment() || ((EReference)feature).isContainer())
                    || feature.getEType().getInstanceClass() != null && org.w3c.dom.Node.class.isAssignableFrom(feature.getEType().getInstanceClass())) {
                    continue;
                }
                Object oldValue = value(oldObject, feature);
                Object newValue = value(newObject, feature);
                if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                    report.add("Changed " + entry.getKey() + " " + feature.getName() + ": " + oldValue + " -> " + newValue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }
        }
        for (Iterator iter = oldByPath.keySet().iterator(); iter.hasNext();) {
            Object path = iter.next();
            if (!newByPath.containsKey(path)) {
                report.add("Removed " + path); //$NON-NLS-1$
            }
        }
        return new Status(IStatus.OK, ModelerComparePlugin.PLUGIN_ID, 0, neww.getURI() + ": " + report.size() + " differences", null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @return the differences found by {@link #execute(IProgressMonitor)}, one line each (e.g.
     * <code>Added BaseTable:ORDERS/Column:NOTE</code>)
     */
    public Object getDifferenceReport() {
        return report;
    }

    Resource getExisting() {
        return existing;
    }

    Resource getNew() {
        return neww;
    }

    Map getMapping() {
        return mapping;
    }

    /**
     * @return the feature's value; for a reference, each object referenced as its model's file name
     * and its path there (its id changes with each import), or, outside the model files (e.g. a
     * built-in type), as its URI's last segment and fragment, which an unresolved proxy to it gives too
     */
    private Object value(EObject object, EStructuralFeature feature) {
        Object value = object.eGet(feature);
        if (!(feature instanceof EReference) || value == null) {
            return value;
        }
        List result = new ArrayList();
        for (Iterator iter = (feature.isMany() ? (List)value : List.of(value)).iterator(); iter.hasNext();) {
            EObject referenced = (EObject)iter.next();
            Resource resource = referenced.eResource();
            if (resource == null || !resource.getURI().isFile()) {
                URI uri = EcoreUtil.getURI(referenced);
                result.add(uri.lastSegment() + "#" + uri.fragment()); //$NON-NLS-1$
                continue;
            }
            Map paths = (Map)pathsByResource.get(resource);
            if (paths == null) {
                paths = new HashMap();
                for (Iterator entries = index(resource).entrySet().iterator(); entries.hasNext();) {
                    Map.Entry entry = (Map.Entry)entries.next();
                    paths.put(entry.getValue(), entry.getKey());
                }
                pathsByResource.put(resource, paths);
            }
            result.add(resource.getURI().lastSegment() + "#" + paths.get(referenced)); //$NON-NLS-1$
        }
        return feature.isMany() ? result : result.get(0);
    }

    /**
     * @return the model's objects by path, in model order
     */
    private static Map index(Resource resource) {
        Map result = new LinkedHashMap();
        index(resource.getContents(), "", result); //$NON-NLS-1$
        return result;
    }

    private static void index(List objects, String parentPath, Map result) {
        Map ranks = new HashMap();
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            EObject object = (EObject)iter.next();
            String metaclass = object.eClass().getName();
            EStructuralFeature nameFeature = object.eClass().getEStructuralFeature("name"); //$NON-NLS-1$
            Object name = nameFeature == null ? null : object.eGet(nameFeature);
            if (name == null) {
                Integer rank = (Integer)ranks.get(metaclass);
                ranks.put(metaclass, Integer.valueOf(rank == null ? 1 : rank.intValue() + 1));
                name = "#" + ranks.get(metaclass); //$NON-NLS-1$
            }
            String path = parentPath + metaclass + ":" + name; //$NON-NLS-1$
            result.put(path, object);
            index(object.eContents(), path + "/", result); //$NON-NLS-1$
        }
    }
}
