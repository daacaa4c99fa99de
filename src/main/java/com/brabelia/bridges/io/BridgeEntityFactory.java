/*
 * Turns the entities read from a model file into objects in four target resources held by the
 * reader: a UML logical model, a relational physical model, a relationship model and an XSD
 * datatype schema. The reader calls createEntity once per entity, in file order. It builds
 * objects, registers them by file ID in bucketed maps, and queues most reference entities (keys
 * starting with ':') for later. postProcess must run after reading ends. It resolves the queued
 * references, adds unowned physical roots to their resource, stamps datatypes, names
 * relationships, builds associations and generalizations, and logs the messages gathered on the
 * way. The Model entity must be read before entities that need the datatype schema or the
 * annotation containers it sets up.
 */
package com.brabelia.bridges.io;

import com.brabelia.api.core.xmi.EntityInfo;
import com.brabelia.bridges.BridgeConstants;
import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.core.BrabeLiaCoreException;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.util.ArgCheck;
import com.brabelia.core.util.StringUtil;
import com.brabelia.metamodels.core.Annotation;
import com.brabelia.metamodels.core.AnnotationContainer;
import com.brabelia.metamodels.core.CoreFactory;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.core.ModelType;
import com.brabelia.metamodels.relational.BaseTable;
import com.brabelia.metamodels.relational.Catalog;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.MultiplicityKind;
import com.brabelia.metamodels.relational.NullableType;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.RelationalFactory;
import com.brabelia.metamodels.relational.Schema;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.metamodels.relational.UniqueKey;
import com.brabelia.metamodels.relational.View;
import com.brabelia.metamodels.relationship.Relationship;
import com.brabelia.metamodels.relationship.RelationshipFactory;
import com.brabelia.metamodels.relationship.RelationshipMetamodelPlugin;
import com.brabelia.metamodels.relationship.RelationshipRole;
import com.brabelia.metamodels.relationship.RelationshipType;
import com.brabelia.metamodels.uml2.util.PrimitiveTypeManager;
import com.brabelia.metamodels.xsd.XsdUtil;
import com.brabelia.modeler.core.ModelEditor;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.ModelerCoreException;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.core.util.ModelContents;
import com.brabelia.modeler.core.validation.rules.StringNameValidator;
import com.brabelia.modeler.internal.core.resource.EmfResource;
import com.brabelia.modeler.internal.core.resource.xmi.MtkXmiResourceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.AggregationKind;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDLengthFacet;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDVariety;
import org.eclipse.xsd.impl.XSDImportImpl;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.xml.sax.Attributes;

/**
 * Holds all state for one import run in instance fields, so one instance serves one file. cleanup
 * resets most caches so the instance does not keep references to created objects.
 */
public class BridgeEntityFactory implements BridgeConstants {
    /**
     * Application info key under which postProcess stores a freshly generated object ID on each
     * simple type in the datatype schema.
     */
    private static final String UUID_KEY = "UUID"; //$NON-NLS-1$
    /**
     * Text returned by getName and getClassName for a null argument, so log messages built from
     * them still have a value in that position.
     */
    private static final String NULL = "NULL"; //$NON-NLS-1$
    /**
     * IDs are split into buckets of this size. The number is the text after the first character of
     * the ID: an ID whose digits read 3200 lands in bucket 3200 / 1500 = 2. Each outer map then
     * holds small inner maps instead of one very large one.
     */
    private static final int MAX_MAP_SIZE = 1500;
    /**
     * Separators for generated names: the underscore joins owner and index names and the role
     * names of physical relationships, and the dash joins the role names of logical associations.
     */
    private static final char UNDERSCORE_CHARACTER = '_';
    private static final char DASH_CHARACTER = '-';
    private static final char SPACE_CHARACTER = ' ';

    /**
     * Localized name and labels used only when no built-in manifestation type exists and
     * getManifestationType has to create one.
     */
    public static final String LOG_PHYS_NAME = BridgesPlugin.Util.getString("BridgeEntityFactory.Logical_to_Physical_Relationship_1"); //$NON-NLS-1$
    public static final String LOG_PHYS_LABEL = BridgesPlugin.Util.getString("BridgeEntityFactory.Represents_2"); //$NON-NLS-1$
    public static final String PHYS_LOG_LABEL = BridgesPlugin.Util.getString("BridgeEntityFactory.Manifests_3"); //$NON-NLS-1$
    /**
     * Localized labels given to every generic relationship type that createGenericType builds for
     * a non-logical association.
     */
    public static final String GEN_REL_SOURCE_LABEL = BridgesPlugin.Util.getString("BridgeEntityFactory.Source_2"); //$NON-NLS-1$
    public static final String GEN_REL_TARGET_LABEL = BridgesPlugin.Util.getString("BridgeEntityFactory.Target_3"); //$NON-NLS-1$

    private static final String MI_NS_PREFIX = "MIR_XMI_42:"; //$NON-NLS-1$
    
    // EMF Model Factories
    private final CoreFactory coreFactory = CoreFactory.eINSTANCE;
    /**
     * The EMF factories are the metamodels' singleton instances. All objects of a kind are created
     * through the same factory.
     */
    private final RelationalFactory relationalFactory = RelationalFactory.eINSTANCE;
    private final RelationshipFactory relationshipFactory = RelationshipFactory.eINSTANCE;
    private final UMLFactory umlFactory = UMLFactory.eINSTANCE;    
    private final  XSDFactory xsdFactory = XSDFactory.eINSTANCE;

    // The importer to send log messages to.
    private final BridgeImporter importer;
    
    //The reader to send resulting objects to
    private final BridgeReaderAdapter reader;
    
    // Data Maps
    private final HashMap physicalById = new HashMap();
    /**
     * Each of these maps goes from a bucket number (see MAX_MAP_SIZE) to an inner HashMap keyed by
     * the full file ID. The logical map holds UML objects, and the physical map holds relational
     * objects and XSD types. Both are cleared in postProcess right after references are resolved.
     */
    private final HashMap logicalById = new HashMap();
    /**
     * Holds only the names of entity kinds that have no model counterpart. A reference to one of
     * them can then be reported as unsupported rather than as unresolvable.
     */
    private final HashMap unsupportedById = new HashMap();
    /**
     * Per table ID, the list of indexes created under that table. When a ModelObject reference
     * moves the table into a schema or catalog, the indexes are moved there too and the entry is
     * removed.
     */
    private final HashMap indexMap = new HashMap();
    /**
     * Relationships by the file ID they were created for. postProcess gives each unnamed one a
     * default name and then clears the map.
     */
    private final HashMap relationshipMap = new HashMap();
    /**
     * AssociationMapper and AssociationRoleMapper objects by file ID. Role mappers are looked up
     * here when resolving AssociationRole references. Only association mappers are processed in
     * postProcess.
     */
    private final HashMap associationMap = new HashMap();
    /**
     * Enumerations that replaced UML data types, keyed by the data type's file ID, so later type
     * values of the same data type reuse the same enumeration.
     */
    private final HashMap dtMap = new HashMap();
    /**
     * Base tables and indexes that have no owner yet. Entries are removed when a schema or catalog
     * takes the table. What is still unowned at postProcess goes to the top level of the physical
     * resource.
     */
    private final HashMap physicalRoots = new HashMap();
    private final HashMap facetInfos = new HashMap();
    /**
     * IDs named by PrimaryCandidateKey entities. A CandidateKey whose ID is present becomes a
     * primary key, otherwise a unique constraint. The stored value equals the key.
     */
    private final HashMap pkMap = new HashMap();
    /**
     * Bucket number to a list of relationships that postProcess adds as top-level contents of the
     * relationship resource. Lists allow several relationships under IDs in the same bucket.
     */
    private final HashMap rootRelationships = new HashMap();
    /**
     * Reference entities in reading order, paired with the object that was their parent.
     * resolveReferences walks them in this same order.
     */
    private final List references = new ArrayList();
    /**
     * Generalization file ID to a mapper. Subtype and supertype references fill the mapper, and
     * postProcess creates the generalizations at the end.
     */
    private final HashMap generalizationMappers = new HashMap();

    // Other fields to gather up relationships not yet made
    private final HashSet indexNames = new HashSet();
    /**
     * Messages about properties that were not acted on, supplied by addUnresolvedPropName. Being a
     * set, a repeated message is logged once.
     */
    private final HashSet unmappedProps = new HashSet();
    /**
     * Messages about references that could not be placed, collected while resolving and logged
     * once each at the end of postProcess.
     */
    private final HashSet badRefs = new HashSet();
    /**
     * Names of entity kinds that were skipped. The set keeps one entry per kind however many such
     * entities were read.
     */
    private final Collection ignoredEntities = new HashSet();

    // Managers
    private final PrimitiveTypeManager umlTypeMgr = PrimitiveTypeManager.INSTANCE;
    /**
     * The workspace datatype manager maps a schema type to its built-in type and gives runtime
     * type names for postProcess.
     */
    private final DatatypeManager dtMgr = ModelerCore.getWorkspaceDatatypeManager();
    /**
     * Used both to turn file names into valid names and to make names unique within a given
     * collection.
     */
    private final StringNameValidator nameValidator = new StringNameValidator();

    // Containers used for model annotations
    private AnnotationContainer physicalAnnotations;
    /**
     * Annotation containers stay null until the Model entity is read. While they are null,
     * getAnnotation returns null and tags and descriptions for non-XSD objects are dropped.
     */
    private AnnotationContainer logicalAnnotations;
    private AnnotationContainer relationshipAnnotations;

    // The manifestation relationship type or null
    private RelationshipType manifestationType;

    // The "Any" relationship type
    private RelationshipType anyType;

    // The target database type
    private String targetDatabase;

    // Whether the built-in datatypes import is needed
    private boolean needsBuiltInImport;

    // Do we need to add a UML DataType import
    private boolean needsUmlDTImport;
    
    /**
     * Model-wide overrides of each entity's designLevel attribute. physicalOnlyModel is checked
     * first in isLogicalOnly and isPhysicalOnly, so it wins if both are set.
     */
    private boolean logicalOnlyModel = false;
    private boolean physicalOnlyModel = false;
    
    /**
     * Counts createEntity calls. The progress subtask text is refreshed on the 1st, 101st, 201st
     * and later calls in steps of 100, not on every entity.
     */
    private int count = 0;

    // Lazily loaded classes used to determine the resource type of unattached objects
    static Class relationalPackageImplClass;
    /**
     * Metamodel package classes loaded on first use by getResourceType through classForName. Being
     * static, they are shared by every instance once loaded.
     */
    static Class relationshipPackageImplClass;
    static Class uml2PackageClass;

    /**
     * Construct an instance of BridgeEntityFactory.
     * @param reader the reader that holds the target resources
     * @param importer the importer doing the importing. Cannot be <code>null</code>.
     */
    public BridgeEntityFactory(BridgeReaderAdapter reader, BridgeImporter importer ) {
        // The importer is required because every error path logs through it. The reader is not
        // checked here, but most methods call through it.
        ArgCheck.isNotNull(importer);
        this.importer = importer;
        this.reader = reader;
        // The built-in datatype import stays off unless setNeedsBuiltInImport turns it on before
        // postProcess.
        this.needsBuiltInImport = false;
        // Starts true so that the first UML property given a primitive type adds the import of
        // that type's resource to the logical model, once.
        this.needsUmlDTImport = true;
    }

    // ===========================================================================================================================
    // Methods

