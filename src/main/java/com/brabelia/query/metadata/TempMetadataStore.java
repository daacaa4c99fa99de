package com.brabelia.query.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.SingleElementSymbol;

/**
 * The temporary groups of a command: a map from the upper-case group name to its
 * {@link TempMetadataID}. A store made on a command's map writes through to it.
 */
public class TempMetadataStore {

    private Map data;

    public TempMetadataStore() {
        this(null);
    }

    public TempMetadataStore(Map data) {
        this.data = data != null ? data : new HashMap();
    }

    public Map getData() {
        return this.data;
    }

    public void addData(Map other) {
        if (other != null) {
            this.data.putAll(other);
        }
    }

    /**
     * Adds a temporary group whose elements are named and typed after the given symbols (or, for
     * an entry that is a type, named by position).
     */
    public TempMetadataID addTempGroup(String name, List symbols) {
        List elements = new ArrayList();
        for (int i = 0; i < symbols.size(); i++) {
            Object symbol = symbols.get(i);
            String shortName;
            Class type;
            if (symbol instanceof Class) {
                shortName = "expr" + i; //$NON-NLS-1$
                type = (Class)symbol;
            } else {
                shortName = symbol instanceof SingleElementSymbol ? ((SingleElementSymbol)symbol).getShortName() : "expr" + i; //$NON-NLS-1$
                type = ((Expression)symbol).getType();
            }
            elements.add(new TempMetadataID(name + '.' + shortName, type));
        }
        TempMetadataID id = new TempMetadataID(name, elements);
        this.data.put(name.toUpperCase(), id);
        return id;
    }

    /**
     * Adds a view made by the planning, with elements named and typed after the symbols.
     */
    public TempMetadataID addTempView(String name, List symbols, boolean external) {
        return addTempGroup(name, symbols);
    }

    /**
     * Makes the alias of a group of the FROM clause known to the child commands, with the group's
     * element symbols. A group under its own name is the metadata's already, and a name the store
     * holds is kept.
     */
    public void addGroup(String name, String canonicalName, String definition, List elements, boolean external) {
        if (definition != null && getTempGroupID(name) == null) {
            addTempGroup(name, elements);
        }
    }

    /** @return the group of the name (any letter case), or null */
    public TempMetadataID getTempGroupID(String name) {
        return (TempMetadataID)this.data.get(name.toUpperCase());
    }

    /** @return the element of the full name (group name, '.', short name), or null */
    public TempMetadataID getTempElementID(String name) {
        int dot = name.lastIndexOf('.');
        TempMetadataID group = dot > 0 ? getTempGroupID(name.substring(0, dot)) : null;
        if (group != null) {
            for (Iterator i = group.getElements().iterator(); i.hasNext();) {
                TempMetadataID element = (TempMetadataID)i.next();
                if (element.getName().equalsIgnoreCase(name)) {
                    return element;
                }
            }
        }
        return null;
    }
}
