package com.brabelia.metamodels.core;

import com.brabelia.metamodels.core.impl.CodedObjectImpl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;

/**
 * The root of a model that describes the model as a whole: its description, primary metamodel,
 * type, tags and the locations of the models it imports.
 */
public class ModelAnnotation extends CodedObjectImpl {

    public ModelAnnotation(EClass eClass) {
        super(eClass);
    }

    public String getDescription() {
        return (String)get("description"); //$NON-NLS-1$
    }

    public void setDescription(String description) {
        set("description", description); //$NON-NLS-1$
    }

    public String getPrimaryMetamodelUri() {
        return (String)get("primaryMetamodelUri"); //$NON-NLS-1$
    }

    public void setPrimaryMetamodelUri(String uri) {
        set("primaryMetamodelUri", uri); //$NON-NLS-1$
    }

    public ModelType getModelType() {
        return (ModelType)get("modelType"); //$NON-NLS-1$
    }

    public void setModelType(ModelType type) {
        set("modelType", type); //$NON-NLS-1$
    }

    /** @return the tags, names to values (both Strings) */
    public EMap getTags() {
        return (EMap)get("tags"); //$NON-NLS-1$
    }

    /** @return the locations (Strings) of the imported models, relative to this model */
    public EList getModelImports() {
        return (EList)get("modelImports"); //$NON-NLS-1$
    }
}