    /**
     * Create the model object for an entity read from the file
     * @param info the entity information
     * @param parent the parent object
     * @return the created object, the parent, or <code>null</code>
     */
    public Object createEntity(EntityInfo info, Object parent) {
        // Strip the namespace path from the metaclass name
        String qName = info.getQMetaClassName();
        
        // Keeps only the text after the last slash, so "a/b/Key" yields "Key". A name with no
        // slash is kept whole, and a null name stays null and is rejected below.
        int slash = (qName == null ? -1 : qName.lastIndexOf("/")); //$NON-NLS-1$
        String key = ( slash == -1 ? qName : qName.substring(slash+1) );
        
        // Names that could potentially have to be changed
        String originalName = info.getName();
        // The validator returns null when the name is already valid, in which case the original
        // name is used unchanged.
        String validatedName = nameValidator.createValidName(originalName);
        
        if ( validatedName == null ) {
            validatedName = originalName;
        }

        // Set the message in the progress
        if ( (this.count++ % 100) == 0 ) {
            // Progress text is built from the conversion string and the stripped key, so the user
            // sees which kind of entity is being created.
            this.importer.getProgressMonitor().subTask( new StringBuffer().append(this.importer.getConversionString())
                                                                          .append(BridgesPlugin.Util.getString("BridgeEntityFactory._creating__1"))  //$NON-NLS-1$
                                                                          .append(key).toString());
        }

        // Create the return value
        Object result = parent;
        
        // If MetaClass string null or zero length, log error
        if ( key == null || key.trim().length() == 0) {
            // A missing or blank metaclass name is logged and returns null, so the reader passes
            // null as parent to that entity's children.
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Invalid_metaclass_name.__Name_may_not_be_null_or_zero_length_1"); //$NON-NLS-1$
            importer.log(msg, IStatus.ERROR, null);
            return null;
        }

        // The mapper is returned as the result so that the role entities nested under the
        // association receive it as their parent.
        if ( key.equals("MIR_XMI_42:Association") ) { //$NON-NLS-1$
            AssociationMapper mapper = new AssociationMapper(info.getID());
            addAssociationEntity( info.getID(), mapper );
            result = mapper;
        } else if ( key.equals("MIR_XMI_42:AssociationRole") ) { //$NON-NLS-1$
            // The parent must be the AssociationMapper returned for the enclosing Association. The
            // role's constructor registers itself with that mapper in reading order.
            AssociationRoleMapper role = new AssociationRoleMapper((AssociationMapper) parent);
            addAssociationEntity( info.getID(), role );
            result = role;
        } else if ( key.equals("MIR_XMI_42:AssociationRoleNameMap") ) { //$NON-NLS-1$
            // Ignore this relationship
            this.ignoredEntities.add("AssociationRoleNameMap"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:Attribute") ) { //$NON-NLS-1$
        	// Both flags come from the model-wide overrides first and then from the entity's
        	// designLevel attribute. When neither applies, the attribute is built at both levels.
        	boolean isLogicalOnly = isLogicalOnly(info);
        	boolean isPhysicalOnly = isPhysicalOnly(info);
        	
            // An attribute under a UML class becomes a Property unless it is physical only.
            // Insertion at index 0 means attributes end up in the reverse of their reading order.
            if ( parent instanceof org.eclipse.uml2.uml.Class ) {
            	if(!isPhysicalOnly){
	                Property prop = this.umlFactory.createProperty();
	                String validName = createValidUMLName(originalName);
	                prop.setName(validName);
	                addLogicalEntity(info.getID(), prop);
	                result = prop;
	                ((org.eclipse.uml2.uml.Class) parent).getOwnedAttributes().add(0, prop);
            	}else{ //physicalOnly
            		// For a physical-only attribute under a UML class, the column goes on the
            		// table registered under the class's own file ID, if one exists.
            		String id = getParentId(info);
            		Table table = (Table)getPhysicalObject(id);
            		if(table!=null){
		                Column col = this.relationalFactory.createColumn();
		                col.setName(validatedName);
		                table.getColumns().add(0, col);
		                addPhysicalEntity(info.getID(), col);
		                result = col;
            		}
            	}
            } else if ( parent instanceof Table && !isLogicalOnly) {
                Column col = this.relationalFactory.createColumn();
                col.setName(getValidUniqueName((EObject) parent, col, validatedName));
                ((Table) parent).getColumns().add(0, col);
                addPhysicalEntity(info.getID(), col);
                result = col;
            } else {
                // Any other parent is reported and the result is null, but the code below may
                // still produce a column for an attribute that is not design-level restricted.
                String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_parent_for_Attribute",  //$NON-NLS-1$
                                                          getClassName(parent));
                this.importer.log(msg, IStatus.ERROR, null);
                result = null;
            }
            
            // An attribute at both levels also gets a physical column on the base table registered
            // under the parent's ID, linked to the property by a manifestation relationship.
            if(!isLogicalOnly && !isPhysicalOnly){
	            //now create the physical column and manifestation relationship
	            String parentId = getParentId(info);
	
	            // Runs only when this step produced a Property or nothing. When the parent was a
	            // table, result is already a Column and no second column is made.
	            if ( (result == null || result instanceof Property) && parentId != null ) {
	                BaseTable bt = (BaseTable) getPhysicalObject(parentId);
	                if ( bt != null ) {
	                    Column col = this.relationalFactory.createColumn();
	                    col.setName(validatedName);
	                    bt.getColumns().add(0, col);
	                    addPhysicalEntity(info.getID(), col);
	
	                    // Create the manifestation relationship
	                    Relationship rel = this.relationshipFactory.createRelationship();
	                    // Column is the source and the property is the target. The relationship
	                    // shares the attribute's file ID, as do the column and property in their
	                    // own maps.
	                    rel.setType(getManifestationType());
	                    rel.getSources().add(col);
	                    rel.getTargets().add(result);
	                    addRelationshipEntity( info.getID(), rel );
	
	                    // Deal with possible owner relationship
	                    if ( getRelationshipObject(parentId) != null ) {
	                        Relationship relOwner = (Relationship) getRelationshipObject(parentId);
	                        relOwner.getOwnedRelationships().add(rel);
	                    } else {
	                        addRootRelationship( info.getID(), rel );
	                    }
	
	                    // Sort out the result
	                    if ( result == null ) {
	                        result = col;
	                    }
	                }
	            }
            }
        } else if ( key.equals("MIR_XMI_42:BusinessRule") ) { //$NON-NLS-1$
            // Business rules have no model form. Their names are kept so that ModelObject
            // references to them are reported as unsupported.
            addUnsupportedEntity(info.getID(), originalName);
            this.ignoredEntities.add("BusinessRule"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:CandidateKey") ) { //$NON-NLS-1$
            // Ignore non unique keys
        	if(!isLogicalOnly(info)){
	            // Only a uniqueKey attribute equal to "1" counts as unique. Anything else,
	            // including a missing value, returns null and the key is dropped with its
	            // children.
	            String uniqueVal = info.getAttributes().getValue("uniqueKey");    //$NON-NLS-1$
	            boolean isUnique = (uniqueVal == null ? false : uniqueVal.equals("1")); //$NON-NLS-1$
	            
	            if ( !isUnique ) {
	                return null;
	            }
	            
	            // Check to see if pk or ukey
	            boolean isPk = getPrimaryKeyRef(info.getID()) != null;
	
	            BaseTable bt = null;
	            // Under a UML class, the key goes on the base table registered under that class's
	            // file ID.
	            if ( parent instanceof org.eclipse.uml2.uml.Class) {
	                String physId = getParentId(info);
	                bt = (BaseTable) getPhysicalObject(physId);
	            } else if ( parent instanceof BaseTable ) {
	                bt = (BaseTable ) parent;
	            }
	            
	            if ( bt != null ) {
	                // The same file name is used for either kind of key, without any uniqueness
	                // check among the table's keys.
	                Object keyObject = ( isPk ? this.relationalFactory.createPrimaryKey() : this.relationalFactory.createUniqueConstraint() );
	                ((UniqueKey) keyObject).setName(validatedName);
	                addPhysicalEntity(info.getID(), (EObject) keyObject);
	                result = keyObject;
	
	                if ( keyObject instanceof PrimaryKey ) {
	                    // A table holds one primary key, so a second primary key read for the same
	                    // table replaces the first.
	                    bt.setPrimaryKey((PrimaryKey) keyObject);
	                } else {
	                    bt.getUniqueConstraints().add(keyObject);
	                }
	            }
            }
        } else if ( key.equals("MIR_XMI_42:DatabaseCatalog") ) { //$NON-NLS-1$
        	// Catalogs are skipped in a logical-only model, and the result stays the parent.
        	if(!logicalOnlyModel){
	            Catalog cat = this.relationalFactory.createCatalog();
	            // The catalog name is made valid and unique among siblings of the same class.
	            cat.setName(getValidUniqueName(
	                            (EObject) parent, cat, validatedName));
	            this.reader.getPhysicalResource().getContents().add(cat);
	            result = cat;
        	}
        } else if ( key.equals("MIR_XMI_42:Class") ) { //$NON-NLS-1$
        	//we need entities for both logical and physical
	        // Create a Table for every Class	        
	        boolean isLogicalOnly = isLogicalOnly(info); 
	        boolean isPhysicalOnly = isPhysicalOnly(info);
	        // This condition is true unless the entity is physical only, so the UML class is made
	        // for logical-only entities and for entities at both levels.
	        if(isLogicalOnly || (!isLogicalOnly && !isPhysicalOnly)){
		        org.eclipse.uml2.uml.Class clazz = this.umlFactory.createClass();
		        String validName = createValidUMLName(originalName);
		        clazz.setName(validName);
		        addLogicalEntity(info.getID(), clazz);
		        
		        // The class is placed according to its parent: nested in a class, packaged in a
		        // model or package, or put in a catalog's tables. Any other parent leaves it
		        // unowned.
		        if(parent instanceof org.eclipse.uml2.uml.Class){
		            ((org.eclipse.uml2.uml.Class)parent).getNestedClassifiers().add(clazz);
		        }else if ( parent instanceof Model ) {
		            ((Model) parent).getPackagedElements().add(clazz);
		        } else if ( parent instanceof org.eclipse.uml2.uml.Package ) {
		            (( org.eclipse.uml2.uml.Package) parent).getPackagedElements().add(clazz);
		        } else if ( parent instanceof Catalog ) {
		            (( Catalog) parent).getTables().add(clazz);
		        }
		        
		
		        result = clazz;
	        
		        // At both levels a base table is created alongside the class. It is recorded as a
		        // physical root until a schema or catalog reference claims it.
		        if(!isLogicalOnly){
			        // Create a Base Table
			        BaseTable bt = this.relationalFactory.createBaseTable();
			        bt.setName(validatedName);
			        addPhysicalRoot( info.getID(), bt );
			        addPhysicalEntity( info.getID(), bt );
			
			        // Create the manifestation relationship
			        Relationship rel = this.relationshipFactory.createRelationship();
			        rel.setType(getManifestationType());
			        rel.getSources().add(bt);
			        rel.getTargets().add(clazz);
			        addRelationshipEntity(info.getID(), rel);
			
			        addRootRelationship(info.getID(), rel);
		        }
	        }
	        // A physical-only class yields only the base table, and the table becomes the result
	        // so child attributes take the Table branch above.
	        if(isPhysicalOnly){
	        	BaseTable bt = this.relationalFactory.createBaseTable();
		        bt.setName(validatedName);
		        addPhysicalRoot( info.getID(), bt );
		        addPhysicalEntity( info.getID(), bt );
		        result = bt;
	        }
        } else if ( key.equals("MIR_XMI_42:ClassDiagram") ) { //$NON-NLS-1$
            // Ignore this relationship
            this.ignoredEntities.add("ClassDiagram");   //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:DerivedType") || key.equals("MIR_XMI_42:BaseType") ) { //$NON-NLS-1$ //$NON-NLS-2$
            // XMI data type mapped to an atomic simple type; facets such as precision and scale are not carried over
            XSDSimpleTypeDefinition type = this.xsdFactory.createXSDSimpleTypeDefinition();
            // The simple type is atomic. Its base type is set later by the DerivedType and
            // DerivedFromConcreteType references.
            type.setVariety(XSDVariety.ATOMIC_LITERAL);

            // The schema only exists after the Model entity has been read by initializeResources.
            XSDSchema schema = this.reader.getDatatypeResource().getSchema();

            // The type is added to the schema before it is named, so the unique-name check
            // compares it against the other contents of the schema while skipping the type itself.
            schema.getContents().add(type);
            addPhysicalEntity(info.getID(), type);
            type.setName(getValidUniqueName(schema, type, validatedName));

            result = type;
        } else if ( key.equals("MIR_XMI_42:ForeignKey") ) { //$NON-NLS-1$
        	// Foreign keys are skipped for logical-only entities. The owning table is found the
        	// same way as for candidate keys.
        	if(!isLogicalOnly(info)){
	            BaseTable bt = null;
	            if ( parent instanceof org.eclipse.uml2.uml.Class) {
	                String physId = getParentId(info);
	                bt = (BaseTable) getPhysicalObject(physId);
	            } else if ( parent instanceof BaseTable ) {
	                bt = (BaseTable ) parent;
	            }
	
	            // Sort out the result
	            if ( bt != null ) {
	                ForeignKey fk = this.relationalFactory.createForeignKey();
	                // Make sure we have a unique name within the scope of the Table
					if(bt.getForeignKeys().isEmpty()) {
						fk.setName(validatedName);
					} else {
						Collection fkNames = new ArrayList();
						Iterator fks = bt.getForeignKeys().iterator();
						while( fks.hasNext() ) {
							ForeignKey nxt = (ForeignKey)fks.next();
							if( nxt != fk ) {
								fkNames.add(nxt.getName());
							}
						}
						String uniqueName = getNameValidator().createUniqueName(validatedName, fkNames);
						// createUniqueName may return null, in which case the validated name is
						// kept.
						if(uniqueName != null) {
							fk.setName(uniqueName);
						} else {
							fk.setName(validatedName);
						}
					}
					
	                fk.setTable(bt);
	                // Both multiplicities start unspecified, since nothing in the entity sets
	                // them.
	                fk.setForeignKeyMultiplicity(MultiplicityKind.UNSPECIFIED_LITERAL);
	                fk.setPrimaryKeyMultiplicity(MultiplicityKind.UNSPECIFIED_LITERAL);
	                addPhysicalEntity(info.getID(), fk);
	                result = fk;
	            }
        	}
        } else if ( key.equals("MIR_XMI_42:Generalization") ) { //$NON-NLS-1$
            // Turn these off completely
        } else if ( key.equals("MIR_XMI_42:Index") ) { //$NON-NLS-1$
            // A null parent ID is logged by getParentId, and the lookups that follow then yield
            // null, so no class or index is built.
            String parentId = getParentId(info);

            org.eclipse.uml2.uml.Class clazz = null;
            if(!isPhysicalOnly(info)){
	            // A UML class for the index is only made when the parent ID maps to a logical
	            // object, and it is placed by the same parent rules as a Class entity.
	            if(getLogicalObject(parentId) != null){
		            clazz = this.umlFactory.createClass();
		            String validName = createValidUMLName(originalName);
		            clazz.setName(validName);
		            addLogicalEntity(info.getID(), clazz);
		            
		            if(parent instanceof org.eclipse.uml2.uml.Class){
		                ((org.eclipse.uml2.uml.Class)parent).getNestedClassifiers().add(clazz);
		            }else if ( parent instanceof Model ) {
		                ((Model) parent).getPackagedElements().add(clazz);
		            } else if ( parent instanceof org.eclipse.uml2.uml.Package ) {
		                (( org.eclipse.uml2.uml.Package) parent).getPackagedElements().add(clazz);
		            } else if ( parent instanceof Catalog ) {
		                (( Catalog) parent).getTables().add(clazz);
		            }
		            result = clazz;	            
	            }
            }
            Index index = null;
            // The owner is whatever physical object is registered under the parent ID, and the
            // cast requires it to be a relational entity.
            RelationalEntity owner = (RelationalEntity)getPhysicalObject(parentId);
            if ( !isLogicalOnly(info) && owner != null ) {
            	
                index = this.relationalFactory.createIndex();
                // Index names are prefixed with the owner's name: owner "ORDERS" and index "IX1"
                // give "ORDERS_IX1" before validation.
                validatedName = new StringBuffer().append(owner.getName()).append(UNDERSCORE_CHARACTER).append(validatedName).toString();
                String validIndexName = this.nameValidator.createValidName(validatedName);
                if ( validIndexName != null ) {
                    validatedName = validIndexName;
                }
              
                // indexNames spans all indexes of this import, so two tables that produce the same
                // index name still yield distinct names.
                String uniqueName = getNameValidator().createUniqueName(validatedName,this.indexNames);
                if ( uniqueName != null ) {
                    index.setName(uniqueName);
                    this.indexNames.add(uniqueName);
                } else{
                    index.setName(validatedName);
                    this.indexNames.add(validatedName);

                }
                
                // Starts non-unique. Index and Key references met during resolution can later
                // switch it to unique.
                index.setUnique(false);
                addPhysicalEntity(info.getID(), index);
                // The index is a physical root, and it is also listed under its table's ID so that
                // it follows the table into a schema or catalog.
                addPhysicalRoot( info.getID(), index );
                result = index;
                
                addIndexEntity(parentId, index);
            }
            
            // A manifestation relationship is only made when both the class and the index exist.
            // It nests under the parent's relationship when that one exists.
            if ( clazz != null && index != null ) {
	            // Create the manifestation relationship
	            Relationship rel = this.relationshipFactory.createRelationship();
	            rel.setType(getManifestationType());
	            rel.getSources().add(index);
	            rel.getTargets().add(clazz);
	            addRelationshipEntity(info.getID(), rel);
	            
	            if(getRelationshipObject(parentId) != null){
	                Relationship relOwner = (Relationship)getRelationshipObject(parentId);
	                relOwner.getOwnedRelationships().add(rel);
	            }else{
	                addRootRelationship(info.getID(), rel);
	            }
	            
            }

        } else if ( key.equals("MIR_XMI_42:IndexMember") ) { //$NON-NLS-1$
            // Can ignore Index members
            this.ignoredEntities.add("IndexMember"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:MetadataOrigin") ) { //$NON-NLS-1$
            // Ignore MetadataOrigin
            this.ignoredEntities.add("MetadataOrigin"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:Model") ) { //$NON-NLS-1$
            // Set up the target resources and their model annotations
            Attributes attrs = info.getAttributes();
            // The returned UML model becomes the parent passed to the model's child entities, such
            // as packages and data types.
            result = initializeResources(attrs);
       } else if ( key.equals("MIR_XMI_42:Note") ) { //$NON-NLS-1$
            // Notes are kept only as names, so that references to them count as unsupported rather
            // than unresolvable.
            addUnsupportedEntity(info.getID(), validatedName);
            this.ignoredEntities.add("Note"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:DesignPackage") ) { //$NON-NLS-1$
        	// Packages go into a Model or Package parent. Under any other parent the package stays
        	// unowned, though it is still registered by ID.
        	org.eclipse.uml2.uml.Package pkg = this.umlFactory.createPackage();
            String validName = createValidUMLName(originalName);
            pkg.setName(validName);
            addLogicalEntity(info.getID(), pkg);

            if ( parent instanceof Model ) {
                (( Model) parent).getPackagedElements().add(pkg);
            } else if ( parent instanceof org.eclipse.uml2.uml.Package ) {
                ((org.eclipse.uml2.uml.Package)parent).getPackagedElements().add(pkg);
            }
            result = pkg;
        } else if ( key.equals("MIR_XMI_42:Projection") ) { //$NON-NLS-1$
            // Ignore this relationship
            this.ignoredEntities.add("Projection"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:PropertyElementTypeScope") ) { //$NON-NLS-1$
            // Ignore this relationship
            this.ignoredEntities.add("PropertyElementTypeScope"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:PropertyType") ) { //$NON-NLS-1$ 
            // Create a UML data type
        	DataType dt = this.umlFactory.createDataType();
            // The data type joins the model only when the parent is a Model. A TypeValue under it
            // may later turn it into an enumeration.
            String validName = createValidUMLName(originalName);
            dt.setName(validName);
            addLogicalEntity(info.getID(), dt);
            
            if ( parent instanceof Model ) {
                (( Model) parent).getPackagedElements().add(dt);
            }
            result = dt;
        } else if ( key.equals("MIR_XMI_42:PropertyValue") ) { //$NON-NLS-1$
            // Set a property value on the parent
            if ( parent instanceof EObject ) {
                // Property values build nothing. They become tags or model-level information on
                // the parent, and result stays the parent.
                Attributes atts = info.getAttributes();
                String name = atts.getValue("name");  //$NON-NLS-1$
                //name may not be a valid tag name - createValidName returns null if name is valid
                String validName = this.nameValidator.createValidName(name);
                if ( validName != null ) {
                    name = validatedName;
                }
                String val = atts.getValue("value");   //$NON-NLS-1$

                // Check for properties to set now
                setPropertyValue( getParentId(info), parent, name, val );
            }
        } else if ( key.equals("MIR_XMI_42:RelationshipProjection") ) { //$NON-NLS-1$
            // Ignore this relationship
            this.ignoredEntities.add("RelationshipProjection"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:DatabaseSchema") ) { //$NON-NLS-1$
            // Create the base Schema and register
            Schema schema = this.relationalFactory.createSchema();
            // The schema keeps the validated file name, with no uniqueness check.
            schema.setName(validatedName);
            addPhysicalEntity(info.getID(), schema);
            // The target database tag is only added when setTargetDatabase has run before this
            // schema was read.
            if ( this.targetDatabase != null ) {
                addTag(info.getID(), schema, "Target Database", this.targetDatabase, BridgeImporter.PHYSICAL_MODEL ); //$NON-NLS-1$
            }

            // A schema under a catalog joins that catalog. A top-level schema, with no parent,
            // under a model annotation or under the model, goes directly into the physical
            // resource.
            if ( parent instanceof Catalog ) {
                // Setting the catalog links the schema to its catalog, so the schema reaches the
                // resource through that catalog.
                schema.setCatalog((Catalog) parent);
            } else if ( parent == null || parent instanceof ModelAnnotation || parent instanceof Model ) {
                this.reader.getPhysicalResource().getContents().add(schema);
            }

            result = schema;
        } else if ( key.equals("MIR_XMI_42:SQLViewAttribute") ) { //$NON-NLS-1$
            // A view column is only contained when its parent is a Table. Otherwise it is
            // registered by ID but left unowned.
            Column col = this.relationalFactory.createColumn();
            col.setName(validatedName);
            addPhysicalEntity( info.getID(), col );
            if(parent instanceof Table){
                ((Table)parent).getColumns().add(0, col);
            }
            result = col;
        } else if ( key.equals("MIR_XMI_42:SQLViewEntity") ) { //$NON-NLS-1$
            // A view is placed in a Schema parent, or at the top of the physical resource when its
            // parent is a UML package. Under any other parent it stays unowned.
            View view = this.relationalFactory.createView();
            view.setName(validatedName);
            addPhysicalEntity(info.getID(), view);
            if ( parent instanceof Schema ) {
                ((Schema) parent).getTables().add(view);
            } else if ( parent instanceof org.eclipse.uml2.uml.Package ) {
                this.reader.getPhysicalResource().getContents().add(view);
            }
            result = view;
        } else if ( key.equals("MIR_XMI_42:Trigger") ) { //$NON-NLS-1$
            // Ignore triggers
            this.ignoredEntities.add("Trigger"); //$NON-NLS-1$
        } else if ( key.equals("MIR_XMI_42:TypeValue") ) { //$NON-NLS-1$
            // The meaning of a type value depends on the parent: an enumeration facet on an XSD
            // type, a literal on a UML enumeration, or the trigger that converts a UML data type
            // into an enumeration.
            if ( parent instanceof XSDSimpleTypeDefinition ) {
                XSDEnumerationFacet facet = this.xsdFactory.createXSDEnumerationFacet();
                ((XSDSimpleTypeDefinition) parent).getFacetContents().add(facet);
                result = facet;
            } else if ( parent instanceof Enumeration ) {
            	EnumerationLiteral lit = this.umlFactory.createEnumerationLiteral();
                String validName = createValidUMLName(originalName);
                lit.setName(validName);
                ((Enumeration) parent).getOwnedLiterals().add(0, lit);
                result = lit;
            } else if ( parent instanceof DataType ) {
                // Have to change to enumerations
                DataType dt = (DataType) parent;
                // The enumeration is keyed by the data type's file ID. The reader keeps passing
                // the original DataType as parent for later values, so they find the enumeration
                // here and reuse it.
                String dtId = getParentId(info);
                Enumeration existing = (Enumeration) getDatatypeObject(dtId);
                Enumeration umlEnum = ( existing == null ? this.umlFactory.createEnumeration() : existing );

                if ( existing == null ) {
                    addDatatypeEntity(dtId, umlEnum);
                    umlEnum.setName(dt.getName());

                    // The data type's logical annotation, found or newly made, is moved onto the
                    // enumeration so that tags already recorded carry over.
                    Annotation annotation = getAnnotation(dt, BridgeImporter.LOGICAL_MODEL);

                    if ( annotation != null ) {
                        annotation.setAnnotatedObject(umlEnum);
                    }

                    // Replace the datatype with the enumeration in its model
                    if ( dt.eContainer() != null ) {
                        // The enumeration takes the data type's place in the model. A data type
                        // only gets a container when the PropertyType branch added it to a Model,
                        // which is why this cast holds.
                        Model model = (Model) dt.eContainer();
                        model.getPackagedElements().add(umlEnum);
                        model.getPackagedElements().remove(dt);
                    }
                }

                EnumerationLiteral lit = this.umlFactory.createEnumerationLiteral();
                String validName = createValidUMLName(originalName);
                lit.setName(validName);
                umlEnum.getOwnedLiterals().add(0, lit);
                result = lit;
            }
        } else if ( key.equals("MIR_XMI_42:SQLViewAssociation") ) { //$NON-NLS-1$
            // Create a Relationship; its ends are filled in when references are resolved
            result = this.relationshipFactory.createRelationship();
            addRelationshipEntity(info.getID(), (Relationship) result);
            addRootRelationship(info.getID(), (Relationship) result);
        } else if ( key.equals(":SourceFeature") ) { //$NON-NLS-1$
            // A manifestation relationship targeting the column is registered under the
            // reference's parent ID, which is the column's ID. Sources are added when the source
            // attribute reference is resolved.
            if ( parent instanceof Column ) {
                String id = getParentId(info);
                Relationship rel = this.relationshipFactory.createRelationship();
                rel.setType(getManifestationType());
                rel.getTargets().add(parent);

                addRelationshipEntity(id, rel);
                addRootRelationship(id, rel);
            }
        } else if ( key.equals(":PrimaryCandidateKey") ) { //$NON-NLS-1$
            // Held while reading, so the CandidateKey that follows becomes a primary key
            addPrimaryKeyRef(info.getIDRef(), info.getIDRef());
        } else if (key.startsWith(":")) {//$NON-NLS-1$
            // Mark reference for processing
            this.references.add(new ReferenceMapper(parent, info));
        } else {
            // An unknown metaclass is logged, and result stays the parent, so its children attach
            // to the enclosing object.
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unmapped_entity_error_1", key);  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, null);
        }

        return result;
    }

    /**
     * Walks the queued references in reading order and acts on each by its metaclass name. The
     * branches that end in continue ignore that kind of reference. This must run before
     * postProcess clears the physical and logical maps, because every branch looks up objects by
     * file ID.
     */
    private void resolveReferences() {
    	Iterator iter = this.references.iterator();
    	while(iter.hasNext()){
    		ReferenceMapper refMapper = (ReferenceMapper)iter.next();
    		EntityInfo info = refMapper.info;
    		Object parent = refMapper.owner;
	    	// Strip the namespace path from the metaclass name
	    	String qName = info.getQMetaClassName();
	    	
	    	// Same slash stripping as in createEntity. Only keys starting with ':' were queued, so
	    	// the key is not null here.
	    	int slash = (qName == null ? -1 : qName.lastIndexOf("/")); //$NON-NLS-1$
	    	String key = ( slash == -1 ? qName : qName.substring(slash+1) );
	    	
            if ( key.equals(":AssociatedBusinessRule") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":AssociatedClass") ) { //$NON-NLS-1$
                // Get possible classifer reference
                Object ref = getLogicalObject(info.getIDRef());
                if ( ref == null ) {
                    ref = getPhysicalObject(info.getIDRef());
                }
                
                // Set reference
                if ( ref != null ) {
                    AssociationRoleMapper role = (AssociationRoleMapper) parent;
                    role.ref = (EObject) ref;
                }
            } else if ( key.equals(":AssociationRole") ) { //$NON-NLS-1$
                // See if a non-ForeignKey situation
                AssociationRoleMapper role = (AssociationRoleMapper) getAssociationObject(info.getIDRef());
                // When the owner is a foreign key, that key is set on the role's association.
                // Otherwise the owner becomes the object the role refers to.
                if ( role != null && parent instanceof ForeignKey ) {
                    role.parent.fk = (ForeignKey) parent;
                } else if ( role != null ) {
                    role.ref = (EObject) parent;
                }                
            } else if ( key.equals(":Attribute") ) { //$NON-NLS-1$
                String id = info.getIDRef();
                Object col = getPhysicalObject(id);
                // The column is added to the key or index that owns the reference. A column in a
                // unique key is also made non-nullable.
                if ( col != null && parent instanceof Index ) {
                    ((Index) parent).getColumns().add(col);
                } else if ( col != null && parent instanceof UniqueKey ) {
                    ((UniqueKey) parent).getColumns().add(col);
                    ((Column) col).setNullable(NullableType.NO_NULLS_LITERAL);
                } else if ( col != null && parent instanceof ForeignKey ) {
                    ((ForeignKey) parent).getColumns().add(col);
                } else if ( col == null ) {
                    // When the ID names only a logical property, a bad-reference message is
                    // collected for a key or index that points at it, to be logged at the end of
                    // postProcess.
                    Object att = getLogicalObject(id);
                    if ( att != null ) {
                        if ( att != null && parent instanceof Index ) {
                            this.badRefs.add(BridgesPlugin.Util.getString("BridgeEntityFactory.badIndexColReference",  //$NON-NLS-1$
                                                                          getName(parent),
                                                                          getName(att)));  
                        } else if ( att != null && parent instanceof UniqueKey ) {
                            this.badRefs.add(BridgesPlugin.Util.getString("BridgeEntityFactory.badUKColReference",  //$NON-NLS-1$
                                                                          getName(parent),
                                                                          getName(att)));  
                        } else if ( att != null && parent instanceof ForeignKey ) {
                            this.badRefs.add(BridgesPlugin.Util.getString("BridgeEntityFactory.badFKColReference",  //$NON-NLS-1$
                                                                          getName(parent),
                                                                          getName(att)));  
                        }
                    }
                }
            } else if ( key.equals(":CandidateKey") ) { //$NON-NLS-1$
                // A CandidateKey reference under a foreign key sets the key it refers to.
                UniqueKey uk = (UniqueKey) getPhysicalObject(info.getIDRef());
                if ( uk != null && parent instanceof ForeignKey ) {
                    ((ForeignKey) parent).setUniqueKey(uk);
                }
            } else if ( key.equals(":DataPackage") || key.equals(":DefaultDiagram") || key.equals(":DefaultOfDesignPackage") ) { //$NON-NLS-1$ //$NON-NLS-2$
                // Ignore for now
            } else if ( key.equals(":DerivedFromConcreteType") ) { //$NON-NLS-1$
                // Here the owner derives from the referenced type, while for DerivedType below the
                // referenced type derives from the owner.
                if ( parent instanceof XSDSimpleTypeDefinition ) {
                    String idref = info.getIDRef();
                    XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) getPhysicalObject(idref);
                    if ( type != null ) {
                        ((XSDSimpleTypeDefinition) parent).setBaseTypeDefinition(type);
                    }
                }
            } else if ( key.equals(":DerivedType") ) { //$NON-NLS-1$
                if ( parent instanceof XSDSimpleTypeDefinition ) {
                    String idref = info.getIDRef();
                    XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) getPhysicalObject(idref);
                    if ( type != null ) {
                        type.setBaseTypeDefinition((XSDSimpleTypeDefinition) parent);
                    }
                }
            } else if ( key.equals(":DestinationAttribute") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":DestinationOfAssociationRoleNameMap") ) { //$NON-NLS-1$
                // Ignore for now
                continue;
            } else if ( key.equals(":DestinationOfSQLViewAssociation") ) { //$NON-NLS-1$
                // Add current object to target
                Relationship rel = (Relationship) getRelationshipObject(info.getIDRef());
                if ( rel != null ) {
                    rel.getTargets().add(parent);
                }
            } else if ( key.equals(":DestinationSQLViewEntity") ) { //$NON-NLS-1$
                // The referenced view becomes a target of the owning relationship.
                if ( parent instanceof Relationship ) {
                    Object view = getPhysicalObject(info.getIDRef());
                    if ( view != null ) {
                        ((Relationship) parent).getTargets().add(view);
                    }
                }
            } else if ( key.equals(":Diagram") ) { //$NON-NLS-1$
                // Ignore for now
                continue;
            } else if ( key.equals(":DiscriminatorAttribute") ) { //$NON-NLS-1$
                // Tag the parent with the id of the referenced attribute
                EObject att = (EObject) getLogicalObject(info.getIDRef());
                if ( att == null ) {
                    att = (EObject) getPhysicalObject(info.getIDRef());
                }
                if ( att != null ) {
                    // The tag value is the object's ID when it has one, and otherwise its URI
                    // fragment within its resource.
                    ObjectID objId = EmfResource.getObjectId(att);
                    String id = null;
                    if ( objId != null ) {
                        id = objId.toString();
                    }
                    if ( id == null ) {
                        id = att.eResource().getURIFragment(att);
                    }

                    // The tag is named after the reference entity's name and goes on the owner's
                    // logical annotation.
                    addTag(info.getIDRef(), (EObject) parent, info.getName(), id, BridgeImporter.LOGICAL_MODEL );
                }
            } else if ( key.equals(":DiscriminatorOfGeneralization") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":Feature") ) { //$NON-NLS-1$
                // A Feature under an XSD type gives that type to the physical column and a mapped
                // UML primitive to the logical property that share the referenced ID.
                if ( parent instanceof XSDSimpleTypeDefinition ) {
                    String id = info.getIDRef();
                    XSDSimpleTypeDefinition dt = (XSDSimpleTypeDefinition) parent;
                    Object obj = getPhysicalObject(id);
                    
                    // Check physical
                    if ( obj instanceof Column ) {
                        Column col = (Column) obj;
                        col.setType(dt);
                        // The native type and length are copied from the type's application info
                        // and length facet, if present.
                        col.setNativeType(getNativeType(dt));
                        setColLength(col, dt);
                    } else if ( obj != null ) {
                        String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_physical_feature_reference_1"); //$NON-NLS-1$
                        this.importer.log(msg, IStatus.ERROR, null);
                    }
                    
                    // Check logical
                    obj = getLogicalObject(id);
                    if ( obj instanceof Property ) {
                        PrimitiveType type = getPrimitiveTypeForType((XSDSimpleTypeDefinition) parent);
                            ((Property) obj).setType(type);
                            //set the import on the first reference encountered
                            if(this.needsUmlDTImport && type!=null){
                                this.needsUmlDTImport = false;
                                EmfResource logicalRsrc = this.reader.getLogicalResource();
                                addModelImport(logicalRsrc, type.eResource());
                            }
                    } else if ( obj != null ) {
                        String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_logical_feature_reference_2"); //$NON-NLS-1$
                        this.importer.log(msg, IStatus.ERROR, null);
                    }
                }
            } else if ( key.equals(":ForeignKey") ) { //$NON-NLS-1$
                String id = info.getIDRef();
                
                // Under a unique key, the referenced foreign key points to it. Under an
                // AssociationMapper, the foreign key is recorded on the mapper.
                if ( parent instanceof UniqueKey ) {
                    ForeignKey fk = (ForeignKey) getPhysicalObject(id);
                    if ( fk != null ) {
                        fk.setUniqueKey((UniqueKey) parent);
                    }
                } else if ( parent instanceof AssociationMapper ) {
                    ForeignKey fk = (ForeignKey) getPhysicalObject(id);
                    if ( fk != null ) {
                        ((AssociationMapper) parent).fk = fk;
                    }
                }
            } else if ( key.equals(":Generalization") ) { //$NON-NLS-1$
                if(parent instanceof ForeignKey){
                    String id = info.getIDRef();
                    getLogicalObject(id);
                }
            } else if ( key.equals(":Index") ) { //$NON-NLS-1$
                // An index referenced from a unique or foreign key is marked unique.
                if ( parent instanceof UniqueKey || parent instanceof ForeignKey ) {
                    Index index = (Index) getPhysicalObject(info.getIDRef());
                    if ( index != null ) {
                        index.setUnique(true);
                    }
                }
            } else if ( key.equals(":IndexMember") ) { //$NON-NLS-1$
                // Add Column to index
                String id = info.getIDRef();
                // Under a Property, the column created for the same attribute shares the
                // property's file ID, so that column is the one added to the index.
                Index index = (Index) getPhysicalObject(id);
                if ( index != null && parent instanceof Property ) {
                    // Get the physical Column and add
                    String physId = getParentId(info);
                    Column col = (Column) getPhysicalObject(physId);
                    index.getColumns().add(col);
                } else if ( index != null && parent instanceof Column ) {
                    index.getColumns().add(parent);
                }
            } else if ( key.equals(":InstanciatedPropertyValue") ) { //$NON-NLS-1$
                continue;
            } else if ( key.equals(":Key") ) { //$NON-NLS-1$
                // Under a foreign key, Key sets the unique key it refers to. Under an index, it
                // marks the index unique only when the referenced object is a unique key.
                if ( parent instanceof ForeignKey ) {
                    String id = info.getIDRef();
                    UniqueKey pk = (UniqueKey) getPhysicalObject(id);
                    if ( pk != null ) {
                        ((ForeignKey) parent).setUniqueKey(pk);
                    }
                } else if ( parent instanceof Index ) {
                    Object uk = getPhysicalObject(info.getIDRef());
                    ((Index) parent).setUnique(uk instanceof UniqueKey);
                }
            } else if ( key.equals(":ModelElement") ) { //$NON-NLS-1$
                continue;
            } else if ( key.equals(":ModelObject") ) { //$NON-NLS-1$
                // The physical object is tried first, then the logical one, then the unsupported
                // markers. Only a reference found nowhere is logged as unresolved.
                Object ref = getPhysicalObject(info.getIDRef());
                if ( ref == null ) {
                    ref = getLogicalObject(info.getIDRef());
                }
                if ( ref == null ) {
                    // See if reference is to an entity marked as unsupported
                    ref = getUnsupportedObject(info.getIDRef());
                    if ( ref == null ) {
                        String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unable_to_resolve_Model_Object_reference_for_where_id_1", info.getName(), info.getIDRef());  //$NON-NLS-1$
                        this.importer.log(msg, IStatus.ERROR, null);
                    } else {                      
                        // Reference to an unsupported entity cannot be placed in the model
                        String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.unsupportedReference",  //$NON-NLS-1$
                                                                info.getName(),
                                                                getName(ref));
                        // A reference to a note or business rule is collected as a message, and
                        // the reference is skipped.
                        this.badRefs.add(msg);
                    }    
                    continue;
                }
                
                // A table referenced by a schema moves into it and stops being a physical root.
                // Indexes listed under the table's ID move to the same schema.
                if ( parent instanceof Schema ) {
                    if ( ref instanceof Table ) {
                        ((Schema) parent).getTables().add(ref);
                        removePhysicalRoot(info.getIDRef());
                        if (getIndexObject(info.getIDRef()) != null) {
                            Collection c = (Collection)removeIndexObject(info.getIDRef());
                            Iterator itr = c.iterator();
                            while (itr.hasNext()) {
                                Index index = (Index)itr.next();
                                index.setSchema((Schema)parent);
                            }
                        }
                    } else if ( !(ref instanceof Index) && !(ref instanceof Classifier)) {
                        String msg = BridgesPlugin.Util.getString( "BridgeEntityFactory.Unexpected_child_ref_for_Schema", //$NON-NLS-1$
                                                                    getClassName(ref) );
                        this.importer.log(msg, IStatus.ERROR, null);
                    }
                } else if ( parent instanceof Catalog ) {
                    // For a catalog, the same as for a schema, except that only index references
                    // are ignored without a message.
                    if ( ref instanceof Table ) {
                        ((Catalog) parent).getTables().add(ref);
                        removePhysicalRoot(info.getIDRef());
                        if (getIndexObject(info.getIDRef()) != null) {
                            Collection c = (Collection)removeIndexObject(info.getIDRef());
                            Iterator itr = c.iterator();
                            while (itr.hasNext()) {
                                Index index = (Index)itr.next();
                                index.setCatalog((Catalog)parent);
                            }
                        }
                    } else if ( !(ref instanceof Index) ) {
                        String msg = BridgesPlugin.Util.getString( "BridgeEntityFactory.Unexpected_child_ref_for_Catalog", //$NON-NLS-1$
                                                                    getClassName(ref) );
                        this.importer.log(msg, IStatus.ERROR, null);
                    }
                } else if ( getUnsupportedObject(info.getParentId()) == null ) {
                    String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_parent", getClassName(parent)); //$NON-NLS-1$
                    this.importer.log(msg, IStatus.ERROR, null);
                }
            } else if ( key.equals(":OwnerSchema") ) { //$NON-NLS-1$
                // The table given the schema is the owner itself, or, for a UML class owner, the
                // base table registered under the class ID. In both cases it stops being a
                // physical root.
                Schema schema = (Schema) getPhysicalObject(info.getIDRef());
                if ( schema != null ) {
                    String id = getParentId(info);
                    if ( parent instanceof org.eclipse.uml2.uml.Class) {
                        Table table = (Table) getPhysicalObject(id);
                        if ( table != null ) {
                            table.setSchema(schema);
                            removePhysicalRoot(id);
                        }
                    } else if ( parent instanceof Table ) {
                        (( Table) parent).setSchema(schema);
                        removePhysicalRoot(id);
                    }
                }
            } else if ( key.equals(":PresentationPresentationElement") ) { //$NON-NLS-1$
                // Ignore all presentation info
                continue;
            } else if ( key.equals(":PropertyType") ) { //$NON-NLS-1$
                continue;
            } else if ( key.equals(":PrimaryCandidateKey") ) { //$NON-NLS-1$
                // Hold Reference
                addPrimaryKeyRef(info.getIDRef(), info.getIDRef());
            } else if ( key.equals(":PrimaryOfClass") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":SourceAttribute") ) { //$NON-NLS-1$
                // The owning column takes the type, native type and length of the referenced
                // column.
                if ( parent instanceof Column ) {
                    String idref = info.getIDRef();
                    Column refCol = (Column) getPhysicalObject(idref);
                    if ( refCol != null ) {
                        ((Column) parent).setType( refCol.getType() );
                        ((Column) parent).setNativeType(getNativeType((XSDSimpleTypeDefinition) refCol.getType()));
                        setColLength((Column)parent, (XSDSimpleTypeDefinition)refCol.getType());
                    }
                }
            } else if ( key.equals(":SourceClassifier") ) { //$NON-NLS-1$
                if ( parent instanceof Relationship ) {
                    String idref = info.getIDRef();
                    Object classifier = getLogicalObject(idref);
                    if ( classifier != null ) {
                        ((Relationship) parent).getSources().add(classifier);
                    }
                }
            } else if ( key.equals(":SourceFeature") ) { //$NON-NLS-1$
                // When the referenced column exists, the owner takes its type and joins the
                // relationship under its parent ID as a target. Otherwise a new manifestation
                // relationship targeting the owner is registered under that ID.
                if ( parent instanceof Column ) {
                    Column physCol = (Column) getPhysicalObject(info.getIDRef());
                    String id = getParentId(info);
                    
                    // If id refers to a Column
                    if ( physCol != null ) {
                        ((Column) parent).setType( physCol.getType() );
                        ((Column) parent).setNativeType(getNativeType((XSDSimpleTypeDefinition) physCol.getType()));
                        setColLength((Column)parent, (XSDSimpleTypeDefinition)physCol.getType());
                     
                        // Add the column as target of the parent's relationship
                        Relationship rel =  (Relationship) getRelationshipObject(id);
                        
                        if ( rel != null ) {
                            rel.getTargets().add(parent);
                        }
                    } else {
                        // Add just the target to manifestation relationship
                        Relationship rel = this.relationshipFactory.createRelationship();
                        rel.setType(getManifestationType());
                        rel.getTargets().add(parent);
    
                        addRelationshipEntity(id, rel);
                    }
                }
            } else if ( key.equals(":SourceOfAssociationRoleNameMap") ) { //$NON-NLS-1$
                // Ignore for now
                continue;
            } else if ( key.equals(":SourceOfSQLViewAssociation") ) { //$NON-NLS-1$
                // Add current object to source
                Relationship rel = (Relationship) getRelationshipObject(info.getIDRef());
                // The owner becomes a source of the SQL view association relationship registered
                // under the referenced ID.
                if ( rel != null ) {
                    rel.getSources().add(parent);
                }
            } else if ( key.equals(":SourceOfSQLViewAttribute") ) { //$NON-NLS-1$
                // The source column is the owner itself or, for a UML property, the column
                // registered under the property's id. When the view column exists, it takes the
                // source column's type, and the source column is added to the relationship
                // registered under the view column's id, if it has one.
                if ( parent instanceof Column || parent instanceof Property ) {

                    Column ref = null;
                    if ( parent instanceof Property ) {
                        // A property and the column made for the same attribute share a file ID,
                        // so the column is found under the property's ID.
                        String physId = getParentId(info);
                        ref = (Column) getPhysicalObject(physId);
                    } else {
                        ref = (Column) parent;
                    }
                    
                    Column viewCol = (Column) getPhysicalObject(info.getIDRef());
                    if ( viewCol != null ) {
                        XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) ref.getType();
                        viewCol.setType(type);
                        viewCol.setNativeType(getNativeType(type));
                        setColLength(viewCol, type);

                        Relationship rel = (Relationship) getRelationshipObject(info.getIDRef());
                        if ( rel != null ) {
                            rel.getSources().add(ref);
                        }
                    } else {
                        // Add just the source to manifestation relationship
                        Relationship rel = this.relationshipFactory.createRelationship();
                        rel.setType(getManifestationType());
                        rel.getSources().add(parent);
    
                        addRelationshipEntity(info.getIDRef(), rel);
                    }

                }
            } else if ( key.equals(":SubjectModelObject") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":SubtypeClass") ) { //$NON-NLS-1$
                // Ignore
                continue;
            } else if ( key.equals(":SubtypeOfGeneralization") ) { //$NON-NLS-1$
                // Subtype and supertype references may arrive in either order, and both reach the
                // same mapper through the generalization ID.
                if ( parent instanceof Classifier ) {
                	GeneralizationMapper mapper = getGeneralizationMapper(info.getIDRef());
                    mapper.addSubtype(parent);
                }
            } else if ( key.equals(":SupertypeClass") ) { //$NON-NLS-1$
                // Ignore for now
                continue;
            } else if ( key.equals(":SupertypeOfGeneralization") ) { //$NON-NLS-1$
                // A later supertype reference for the same generalization replaces the earlier
                // supertype.
                if ( parent instanceof Classifier ) {
                	GeneralizationMapper mapper = getGeneralizationMapper(info.getIDRef());
                    mapper.supertype = (Classifier) parent;
                }
            } else if ( key.equals(":Type") ) { //$NON-NLS-1$
                // A Type under a property sets the mapped UML primitive on the property and the
                // XSD type on the column that shares the property's ID.
                if ( parent instanceof Property ) {
                    String idref = info.getIDRef();
                    XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) getPhysicalObject(idref);
                    if ( type != null ) {
                        PrimitiveType umlType = getPrimitiveTypeForType(type);
                        ((Property) parent).setType(umlType);
                        //set the import on the first reference encountered
                        if(this.needsUmlDTImport && umlType!=null){
                            this.needsUmlDTImport = false;
                            EmfResource logicalRsrc = this.reader.getLogicalResource();
                            addModelImport(logicalRsrc, umlType.eResource());
                        }
                        //Get the physical column and set it
                        String id = getParentId(info);
                        Column col = (Column)getPhysicalObject(id);
                        if(col != null){
                            col.setType(type);
                            col.setNativeType(getNativeType(type));
                            setColLength(col, type);
                        }
                    }
                } else if ( parent instanceof Column ) {
                    String idref = info.getIDRef();
                    Column col = (Column) parent;
                    XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) getPhysicalObject(idref);
                    if ( type != null ) {
                        col.setType(type);
                        col.setNativeType(getNativeType(type));
                        setColLength(col, type);
                    }
                }
            } else {
                // Reference kinds with no branch are logged with the same unmapped-entity message
                // that createEntity uses.
                String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unmapped_entity_error_1", key);  //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
    	}
    }

    /**
     * Creates the mapper on first request, so that the subtype and supertype halves of one
     * generalization meet in a single object.
     */
    private GeneralizationMapper getGeneralizationMapper(final String generalizationId) {
    	GeneralizationMapper mapper = (GeneralizationMapper) this.generalizationMappers.get(generalizationId);
        if ( mapper == null ) {
        	mapper = new GeneralizationMapper();
            this.generalizationMappers.put(generalizationId, mapper);
        }
        
        return mapper;
    }
    
    /**
     * The length is copied only when the type has a length facet. Otherwise the column's length is
     * left as it was.
     */
    private void setColLength(final Column col, final XSDSimpleTypeDefinition type) {
        if(type==null || col==null){
            return;
        }
        if(type.getLengthFacet()!=null){
            XSDLengthFacet lengthFacet = type.getLengthFacet();
            col.setLength(lengthFacet.getValue());
        }
    }

    /**
     * Get a model annotation for an object based on a resource or create a new one
     * 
     * @param annotatedObject the object
     * @param rsrcType the resource type: 0 logical, 1 physical, 2 relationship
     * @return the annotation or new one
     */
    private Annotation getAnnotation(EObject annotatedObject, int rsrcType) {
        // The type constant picks which container to use. Any other type, such as the datatype
        // model or -1, leaves the container null.
        AnnotationContainer cntr = null;
        switch ( rsrcType ) {
            case BridgeImporter.LOGICAL_MODEL: {
                cntr = this.logicalAnnotations;
                break;
            }
            case BridgeImporter.PHYSICAL_MODEL: {
                cntr = this.physicalAnnotations;
                break;
            }
            case BridgeImporter.RELATIONSHIPS_MODEL: {
                cntr = this.relationshipAnnotations;
                break;
            }
            default: {
                break;
            }
        }

        // A null container means either an unsupported type or that the Model entity has not been
        // read yet. The caller then drops the annotation.
        if ( cntr == null ) {
            return null;
        }

        // An existing annotation for the object is reused. Otherwise a new one is bound to the
        // object and added to the container.
        Annotation ann = cntr.findAnnotation(annotatedObject);
        if ( ann == null ) {
            ann = this.coreFactory.createAnnotation();
            ann.setAnnotatedObject(annotatedObject);
            ann.setAnnotationContainer(cntr);
        }

        return ann;
    }

    /**
     * Add a <code>String</code> annotation to an object
     * 
     * @param annotatedObject the object
     * @param msg the annotation
     * @param rsrcType the resource type: 0 logical, 1 physical, 2 relationship
     */
    public void addAnnotation(EObject annotatedObject, String msg, int rsrcType) {
        // XSD components keep their text as user information in the schema's own annotation rather
        // than in a model annotation.
        if ( annotatedObject instanceof XSDConcreteComponent ) {
            XsdUtil.addUserInfoAttribute((XSDConcreteComponent) annotatedObject, msg);
        } else {
            Annotation ann = getAnnotation(annotatedObject, rsrcType);

            if ( ann != null ) {
                ann.setDescription(msg);
            }
        }
    }

    /**
     * Add an annotation tag to an object
     * 
     * @param id the id of the object in the file
     * @param annotatedObject the object
     * @param tagName the name of the tag
     * @param msg the value of the tag
     */
    public void addTag(String id, EObject annotatedObject, String tagName, String msg) {
        // The resource type is worked out from the object's resource or, when it has none yet,
        // from its metamodel package.
        int rsrcType = getResourceType(annotatedObject);
        addTag(id, annotatedObject, tagName, msg, rsrcType);
    }

    /**
     * Add a <code>String</code> annotation to an object
     * 
     * @param id the id of the object in the file
     * @param annotatedObject the object
     * @param tagName the tag name
     * @param msg the tag value
     * @param rsrcType the resource type: 0 logical, 1 physical, 2 relationship
     */
    public void addTag(String id, EObject annotatedObject, String tagName, String msg, int rsrcType) {
        // On XSD components the tag goes into application info. Other objects put it in their
        // annotation's tag map.
        if ( annotatedObject instanceof XSDConcreteComponent ) {
            XsdUtil.addApplicationInfoTag((XSDConcreteComponent) annotatedObject, tagName, msg);
        } else {
            Annotation annotation = getAnnotation(annotatedObject, rsrcType);

            if ( annotation != null ) {
                // The map is keyed by tag name, so setting the same tag again replaces the earlier
                // value.
                annotation.getTags().put(tagName, msg);
            }
        }
    }

    /**
     * Get the <code>Collection</code> of ignored entity names
     * 
     * @return <code>Collection</code> of ignored entity names
     */
    public Collection getIgnoredEntities() {
        // Returns the live set, so changes made by the caller affect this factory.
        return this.ignoredEntities;
    }

    /**
     * Do post processing
     */
    public void postProcess() {
        // Resolve references
        // Do other post processing
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_CONVERTING);
        // Runs the post-reading steps in order, refreshing the progress monitor between them. Each
        // step catches its own failures and logs them, and the next step then runs.
        String postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_1");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);
        
        // Must come first, since it reads the physical and logical maps that are cleared right
        // after it.
        resolveReferences();
        this.physicalById.clear();
        this.logicalById.clear();
        try {
            // Now the references are resolved we can add Physical Model objects to the Resource
            Iterator physRootMaps = this.physicalRoots.values().iterator();
            // Tables first, then the other roots
            Collection primaryRoots = new ArrayList();
            // Only objects still without a container count as roots. Tables are collected apart so
            // that they are added before indexes and other roots.
            Collection secondaryRoots = new ArrayList();
            while ( physRootMaps.hasNext() ) {
                HashMap nextMap = (HashMap) physRootMaps.next();
                Iterator physRoots = nextMap.values().iterator();
                while ( physRoots.hasNext() ) {
                    EObject next = (EObject) physRoots.next();
                    // Only if the Object is a root in the sense that it does not have an owner
                    if ( next.eContainer() == null ) {
                        if ( next instanceof Table ) {
                            primaryRoots.add(next);
                        } else {
                            secondaryRoots.add(next);
                        }
                    }
                }
            }
            // Do primaries first then secondaries
            primaryRoots.addAll(secondaryRoots);
            // Adds the collected roots in a single call, with tables first.
            this.reader.getPhysicalResource().addMany(primaryRoots);
        } catch ( Throwable e ) {
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_during_post_processing_step_1_1");  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, new BrabeLiaCoreException(e));
        }
        // Cleared even when the step above failed, so the roots are not added twice.
        this.physicalRoots.clear();

        // Add obj. ids and java runtime metadata
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING1);
        postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_2");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);

        XSDSchema schema = this.reader.getDatatypeResource().getSchema();
        try {
            List defs = schema.getTypeDefinitions();

            if ( defs != null ) {
                Iterator types = defs.iterator();
                IDGenerator idGen = IDGenerator.getInstance();

                while ( types.hasNext() ) {
                    Object next = types.next();
                    if ( next instanceof XSDSimpleTypeDefinition ) {

                        XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) next;
                        // Each simple type in the schema gets a newly generated ID and a runtime
                        // type name taken from its base type.
                        ObjectID id = idGen.create();
                        XsdUtil.addApplicationInfoTag(type, UUID_KEY, id.toString());
                        String rttString = this.dtMgr.getRuntimeTypeName(type.getBaseTypeDefinition());

                        XsdUtil.addApplicationInfoTag(type, "runtimeDataType", rttString); //$NON-NLS-1$
                    }
                }
            }
        } catch ( Throwable e ) {
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_during_post_processing_step_2_2");  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, new BrabeLiaCoreException(e));
        } finally {
            // Incremental update was switched off when the schema was created. It is switched back
            // on here even if tagging failed.
            schema.setIncrementalUpdate(true);
        }

        // adjust relationship names
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING2);
        postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_3");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);
        try {
            Collection relNames = new ArrayList();
            Iterator relationshipMaps = this.relationshipMap.values().iterator();
            while ( relationshipMaps.hasNext() ) {
                HashMap nextMap = (HashMap) relationshipMaps.next();
                Iterator relationships = nextMap.values().iterator();
                while ( relationships.hasNext() ) {
                    Relationship next = (Relationship) relationships.next();
                    Object target = null;
                    Object source = null;
                    // Only unnamed relationships get a default name, built from the names of their
                    // first source and target. getName gives "NULL" for a missing end.
                    if ( next.getName() == null ) {
                        // Default relationship name built from the source and target names
                        target = (next.getTargets().size() == 0 ? null : next.getTargets().get(0));
                        source = (next.getSources().size() == 0 ? null : next.getSources().get(0));
                        String name = BridgesPlugin.Util.getString("BridgeEntityFactory.Default_Relationship_Name", getName(source), getName(target));  //$NON-NLS-1$
                        // Uniqueness is checked only against the default names given in this pass,
                        // so two relationships between the same ends get distinct names.
                        String uniqueName = getNameValidator().createUniqueName(name, relNames);
                        if(uniqueName != null) {
                        	next.setName(uniqueName);
                        	relNames.add(uniqueName);
                        } else {
                        	next.setName(name);
                        	relNames.add(name);
                        }

                    }
                }
            }
        } catch ( Throwable e ) {
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_during_post_processing_step_3_3");  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, new BrabeLiaCoreException(e));
        }
        this.relationshipMap.clear();

        // ========================================================
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING3);
        postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_4");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);

        this.facetInfos.clear();

        // ========================================================
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING4);
        postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_5");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);

        // Special handling for Associations
        // Contains error checking to avoid mismatch of Physical and Logical Models
        try {
            Iterator associationMaps = this.associationMap.values().iterator();
            while ( associationMaps.hasNext() ) {
                HashMap nextMap = (HashMap) associationMaps.next();
                Iterator associations = nextMap.values().iterator();
                while ( associations.hasNext() ) {
                    Object next = associations.next();
                    // Role mappers share the map but are skipped, since each association mapper
                    // works through its own roles. A mapper that fails validation is logged and
                    // skipped.
                    if ( next instanceof AssociationMapper ) {
                    	AssociationMapper mapper = (AssociationMapper) next;
                        String msg = mapper.validate();
                        if ( msg != null ) {
                            this.importer.log(msg, IStatus.ERROR, null);
                            continue;
                        }

                        // Do Actual work
                        mapper.process();
                    }
                }
            }
        } catch ( Throwable e ) {
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_during_post_processing_step_5_5");  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, new BrabeLiaCoreException(e));
        }
        this.associationMap.clear();


        // Add the relationship Root Collection to the resource
        // ========================================================
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING5);
        postProcessTask = BridgesPlugin.Util.getString("BridgeEntityFactory.Post_Processing_models_6");  //$NON-NLS-1$
        this.importer.getProgressMonitor().subTask(postProcessTask);
        try {
            // The root list also holds the relationships that AssociationMapper.process added in
            // the step before, which is why that step has to run first.
            Iterator rootCollections = this.rootRelationships.values().iterator();
            Collection allRootRelationships = new ArrayList();
            while ( rootCollections.hasNext() ) {
                allRootRelationships.addAll((Collection) rootCollections.next());
            }
            this.reader.getRelationshipResource().addMany(allRootRelationships);

            // The built-in datatypes import can now be added if needed
            if ( this.needsBuiltInImport ) {
                XSDImport xsdImport = XSDFactory.eINSTANCE.createXSDImport();
                xsdImport.setNamespace("http://www.brabelia.com/metamodels/SimpleDatatypes-instance");    //$NON-NLS-1$
                xsdImport.setSchemaLocation("http://www.brabelia.com/metamodels/SimpleDatatypes-instance"); //$NON-NLS-1$
                this.reader.getDatatypeResource().getSchema().getContents().add(0, xsdImport);
                // Resolved now, as reading the model from its file resolves it, so the schema's
                // type definitions hold the built-in types here too.
                ((XSDImportImpl)xsdImport).importSchema();
            }
        } catch ( Throwable e ) {
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unexpected_exception_during_post_processing_step_6_6");  //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, new BrabeLiaCoreException(e));
        }
        
        //process the generalizations
        Iterator genMappers = this.generalizationMappers.values().iterator();
        while(genMappers.hasNext()){
        	GeneralizationMapper next = (GeneralizationMapper)genMappers.next();
        	next.process();
        }
        
        this.importer.getProgressMonitor().worked(BridgeImporter.AMOUNT_OF_WORK_FOR_POST_PROCESSING6);

        // Print non-acted upon properties
        Iterator propMsgs = this.unmappedProps.iterator();
        // Each collected message is logged once as an error, and the set is then cleared.
        while ( propMsgs.hasNext() ) {
            this.importer.log((String) propMsgs.next(), IStatus.ERROR, null);
        }
        this.unmappedProps.clear();

        // Print non-acted upon references
        Iterator refMsgs = this.badRefs.iterator();
        while ( refMsgs.hasNext() ) {
            this.importer.log((String) refMsgs.next(), IStatus.ERROR, null);
        }
        this.badRefs.clear();
    }

    /**
     * Set if the built-in datatypes import is needed.
     * 
     * @param needsImport <code>true</code> if import needed.
     */
    public void setNeedsBuiltInImport(boolean needsImport) {
        // Read only in postProcess, so it must be set before postProcess runs.
        this.needsBuiltInImport = needsImport;
    }

    /**
     * Set the target database discovered during file parsing
     * 
     * @param db the target database
     */
    public void setTargetDatabase(String db) {
        // The stored value also tags each later DatabaseSchema. If the physical resource has no
        // model annotation yet, only the value is stored.
        this.targetDatabase = db;

        // Add properties to current ModelAnnotation
        ModelAnnotation ma = null;
        Iterator contents = this.reader.getPhysicalResource().getContents().iterator();
        while ( contents.hasNext() ) {
            Object next = contents.next();
            // With more than one model annotation, the last one in the contents wins.
            if ( next instanceof ModelAnnotation ) {
                ma = (ModelAnnotation) next;
            }
        }

        if ( ma != null ) {
            ma.getTags().put("Target Database", this.targetDatabase); //$NON-NLS-1$
        }
    }

    /**
     * Get the resource type for an object
     * 
     * @param obj the object in question
     * @return resource type: 0 logical, 1 physical, 2 relationship, 3 datatype, or -1 if unknown
     */
    public int getResourceType(Object obj) {
        // Objects are matched by identity against the reader's four resources.
        if ( obj instanceof EObject ) {
            Resource rsrc = ((EObject) obj).eResource();

            if ( rsrc == this.reader.getPhysicalResource() ) {
                return BridgeImporter.PHYSICAL_MODEL;
            } else if ( rsrc == this.reader.getLogicalResource() ) {
                return BridgeImporter.LOGICAL_MODEL;
            } else if ( rsrc == this.reader.getRelationshipResource() ) {
                return BridgeImporter.RELATIONSHIPS_MODEL;
            } else if ( rsrc == this.reader.getDatatypeResource() ) {
                return BridgeImporter.DATATYPE_MODEL;
            }

            // Object not yet in a resource: decide by its metamodel package
            if ( rsrc == null ) {
                // Each package class is loaded on first use and cached in its static field.
                if ( ((EObject) obj).eClass().getEPackage().getClass() ==  (relationalPackageImplClass == null ? relationalPackageImplClass = classForName("com.brabelia.metamodels.relational.impl.RelationalPackageImpl") : relationalPackageImplClass) ) { //$NON-NLS-1$
                    return BridgeImporter.PHYSICAL_MODEL;
                } else if ( ((EObject) obj).eClass().getEPackage().getClass() ==  (relationshipPackageImplClass == null ? relationshipPackageImplClass = classForName("com.brabelia.metamodels.relationship.impl.RelationshipPackageImpl") : relationshipPackageImplClass) ) { //$NON-NLS-1$
                    return BridgeImporter.RELATIONSHIPS_MODEL;
                } else if ( (uml2PackageClass == null ? uml2PackageClass = classForName("org.eclipse.uml2.uml.UMLPackage") : uml2PackageClass).isAssignableFrom( ((EObject) obj).eClass().getEPackage().getClass() ) ) { //$NON-NLS-1$
                    return BridgeImporter.LOGICAL_MODEL;
                }
            }
        }

        // Non-EObjects, objects in other resources and unmatched packages give -1, for which
        // getAnnotation returns null.
        return -1;
    }

    /**
     * @return Returns the nameValidator.
     */
    StringNameValidator getNameValidator() {
        return this.nameValidator;
    }

    /**
     * Clear the cached state of the factory
     */
    public void cleanup() {
        // Clears the ID maps, pending references, generalization mappers and index names, and
        // drops the annotation containers and cached relationship types, so the next use looks
        // them up again.
        this.dtMap.clear();
        this.facetInfos.clear();
        this.indexMap.clear();
        this.logicalById.clear();
        this.physicalById.clear();
        this.pkMap.clear();
        this.physicalRoots.clear();
        this.indexNames.clear();
        this.references.clear();
        this.generalizationMappers.clear();
        this.targetDatabase = null;

        this.logicalAnnotations = null;
        this.physicalAnnotations = null;
        this.relationshipAnnotations = null;

        // With the cached types cleared, the next getManifestationType call searches again for the
        // built-in type or creates a new one.
        this.manifestationType = null;
        this.anyType = null;
    }

    /**
     * ======================================================================= Helper methods
     */

    /**
     * Create a new generic relationship type
     * 
     * @param typeName the typeName
     * @return the new type.
     */
    private RelationshipType createGenericType(String typeName) {
        // Every call creates a new directed, cross-model type named from typeName and places it in
        // the relationship resource, so each physical association gets its own type.
        RelationshipType genericRelationshipType = this.relationshipFactory.createRelationshipType();
        genericRelationshipType.setName(BridgesPlugin.Util.getString("BridgeEntityFactory.Generic_Relationship_Type_1", typeName));  //$NON-NLS-1$
        genericRelationshipType.setLabel(BridgeEntityFactory.GEN_REL_SOURCE_LABEL);
        genericRelationshipType.setOppositeLabel(BridgeEntityFactory.GEN_REL_TARGET_LABEL);
        genericRelationshipType.setCrossModel(true);
        genericRelationshipType.setDirected(true);
        
        // make sure "Any" relationships are linked to all relationships if it exists
        genericRelationshipType.setSuperType(getAnyType());

        // Add to Relationship Collection
        this.reader.getRelationshipResource().getContents().add(genericRelationshipType);

        return genericRelationshipType;
    }

    /**
     * This method gets the name defined on an object representing the MetaClass
     * 
     * @param obj the object
     * @return the name
     */
    public String getName(Object obj) {
        // For EObjects the "name" feature is used. When it is missing or null, the metaclass name
        // is returned, so an unnamed column reads as its class name.
        if ( obj == null ) {
            return NULL;
        } else if ( obj instanceof EObject ) {
            EObject eObj = (EObject) obj;

            // Use the "name" feature if present, else the metaclass name
            EStructuralFeature namesf = eObj.eClass().getEStructuralFeature("name"); //$NON-NLS-1$
            if ((namesf == null) || (eObj.eGet(namesf) == null)) {
                return eObj.eClass().getName();
            }
            return (String) eObj.eGet(namesf);
        } 
        // Objects that are not EObjects, such as role markers or unsupported entity names, fall
        // back to toString.
        return obj.toString();
    }

    /**
     * Get the native type of the data type from its application info.
     * 
     * @param type the type
     * @return the native type
     */
    private String getNativeType(XSDSimpleTypeDefinition type) {
        // Returns the "nativeType" value from the type's application info.
        return XsdUtil.getAppInfoAttributeValue(type, "nativeType"); //$NON-NLS-1$
    }

    /**
     * Method that maps a physical type to a UML primitive type, using the built-in datatype it derives from
     * and defaulting to "string".
     * 
     * @param type the type to find primitive type mapping
     * @return the primitive type or <code>null</code>
     */
    private PrimitiveType getPrimitiveTypeForType(XSDSimpleTypeDefinition type) {
        if ( type == null ) {
            return null;
        }

        try {
            // get primitive datatype
            XSDSimpleTypeDefinition builtIn = (XSDSimpleTypeDefinition) this.dtMgr.getDatatypeForXsdType(type);
            String name = ( builtIn != null && !builtIn.getName().equals("anySimpleType") ? builtIn.getName() : "string"); //$NON-NLS-1$ //$NON-NLS-2$
            return this.umlTypeMgr.getPrimitiveType(name);
        } catch ( Exception e ) {
            String name = ( type == null ? "string" : type.getName()); //$NON-NLS-1$
            String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Error_getting_primitive_type_for", name); //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, e);

            // On any failure the error is logged and the "string" primitive is returned, so the
            // property still gets a type.
            return this.umlTypeMgr.getPrimitiveType("string"); //$NON-NLS-1$

        }
    }

    /**
     * Get the class name of an object
     * 
     * @param obj the object
     * @return the class name
     */
    private String getClassName(Object obj) {
        // Used in error messages, with "NULL" standing in for a null object.
        if ( obj == null ) {
            return NULL;
        }
        return obj.getClass().getName();
    }

    /**
     * Get the "Any" Relationship Type
     */
    private RelationshipType getAnyType() {
        // Looked up once from the built-in relationship types and cached until cleanup.
        if ( this.anyType == null ) {
            this.anyType = RelationshipMetamodelPlugin.getBuiltInRelationshipTypeManager().getBuiltInRelationshipType("Any"); //$NON-NLS-1$
        }

        return this.anyType;
    }


    /**
     * Method that returns the Manifestation type or create one if none exists in workspace.
     * 
     * @return the manifestation type
     */
    private RelationshipType getManifestationType() {
        // A built-in Manifestation type is preferred, and the relationship resource imports the
        // resource that holds it. Without one, a type with two navigable 1..1 roles is built and
        // stored in the relationship resource.
        if ( this.manifestationType == null ) {
            // check for built-in type first
            this.manifestationType = RelationshipMetamodelPlugin.getBuiltInRelationshipTypeManager().getBuiltInRelationshipType("Manifestation"); //$NON-NLS-1$
            if ( this.manifestationType == null ) {
                // null is returned if it does not exist. Create it
                this.manifestationType = this.relationshipFactory.createRelationshipType();
                this.manifestationType.setName(BridgeEntityFactory.LOG_PHYS_NAME);
                this.manifestationType.setLabel(BridgeEntityFactory.LOG_PHYS_LABEL);
                this.manifestationType.setOppositeLabel(BridgeEntityFactory.PHYS_LOG_LABEL);
                this.manifestationType.setCrossModel(true);
                this.manifestationType.setDirected(true);
                
                // make sure "Any" relationships are linked to all relationships if it exists
                this.manifestationType.setSuperType(getAnyType());

                // Create default roles
                RelationshipRole sourceRole = this.relationshipFactory.createRelationshipRole();
                sourceRole.setName(BridgeEntityFactory.LOG_PHYS_LABEL);
                sourceRole.setLowerBound(1);
                sourceRole.setNavigable(true);
                sourceRole.setUpperBound(1);

                this.manifestationType.getRoles().add(sourceRole);

                RelationshipRole targetRole = this.relationshipFactory.createRelationshipRole();
                targetRole.setName(BridgeEntityFactory.PHYS_LOG_LABEL);
                targetRole.setLowerBound(1);
                targetRole.setNavigable(true);
                targetRole.setUpperBound(1);

                this.manifestationType.getRoles().add(targetRole);

                // Add to Relationship Collection
                this.reader.getRelationshipResource().getContents().add(this.manifestationType);
            } else {
                // Add an import reference to it
                ModelEditor me = ModelerCore.getModelEditor();
                EmfResource relationshipModel = this.reader.getRelationshipResource();
                try {
                    me.addModelImport(relationshipModel, this.manifestationType.eResource());
                } catch ( ModelerCoreException err ) {
                    // A failed import is logged, and the built-in type is still returned and used.
                    this.importer.log(err.getMessage(), IStatus.ERROR, err);
                } 
            }
        }

        return this.manifestationType;
    }
    
    public boolean isPhysicalOnlyModel() {
		return physicalOnlyModel;
	}
    
    public boolean isLogicalOnlyModel() {
		return logicalOnlyModel;
	}
    
    /**
     * Once set, these flags apply to every later entity, and no shown method resets them.
     */
    public void setAsLogicalOnlyModel() {
    	this.logicalOnlyModel = true;
	}
    
    public void setAsPhysicalOnlyModel() {
    	this.physicalOnlyModel = true;
	}
    
	/**
	 * Precedence is the physical-only model, then the logical-only model, then a designLevel
	 * attribute equal to "LOGICAL_ONLY". No attributes or no designLevel gives false.
	 */
	private boolean isLogicalOnly(EntityInfo info){
		if (physicalOnlyModel) {
			return false;
		}else if(this.logicalOnlyModel){
			return true;
		}
		
		Attributes atts = info.getAttributes();
		if (atts != null) {
			String designLevel = atts.getValue("designLevel");    //$NON-NLS-1$

			if (designLevel != null) {
				return designLevel.equals("LOGICAL_ONLY");  //$NON-NLS-1$
			}
		}
		return false;
	}

	/**
	 * Mirror of isLogicalOnly, except that a designLevel of "PHYSICAL_ONLY" returns true.
	 */
	private boolean isPhysicalOnly(EntityInfo info){
		if (physicalOnlyModel) {
			return true;
		}else if(this.logicalOnlyModel){
			return false;
		}
		Attributes atts = info.getAttributes();
		if (atts != null) {
			String designLevel = atts.getValue("designLevel");    //$NON-NLS-1$

			if (designLevel != null) {
				return designLevel.equals("PHYSICAL_ONLY");  //$NON-NLS-1$
			}
		}
		return false;
	}
    
    
    /**
	 * Initializes the datatype, physical, logical and relationship resources of the reader
	 * with schema, model annotations and imports.
	 * @param modelAtts the attributes of the model entity
	 * @return the UML model
	 */
	private Model initializeResources(Attributes modelAtts) {
		
		//fill in a model annotation
		String modelName = modelAtts.getValue("name");    //$NON-NLS-1$
		//Do the datatypes
		XSDResourceImpl datatypeModel = this.reader.getDatatypeResource();
		// The schema is created with incremental update off while it fills, and postProcess turns
		// it back on. The "xs" prefix is mapped to the XML Schema namespace for the schema's own
		// references.
		if(datatypeModel != null){
    		XSDSchema schema = this.xsdFactory.createXSDSchema();
    		schema.setIncrementalUpdate(false);
    		datatypeModel.getContents().add(schema);
    		//Add the xsd namespace mapping 
    		Map map = schema.getQNamePrefixToNamespaceMap();
            String schemaForSchemaPrefixText = "xs"; //$NON-NLS-1$
            map.put(schemaForSchemaPrefixText, "http://www.w3.org/2001/XMLSchema"); //$NON-NLS-1$
            schema.setSchemaForSchemaQNamePrefix(schemaForSchemaPrefixText);
            
            // The model's name goes into the schema's application info.
            XsdUtil.addApplicationInfoTag(schema, "name",modelName); //$NON-NLS-1$
		}
		//Do the physical model
		Resource physResrc = reader.getPhysicalResource();
		if(physResrc!=null){
			// Each present resource gets a model annotation described by the model name, and an
			// annotation container is created for it. getAnnotation depends on these containers.
			ModelAnnotation ma = this.coreFactory.createModelAnnotation();
			ma.setDescription(modelName);
			ma.setPrimaryMetamodelUri("http://www.brabelia.com/metamodels/Relational"); //$NON-NLS-1$
			ma.setModelType(ModelType.PHYSICAL_LITERAL);
			physResrc.getContents().add(ma);
			ModelContents physicalContents = new ModelContents(physResrc);
            this.physicalAnnotations = physicalContents.getAnnotationContainer(true);
		}
        //Do the logical content
		Resource logicalResrc = reader.getLogicalResource();
		if(logicalResrc!=null){
			ModelAnnotation ma = this.coreFactory.createModelAnnotation();
			ma.setDescription(modelName);
			ma.setPrimaryMetamodelUri("http://www.eclipse.org/uml2/5.0.0/UML"); //$NON-NLS-1$
			ma.setModelType(ModelType.PHYSICAL_LITERAL);
			logicalResrc.getContents().add(ma);
			ModelContents logicalContents = new ModelContents(logicalResrc);
            this.logicalAnnotations = logicalContents.getAnnotationContainer(true);
		}
        //we have to add the design packages somewhere and the model seems like 
        // the most logical place.
		Model model = this.umlFactory.createModel();
		model.setName(modelName);
		if(logicalResrc!=null){
			logicalResrc.getContents().add(model);
		}
        
        Resource relationshipModel = reader.getRelationshipResource();
        if(relationshipModel != null){
            ModelAnnotation ma = this.coreFactory.createModelAnnotation();
            ma.setDescription(modelName);
            ma.setPrimaryMetamodelUri("http://www.brabelia.com/metamodels/Relationship"); //$NON-NLS-1$
            ma.setModelType(ModelType.PHYSICAL_LITERAL);
            relationshipModel.getContents().add(ma);
            ModelContents relationshipContents = new ModelContents(relationshipModel);
            this.relationshipAnnotations = relationshipContents.getAnnotationContainer(true);
        }

	 	
        // Add imports between the models
        ModelEditor me = ModelerCore.getModelEditor();
        // All three imports share one try block, so a failure in the first skips the other two.
        // The failure is logged.
        try {
        	me.addModelImport((EmfResource) physResrc, datatypeModel);
            me.addModelImport((EmfResource) relationshipModel, physResrc);
            me.addModelImport((EmfResource) relationshipModel, logicalResrc);
        } catch (  ModelerCoreException err ) {
            this.importer.log(err.getMessage(), IStatus.ERROR, err);
        } 
        return model;
	}

	
    /**
     * Returns at once if the owner, name or value is null. A "source_file" value on the Model
     * updates the annotations of all four resources. Any other property becomes a tag on the
     * owner.
     */
    private void setPropertyValue( final String ownerId,
                                   Object owner,
                                   String propertyName,
                                   String propertyValue ) { 
        if ( owner == null
             || propertyName == null
             || propertyValue == null ) {
            return;
        }
                     
        // Check for special handling first. This really ends up being those properties that are also on Model  
        if ( ("source_file").equals(propertyName) && owner instanceof Model ) { //$NON-NLS-1$
            // The description combines the current time with the file value. The user-defined
            // properties are appended after it.
            String date = new Date().toString();
            String description = BridgesPlugin.Util.getString("BridgeEntityFactory.descrptionString2", date, propertyValue ); //$NON-NLS-1$
            StringBuffer buffer = new StringBuffer(description);            	
	            Iterator udpIt = this.importer.getUdps().iterator();
	            // Each user-defined property adds a line "name = value", using the display name
	            // and display value when present.
	            while(udpIt.hasNext()) {
	            	BrabeLiaOptionInfo next = (BrabeLiaOptionInfo) udpIt.next();
	                 buffer.append("\n"); //$NON-NLS-1$
	                 if (next.getDisplayName() == null) {
	                     buffer.append(next.getName());
	                 } else {
	                     buffer.append(next.getDisplayName());
	                 }
	                 buffer.append(" = "); //$NON-NLS-1$
	                 if (next.getDisplayValue() == null ) {
	                     buffer.append(next.getValue());
	                 } else {
	                     buffer.append(next.getDisplayValue() );
	                 }
	            }
            
            // Set the ModelAnnotations
            MtkXmiResourceImpl physResrc =  this.reader.getPhysicalResource();
            if(physResrc!=null){
                // The same description and tags are written to each resource that exists. The
                // schema gets them as application info instead.
                ModelAnnotation ma = physResrc.getModelAnnotation();
                ma.setDescription(buffer.toString());
                ma.getTags().put(propertyName, propertyValue);
                ma.getTags().put("description", this.importer.getDescription());  //$NON-NLS-1$
                addUdpTags(ma, this.importer.getUdps());
            }
            MtkXmiResourceImpl logicalResrc =  this.reader.getLogicalResource();
            if(logicalResrc!=null){
                ModelAnnotation ma = logicalResrc.getModelAnnotation();
                ma.setDescription(buffer.toString());
                ma.getTags().put(propertyName, propertyValue);
                ma.getTags().put("description", this.importer.getDescription());  //$NON-NLS-1$
                addUdpTags(ma, this.importer.getUdps());
            }
            MtkXmiResourceImpl relationshipModel =  this.reader.getRelationshipResource();
            if(relationshipModel!=null){
                ModelAnnotation ma = relationshipModel.getModelAnnotation();
                ma.setDescription(buffer.toString());
                ma.getTags().put(propertyName, propertyValue);
                ma.getTags().put("description", this.importer.getDescription());  //$NON-NLS-1$
                addUdpTags(ma, this.importer.getUdps());
            }
            XSDResourceImpl datatypeModel =  this.reader.getDatatypeResource();
            if(datatypeModel!=null){
                XSDSchema schema = datatypeModel.getSchema();
                XsdUtil.addApplicationInfoTag(schema, propertyName, propertyValue.toString());
                XsdUtil.addApplicationInfoTag(schema, "description", this.importer.getDescription());  //$NON-NLS-1$
                XSDAnnotation annotation = XsdUtil.getAnnotation(schema);
                addUdpTags(annotation, this.importer.getUdps());
            }
        } else { // Treat as an annotation by default
            // For a non-EObject owner the cast on the next line would fail, but the only caller
            // passes EObject parents.
            int rsrcType = getResourceType(owner);
            addTag( ownerId, (EObject ) owner, propertyName, propertyValue, rsrcType);
        }
    }
    
    /**
     * A missing parent ID is logged and null is returned. getPhysicalObject and getLogicalObject
     * turn a null ID into a null result.
     */
    private String getParentId(EntityInfo info){
    	String id = info.getParentId();
    	if(id!=null){
    		return id;
    	}
    	String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.Unable_to_get_parent_id", getName(info.getName())); //$NON-NLS-1$
        this.importer.log(msg, IStatus.ERROR, null);
        return null;
    }

	
    /** 
     * Add the user defined properties as tags of a model annotation.
     * @param ma the model annotation
     * @param udps the user defined properties
     */
    private void addUdpTags( ModelAnnotation ma, Collection udps ) {
    	// Display name and value take priority over the raw ones. A null name skips the entry. A
    	// failure on one entry is logged, and the loop goes on to the next.
    	EMap tags = ma.getTags();
    	Iterator it = udps.iterator();
    	String name = null;
    	String val = null;
    	while(it.hasNext()) {
    		try {
    			BrabeLiaOptionInfo next = (BrabeLiaOptionInfo) it.next();
    			name = (next.getDisplayName() == null ?  next.getName() : next.getDisplayName().toString());
    			val = ( next.getDisplayValue() == null ? next.getValue() : next.getDisplayValue().toString());
                if (name != null ) {
                    tags.put(name, val); 
                }
    		} catch ( Exception e ) {
    			String err = BridgesPlugin.Util.getString("BridgeEntityFactory.Error_creating_User_Defined_Property_Tag", name, val); //$NON-NLS-1$
    			this.importer.log(err, IStatus.ERROR, e);
    		}
    	}
    }
    
    /** 
     * Add the user defined properties as application info tags of an XSD annotation.
     * @param annotation the XSD annotation
     * @param udps the user defined properties
     */
    private void addUdpTags( XSDAnnotation annotation, Collection udps ) {
    	Iterator it = udps.iterator();
    	String name = null;
    	String val = null;
    	while(it.hasNext()) {
    		try {
    			BrabeLiaOptionInfo next = (BrabeLiaOptionInfo) it.next();
    			name = (next.getDisplayName() == null ?  next.getName() : next.getDisplayName().toString());
    			val = ( next.getDisplayValue() == null ? next.getValue() : next.getDisplayValue().toString());
                if (name != null ) {
                    // Spaces are removed from the name before it becomes an XSD tag: "Run By"
                    // becomes "RunBy".
                    name = StringUtil.replaceAll(name, " ", ""); //$NON-NLS-1$ //$NON-NLS-2$
                    XsdUtil.addApplicationInfoTag(annotation, name, val);
                }
    		} catch ( Exception e ) {
    			String err = BridgesPlugin.Util.getString("BridgeEntityFactory.Error_creating_User_Defined_Property_Tag", name, val); //$NON-NLS-1$
    			this.importer.log(err, IStatus.ERROR, e);
    		}
    	}
    }


	/**
     * Get a valid unique name among siblings of the same type for a proposed name
     * @param name the proposed name
     * @return the unique name
     */
    private String getValidUniqueName(EObject parent, EObject child, String name) {
    	// Compares only siblings of the same Java class, excluding the child itself. The siblings
    	// come from the parent's contents, or from the child's resource roots when there is no
    	// parent.
    	String uniqueName = name;
    	try {
	        // Collect a unique list of the same type
	        ArrayList siblingNames = new ArrayList();
	        Iterator siblings = (parent == null ? child.eResource().getContents().iterator() : parent.eContents().iterator());
	        while ( siblings.hasNext() ) {
	            Object next = siblings.next();
	            if ( next != child && next.getClass() == child.getClass() ) {
	                siblingNames.add(getName(next));
	            }
	        }
	
	        // createValidUniqueName may both correct and deduplicate the name. A null result or
	        // any exception keeps the proposed name.
	        uniqueName = this.nameValidator.createValidUniqueName(name, siblingNames);
	        if ( uniqueName == null ) {
	            uniqueName = name;
	        }
    	} catch( Exception e ) {
    		uniqueName = name;
    	}

        return uniqueName;
    }

    /**
     * Same sibling scan as getValidUniqueName, but it only deduplicates, through createUniqueName,
     * without changing validity.
     */
    private String getUniqueName(EObject parent, EObject child, String name) {
    	String uniqueName = name;
    	try {
	        // Collect a unique list of the same type
	        ArrayList siblingNames = new ArrayList();
	        Iterator siblings = (parent == null ? child.eResource().getContents().iterator() : parent.eContents().iterator());
	        while ( siblings.hasNext() ) {
	            Object next = siblings.next();
	            if ( next != child && next.getClass() == child.getClass() ) {
	                siblingNames.add(getName(next));
	            }
	        }
	
	        uniqueName = this.nameValidator.createUniqueName(name, siblingNames);
	        if ( uniqueName == null ) {
	            uniqueName = name;
	        }
    	} catch( Exception e ) {
    		uniqueName = name;
    	}

        return uniqueName;
    }
    /**
     * Add the "Physical" entity for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     */
    private void addPhysicalEntity( final String id, EObject entity ) {
        // The ID's text after its first character must parse as an int, or NumberFormatException
        // escapes. A repeated ID replaces the earlier entity.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.physicalById.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.physicalById.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Get the "Physical" entity for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     */
    public Object getPhysicalObject( String id ) {
    	// A null ID, a missing bucket or a missing ID all give null.
    	if (id == null) {
    		return null;
    	}
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.physicalById.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Add a root relationship to the relationship collection
     * 
     * @param id the ID in the file
     * @param relationship the relationship
     */
    private void addRootRelationship( final String id, final EObject relationship ) {
        // Entries are appended with no per-ID key, so one ID may contribute several root
        // relationships.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        Collection roots = (Collection) this.rootRelationships.get(mapNo);
        if ( roots == null ) {
            roots = new ArrayList();
            this.rootRelationships.put(mapNo, roots);
        }

        roots.add(relationship);
    }

    /**
     * Add the "Logical" entity for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     */
    private void addLogicalEntity( final String id, final EObject entity ) {
        // Same bucketing as the physical map. Property, class, package and data type entities
        // share this map.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.logicalById.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.logicalById.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Add the unsupported entity for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     * @param name the entity name
     */
    private void addUnsupportedEntity( final String id, final String name ) {
        // The name stored here is what getName later prints in unsupported-reference messages.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.unsupportedById.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.unsupportedById.put(mapNo, map);
        }

        map.put(id, name);
    }
    
    /**
     * A failed import is logged, and processing continues without it.
     */
    private void addModelImport( final EmfResource owner, final Resource ref ) {
        ModelEditor me = ModelerCore.getModelEditor();
        try {
            me.addModelImport(owner, ref);
        } catch ( ModelerCoreException err ) {
            this.importer.log(err.getMessage(), IStatus.ERROR, err);
        }
    }

    /**
     * Get the "Logical" entity for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     */
    private Object getLogicalObject( String id ) {
    	// A null ID gives null, so an unknown parent passed on from getParentId is handled here.
    	if ( id == null ) {
    		return null;
    	}
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.logicalById.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Get the unsupported entity marker for an ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file
     */
    private Object getUnsupportedObject( String id ) {
        // The ID must be non-null with a numeric part, unlike getLogicalObject and
        // getPhysicalObject.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.unsupportedById.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Add an Index for the table it belongs to. Provides a mapping for the factory
     * 
     * @param tableId the ID in the file of the table the Index belongs to
     */
    private void addIndexEntity( final String tableId, EObject entity ) {
        // Adds to the table's list of indexes, creating the list on first use.
        int idInt = Integer.parseInt(tableId.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.indexMap.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.indexMap.put(mapNo, map);
        }

        Collection indexes = (Collection) map.get(tableId);
        if ( indexes == null ) {
            indexes = new ArrayList();
        }
        indexes.add(entity);

        // The list is put back every time, which is what stores a newly created list.
        map.put(tableId, indexes);
    }

    /**
     * Get the Indexes for a table ID. Provides a mapping for the factory
     * 
     * @param id the ID in the file of the table the Indexes belong to
     */
    private Object getIndexObject( String id ) {
        // Returns the table's list of indexes, or null if none was recorded.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.indexMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }
    
    /**
     * Removing the list means each index is moved into a schema or catalog only once, on the first
     * ModelObject reference to its table.
     */
    private Object removeIndexObject( String id ) {
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.indexMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.remove(id);
    }

    

    /**
     * Add the DataType or Enumeration object to maps. Provides a mapping for the factory
     * 
     * @param id the DataType or Enumeration ID
     * @param entity the entity for the DataType or Enumeration ID
     */
    private void addDatatypeEntity( final String id, EObject entity ) {
        // A repeated ID replaces the stored enumeration.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.dtMap.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.dtMap.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Get the DataType or Enumeration objects from maps based on ID. Provides a mapping for the factory
     * 
     * @param id the DataType or Enumeration ID
     */
    private Object getDatatypeObject( String id ) {
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.dtMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Add a relationship object to the map
     * 
     * @param id the id in the file
     * @param entity the relationship to add
     */
    private void addRelationshipEntity( final String id, EObject entity ) {
        // Attribute, class and index relationships register under the same ID as their objects. A
        // later add under the same ID, such as a SourceFeature one, replaces the earlier entry.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.relationshipMap.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.relationshipMap.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Get the relationship for the ID
     * 
     * @param id the id to search on
     * @return the relationship or <code>null</code>
     */
    private Object getRelationshipObject( String id ) {
        // Used both during reading and during resolution. The ID must have a numeric part.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.relationshipMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Add a physical entity as a root object
     * 
     * @param id the object ID in the file
     * @param entity the root object
     */
    private void addPhysicalRoot( final String id, EObject entity ) {
        // A repeated ID replaces the earlier root.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);
        HashMap map = (HashMap) this.physicalRoots.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.physicalRoots.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Remove a root object
     * 
     * @param id the object ID in the file
     * @return the removed object.
     */
    private Object removePhysicalRoot( String id ) {
        // Returns the removed root, or null when it was not a root.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);
        HashMap map = (HashMap) this.physicalRoots.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.remove(id);
    }

    /**
     * Add an association or association role to the association map
     * 
     * @param id the ID in the file
     * @param entity the mapper
     */
    private void addAssociationEntity( final String id, final Object entity ) {
        // Holds both association and role mappers under their own IDs.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);
        HashMap map = (HashMap) this.associationMap.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.associationMap.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Gets the object for the specified id.
     * 
     * @param id the from the file for the object
     * @return the object
     */
    private Object getAssociationObject( final String id ) {
        // Returns either kind of mapper. Callers cast it to the kind they expect.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.associationMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Add a Primary key reference
     * 
     * @param id the primary key id in the file
     * @param entity the reference
     */
    private void addPrimaryKeyRef( final String id, final Object entity ) {
        // The stored value is the same ID, so presence alone carries the meaning.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);
        HashMap map = (HashMap) this.pkMap.get(mapNo);
        if ( map == null ) {
            map = new HashMap();
            this.pkMap.put(mapNo, map);
        }

        map.put(id, entity);
    }

    /**
     * Gets the Primary key referenced for the specified id.
     * 
     * @param id the from the file for the Primary key
     * @return the Primary key reference or null.
     */
    private Object getPrimaryKeyRef( final String id ) {
        // Non-null means the ID was named as a primary candidate key earlier in the reading.
        int idInt = Integer.parseInt(id.substring(1));
        Integer mapNo = new Integer(idInt / MAX_MAP_SIZE);

        HashMap map = (HashMap) this.pkMap.get(mapNo);
        if ( map == null ) {
            return null;
        }

        return map.get(id);
    }

    /**
     * Get collection of index names
     * 
     * @return collection of index names
     */
    public HashSet getIndexNames() {
        // Returns the live set of index names given so far.
        return this.indexNames;
    }

    /**
     * Method that makes a valid name for UML using just the source name: leading non-letters are removed,
     * the name is shortened to the maximum length and other invalid characters are replaced by '_'.
     */
    private String createValidUMLName( String name ) {
        // Example: "9a$b" loses the leading '9' (i stays 0 while length drops to 3). 'a' is kept,
        // '$' becomes '_', and 'b' is kept, giving "a_b". The original string is returned when
        // nothing changed.
        StringBuffer newName = new StringBuffer(name);
        boolean changed = false;
        int length = newName.length();
        int maxLength = getNameValidator().getMaximumLength();

        for ( int i = 0; i < length; ) {
            char c = newName.charAt(i);
            // Only position 0 drops characters. Every non-letter there is deleted in turn, so an
            // all-digit name becomes empty.
            if ( i == 0 ) {
                if ( !Character.isLetter(c) ) {
                    newName.deleteCharAt(i);
                    --length;
                    changed = true;
                } else {
                    ++i;
                }
                continue;
            } else if ( maxLength > 0 && length > maxLength ) {
                length = maxLength;
                // Shorten and changed to true
                newName = new StringBuffer(newName.substring(0, maxLength));
                changed = true;
            }

            // Letters, digits, underscore, dash and space are kept. Any other character is
            // replaced by an underscore in place, so the length does not change.
            if ( !(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ' ') ) {
                newName.setCharAt(i, '_');
                ++i;
                changed = true;
            } else {
                ++i;
            }            
        }

        if ( changed ) {
            return newName.toString();
        }
        return name;
    }

    /**
     * Add warning of a non-acted upon property
     */
    public void addUnresolvedPropName( final String msg ) {
        // Messages are kept in a set, so a repeated message is logged once by postProcess.
        this.unmappedProps.add(msg);
    }
    

    /**
     * Collects an association's roles and properties while reading. postProcess validates it and
     * then builds either a UML association between two classes or a generic relationship in the
     * relationship resource.
     */
    public class AssociationMapper {
        /**
         * Roles are stored in the order their entities were read. The first is the source unless
         * the second is flagged isSource.
         */
        private final ArrayList roles =  new ArrayList(2);
        private final String id;
        ForeignKey fk;
        String logicalName;
        String physicalName;
        String description;
        String comment;
        String designLevel;
        boolean isAggregation;

        /**
         * @param id
         */
        public AssociationMapper( final String id ) {
            super();
            this.id = id;
        }

        /**
         * Add an association role to the mapping
         * 
         * @param role The role of the association.
         */
        public void addRole( AssociationRoleMapper role ) {
            this.roles.add(role);
        }

        /**
         * Method that determines if the association is logical only.
         * 
         * @return <code>true</code> if the association is logical only
         */
        public boolean isLogical() {
            // Invalid mappers are not logical. Otherwise both role references must sit in the
            // logical resource or in no resource yet, so unattached references count as logical.
            if ( validate() != null ) {
                return false;
            }
            
            AssociationRoleMapper source = (AssociationRoleMapper) this.roles.get(0);
            Resource srcResource = source.ref.eResource();
            
            // A reference held in a non-logical resource makes this a non-logical association
            if ( srcResource != null && srcResource != BridgeEntityFactory.this.reader.getLogicalResource() ) {
                return false;
            }
            
            AssociationRoleMapper target = (AssociationRoleMapper) this.roles.get(1);
            Resource targetResource = target.ref.eResource();

            // A reference held in a non-logical resource makes this a non-logical association
            if ( targetResource != null && targetResource != BridgeEntityFactory.this.reader.getLogicalResource() ) {
                return false;
            }

            return true;
        }

        public String validate() {
            // Messages use the logical name first and fall back to the physical name.
            String name = ( this.logicalName == null ? this.physicalName : this.logicalName );
            
            // Check to see that the association has two roles
            if ( this.roles.size() != 2 ) {
                return BridgesPlugin.Util.getString(
                                                            "BridgeEntityFactory.Association_did_not_have_both_a_source_and_target_role",  //$NON-NLS-1$
                                                            name);
            }

            AssociationRoleMapper sourceRole = (AssociationRoleMapper) this.roles.get(0);
            if ( sourceRole.ref == null ) {
                return BridgesPlugin.Util.getString(
                                                          "BridgeEntityFactory.Source_role_for_did_not_have_a_reference",  //$NON-NLS-1$
                                                          name);
            }

            AssociationRoleMapper targetRole = (AssociationRoleMapper) this.roles.get(1);
            if ( targetRole.ref == null ) {
                return BridgesPlugin.Util.getString(
                                                          "BridgeEntityFactory.Source_role_for_did_not_have_a_reference",  //$NON-NLS-1$
                                                          name);
            }

            return null;
        }

        /**
         * Actual processing
         */
        public void process() {
            // Does nothing when validation fails, even though postProcess already validated before
            // calling.
            if ( validate() != null ) {
                return;
            }
            
            AssociationRoleMapper source = (AssociationRoleMapper) this.roles.get(0);
            AssociationRoleMapper target = (AssociationRoleMapper) this.roles.get(1);
            
            // Name must not be null
            String sourceName = ( source.name == null ? BridgesPlugin.Util.getString("BridgeEntityFactory.Source_Role_1") : source.name );  //$NON-NLS-1$
            String targetName = ( target.name == null ? BridgesPlugin.Util.getString("BridgeEntityFactory.Target_Role_2") : target.name );  //$NON-NLS-1$
            
            // See if reversal is needed and do it
            if ( target.isSource ) {
                AssociationRoleMapper temp = source;
                source = target;
                target = temp;
                // Switch from source to target names
                sourceName = targetName;
                targetName = ( target.name == null ? BridgesPlugin.Util.getString("BridgeEntityFactory.Target_Role_2") : target.name );   //$NON-NLS-1$
            }

            if ( isLogical() ) {
                // The logical case assumes both references are UML classes. isLogical only checked
                // their resources.
                org.eclipse.uml2.uml.Class sourceClass = (org.eclipse.uml2.uml.Class) source.ref;
                org.eclipse.uml2.uml.Class targetClass = (org.eclipse.uml2.uml.Class) target.ref;
                int sourceUpper = source.getUpperBound();
                int sourceLower = source.getLowerBound();
                int targetUpper = target.getUpperBound();
                int targetLower = target.getLowerBound();
                // Only the source end can be shared aggregation, and only when isAggregation is
                // set. The target end has none.
                AggregationKind sourceAggregation = (this.isAggregation ? AggregationKind.SHARED_LITERAL : AggregationKind.NONE_LITERAL );
                AggregationKind targetAggregation = AggregationKind.NONE_LITERAL;
                // Without a logical name, the role names are joined by a dash, e.g.
                // "Order-Customer".
                String proposedName = ( this.logicalName == null ? (new StringBuffer().append(sourceName).append(DASH_CHARACTER).append(targetName)).toString() : this.logicalName );
                
                // Create the association
                Association association = sourceClass.createAssociation(
                		true, sourceAggregation, sourceName, sourceLower, sourceUpper,
                		targetClass, true, targetAggregation, targetName, targetLower, targetUpper);
				                
                // The name is made unique among same-class siblings in the association's
                // container, without further validation.
                String uniqueName = getUniqueName(association.eContainer(), association, proposedName);
                association.setName(uniqueName);

                // Each role constraint becomes a UML constraint on the association, holding the
                // text as a string literal, with the role's class as its context.
                if ( source.constraint != null ) {
                    Constraint constraint = BridgeEntityFactory.this.umlFactory.createConstraint();
                    constraint.getConstrainedElements().add(association);
                    LiteralString stringValue = BridgeEntityFactory.this.umlFactory.createLiteralString();
                    stringValue.setValue(source.constraint);
                    constraint.setSpecification(stringValue);
                    constraint.setContext(sourceClass);
                }
                if ( target.constraint != null ) {
                    Constraint constraint = BridgeEntityFactory.this.umlFactory.createConstraint();
                    constraint.getConstrainedElements().add(association);
                    LiteralString stringValue = BridgeEntityFactory.this.umlFactory.createLiteralString();
                    stringValue.setValue(target.constraint);
                    constraint.setSpecification(stringValue);
                    constraint.setContext(targetClass);
                }                
            } else {
                // The relationship is listed as a root at once, so the relationship step of
                // postProcess adds it to the resource.
                Relationship rel = BridgeEntityFactory.this.relationshipFactory.createRelationship();
                BridgeEntityFactory.this.addRootRelationship(this.id, rel);
                // The proposed name only matters when physicalName is null, and then it is the
                // role names joined by an underscore, e.g. "ORDERS_CUSTOMERS".
                String proposedName = ( this.physicalName == null ? (new StringBuffer().append(sourceName).append(UNDERSCORE_CHARACTER).append(targetName)).toString() : this.logicalName );
                String name = ( this.physicalName == null ? getValidUniqueName(rel.eContainer(), rel, proposedName) : this.physicalName );
                // A new generic type, named like the relationship, carries the two role
                // definitions built below.
                rel.setType(BridgeEntityFactory.this.createGenericType(name));
                rel.setName(name);
                rel.getSources().add(source.ref);
                rel.getTargets().add(target.ref);

                // Create type
                RelationshipRole sourceRole = BridgeEntityFactory.this.relationshipFactory.createRelationshipRole();
                sourceRole.setName(sourceName);
                rel.getType().getRoles().add(sourceRole);
                // A bound of -1, for a missing multiplicity or '*', leaves the role's default
                // bound in place.
                if ( source.getLowerBound() != -1 ) {
                    sourceRole.setLowerBound(source.getLowerBound());
                }
                if ( source.getUpperBound() != -1 ) {
                    sourceRole.setUpperBound(source.getUpperBound());
                }
                if ( source.constraint != null ) {
                    sourceRole.setConstraint(source.constraint);
                }

                RelationshipRole targetRole = BridgeEntityFactory.this.relationshipFactory.createRelationshipRole();
                targetRole.setName(targetName);
                rel.getType().getRoles().add(targetRole);
                if ( target.getLowerBound() != -1 ) {
                    targetRole.setLowerBound(target.getLowerBound());
                }
                if ( target.getUpperBound() != -1 ) {
                    targetRole.setUpperBound(target.getUpperBound());
                }
                if ( target.constraint != null ) {
                    targetRole.setConstraint(target.constraint);
                }
                
                
            }            
        }        
    }

    /**
     * Map role properties before processing.
     */
    public class AssociationRoleMapper {
        /**
         * Filled while reading and resolving: ref is set by the AssociatedClass or AssociationRole
         * references, and isSource decides the direction in process.
         */
        final AssociationMapper parent;
        String name;
        String designLevel;
        String constraint;
        String multiplicity;
        boolean isSource;
        EObject ref;

        /**
         * @param parent
         */
        public AssociationRoleMapper( AssociationMapper parent ) {
            super();
            this.parent = parent;
            // Registration happens in the constructor, so the order in which roles are created
            // fixes which is first.
            parent.addRole(this);
        }

        /**
         * Get the lower bound from the multiplicity string, e.g. "1..4" gives 1.
         * 
         * @return lower bounds number or -1 for * or no multiplicity
         */
        public int getLowerBound() {
            // "0..*" gives 0, "3" gives 3, and "*" or a missing multiplicity gives -1. A
            // non-numeric bound throws NumberFormatException.
            if ( this.multiplicity == null ) {
                return -1;
            }

            int dots = this.multiplicity.indexOf("..");//$NON-NLS-1$
            if ( dots == -1 ) {
                return (this.multiplicity.equals("*") ? -1 : Integer.parseInt(this.multiplicity));//$NON-NLS-1$
            }

            return Integer.parseInt(this.multiplicity.substring(0, dots));
        }

        /**
         * Get the upper bound from the multiplicity string, e.g. "1..4" gives 4.
         * 
         * @return upper bounds number or -1 for * which is more than single max bound.
         */
        public int getUpperBound() {
            // "1..4" gives 4, while "1..*", "*" or a missing multiplicity gives -1.
            if ( this.multiplicity == null ) {
                return -1;
            }

            int dots = this.multiplicity.indexOf("..");//$NON-NLS-1$
            if ( dots == -1 ) {
                return (this.multiplicity.equals("*") ? -1 : Integer.parseInt(this.multiplicity));//$NON-NLS-1$
            }

            String upper = this.multiplicity.substring(dots + 2);
            
            return (upper.equals("*") ? -1 : Integer.parseInt(upper));//$NON-NLS-1$
        }
    }
	/**
	 * Pairs a queued reference with the object that was its parent when read, since that object is
	 * only known at reading time.
	 */
	public class ReferenceMapper {
		final Object owner;
		final EntityInfo info;
		
		public ReferenceMapper( Object owner, EntityInfo info) {
			this.owner = owner;
			this.info = info;
		}
	}
	
	
	
	/**
	 * Gathers one generalization's supertype and subtypes, which arrive as separate references,
	 * until postProcess calls process.
	 */
	public class GeneralizationMapper {
		Classifier supertype;
		final Collection subtypes;
		
		public GeneralizationMapper(){
			super();
			// A set, so a subtype referenced more than once gets one generalization.
			this.subtypes = new HashSet();
		}
		
		void addSubtype(Object subtype){
			if(subtype!=null){
				subtypes.add(subtype);
			}
		}
		
		/**
		 * Without a supertype, an error is logged and nothing is created. Otherwise every subtype
		 * gets a generalization to the supertype.
		 */
		void process(){
			if (this.supertype == null){
				String msg = BridgesPlugin.Util.getString("BridgeEntityFactory.noSupertype"); //$NON-NLS-1$
	            BridgeEntityFactory.this.importer.log(msg, IStatus.ERROR, null);
				return;
			}
			Iterator subtypesIt = this.subtypes.iterator();
			while(subtypesIt.hasNext()){
				Classifier subtype = (Classifier)subtypesIt.next();
				subtype.createGeneralization(this.supertype);
			}
		}
	}
	
    /**
     * A missing class becomes a NoClassDefFoundError, which getResourceType does not catch.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
