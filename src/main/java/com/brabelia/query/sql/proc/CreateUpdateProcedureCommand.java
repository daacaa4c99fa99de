package com.brabelia.query.sql.proc;

import com.brabelia.query.sql.LanguageVisitor;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.Criteria;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * CREATE [UPDATE] PROCEDURE block: the update procedure of a view (CREATE UPDATE PROCEDURE
 * ... is the older spelling) or a virtual procedure. When it runs for an INSERT, UPDATE or
 * DELETE on the view, {@link #getUserCommand()} is that command.
 */
public class CreateUpdateProcedureCommand extends Command {

    private Block block;
    private boolean updateProcedure;
    private GroupSymbol virtualGroup;
    private Command userCommand;
    private Map symbolMap;
    private Collection groups = new LinkedHashSet();
    private List criteria = new ArrayList();

    public CreateUpdateProcedureCommand(Block block, boolean updateProcedure) {
        this.block = block;
        this.updateProcedure = updateProcedure;
    }

    public int getType() {
        return TYPE_UPDATE_PROCEDURE;
    }

    public Block getBlock() {
        return this.block;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    /** True for CREATE UPDATE PROCEDURE (spelled with UPDATE). */
    public boolean isUpdateProcedure() {
        return this.updateProcedure;
    }

    public GroupSymbol getVirtualGroup() {
        return this.virtualGroup;
    }

    public void setVirtualGroup(GroupSymbol virtualGroup) {
        this.virtualGroup = virtualGroup;
    }

    public Command getUserCommand() {
        return this.userCommand;
    }

    public void setUserCommand(Command userCommand) {
        this.userCommand = userCommand;
    }

    public Map getSymbolMap() {
        return this.symbolMap;
    }

    public void setSymbolMap(Map symbolMap) {
        this.symbolMap = symbolMap;
    }

    /** The elements and groups that the commands of the procedure have registered. */
    public Collection getGroups() {
        return this.groups;
    }

    public void addElements(Collection elements) {
        groups.addAll(elements);
    }

    /**
     * True when the group (or one of its elements) is registered, or the group is null.
     */
    public boolean containsGroup(Object group) {
        if (group == null || groups.contains(group)) {
            return true;
        }
        String name = ((GroupSymbol)group).getCanonicalName();
        for (Iterator i = groups.iterator(); i.hasNext();) {
            Object registered = i.next();
            if (registered instanceof ElementSymbol) {
                ElementSymbol element = (ElementSymbol)registered;
                if (element.getGroupSymbol() != null ? group.equals(element.getGroupSymbol())
                    : element.getCanonicalName().startsWith(name + '.')) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Criteria of blocks that the rewriter left out, in the order added. */
    public List getCriteria() {
        return this.criteria;
    }

    public void addCriteria(Criteria crit) {
        if (crit != null) {
            criteria.add(crit);
        }
    }

    public List getProjectedSymbols() {
        return userCommand == null ? new ArrayList() : userCommand.getProjectedSymbols();
    }

    public void acceptVisitor(LanguageVisitor visitor) {
        visitor.visit(this);
    }

    public Object clone() {
        CreateUpdateProcedureCommand copy = new CreateUpdateProcedureCommand((Block)block.clone(), updateProcedure);
        copy.virtualGroup = virtualGroup == null ? null : (GroupSymbol)virtualGroup.clone();
        copy.userCommand = userCommand;
        copy.symbolMap = symbolMap;
        copy.groups.addAll(groups);
        copy.criteria.addAll(criteria);
        copyMetadataState(copy);
        return copy;
    }
}
