package com.brabelia.modeler.internal.core.resource;

import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.ObjectIDFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * An XMI model resource of a VDB. The resource keeps the id of each of its objects (written as
 * <code>xmi:id</code>); an object added without one gets a new id from the factory set by
 * {@link #setObjectIDFactory(ObjectIDFactory)}. Facts about the model as a whole (its kind, the
 * connection properties of its source) are kept in annotations at its root, one per source name.
 */
public class EmfResource extends XMIResourceImpl {

    private static ObjectIDFactory idFactory;

    private final Map objectIds = new HashMap();

    /**
     * Sets the factory that gives new model objects their ids.
     */
    public static void setObjectIDFactory(ObjectIDFactory factory) {
        idFactory = factory;
    }

    public EmfResource(URI uri) {
        super(uri);
        // The ids hold a ':' (mmuuid:...), which an IDREF can't carry when read back, so the
        // references are written as URI fragments (#id).
        getDefaultSaveOptions().put(OPTION_USE_ENCODED_ATTRIBUTE_STYLE, Boolean.TRUE);
    }

    /**
     * Gives an object that is attached without an id (and not being loaded) a new one.
     * @see org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl#attachedHelper(org.eclipse.emf.ecore.EObject)
     */
    protected void attachedHelper(EObject eObject) {
        super.attachedHelper(eObject);
        if (idFactory != null && !isLoading() && getID(eObject) == null) {
            ObjectID id = idFactory.create();
            objectIds.put(eObject, id);
            setID(eObject, id.toString());
        }
    }

    /**
     * @see org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl#detachedHelper(org.eclipse.emf.ecore.EObject)
     */
    protected void detachedHelper(EObject eObject) {
        objectIds.remove(eObject);
        super.detachedHelper(eObject);
    }

    /**
     * @return the id that the object's model resource gave it, or null if it has none (it is in no
     * such resource, or got its id from a file, whose id its URI fragment then is)
     */
    public static ObjectID getObjectId(EObject eObject) {
        Object resource = eObject.eResource();
        return resource instanceof EmfResource ? (ObjectID)((EmfResource)resource).objectIds.get(eObject) : null;
    }

    /**
     * @param source the annotation's source, e.g. a metamodel URI
     * @param create whether to add the annotation when the model has none
     * @return the model's root annotation of the source, or null if there is none and create is false
     */
    public EAnnotation getAnnotation(String source, boolean create) {
        for (Iterator iter = getContents().iterator(); iter.hasNext();) {
            Object root = iter.next();
            if (root instanceof EAnnotation && source.equals(((EAnnotation)root).getSource())) {
                return (EAnnotation)root;
            }
        }
        if (!create) {
            return null;
        }
        EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
        annotation.setSource(source);
        getContents().add(0, annotation);
        return annotation;
    }
}
