/*
 * Applies one imported feature value, keyed by metaclass name and feature name, to the model
 * objects being built during an import. setFeatureValue joins the two names into a key such as
 * "Attribute.description" and dispatches through a long chain of string tests. Each branch does
 * one of three things: it sets a property on the owner passed in, it records a tag or annotation
 * through the entity factory, or it also reaches the physical counterpart that the factory holds
 * under the owner's entity ID. The entity factory is the shared state for all of this: it supplies
 * ignored metaclasses, physical objects, name validation, resource types and the set of used index
 * names, and it collects unresolved feature names. Position features reorder siblings through
 * moveEObject, and datatype features become XSD facets or tags through the set* helpers.
 */
package com.brabelia.bridges.io;

import com.brabelia.api.core.xmi.EntityInfo;
import com.brabelia.api.core.xmi.FeatureInfo;
import com.brabelia.bridges.BridgeConstants;
import com.brabelia.bridges.BridgesPlugin;
import com.brabelia.metamodels.relational.Column;
import com.brabelia.metamodels.relational.ColumnSet;
import com.brabelia.metamodels.relational.ForeignKey;
import com.brabelia.metamodels.relational.Index;
import com.brabelia.metamodels.relational.PrimaryKey;
import com.brabelia.metamodels.relational.Table;
import com.brabelia.modeler.core.ModelerCore;
import com.brabelia.modeler.core.ModelerCoreException;
import com.brabelia.modeler.core.types.DatatypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Property;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDConstrainingFacet;
import org.eclipse.xsd.XSDFacet;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDFractionDigitsFacet;
import org.eclipse.xsd.XSDLengthFacet;
import org.eclipse.xsd.XSDMaxInclusiveFacet;
import org.eclipse.xsd.XSDMinInclusiveFacet;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTotalDigitsFacet;

/**
 * Implements BridgeConstants, so its constants can be used unqualified. The constructor reads the
 * ignored-entity collection from the entity factory, so the factory must already be built and
 * non-null when this mapper is created.
 */
public class BridgeFeatureMapper implements BridgeConstants {

    /**
     * Used only for its log method, which receives the error messages produced by failed ID
     * lookups, unexpected object kinds and unknown datatypes.
     */
    private final BridgeImporter importer;
    /**
     * Shared import state. It looks up physical objects by entity ID and records annotations and
     * tags per resource type. It also supplies the name validator, the set of used index names and
     * the resource type of an owner, and it collects unresolved feature names.
     */
    private final BridgeEntityFactory entityFactory;
    /**
     * Workspace datatype manager. It supplies the built-in types for base-type mapping and decides
     * whether a type is numeric, which in the set* helpers chooses between writing an XSD facet
     * and writing a tag.
     */
    private final DatatypeManager dtMgr;
    /**
     * Creates new XSD facets when a simple type does not yet have the facet being set.
     */
    private final XSDFactory xsdFactory;
    /**
     * Metaclass names whose features are all skipped. This is read once, in the constructor.
     */
    private final Collection ignoredEntities;

    public BridgeFeatureMapper(BridgeImporter importer, BridgeEntityFactory entityFactory ) {
        this.dtMgr = ModelerCore.getWorkspaceDatatypeManager();
        this.xsdFactory = XSDFactory.eINSTANCE;
        this.importer = importer;
        this.entityFactory = entityFactory;
        this.ignoredEntities = this.entityFactory.getIgnoredEntities();
        init();
    }

