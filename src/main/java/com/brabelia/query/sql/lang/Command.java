package com.brabelia.query.sql.lang;

import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.visitor.SQLStringVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A command of the query language. {@link #getType()} gives its kind. Two commands are equal
 * when they print the same SQL.
 */
public abstract class Command implements LanguageObject {

    /** Query or set query. */
    public static final int TYPE_QUERY = 1;
    public static final int TYPE_INSERT = 2;
    public static final int TYPE_UPDATE = 3;
    public static final int TYPE_DELETE = 4;
    public static final int TYPE_STORED_PROCEDURE = 6;
    public static final int TYPE_UPDATE_PROCEDURE = 7;
    public static final int TYPE_XQUERY = 8;

    private List subCommands = new ArrayList();
    private Map temporaryMetadata;
    private Collection externalGroups;
    private boolean resolved;
    private Option option;

    public abstract int getType();

    /**
     * The symbols of the result columns.
     */
    public abstract List getProjectedSymbols();

    /** The commands nested in this one (subqueries, procedure commands), a live list. */
    public List getSubCommands() {
        return this.subCommands;
    }

    public boolean hasSubCommands() {
        return !subCommands.isEmpty();
    }

    public void addSubCommand(Command command) {
        subCommands.add(command);
    }

    /** Temporary groups known to this command: group name to its metadata. */
    public Map getTemporaryMetadata() {
        return this.temporaryMetadata;
    }

    public void setTemporaryMetadata(Map temporaryMetadata) {
        this.temporaryMetadata = temporaryMetadata;
    }

    /** Groups of enclosing commands that this command may refer to. */
    public Collection getExternalGroups() {
        if (externalGroups == null) {
            externalGroups = new LinkedHashSet();
        }
        return this.externalGroups;
    }

    public void addExternalGroup(Object group) {
        getExternalGroups().add(group);
    }

    public boolean isResolved() {
        return this.resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public Option getOption() {
        return this.option;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    /**
     * Copies what the subclasses' clauses leave out: sub-commands, temporary metadata, external
     * groups, the resolved flag and the OPTION clause.
     */
    protected void copyMetadataState(Command copy) {
        for (int i = 0; i < subCommands.size(); i++) {
            copy.subCommands.add(((Command)subCommands.get(i)).clone());
        }
        copy.temporaryMetadata = temporaryMetadata == null ? null : new HashMap(temporaryMetadata);
        copy.externalGroups = externalGroups == null ? null : new LinkedHashSet(externalGroups);
        copy.resolved = resolved;
        copy.option = option == null ? null : (Option)option.clone();
    }

    public boolean equals(Object obj) {
        return this == obj || (obj != null && obj.getClass() == getClass() && toString().equals(obj.toString()));
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return SQLStringVisitor.getSQLString(this);
    }

    /** The one result column of an update command: the update count. */
    protected static List getUpdateCountSymbols() {
        ElementSymbol count = new ElementSymbol("Count"); //$NON-NLS-1$
        count.setType(DataTypeManager.DefaultDataClasses.INTEGER);
        List result = new ArrayList(1);
        result.add(count);
        return result;
    }

    public abstract Object clone();
}
