package com.brabelia.dqp.tools.mmshell;

import com.brabelia.modeler.core.ExternalResourceDescriptor;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.internal.core.ExtensionDescriptorImpl;
import com.brabelia.modeler.internal.core.ExternalResourceDescriptorImpl;
import com.brabelia.modeler.internal.core.ExternalResourceSetDescriptorImpl;
import com.brabelia.modeler.internal.core.MappingAdapterDescriptorImpl;
import com.brabelia.modeler.internal.core.MetamodelDescriptorImpl;
import com.brabelia.modeler.internal.core.MetamodelRootClassDescriptorImpl;
import com.brabelia.modeler.internal.core.container.ResourceDescriptorImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads every plugin folder's plugin.xml into one map, keyed by extension point ID and then by
 * qualified extension ID, and adds descriptors built from that map to the ModelerCore
 * configuration lists. Each call to build adds to those lists again.
 */
public final class ConfigurationBuilder {

    ////////////////////////////////////////////////////////////////////////////
    // Class members
    ////////////////////////////////////////////////////////////////////////////

    /** Plugin.xml file name. */
    private static final String PLUGIN_XML = "plugin.xml"; //$NON-NLS-1$

    /** Plugin.properties file name. */
    private static final String PLUGIN_PROPS = "plugin.properties"; //$NON-NLS-1$

    /** "extension" element. */
    private static final String EXT_ELEM = "extension"; //$NON-NLS-1$

    /** "id" attribute. */
    private static final String ID_ATTR = "id"; //$NON-NLS-1$

    /** "point" attribute. */
    private static final String EXT_PT_ID_ATTR = "point"; //$NON-NLS-1$

    /** "name" attribute. */
    private static final String NAME_ATTR = "name"; //$NON-NLS-1$

    ////////////////////////////////////////////////////////////////////////////
    // Static methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds an aspect to the metamodel descriptor.
     * @param aspectType The aspect type ID.
     * @param extensionPoints The plugin.xml extensions.
     * @param descriptor The descriptor instance to add to.
     * @param loader The loader used to load the aspect class.
     */
    private static void addAspect(String aspectType, Map extensionPoints,
                                   MetamodelDescriptorImpl descriptor,
                                   ClassLoader loader) {

        // An aspect point that no plugin declares adds no aspect.
        Map extPt = (Map)extensionPoints.get(aspectType);
        if (extPt == null) {
            return;
        }
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();

            // check whether the extension names this metamodel's extension ID
            boolean applies = false;

            // First pass: the extension applies only if some metamodelExtensionID child's trimmed
            // text equals this descriptor's extension ID.
            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();

                if ("metamodelExtensionID".equals(elem.getName()) //$NON-NLS-1$
                    && elem.getTextTrim().equals(descriptor.getExtensionID())) {
                    applies = true;
                    break;
                }
            }

