package com.brabelia.dqp.tools.mmshell.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The type of a JDBC source, found by its driver class in <code>sourceTypes.properties</code>: it
 * gives the default include and exclude paths of an import.
 */
public class SourceType {

    private static final String DRIVER = ".driver"; //$NON-NLS-1$

    private static Properties types;

    private final String name;
    private final String includePath;
    private final String excludePath;

    private SourceType(String name) {
        this.name = name;
        this.includePath = types.getProperty(name + ".includePath"); //$NON-NLS-1$
        this.excludePath = types.getProperty(name + ".excludePath"); //$NON-NLS-1$
    }

    /**
     * @param driverClass the JDBC driver class of a source; may be null
     * @return the type whose driver it is, or a type without default paths
     */
    public static synchronized SourceType forDriver(String driverClass) throws IOException {
        if (types == null) {
            Properties props = new Properties();
            InputStream stream = SourceType.class.getResourceAsStream("sourceTypes.properties"); //$NON-NLS-1$
            try {
                props.load(stream);
            } finally {
                stream.close();
            }
            types = props;
        }
        for (Iterator iter = types.stringPropertyNames().iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            if (key.endsWith(DRIVER) && types.getProperty(key).equals(driverClass)) {
                return new SourceType(key.substring(0, key.length() - DRIVER.length()));
            }
        }
        return new SourceType("jdbc"); //$NON-NLS-1$
    }

    public String getName() {
        return name;
    }

    public String getIncludePath() {
        return includePath;
    }

    public String getExcludePath() {
        return excludePath;
    }
}
