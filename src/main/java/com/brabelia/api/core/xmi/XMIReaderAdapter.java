package com.brabelia.api.core.xmi;

/**
 * Receives what an XMI reader reads, in document order, and builds objects from it.
 */
public interface XMIReaderAdapter {

    XMIHeader getHeader();

    Object setHeader(XMIHeader xmiHeader);

    /**
     * @param parent what this adapter returned for the enclosing entity; null at the top
     * @return the object made for the entity, handed back as the parent of its children and the
     * owner of its features
     */
    Object createEntity(EntityInfo entityInfo, Object parent);

    void createFeature(FeatureInfo featureInfo, Object parent);

    void finishEntity(Object obj);

    void finishFeature(FeatureInfo featureInfo, Object parent);

    /**
     * Called once the whole document has been read.
     */
    void finishDocument();

    /**
     * Ends the work on what was read: keeps (saves) it or drops it.
     */
    void finish(boolean doSave);
}
