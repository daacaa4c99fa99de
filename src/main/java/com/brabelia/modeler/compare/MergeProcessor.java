package com.brabelia.modeler.compare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Merges a new version of a model into the existing model, after its differences were found: the
 * existing model takes the new version's contents, and each object matched to an existing one
 * keeps that object's id (so references to it from other models still hold); then it is saved.
 */
public class MergeProcessor {

    private final DifferenceProcessor differences;

    public MergeProcessor(DifferenceProcessor differences) {
        this.differences = differences;
    }

    public IStatus execute(IProgressMonitor monitor) {
        Resource existing = differences.getExisting();
        Resource neww = differences.getNew();
        Map ids = new HashMap();
        if (existing instanceof XMLResource && neww instanceof XMLResource) {
            for (Iterator iter = neww.getAllContents(); iter.hasNext();) {
                EObject object = (EObject)iter.next();
                EObject match = (EObject)differences.getMapping().get(object);
                ids.put(object, match != null ? ((XMLResource)existing).getID(match) : ((XMLResource)neww).getID(object));
            }
        }
        List roots = new ArrayList(neww.getContents());
        existing.getContents().clear();
        existing.getContents().addAll(roots);
        for (Iterator iter = ids.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (entry.getValue() != null) {
                ((XMLResource)existing).setID((EObject)entry.getKey(), (String)entry.getValue());
            }
        }
        try {
            existing.save(new HashMap());
        } catch (Exception e) {
            return new Status(IStatus.ERROR, ModelerComparePlugin.PLUGIN_ID, 0, e.getMessage(), e);
        }
        return new Status(IStatus.OK, ModelerComparePlugin.PLUGIN_ID, 0, existing.getURI() + " merged", null); //$NON-NLS-1$
    }
}
