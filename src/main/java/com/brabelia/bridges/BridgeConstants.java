/*
 * Shared string constants for the bridge importers: metaclass and design-level names, SQL data
 * type identifiers, property keys read from imported models, and identifiers for the supported
 * importers and their source formats.
 */
package com.brabelia.bridges;

public interface BridgeConstants {
    
    String MANIFESTATION    = "Manifestation"; //$NON-NLS-1$
    String REFINEMENT       = "Refinement"; //$NON-NLS-1$
    String ANY              = "Any"; //$NON-NLS-1$
    /**
     * The DT_ names do not always match their values: DT_VARCHAR holds the fixed-length SQL_CHAR
     * and DT_BLOB holds SQL_LONGVARBINARY.
     */
    String DT_VARCHAR       = "SQL_CHAR"; //$NON-NLS-1$
    String DT_INTEGER       = "SQL_INTEGER"; //$NON-NLS-1$
    String DT_LONG_VARCHAR  = "SQL_LONGVARCHAR"; //$NON-NLS-1$
    String DT_BLOB          = "SQL_LONGVARBINARY"; //$NON-NLS-1$
    String DT_NUMERIC       = "SQL_NUMERIC"; //$NON-NLS-1$
    String DT_TIMESTAMP     = "SQL_TIMESTAMP"; //$NON-NLS-1$
    String DT_BOOLEAN       = "SQL_BOOLEAN"; //$NON-NLS-1$
    String DT_UNDEFINED     = "undefined"; //$NON-NLS-1$
    
    String DESIGN_LEVEL     = "designLevel"; //$NON-NLS-1$
    String POSITION         = "position"; //$NON-NLS-1$
    String PRECISION        = "precision"; //$NON-NLS-1$
    String SCALE            = "scale"; //$NON-NLS-1$
    String UPPER_BOUND      = "upperBound"; //$NON-NLS-1$
    String LOWER_BOUND      = "lowerBound"; //$NON-NLS-1$
    String PHYSICAL_NAME    = "physicalName"; //$NON-NLS-1$
    String UNIQUE_KEY       = "uniqueKey"; //$NON-NLS-1$
    
    String LOGICAL_ONLY     = "LOGICAL_ONLY"; //$NON-NLS-1$
    String PHYSICAL_ONLY    = "PHYSICAL_ONLY"; //$NON-NLS-1$
    String SOURCE_FILE      = "source_file"; //$NON-NLS-1$
    String NAME             = "name"; //$NON-NLS-1$
    String VALUE            = "value"; //$NON-NLS-1$
    String SOURCE           = "source"; //$NON-NLS-1$
    String DIAGRAM_VER      = "DiagramVersionId"; //$NON-NLS-1$
    
    String DESCRIPTION      = "description"; //$NON-NLS-1$
    String NATIVE_TYPE      = "nativeType"; //$NON-NLS-1$
    String TARGET_DB        = "Target Database"; //$NON-NLS-1$
    
    /**
     * BridgeReaderAdapter joins a metaclass name and a feature name with DOT in its error
     * messages.
     */
    String DOT = "."; //$NON-NLS-1$
    String IMPORTER_PFX = "Importer/"; //$NON-NLS-1$
    String VERSION      = "5.0"; //$NON-NLS-1$
    String PRODUCT      = "Modeler"; //$NON-NLS-1$    
    /**
     * Built from IMPORTER_PFX, so ERWIN and POPKIN both start with "Importer/", while the MI_
     * identifiers carry no such prefix.
     */
    String ERWIN        = IMPORTER_PFX + "ERwin"; //$NON-NLS-1$
    String MI_ERWIN     = "CaErwin3Erx"; //$NON-NLS-1$
    String MI_ERWIN4    = "CaErwin4Xml"; //$NON-NLS-1$
    String POPKIN       = IMPORTER_PFX + "Popkin"; //$NON-NLS-1$
    String MI_POPKIN    = "PopkinSa08813"; //$NON-NLS-1$
    String MI_POPKIN_10_0_14 = "PopkinSa10014"; //$NON-NLS-1$    
}