    /**
     * Applies one feature to its owner, returning silently when the owner, the info or its value
     * is null. Many branches cast the owner without checking it, so the caller must pass the kind
     * of object each feature expects; for example, the Association.* keys need an
     * AssociationMapper, or a ClassCastException is thrown. Tags and annotations carry a resource
     * type of logical, physical or datatype model, and that type decides which model they land in.
     */
    public void setFeatureValue( FeatureInfo info, Object owner ) {
        // can't create it here, but don't want to throw a NPE
        if (owner == null) return;
        
        // don't try to set the value, don't have corresponding element yet
        if (info == null || info.getValue() == null)  return;

        // Dispatch key. For example, metaclass "Attribute" with feature "description" gives
        // "Attribute.description". Matching is exact and case sensitive, except for the endsWith
        // and startsWith groups.
        final String featureName = new StringBuffer().append(info.getMetaClassName()).append(".").append(info.getName()).toString();
        // Filtering is by metaclass alone and happens before the dispatch, so every feature of an
        // ignored metaclass is dropped.
        if ( this.ignoredEntities.contains(info.getMetaClassName())) return;

        // -----------------------------------------------------------------------------------
        // Attribute mapping
        // -----------------------------------------------------------------------------------
        if ( featureName.endsWith(".description") ) {
            // Descriptions of any metaclass land here, ahead of the exact matches further down.
            // The order of the tests inside picks the target: XSD components first, then
            // association mappers, then Attribute descriptions, then every other owner.
            String ownerId = getOwnerId(info);
            // if it is a XSD object then add a documentation
            if( owner instanceof XSDConcreteComponent ) {
                // XSD components get the text as documentation in the datatype model.
                entityFactory.addAnnotation((XSDConcreteComponent) owner, info.getValue().toString(), BridgeImporter.DATATYPE_MODEL);
            } else if( owner instanceof BridgeEntityFactory.AssociationMapper ) {
                BridgeEntityFactory.AssociationMapper mapper = (BridgeEntityFactory.AssociationMapper) owner;
                // Association mappers only keep the text in a field; nothing is annotated here.
                mapper.description = info.getValue().toString();
            } else if(featureName.equals("Attribute.description")) {
                // if it is UML property then we can set the note if it is
                // attribute in Class Diagram or Column for Table
                if( owner instanceof Property ) {
                    // A UML Property is annotated in the logical model. Its physical counterpart,
                    // found under the owner entity ID, gets the same text in the physical model.
                    // The identity check keeps the owner from being annotated twice when the
                    // lookup returns the owner itself.
                    entityFactory.addAnnotation((EObject) owner, info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
                    EObject physicalAttribute = (EObject) entityFactory.getPhysicalObject(ownerId);
                    if( physicalAttribute != null && physicalAttribute != owner ) {
                        entityFactory.addAnnotation(physicalAttribute, info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                    }
                } else if( owner instanceof Column ) {
                    // Column owners are annotated in the physical model only. An Attribute
                    // description on any other kind of owner has no effect.
                    entityFactory.addAnnotation((EObject) owner, info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            } else {
                // it is a Class Diagram in Logical layer or a Class in a Physical layer
                int rsrcType = entityFactory.getResourceType(owner);
                // The annotation goes into the model the factory reports for this owner. Only when
                // that is not the physical model is the physical counterpart annotated as well, so
                // a physical owner gets the text once.
                entityFactory.addAnnotation((EObject) owner, info.getValue().toString(), rsrcType);
                if( rsrcType != BridgeImporter.PHYSICAL_MODEL ) {
                    String id = getOwnerId(info);
                    EObject referencedObj = (EObject) entityFactory.getPhysicalObject(id);
                    if( referencedObj != null && referencedObj != owner ) {
                        entityFactory.addAnnotation(referencedObj, info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                    }
                }
            }
        } else if( featureName.endsWith(".comment") ) {
            // Comments become tags named after the feature. Association mappers only store the
            // text.
            String ownerId = getOwnerId(info);
            if( owner instanceof BridgeEntityFactory.AssociationMapper ) {
                BridgeEntityFactory.AssociationMapper mapper = (BridgeEntityFactory.AssociationMapper) owner;
                mapper.comment = info.getValue().toString();
            } else {
                // for physical and logical objects
                int rsrcType = entityFactory.getResourceType(owner);
                // The owner is tagged under its own resource type. Then the physical counterpart,
                // if the factory holds one under the owner's ID, receives the same tag in the
                // physical model.
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), rsrcType);
                // also tag the corresponding physical object
                String id = getOwnerId(info);
                EObject referencedObj = (EObject) entityFactory.getPhysicalObject(id);
                if( referencedObj != null ) {
                    entityFactory.addTag(ownerId, referencedObj, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            }
        } else if( featureName.endsWith(".physicalID")){
            // Owners that are not EObjects drop this feature silently.
            if( owner instanceof EObject ) {
                String ownerId = getOwnerId(info);
                int rsrcType = entityFactory.getResourceType(owner);
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), rsrcType);
                String id = getOwnerId(info);
                EObject referencedObj = (EObject) entityFactory.getPhysicalObject(id);
                if( referencedObj != null ) {
                    entityFactory.addTag(ownerId, referencedObj, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            }
        } else if( featureName.equals("Association.aggregation")){
            // Only the exact text "1" means aggregation; "0", "true" or any other text gives
            // false.
            String val = info.getValue().toString();
            boolean aggregation = false ;
            if( val.equals("1")) {
                aggregation = Boolean.TRUE;
            } else {
                aggregation = Boolean.FALSE;
            }
            ((BridgeEntityFactory.AssociationMapper) owner).isAggregation = aggregation;
        }else if( featureName.equals("Association.designLevel")){
            ((BridgeEntityFactory.AssociationMapper) owner).designLevel = info.getValue().toString();
        } else if( featureName.equals("Association.name")){
            ((BridgeEntityFactory.AssociationMapper) owner).logicalName = info.getValue().toString();
        } else if( featureName.equals("Association.physicalName")){
            ((BridgeEntityFactory.AssociationMapper) owner).physicalName = info.getValue().toString();
        } else if( featureName.equals("AssociationRole.designLevel")){
            ((BridgeEntityFactory.AssociationRoleMapper) owner).designLevel = info.getValue().toString();
        } else if( featureName.equals("AssociationRole.extraConstraint")){
            ((BridgeEntityFactory.AssociationRoleMapper) owner).constraint = info.getValue().toString();
        } else if( featureName.equals("AssociationRole.multiplicity")){
            ((BridgeEntityFactory.AssociationRoleMapper) owner).multiplicity = info.getValue().toString();
        } else if( featureName.equals("AssociationRole.name")){
            ((BridgeEntityFactory.AssociationRoleMapper) owner).name = info.getValue().toString();
        } else if( featureName.equals("AssociationRole.onDelete")){
        } else if( featureName.equals("AssociationRole.onInsert")){
        } else if( featureName.equals("AssociationRole.onUpdate")){
        } else if( featureName.equals("AssociationRole.source")){
            // Same rule as aggregation: only "1" marks the role as the source.
            if( info.getValue().toString().equals("1")) {
                ((BridgeEntityFactory.AssociationRoleMapper) owner).isSource = Boolean.TRUE;
            } else {
                ((BridgeEntityFactory.AssociationRoleMapper) owner).isSource = Boolean.FALSE;
            }
        } else if( featureName.equals("Attribute.designLevel")){
            // ignored
        } else if( featureName.equals("Attribute.extraConstraint")){
            // this is a physical only tag
            String ownerId = getOwnerId(info);
            // Always tagged in the physical model, whatever kind of owner it is.
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("Attribute.initialValue")){
            // A Property owner is tagged in the logical model, and its physical counterpart is
            // tagged in the physical model. Any other owner gets only a physical tag.
            String ownerId = getOwnerId(info);
            if( owner instanceof Property ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
                // add the same to physical column
                EObject attr = (EObject) entityFactory.getPhysicalObject(ownerId);
                if( attr != null ) {
                    entityFactory.addTag(ownerId, attr, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            } else {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
            }
        } else if( featureName.equals("Attribute.name")) {
            // This property is not added for a Column in relational model
        } else if( featureName.equals("Attribute.optional")){
            // Tagged under the resource type the factory reports for the owner, with no copy made
            // on a physical counterpart.
            String ownerId = getOwnerId(info);
            int rsrcType = entityFactory.getResourceType(owner);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), rsrcType);
        } else if( featureName.equals("Attribute.physicalName")){
            // The name is set on the physical object registered under the owner's entity ID, not
            // on the owner itself. A null ID is logged as an error before the lookup.
            String id = getPhysicalEntityId(info);
            if(id == null) {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_ID_for_pysical_object_to_set_physical_attribute_name_1"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
            Object obj = entityFactory.getPhysicalObject(id);
            if( obj instanceof Column) {
                Column col = (Column) obj;
                
                // The name is first validated, then made unique against the other columns of the
                // same owner. When the validator returns null for the unique name, the validated
                // name is used unchanged.
                String physicalName = createValidName(info);
                
                Collection siblings = getSiblingColumnNames(col);
                String uniqueName = entityFactory.getNameValidator().createUniqueName(physicalName, siblings);
                if(uniqueName != null) {
                    col.setName(uniqueName);
                } else {
                    col.setName(physicalName);
                }
                
            } else if(obj != null) {
                // Reached when something other than a Column was found. A null lookup result is
                // not logged.
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_corresponding_physical_entity_attribute_name_2"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
        } else if( featureName.equals("Attribute.position") ||
                   featureName.equals("SQLViewAttribute.position") ) {
              // set position
              int index = Integer.parseInt(info.getValue().toString());
              String ownerId = getOwnerId(info);
            if(ownerId != null) {
                moveEObject(index, (EObject) owner, ownerId);
            } else {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_owner_xmi_id_for_move_attribute_1"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
        } else if( featureName.equals("Attribute.status")){
            String ownerId = getOwnerId(info);
            if( owner instanceof Property ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
                // add the same to physical column
                EObject attr = (EObject) entityFactory.getPhysicalObject(ownerId);
                if( attr != null ) {
                    entityFactory.addTag(ownerId, attr, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            } else if( owner instanceof Column ) {
                // tag it for Relational model
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
            }
        }
        // -----------------------------------------------------------------------------------
        // BaseType mapping
        // -----------------------------------------------------------------------------------
        else if( featureName.equals("BaseType.dataType")){
            // Only recognized SQL type names resolve. When one does, the owner, which must be an
            // XSDSimpleTypeDefinition, takes that built-in type as its base, and the factory is
            // told the model needs the built-in types import.
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition bt = getBaseType(val);
            if( bt != null ) {
                ((XSDSimpleTypeDefinition) owner).setBaseTypeDefinition(bt);
                entityFactory.setNeedsBuiltInImport(true);
            }
        } else if( featureName.equals("BaseType.name")){
            // ignored
        } else if( featureName.startsWith("BusinessRule.")){
            // ignoring the business rule statements
        } else if( featureName.equals("CandidateKey.name")){
            // we don't need name for Primary Key
        } else if( featureName.equals("CandidateKey.physicalName")){
            // Applies only to PrimaryKey owners, with a validated name and no uniqueness check.
            if(owner instanceof PrimaryKey ) {
                ((PrimaryKey) owner).setName(createValidName(info));
            }
        } else if( featureName.equals("CandidateKey.uniqueKey")){
        } else if( featureName.equals("DatabaseCatalog.majorVersion")){
            // The catalog version and system-type features are all tagged on the owner in the
            // physical model.
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("DatabaseCatalog.minorVersion")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("DatabaseCatalog.systemType")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("DatabaseCatalog.tertiaryVersion")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("Class.cppClassType")){
            String ownerId = getOwnerId(info);
            // A UML class gets a logical tag and a Table gets a physical tag. Any other owner
            // drops the feature.
            if( owner instanceof org.eclipse.uml2.uml.Class ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
            } else if( owner instanceof Table ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
            }
        } else if( featureName.equals("Class.cppPersistent")){
            String ownerId = getOwnerId(info);
            if( owner instanceof org.eclipse.uml2.uml.Class ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
            } else if( owner instanceof Table ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
            }
        } else if( featureName.equals("Class.designLevel")){
            // we don't care about it
        } else if( featureName.equals("Class.name")){
            // since we have diagram name we just ignore it
        } else if( featureName.equals("Class.physicalName")){
            // Renames the Table registered under the owner's ID. Unlike columns and indexes, no
            // uniqueness check is made, and a null lookup result is not logged.
            String id = getPhysicalEntityId(info);
            if(id == null) {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_ID_for_pysical_object_to_set_physical_class_name_3"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
            Object obj = entityFactory.getPhysicalObject(id);
            if( obj instanceof Table) {
                ((Table) obj).setName(createValidName(info));
            } else if(obj != null) {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_corresponding_physical_entity_class_name_4"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
        } else if( featureName.equals("Class.status")){
            // A UML class is tagged in the logical model and its physical counterpart in the
            // physical model. A Table owner gets a physical tag only.
            String ownerId = getOwnerId(info);
            if( owner instanceof org.eclipse.uml2.uml.Class ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
                EObject referenceObj = (EObject) entityFactory.getPhysicalObject(ownerId);
                if( referenceObj != null ) {
                    entityFactory.addTag(ownerId, referenceObj, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
                }
            } else if( owner instanceof Table ) {
                entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
            }
        } else if( featureName.equals("ClassDiagram.name")){
            // We don't need it set explicitly
        } else if( featureName.equals("DatabaseCatalog.system")){
            // No properties
        } else if( featureName.equals("DerivedType.dataType")){
            String ownerId = getOwnerId(info);
            // Stored under the tag name "nativeType" rather than under the feature name.
            entityFactory.addTag(ownerId, (XSDSimpleTypeDefinition) owner, "nativeType", info.getValue().toString(), BridgeImporter.DATATYPE_MODEL);
        } else if( featureName.equals("DerivedType.initialValue")){
            String ownerId = getOwnerId(info);
            String val = info.getValue().toString();
            entityFactory.addTag(ownerId, (XSDSimpleTypeDefinition) owner, info.getName(), val, BridgeImporter.DATATYPE_MODEL);
        } else if( featureName.equals("DerivedType.length") ||
                   featureName.equals("BaseType.length")) {
            // For numeric types, length and precision both write the total-digits facet, so the
            // later one wins. For example, length 10 followed by precision 12 leaves total digits
            // at 12.
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) owner;
            setLength(type, val);
        } else if( featureName.equals("DerivedType.lowerBound") ||
            featureName.equals("BaseType.lowerBound")) {
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) owner;
            setLowerBound(type, val);
        } else if( featureName.equals("DerivedType.name")){
            // ignored
        } else if( featureName.equals("DerivedType.nativeDataType")){
            // Sets the native type of the Column registered under the owner's ID. An XSD simple
            // type found there is skipped silently; any other object is logged.
            String id = getPhysicalEntityId(info);
            if(id == null) {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_ID_for_pysical_object_to_set_physical_attribute_name_1"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
            Object obj = entityFactory.getPhysicalObject(id);
            if( obj instanceof Column ) {
                ((Column) obj).setNativeType(info.getValue().toString());
            } else if( (obj != null) && (!(obj instanceof XSDSimpleTypeDefinition)) ) {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_corresponding_physical_entity_attribute_name_2"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
        } else if( featureName.equals("DerivedType.nativeLogicalDataType")){
            String ownerId = getOwnerId(info);
            String val = info.getValue().toString();
            entityFactory.addTag(ownerId, (XSDSimpleTypeDefinition) owner, info.getName(), val, BridgeImporter.DATATYPE_MODEL);
        }  else if( featureName.equals("DerivedType.precision") ||
            featureName.equals("BaseType.precision")) {
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) owner;
            setPrecision(type, val);
        }  else if( featureName.equals("DerivedType.physicalName") ||
                featureName.equals("BaseType.physicalName") ) {
            String ownerId = getOwnerId(info);
            // Stored under the fixed tag name "physicalName" for both derived and base types.
            entityFactory.addTag(ownerId, (XSDSimpleTypeDefinition) owner, "physicalName", info.getValue().toString(), BridgeImporter.DATATYPE_MODEL);
        }
        else if( featureName.equals("DerivedType.scale")){
            // Only DerivedType.scale is matched; BaseType.scale falls through to the unresolved
            // list.
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) owner;
            setScale(type, val);
        }  else if( featureName.equals("DerivedType.userDataType") ||
                    featureName.equals("DerivedType.userDefined")) {
            // not needed
        } else if( featureName.equals("DerivedType.upperBound") ||
                    featureName.equals("BaseType.upperBound") ) {
            String val = info.getValue().toString();
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) owner;
            setUpperBound(type, val);
        } else if( featureName.equals("ForeignKey.name")){
        } else if( featureName.equals("Index.clustered")){
            // The three index flags are tagged in the physical model, and only for Index owners.
            if(owner instanceof Index) {
				String ownerId = getOwnerId(info);
				entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
			}
        } else if( featureName.equals("Index.generate")){
           if(owner instanceof Index) {
				String ownerId = getOwnerId(info);
				entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
			}
       } else if( featureName.equals("Index.unique")){
           if(owner instanceof Index) {
				String ownerId = getOwnerId(info);
				entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
			}
       } else if( featureName.equals("Index.name")){
            // name is not required since we have physical name
        } else if( featureName.equals("Index.physicalName")){
            if( owner instanceof Index ) {
                // Names must be unique across every index name the factory has collected, not only
                // those of one table. The chosen name is added to that shared set, so the first
                // index processed keeps the plain validated name and later ones get a different
                // name from the validator.
                String validName = createValidName(info);
                HashSet names = entityFactory.getIndexNames();
                String name = entityFactory.getNameValidator().createUniqueName(validName, names);
                if(name != null) {
                	((Index) owner).setName(name);
                	names.add(name);
                } else {
                	((Index) owner).setName(validName);
                	names.add(validName);
                }
                
            }
        } else if( featureName.equals("ForeignKey.physicalName")){
            // Applies only to ForeignKey owners, with a validated name and no uniqueness check.
            if( owner instanceof ForeignKey ) {
                ((ForeignKey) owner).setName(createValidName(info));
            }
        } else if( featureName.startsWith("MetadataOrigin.")){
            // ignored
        } else if( featureName.equals("Model.designLevel")){
            // Only these two exact values change the factory's mode; any other value leaves it
            // unchanged.
            String value = info.getValue().toString();
            if( "LOGICAL_ONLY".equals(value)) {
                entityFactory.setAsLogicalOnlyModel();
            } else if ( "PHYSICAL_ONLY".equals(value)) {
                entityFactory.setAsPhysicalOnlyModel();
            }
        } else if( featureName.equals("Model.name")){
           // ignored
        } else if( featureName.equals("Model.targetDatabase")){
           // Passed through as raw text.
           entityFactory.setTargetDatabase(info.getValue().toString());
        } else if( featureName.equals("Note.value")){
        } else if( featureName.equals("Note.position")){
            // not required
        } else if( featureName.equals("DesignPackage.name")){
        } else if( featureName.equals("PrimaryKey.name")){
        } else if( featureName.startsWith("Projection.")){
        } else if( featureName.equals("PropertyElementTypeScope.name")){
        } else if( featureName.equals("PropertyElementTypeScope.scope")){
            // This and the PropertyType features below are tagged on the owner in the logical
            // model.
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyType.dataType")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyType.designLevel")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyType.initialValue")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyType.name")){
            // name is set already
        } else if( featureName.equals("PropertyType.position")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyType.usage")){
            String ownerId = getOwnerId(info);
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.LOGICAL_MODEL);
        } else if( featureName.equals("PropertyValue.name")){
        } else if( featureName.equals("PropertyValue.value")){
        } else if( featureName.startsWith("RelationshipProjection.")){
        } else if( featureName.equals("DatabaseSchema.name")){
            // ignored for the database schema
        } else if( featureName.equals("SQLViewAssociation.sQLTableSequence")){
            //not implemented
        } else if( featureName.equals("SQLViewAttribute.expression")){
            // tag it for Relational model
            String ownerId = getOwnerId(info);
            // Tagged on the owner in the physical model.
            entityFactory.addTag(ownerId, (EObject) owner, info.getName(), info.getValue().toString(), BridgeImporter.PHYSICAL_MODEL);
        } else if( featureName.equals("SQLViewAttribute.name")) {
        } else if( featureName.equals("SQLViewAttribute.physicalName")) {
            // Renames a Column owner directly, with no uniqueness check.
            if(owner instanceof Column) {
              ((Column)owner).setName(createValidName(info));
            }
        } else if( featureName.equals("SQLViewEntity.designLevel")) {
        } else if( featureName.equals("SQLViewEntity.name")) {
        } else if( featureName.equals("SQLViewEntity.physicalName")) {
            // A Table owner is renamed directly. Otherwise the name goes to the Table registered
            // under the owner's ID, and here a lookup that finds no Table, including a null
            // result, is logged.
            if(owner instanceof Table) {
                ((Table)owner).setName(createValidName(info));
            } else {
                String id = getPhysicalEntityId(info);
                if(id == null) {
                    String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_ID_for_pysical_object_to_set_physical_view_name_5"); //$NON-NLS-1$
                    this.importer.log(msg, IStatus.ERROR, null);
                }
                Object obj = entityFactory.getPhysicalObject(id);
                if( obj instanceof Table) {
                    ((Table) obj).setName(createValidName(info));
                } else {
                    String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_corresponding_physical_entity_view_name_6"); //$NON-NLS-1$
                    this.importer.log(msg, IStatus.ERROR, null);

                }
            }
        } else if( featureName.equals("TypeValue.position")) {
            // Reorders facets or enumeration literals by the same rank rule as Attribute.position.
            int index = Integer.parseInt(info.getValue().toString());
            String ownerId = getOwnerId(info);
            if(ownerId != null) {
                moveEObject(index, (EObject) owner, ownerId);
            } else {
                String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_owner_xmi_id_for_move_index_2"); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
        } else if( featureName.equals("TypeValue.name")) {
        } else if( featureName.equals("TypeValue.value")) {
            // Sets the lexical value on a facet owner, or uses the validated value as the name of
            // an enumeration literal. Other owners are ignored.
            if( owner instanceof XSDFacet ) {
                ((XSDFacet) owner).setLexicalValue(info.getValue().toString());
            } else if ( owner instanceof EnumerationLiteral ) {
                ((EnumerationLiteral) owner).setName(createValidName(info));
            }
        } else {
           // did not find the feature mapping , so add it to
            // unresolved list
            String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_find_property_mapping", featureName);//$NON-NLS-1$
            // Unknown keys are collected as formatted messages in the factory instead of throwing,
            // so later features are still processed.
            this.entityFactory.addUnresolvedPropName(msg);
        }
    }
    
    
    /**
     * Names of the other columns in col's owning column set, compared by identity. The list is
     * empty when col or its owner is null, and a repeated name appears as many times as it occurs.
     */
    private Collection getSiblingColumnNames(Column col)
	{
    	Collection names = new ArrayList();
    	if ( col == null ) {
    		return names;
    	}
    	ColumnSet table = col.getOwner();
    	if ( table == null ) {
    		return names;
    	}
    	for (Iterator it = table.getColumns().iterator(); it.hasNext();) {
			Column next = (Column)it.next();
			if ( next == col) {
				continue;
			}
			names.add(next.getName());
		}
		return names;
	}

    public void cleanup() {
    }

    /**
     * Moves o among its container's children of the same class. The index is a one-based rank:
     * with index 2 and siblings [A, B, C], where only A and C share o's class, the walk counts A
     * (match at 0) and C (match at 2), stops with currentIndex 3, and inserts o at 2, just before
     * C. If the rank exceeds the number of matches, o goes right after the last match; with no
     * match at all, o goes last.
     */
    private void moveEObject(int index, EObject o, String id) {
        // -1 means no position was set. A null object, or one without a container, cannot be
        // moved.
        if(index == -1 || o == null) return; // current index was not set
        EObject parent = o.eContainer();
        if(parent == null) return;
        int existingCount = 0;
        int currentIndex = 0;
        int matchIndex = 0;
        if( o instanceof XSDFacet ) {
            // A facet's container must be a simple type, otherwise the cast throws.
            XSDSimpleTypeDefinition type = (XSDSimpleTypeDefinition) parent;
            // first remove the object before we check for it
            type.getFacetContents().remove(o);
            Iterator iter = type.getFacetContents().iterator();
            // The walk stops once index matches are seen. After that, currentIndex is one past the
            // last match.
            while(iter.hasNext() && existingCount < index) {
                Object sibling = iter.next();
                if(sibling.getClass() == o.getClass()) {
                    existingCount ++;
                    matchIndex = currentIndex;
                }
                currentIndex++;
            }
            // Index 0 also lands here, because the loop never runs, so o is appended at the end.
            if(existingCount == 0) {
                // either the object did not exist at all, so add it as the last object
                currentIndex = type.getFacetContents().size();
            } else if(existingCount < index) {
                // add after the last object that was found
                currentIndex = matchIndex + 1;
            } else {
                // insert before found object
                if(currentIndex > 0) {
                    // Steps back onto the last matched sibling, so that o is inserted before it.
                    currentIndex--;
                }
            }
            type.getFacetContents().add(currentIndex, (XSDConstrainingFacet) o);
        } else if(o instanceof Property) {
            // The container of a Property must be a UML Class, otherwise the cast throws.
            org.eclipse.uml2.uml.Class c = (org.eclipse.uml2.uml.Class) o.eContainer();
            c.getOwnedAttributes().remove(o); // have to remove first, in case we are just moving w/in same container
            Iterator iter = c.getOwnedAttributes().iterator();
            while(iter.hasNext() && existingCount < index) {
                Object sibling = iter.next();
                if(sibling.getClass() == o.getClass()) {
                    existingCount ++;
                    matchIndex = currentIndex;
                }
                currentIndex++;
            }
            if(existingCount == 0) {
                // either the object did not exist at all, so add it as the last object
                currentIndex = c.getOwnedAttributes().size();
            } else if(existingCount < index) {
                // add after the last object that was found
                currentIndex = matchIndex + 1;
            } else {
                // insert before found object
                if(currentIndex > 0) {
                    currentIndex--;
                }
            }
            c.getOwnedAttributes().add(currentIndex, (Property) o);
            
            // The physical counterpart is moved to the same rank. If it is a Column, this
            // recursion takes the Column branch.
            EObject physical = (EObject) entityFactory.getPhysicalObject(id);
            if(physical != null) {
            	moveEObject(index, physical, id);
            }
            
        } else if(o instanceof Column) {
            // A Column must sit directly in a Table for this cast to succeed.
            Table table = (Table) o.eContainer();
            table.getColumns().remove(o);
            Iterator iter = table.getColumns().iterator();
            while(iter.hasNext() && existingCount < index) {
                Object sibling = iter.next();
                if(sibling.getClass() == o.getClass()) {
                    existingCount ++;
                    matchIndex = currentIndex;
                }
                currentIndex++;
            }
            if(existingCount == 0) {
                // either the object did not exist at all, so add it as the last object
                currentIndex = table.getColumns().size();
            } else if(existingCount < index) {
                // add after the last object that was found
                currentIndex = matchIndex + 1;
            } else {
                // insert before found object
                if(currentIndex > 0) {
                    currentIndex--;
                }
            }
            table.getColumns().add(currentIndex, o);
        } else if(o instanceof EnumerationLiteral) {
            // An enumeration literal's container must be a UML Enumeration.
            Enumeration umlEnum = (Enumeration) o.eContainer();
            umlEnum.getOwnedLiterals().remove(o);
            Iterator iter = umlEnum.getOwnedLiterals().iterator();
            while(iter.hasNext() && existingCount < index) {
                Object sibling = iter.next();
                if(sibling.getClass() == o.getClass()) {
                    existingCount ++;
                    matchIndex = currentIndex;
                }
                currentIndex++;
            }
            if(existingCount == 0) {
                // either the object did not exist at all, so add it as the last object
                currentIndex = umlEnum.getOwnedLiterals().size();
            } else if(existingCount < index) {
                // add after the last object that was found
                currentIndex = matchIndex + 1;
            } else {
                // insert before found object
                if(currentIndex > 0) {
                    currentIndex--;
                }
            }
            umlEnum.getOwnedLiterals().add(currentIndex, (EnumerationLiteral) o);
          } else {
            // Objects of any other type are not moved; their name is logged as an error.
            String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unexpected_move_entity1",entityFactory.getName(o)); //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, null);
            
        }
    }

    /**
     * ID of the entity that owns the feature, or null when the info has no owner entity.
     */
    private String getOwnerId(FeatureInfo info) {
        EntityInfo entityInfo = info.getOwnerEntityInfo();
        if (entityInfo != null) {
        	return entityInfo.getID();
        }
        return null;
    }

    /**
     * Maps SQL type names to built-in type names: for example, SQL_CHAR, SQL_LONGVARCHAR and
     * "undefined" all map to "string", and SQL_NUMERIC maps to "decimal". An unknown name, or a
     * datatype manager failure, is logged and returns null.
     */
    private XSDSimpleTypeDefinition getBaseType(String bt) {
        try {
            XSDSimpleTypeDefinition type = null;
            if( bt.equals("SQL_CHAR")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("string"));
            } else if( bt.equals("SQL_INTEGER")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("integer"));
            } else if( bt.equals("SQL_LONGVARCHAR")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("string"));
            } else if( bt.equals("SQL_NUMERIC")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("decimal"));
            } else if( bt.equals("SQL_TIMESTAMP")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("timestamp"));
            } else if( bt.equals("undefined")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("string"));
            } else if( bt.equals("SQL_LONGVARBINARY")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("blob"));
            } else if ( bt.equals("SQL_BOOLEAN")) {
                type = (XSDSimpleTypeDefinition) dtMgr.getBuiltInDatatype(("boolean"));
            } else {
            	String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unexpected_data_type_found", bt); //$NON-NLS-1$
                this.importer.log(msg, IStatus.ERROR, null);
            }
            return type;
        }  catch (ModelerCoreException e) {
            String msg = BridgesPlugin.Util.getString("BridgeFeatureMapper.Unable_to_determine_Datatype_for1", bt); //$NON-NLS-1$
            this.importer.log(msg, IStatus.ERROR, e);
        }
        return null;
    }

    /**
     * Returns the same owner ID as getOwnerId, but also returns null for a null info.
     */
    private String getPhysicalEntityId(FeatureInfo info) {
    	if(info == null) return null;
    	EntityInfo owner = info.getOwnerEntityInfo();
    	if(owner == null) return null;
        return owner.getID();
    }

    private void init() {
    }


    // when creating physical names, the name needs to be checked for
    // validity, and corrected if its invalid. do that here.
    private String createValidName(FeatureInfo info) {
        // get info value, change to string.
        String name = info.getValue().toString();
        // change to form that is valid for database.
        String newName = entityFactory.getNameValidator().createValidName(name);
        // A null from the validator means the raw value is kept.
        if (newName != null) name = newName;
        return name;
    }

    /**
     * Numeric types get a total-digits facet. Other types get a length facet. An existing facet is
     * reused, otherwise a new one is created.
     */
    private void setLength(XSDSimpleTypeDefinition type, String length) {
        boolean isNumeric = dtMgr.isNumeric(type);
        if(isNumeric) {
            XSDTotalDigitsFacet facet = type.getTotalDigitsFacet() == null ?
                xsdFactory.createXSDTotalDigitsFacet() :
                type.getTotalDigitsFacet();
            // The facet, whether new or existing, is added to the facet contents before its
            // lexical value is set.
            type.getFacetContents().add(facet);
            facet.setLexicalValue(length);
        } else {
            XSDLengthFacet facet = type.getLengthFacet() == null ?
                   xsdFactory.createXSDLengthFacet() :
                   type.getLengthFacet();
            type.getFacetContents().add(facet);
            facet.setLexicalValue(length);
        }
    }

    /**
     * Numeric types get a max-inclusive facet. Other types record the bound as a datatype-model
     * tag instead.
     */
    private void setUpperBound(XSDSimpleTypeDefinition type, String upperBound) {
        boolean isNumeric = dtMgr.isNumeric(type);
        if(isNumeric) {
            XSDMaxInclusiveFacet facet = type.getMaxInclusiveFacet() == null ?
                xsdFactory.createXSDMaxInclusiveFacet() :
                type.getMaxInclusiveFacet();
            type.getFacetContents().add(facet);
            facet.setLexicalValue(upperBound);
        } else {
            // These helper tags pass a null owner ID.
            entityFactory.addTag(null, type, "upperBound", upperBound, BridgeImporter.DATATYPE_MODEL); //$NON-NLS-1$
        }
    }

    /**
     * Numeric types get a min-inclusive facet. Other types record the bound as a tag.
     */
    private void setLowerBound(XSDSimpleTypeDefinition type, String lowerBound) {
        boolean isNumeric = dtMgr.isNumeric(type);
        if(isNumeric) {
            XSDMinInclusiveFacet facet = type.getMinInclusiveFacet() == null ?
                xsdFactory.createXSDMinInclusiveFacet() :
                type.getMinInclusiveFacet();
            type.getFacetContents().add(facet);
            facet.setLexicalValue(lowerBound);
        } else {
            entityFactory.addTag(null, type, "lowerBound", lowerBound, BridgeImporter.DATATYPE_MODEL); //$NON-NLS-1$
        }
    }

    /**
     * Numeric types get a fraction-digits facet. Other types record the scale as a tag.
     */
    private void setScale(XSDSimpleTypeDefinition type, String scale) {
        boolean isNumeric = dtMgr.isNumeric(type);
        if(isNumeric) {
            XSDFractionDigitsFacet facet = type.getFractionDigitsFacet() == null ?
                xsdFactory.createXSDFractionDigitsFacet() :
                type.getFractionDigitsFacet();
            type.getFacetContents().add(facet);
            facet.setLexicalValue(scale);
        } else {
            entityFactory.addTag(null, type, "scale", scale, BridgeImporter.DATATYPE_MODEL); //$NON-NLS-1$
        }
    }

    /**
     * Numeric types share the total-digits facet with setLength. Other types record the precision
     * as a tag, while setLength writes a length facet instead.
     */
    private void setPrecision(XSDSimpleTypeDefinition type, String precision) {
        boolean isNumeric = dtMgr.isNumeric(type);
        if(isNumeric) {
            XSDTotalDigitsFacet facet = type.getTotalDigitsFacet() == null ?
                xsdFactory.createXSDTotalDigitsFacet() :
                type.getTotalDigitsFacet();
            type.getFacetContents().add(facet);
            facet.setLexicalValue(precision);
        } else {
            entityFactory.addTag(null, type, "precision", precision, BridgeImporter.DATATYPE_MODEL); //$NON-NLS-1$
        }
    }

}
