package com.brabelia.bridges.xml.xmi;

import com.brabelia.api.core.message.MessageList;
import com.brabelia.api.core.xmi.EntityInfo;
import com.brabelia.api.core.xmi.FeatureInfo;
import com.brabelia.api.core.xmi.XMIHeader;
import com.brabelia.api.core.xmi.XMIReaderAdapter;
import com.brabelia.core.UserCancelledException;

import java.io.InputStream;
import java.util.LinkedList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XMI 1.x document (such as the <code>MIR_XMI_42</code> files of the bridge conversion)
 * and hands what it reads to an {@link XMIReaderAdapter}, in document order:
 * <ul>
 * <li>an element with an <code>xmi.id</code> is an entity, whose parent is the enclosing entity;
 * each of its XML attributes other than <code>xmi.*</code> is also one of its features;</li>
 * <li>an element with an <code>xmi.idref</code> is a reference of its owner, named
 * <code>:Role</code> after the enclosing <code>&lt;Owner.Role&gt;</code> element (or its own name);</li>
 * <li>an element <code>&lt;Owner.feature&gt;text&lt;/Owner.feature&gt;</code> is a feature of the
 * enclosing entity;</li>
 * <li>other elements (<code>XMI</code>, <code>XMI.content</code>, containment wrappers) only
 * enclose; the <code>XMI.header</code> is read as a whole.</li>
 * </ul>
 */
public class BridgeXmiContentHandler extends DefaultHandler {

    private static final String XMI_ID = "xmi.id"; //$NON-NLS-1$
    private static final String XMI_IDREF = "xmi.idref"; //$NON-NLS-1$

    private final MessageList messages;
    private final XMIReaderAdapter adapter;
    /** The open elements, innermost last. */
    private final LinkedList frames = new LinkedList();
    private int headerDepth;

    /**
     * Reads the document and closes the stream.
     * @param namespaceAware whether the parser resolves the namespace of the element prefixes
     * @throws SAXException wrapping a {@link UserCancelledException} when the adapter cancels
     */
    public static void read(InputStream is, MessageList messages, XMIReaderAdapter adapter, boolean namespaceAware) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        try {
            factory.newSAXParser().parse(is, new BridgeXmiContentHandler(messages, adapter));
        } finally {
            is.close();
        }
    }

    private BridgeXmiContentHandler(MessageList messages, XMIReaderAdapter adapter) {
        this.messages = messages;
        this.adapter = adapter;
    }

    /** An open element. */
    private static class Frame {
        final String localName;
        boolean skip;
        boolean hasChildren;
        EntityInfo entity;
        boolean reference;
        Object object;
        final StringBuffer text = new StringBuffer();

        Frame(String localName) {
            this.localName = localName;
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        Frame parent = frames.isEmpty() ? null : (Frame)frames.getLast();
        if (parent != null) {
            parent.hasChildren = true;
        }
        Frame frame = new Frame(qName.substring(qName.indexOf(':') + 1));
        frames.addLast(frame);
        if (headerDepth > 0 || frame.localName.startsWith("XMI")) { //$NON-NLS-1$
            frame.skip = true;
            if (headerDepth > 0 || frame.localName.equals("XMI.header")) { //$NON-NLS-1$
                headerDepth++;
            }
            return;
        }
        Frame owner = getOwner();
        String ownerId = owner == null ? null : owner.entity.getID();
        Object ownerObject = owner == null ? null : owner.object;
        try {
            String idRef = atts.getValue(XMI_IDREF);
            String id = atts.getValue(XMI_ID);
            if (idRef != null) {
                String role = parent != null && !parent.skip && parent.entity == null ? parent.localName : frame.localName;
                role = role.substring(role.lastIndexOf('.') + 1);
                frame.entity = new EntityInfo(":" + role, role, null, idRef, ownerId, new AttributesImpl(atts)); //$NON-NLS-1$
                frame.reference = true;
                frame.object = adapter.createEntity(frame.entity, ownerObject);
            } else if (id != null) {
                String qMetaClassName = uri == null || uri.length() == 0 ? qName : uri + '/' + qName;
                frame.entity = new EntityInfo(qMetaClassName, atts.getValue("name"), id, null, ownerId, new AttributesImpl(atts)); //$NON-NLS-1$
                frame.object = adapter.createEntity(frame.entity, ownerObject);
                for (int i = 0; i < atts.getLength(); i++) {
                    String name = atts.getQName(i);
                    if (!name.startsWith("xmi.") && !name.startsWith("xmlns")) { //$NON-NLS-1$ //$NON-NLS-2$
                        feature(frame, name.substring(name.indexOf(':') + 1), atts.getValue(i));
                    }
                }
            }
        } catch (UserCancelledException e) {
            throw new SAXException(e);
        }
    }

    public void characters(char[] ch, int start, int length) {
        ((Frame)frames.getLast()).text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        Frame frame = (Frame)frames.removeLast();
        if (headerDepth > 0 && --headerDepth == 0) {
            adapter.setHeader(new XMIHeader());
        }
        if (frame.skip) {
            return;
        }
        try {
            if (frame.entity != null) {
                if (!frame.reference) {
                    adapter.finishEntity(frame.object);
                }
            } else if (!frame.hasChildren) {
                Frame owner = getOwner();
                String value = frame.text.toString().trim();
                if (owner != null && value.length() > 0) {
                    feature(owner, frame.localName.substring(frame.localName.lastIndexOf('.') + 1), value);
                }
            }
        } catch (UserCancelledException e) {
            throw new SAXException(e);
        }
    }

    public void endDocument() {
        adapter.finishDocument();
    }

    public void warning(SAXParseException e) {
        messages.add(e.getMessage());
    }

    /**
     * @return the innermost open entity (not a reference); null if there is none
     */
    private Frame getOwner() {
        for (int i = frames.size() - 1; i >= 0; i--) {
            Frame frame = (Frame)frames.get(i);
            if (frame.entity != null && !frame.reference) {
                return frame;
            }
        }
        return null;
    }

    private void feature(Frame owner, String name, String value) {
        FeatureInfo info = new FeatureInfo(owner.localName, name, value, owner.entity);
        adapter.createFeature(info, owner.object);
        adapter.finishFeature(info, owner.object);
    }
}