            if (applies) {
                // Second pass over the same children: every factoryClass in an applying extension
                // is registered, not only the first.
                extIter = ext.getChildren().iterator();

                while (extIter.hasNext()) {
                    Element elem = (Element)extIter.next();
                    String name = elem.getName();

                    if ("factoryClass".equals(name)) { //$NON-NLS-1$
                        String className = elem.getAttributeValue(NAME_ATTR);
                        descriptor.addMetamodelAspectClassLoader(aspectType, className, loader);
                    }
                }
            }
        }
    }

    /**
     * Builds the ModelerCore configuration from the plugins under the specified directory.
     * Each sub-folder containing a plugin.xml file is treated as a plugin.
     *
     * @param path The directory containing the plugin folders.
     * @param debug Whether to print debug output.
     * @throws IOException If an I/O error occurs loading the plugin.xml file.
     * @throws JDOMException If any plugin file cannot be parsed.
     */
    public static void build(String path, boolean debug) throws IOException, JDOMException {

        // check arguments
        if (path == null) {
            throw new IllegalArgumentException("The \"" + path + "\" argument must not be null."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (debug) {
            System.out.println("ConfigurationBuilder: path=" + path); //$NON-NLS-1$
        }

        // The later call to listFiles needs path to be a directory.
        File folder = new File(path);

        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("The folder \"" + path + "\" does not exist."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // setup document model
        Map extPts = new HashMap();

        // parse plugin files to get extensions and extension points
        File[] folders = folder.listFiles();
        // The class path URLs are known only when this class's loader is a URLClassLoader; with
        // any other loader (Java 9 and later) no plugin is skipped for the class path.
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        URL[] urls = loader instanceof URLClassLoader ? ((URLClassLoader)loader).getURLs() : null;

        // Case-insensitive and taken from the canonical path, so "./Plugins" resolved to a folder
        // named PLUGINS also counts.
        boolean testCase = folder.getCanonicalFile().getName().equalsIgnoreCase("plugins"); //$NON-NLS-1$

        for (int folderNdx = 0, len = folders.length; folderNdx < len; ++folderNdx) {
            // if this is a test case (i.e., the given folder is called "plugins")
            // then make sure the folder being considered is in the classpath.
            File plugin = folders[folderNdx];

            if (debug) {
                System.out.println("ConfigurationBuilder: plugin=" + plugin); //$NON-NLS-1$
            }

            if (testCase && urls != null) {
                boolean inClasspath = false;
                // Substring match on URL paths: folder "core" is accepted by "/ws/core/bin/" but
                // also by "/ws/xcore/bin/".
                String pluginName = plugin.getName() + '/';

                for (int urlNdx = urls.length; --urlNdx >= 0;) {
                    String classpath = urls[urlNdx].getPath();

                    if (classpath.indexOf(pluginName) >= 0) {
                        inClasspath = true;
                        break;
                    }
                }

                if (!inClasspath) {
                    if (debug) {
                        System.out.println("ConfigurationBuilder: plugin \"" + plugin + "\" skipped since not in classpath"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    continue;
                }
            }

            File file = new File(plugin, PLUGIN_XML);

            if (!file.exists()) {
                if (debug) {
                    System.out.println("ConfigurationBuilder: plugin \"" + plugin + "\" skipped since it contains no " + //$NON-NLS-1$ //$NON-NLS-2$
                                   PLUGIN_XML);
                }

                continue;
            }

            // load properties
            Properties props = new Properties();
            InputStream stream = null;

            // A missing plugin.properties raises FileNotFoundException, caught below, which leaves
            // props empty so no '%' values are resolved.
            try {
                stream = new FileInputStream(new File(plugin, PLUGIN_PROPS));
                props.load(stream);
            } catch (IOException err) {
                if (debug) {
                    System.out.println("ConfigurationBuilder: Error loading " + //$NON-NLS-1$
                                       PLUGIN_PROPS +
                                       " for plugin \"" + //$NON-NLS-1$
                                       plugin +
                                       "\": " + //$NON-NLS-1$
                                       err.getMessage());
                }
            } finally {
                // An IOException from close is not caught and ends the whole build.
                if (stream != null) {
                    stream.close();
                }
            }

            try {
                // parse plugin.xml without resolving external entities or DTDs
                SAXBuilder builder = new SAXBuilder();
                // These features keep the parser from fetching external entities or DTDs named in
                // plugin.xml. An unsupported feature fails the build and is reported through the
                // catch below.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
                Document doc = builder.build(file);
                Element pluginElem = doc.getRootElement();
                String pluginId = pluginElem.getAttributeValue(ID_ATTR);

                for (Iterator iter = pluginElem.getChildren(EXT_ELEM).iterator(); iter.hasNext();) {
                    Element ext = (Element)iter.next();
                    String extPtId = ext.getAttributeValue(EXT_PT_ID_ATTR);
                    // Extensions are grouped by their point attribute; a missing attribute groups
                    // them under the null key, which HashMap allows.
                    Map extPt = (Map)extPts.get(extPtId);

                    // add extension point if necessary
                    if (extPt == null) {
                        extPt = new HashMap();
                        extPts.put(extPtId, extPt);
                    }

                    // create extension ID
                    String extId = new StringBuffer().append(pluginId).append('.').append(ext.getAttributeValue(ID_ATTR)).toString();
                    extPt.put(extId, ext);

                    if (debug) {
                        System.out.println("ConfigurationBuilder: Added extension \"" + //$NON-NLS-1$
                                           pluginId + '.' + ext.getAttributeValue(ID_ATTR) + "\" to extension point \"" + //$NON-NLS-1$
                                           extPtId + "\"."); //$NON-NLS-1$
                    }

                    // if plugin has property file, resolve all values in the
                    // extension that start with '%'
                    if (!props.isEmpty()) {
                        // Runs after the extension is stored, but the map holds the same Element,
                        // so the stored entry sees the resolved values.
                        resolveI18nValues(ext, props);
                    }
                }
            } catch (IOException err) {
                // Must come before the general catch, since IOException would otherwise be wrapped
                // as a JDOMException.
                throw err;
            } catch (Exception err) {
                // err is the cause, whose message JDOMException adds to its own.
                throw new JDOMException(file.toString(), err);
            }
        }

        // Every step below reads its extension point from extPts and expects that point to have
        // been declared by at least one plugin.
        buildMetamodelDescriptors(extPts);
        buildResourceDescriptors(extPts);
        buildDatatypeManagerDescriptors(extPts);
        buildMappingAdapterDescriptors(extPts);
        buildExternalResourceDescriptors(extPts);
        buildExternalResourceSetDescriptors(extPts);
    }

    /**
     * Builds the datatype managers for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildDatatypeManagerDescriptors(Map extensionPoints) {
        // Descriptors are appended to the configuration's own list.
        List descriptors = ModelerCore.getConfiguration().getDatatypeManagerDescriptors();

        // get extensions for datatype manager
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.datatypeManager"); //$NON-NLS-1$

        // create descriptors for extensions
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();

            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();

                // Only the first class child of each extension is used. The descriptor ID is the
                // bare extension id, not the qualified key.
                if ("class".equals(elem.getName())) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptors.add(new ExtensionDescriptorImpl(ext.getAttributeValue(ID_ATTR), className, loader));
                    break;
                }
            }
        }
    }

    /**
     * Builds the external resource descriptors for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildExternalResourceDescriptors(Map extensionPoints) {
        List descriptors = ModelerCore.getConfiguration().getExternalResourceDescriptors();

        // get extensions for external resource
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.externalResource"); //$NON-NLS-1$

        // create descriptors for extensions
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            // The key is the qualified extension ID built in build, such as "com.a.uml".
            String extId = (String)entry.getKey();
            Element ext = (Element)entry.getValue();

            ExternalResourceDescriptorImpl descriptor = new ExternalResourceDescriptorImpl();

            descriptor.setPluginID(extId);
            descriptor.setExtensionID(ext.getAttributeValue(ID_ATTR));

            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                String val = elem.getTextTrim();

                // Text-valued children count only when their trimmed text is non-empty. Properties
                // are read only from an element with no text.
                if (val.length() > 0) {
                    if ("resourceName".equals(name)) { //$NON-NLS-1$
                        descriptor.setResourceName(val);
                    } else if ("resourceUrl".equals(name)) { //$NON-NLS-1$
                        descriptor.setResourceUrl(val);
                    } else if ("internalUri".equals(name)) { //$NON-NLS-1$
                        descriptor.setInternalUri(val);
                    } else if ("priority".equals(name)) { //$NON-NLS-1$
                        // A non-numeric priority throws NumberFormatException out of the build.
                        descriptor.setPriority(Integer.parseInt(val));
                    }
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    descriptor.setProperties(createProperties(elem));
                }
            }

            descriptors.add(descriptor);
        }

        // Sort on priority (descending)
        Collections.sort(descriptors, new Comparator() {
            public int compare(Object object1, Object object2) {
                int priority1 = ((ExternalResourceDescriptor)object1).getPriority();
                int priority2 = ((ExternalResourceDescriptor)object2).getPriority();

                // Compared rather than subtracted, so extreme values cannot overflow. Example:
                // priorities 1, 5, 3 sort to 5, 3, 1.
                if (priority1 < priority2) {
                    return 1;
                } else if (priority1 > priority2) {
                    return -1;
                }

                return 0;
            }
        });
    }

    /**
     * Builds the external resource set descriptors for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildExternalResourceSetDescriptors(Map extensionPoints) {
        List descriptors = ModelerCore.getConfiguration().getExternalResourceSetDescriptors();

        // get extensions for external resource set
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.externalResourceSet"); //$NON-NLS-1$

        // create descriptors for extensions
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();

            Properties props = null;
            String className = null;
            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();

                // If several class or properties children appear, the last one wins. With none,
                // className or props stays null and is passed on as null.
                if ("class".equals(name)) { //$NON-NLS-1$
                    className = elem.getAttributeValue(NAME_ATTR);
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    props = createProperties(elem);
                }
            }

            ExternalResourceSetDescriptorImpl descriptor = new ExternalResourceSetDescriptorImpl(
                                                                                                 ext.getAttributeValue(ID_ATTR),
                                                                                                 className,
                                                                                                 loader);
            descriptor.setProperties(props);
            descriptors.add(descriptor);
        }
    }

    /**
     * Builds the mapping adapters for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildMappingAdapterDescriptors(Map extensionPoints) {
        List descriptors = ModelerCore.getConfiguration().getMappingAdapterDescriptors();

        // get extensions for mapping adapter
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.eobjectMatcherFactory"); //$NON-NLS-1$

        // create descriptors for extensions
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            Element ext = (Element)entry.getValue();

            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();

                // Only the first class child per extension is used, as for datatype managers.
                if ("class".equals(elem.getName())) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptors.add(new MappingAdapterDescriptorImpl(ext.getAttributeValue(ID_ATTR), className, loader));
                    break;
                }
            }
        }
    }

    /**
     * Builds the metamodels for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildMetamodelDescriptors(Map extensionPoints) {
        List descriptors = ModelerCore.getConfiguration().getMetamodelDescriptors();

        // get extensions for metamodel extension point
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.metamodel"); //$NON-NLS-1$

        // create descriptors for extensions
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            // Holds the qualified extension ID, not the plugin id attribute alone.
            String extId = (String)entry.getKey();
            Element ext = (Element)entry.getValue();

            MetamodelDescriptorImpl descriptor = new MetamodelDescriptorImpl();

            // add attributes and descendent elements
            descriptor.setPluginID(extId);
            descriptor.setExtensionID(ext.getAttributeValue(ID_ATTR));
            descriptor.setName(ext.getAttributeValue(NAME_ATTR));

            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                String val = elem.getTextTrim();

                // Class-name children are matched only when their text is empty, so a factoryClass
                // element carrying text is ignored.
                if (val.length() > 0) {
                    if ("uri".equals(name)) { //$NON-NLS-1$
                        descriptor.setURI(val);
                    } else if ("alternateUri".equals(name)) { //$NON-NLS-1$
                        descriptor.addAlternateURI(val);
                    } else if ("internalUri".equals(name)) { //$NON-NLS-1$
                        descriptor.setInternalURI(val);
                    } else if ("namespacePrefix".equals(name)) { //$NON-NLS-1$
                        descriptor.setNamespacePrefix(val);
                    } else if ("resource".equals(name)) { //$NON-NLS-1$
                        descriptor.setResourceURL(val, loader);
                    } else if ("allowableModelType".equals(name)) { //$NON-NLS-1$
                        descriptor.addAllowableModelType(val);
                    } else if ("fileExtension".equals(name)) { //$NON-NLS-1$
                        descriptor.setFileExtension(val);
                    }
                } else if ("factoryClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.setEFactoryClassLoader(className, loader);
                } else if ("packageClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.setEPackageClassLoader(className, loader);
                } else if ("adapterClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.setAdapterFactoryClassLoader(className, loader);
                } else if ("rootEntityClass".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    // maxOccurs is null when the attribute is absent and is passed on unchanged.
                    String maxOccurs = elem.getAttributeValue("maxOccurs"); //$NON-NLS-1$
                    MetamodelRootClassDescriptorImpl rootDescriptor = new MetamodelRootClassDescriptorImpl("com.brabelia.modeler.core.metamodel", //$NON-NLS-1$
                                                                                                           className, loader);
                    rootDescriptor.setMaxOccurs(maxOccurs);
                    descriptor.addRootClassDescriptor(rootDescriptor);
                } else if ("properties".equals(name)) { //$NON-NLS-1$
                    descriptor.setProperties(createProperties(elem));
                } else if ("initializers".equals(name)) { //$NON-NLS-1$
                    Iterator iter = elem.getChildren("initializer").iterator(); //$NON-NLS-1$

                    while (iter.hasNext()) {
                        Element initializer = (Element)iter.next();
                        String initializerName = initializer.getAttributeValue(NAME_ATTR);
                        String desc = initializer.getAttributeValue("description"); //$NON-NLS-1$
                        String className = initializer.getAttributeValue("class"); //$NON-NLS-1$

                        descriptor.addModelInitializer(initializerName, desc, className, loader);
                    }
                }
            }

            // add aspects
            addAspect("com.brabelia.modeler.core.validationAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$
            addAspect("com.brabelia.modeler.core.sqlAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$
            addAspect("com.brabelia.modeler.core.importAspect", extensionPoints, descriptor, loader); //$NON-NLS-1$

            descriptors.add(descriptor);
        }
    }

    /**
     * Builds the resources for the ModelerCore configuration.
     * @param extensionPoints The plugin.xml extensions.
     */
    private static void buildResourceDescriptors(Map extensionPoints) {
        ClassLoader loader = ConfigurationBuilder.class.getClassLoader();
        List descriptors = ModelerCore.getConfiguration().getResourceDescriptors();

        // get extensions for resource factory extension point
        Map extPt = (Map)extensionPoints.get("com.brabelia.modeler.core.resourceFactory"); //$NON-NLS-1$

        // create resource descriptors
        Iterator extPtIter = extPt.entrySet().iterator();

        while (extPtIter.hasNext()) {
            Map.Entry entry = (Map.Entry)extPtIter.next();
            String extId = (String)entry.getKey();
            Element ext = (Element)entry.getValue();

            // The descriptor takes the qualified extension ID.
            ResourceDescriptorImpl descriptor = new ResourceDescriptorImpl(extId);
            List fileExts = descriptor.getExtensions();
            List protocols = descriptor.getProtocols();

            Iterator extIter = ext.getChildren().iterator();

            while (extIter.hasNext()) {
                Element elem = (Element)extIter.next();
                String name = elem.getName();
                String val = elem.getTextTrim();

                if (val.length() > 0) {
                    if ("fileExtension".equals(name)) { //$NON-NLS-1$
                        fileExts.add(elem.getTextTrim());
                    } else if ("protocol".equals(name)) { //$NON-NLS-1$
                        protocols.add(elem.getTextTrim());
                    }
                } else if ("class".equals(name)) { //$NON-NLS-1$
                    String className = elem.getAttributeValue(NAME_ATTR);
                    descriptor.setResourceFactoryClass(className, loader);
                }
            }

            descriptors.add(descriptor);
        }
    }

    /**
     * Creates a properties instance from the element's attributes.
     * @param element The element to get the properties from.
     * @return A Properties instance.
     */
    private static Properties createProperties(Element element) {
        // Only the element's attributes are read; its text and child elements are ignored.
        // Example: <properties a="1"/> gives a=1.
        Properties props = new Properties();

        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            Attribute attr = (Attribute)iter.next();
            props.setProperty(attr.getName(), attr.getValue());
        }

        return props;
    }

    /**
     * Recursively resolves the i18n values in the specified element.
     * @param element The element to resolve values for.
     * @param properties The properties used to resolve values.
     */
    private static void resolveI18nValues(Element element, Properties properties) {
        // resolve attributes
        for (Iterator iter = element.getAttributes().iterator(); iter.hasNext();) {
            Attribute attr = (Attribute)iter.next();
            String val = attr.getValue();

            // Example: "%pluginName" with pluginName=Core becomes "Core". A key missing from
            // properties leaves the value unchanged, '%' included.
            if (val.startsWith("%")) { //$NON-NLS-1$
                String i18nVal = (String)properties.get(val.substring(1));

                if (i18nVal != null) {
                    attr.setValue(i18nVal);
                }
            }
        }

        // resolve element value
        String val = element.getTextTrim();

        // Tested on trimmed text, so leading whitespace before '%' still matches.
        if (val.startsWith("%")) { //$NON-NLS-1$
            String i18nVal = (String)properties.get(val.substring(1));

            if (i18nVal != null) {
                element.setText(i18nVal);
            }
        }

        // resolve child element values
        for (Iterator iter = element.getChildren().iterator(); iter.hasNext();) {
            // Recursion covers every descendant element at any depth.
            resolveI18nValues((Element)iter.next(), properties);
        }
    }
}
