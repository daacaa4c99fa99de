/*
 * Looks up every group and element the visitor is handed in one shared map. A hit copies the
 * replacement's name and metadata id onto the symbol, plus its definition for a group or its group
 * for an element; a symbol absent from the map stays as it is.
 */
package com.brabelia.query.relate;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.Map;

/**
 * Renames, in place, the groups and elements of a command that a map pairs with renamed ones.
 */
public class ElementReplacementVisitor extends LanguageVisitor {

    private final Map oldToNew;

    public ElementReplacementVisitor(Map oldToNew) {
        this.oldToNew = oldToNew;
    }

    public void visit(GroupSymbol group) {
        GroupSymbol renamed = (GroupSymbol)oldToNew.get(group);
        if (renamed != null) {
            group.setName(renamed.getName());
            group.setDefinition(renamed.getDefinition());
            group.setMetadataID(renamed.getMetadataID());
        }
    }

    public void visit(ElementSymbol element) {
        Object renamed = oldToNew.get(element);
        // A map value that is not an ElementSymbol, such as an expression, leaves the element
        // unchanged; a group's value must be a GroupSymbol or the cast above fails.
        if (renamed instanceof ElementSymbol) {
            element.setName(((ElementSymbol)renamed).getName());
            element.setGroupSymbol(((ElementSymbol)renamed).getGroupSymbol());
            element.setMetadataID(((ElementSymbol)renamed).getMetadataID());
        }
    }
}
