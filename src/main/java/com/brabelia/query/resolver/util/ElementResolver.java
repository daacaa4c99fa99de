package com.brabelia.query.resolver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Query;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.symbol.SingleElementSymbol;
import com.brabelia.query.sql.util.ElementCollector;

/**
 * Resolves the elements of a query: against its FROM groups, ORDER BY against the projected
 * symbols, and the row limit.
 */
public class ElementResolver {

    private ElementResolver() {
    }

    /**
     * @return resolved element symbols for all the elements of the group, named after the group
     * (its alias when it has one)
     */
    public static List getGroupElements(GroupSymbol group, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        List result = new ArrayList();
        for (Iterator i = metadata.getElementIDsInGroupID(group.getMetadataID()).iterator(); i.hasNext();) {
            Object id = i.next();
            ElementSymbol element = new ElementSymbol(metadata.getFullElementName(group.getName(), metadata.getShortElementName(metadata.getFullName(id))));
            element.setGroupSymbol(group);
            element.setMetadataID(id);
            element.setType(DataTypeManager.getDataTypeClass(metadata.getElementType(id)));
            result.add(element);
        }
        return result;
    }

    /**
     * Resolves an element by its full name (group name, '.', short name).
     */
    public static void resolveElement(ElementSymbol element, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        GroupSymbol group = new GroupSymbol(element.getName().substring(0, element.getName().lastIndexOf('.')));
        ResolverUtil.resolveGroup(group, metadata);
        ResolverUtil.resolveElement(element, Collections.singletonList(group), null, metadata);
    }

    /**
     * Resolves the elements of the query (SELECT, FROM, WHERE, GROUP BY, HAVING) against the
     * groups and then the external groups.
     */
    public static void resolveElements(Query query, Set groups, Collection externalGroups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        ResolverUtil.resolveElements(query, groups, externalGroups, metadata);
    }

    /**
     * An ORDER BY item names a projected symbol (by its name or short name), which then takes its
     * place, or else an element of the FROM groups.
     */
    public static void resolveOrderBy(OrderBy orderBy, List fromGroups, List projectedSymbols, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        List variables = orderBy.getVariables();
        for (int i = 0; i < variables.size(); i++) {
            SingleElementSymbol item = (SingleElementSymbol)variables.get(i);
            if (!(item instanceof ElementSymbol) || ((ElementSymbol)item).getMetadataID() != null) {
                continue;
            }
            SingleElementSymbol match = null;
            for (Iterator j = projectedSymbols.iterator(); j.hasNext() && match == null;) {
                SingleElementSymbol symbol = (SingleElementSymbol)j.next();
                if (symbol.getName().equalsIgnoreCase(item.getName()) || item.getName().indexOf('.') < 0 && symbol.getShortName().equalsIgnoreCase(item.getName())) {
                    match = symbol;
                }
            }
            if (match != null) {
                variables.set(i, match.clone());
            } else {
                ResolverUtil.resolveElement((ElementSymbol)item, fromGroups == null ? Collections.EMPTY_LIST : fromGroups, null, metadata);
            }
        }
    }

    /**
     * The row limit and offset are integers.
     */
    public static void resolveRowLimit(Limit limit) throws QueryResolverException {
        if (limit.getRowLimit() != null) {
            limit.setRowLimit(ResolverUtil.convertExpression(limit.getRowLimit(), DataTypeManager.DefaultDataClasses.INTEGER));
        }
        if (limit.getOffset() != null) {
            limit.setOffset(ResolverUtil.convertExpression(limit.getOffset(), DataTypeManager.DefaultDataClasses.INTEGER));
        }
    }

    /**
     * @return the group of the name (or alias), or null
     */
    public static GroupSymbol findGroup(Set groups, String name) throws QueryResolverException {
        GroupSymbol found = null;
        for (Iterator i = groups.iterator(); i.hasNext();) {
            GroupSymbol group = (GroupSymbol)i.next();
            if (group.getName().equalsIgnoreCase(name)) {
                return group;
            }
            if (group.getDefinition() == null && group.getName().toUpperCase().endsWith('.' + name.toUpperCase())) {
                found = group;
            }
        }
        return found;
    }

    /**
     * @return the elements of the query that are procedure inputs, each with a null value
     */
    public static Map getUndefinedElements(Query query, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        Map result = new HashMap();
        for (Iterator i = ElementCollector.getElements(query, false).iterator(); i.hasNext();) {
            ElementSymbol element = (ElementSymbol)i.next();
            if (element.getMetadataID() != null && metadata.isProcedureInputElement(element.getMetadataID())) {
                result.put(element, new Constant(null, element.getType()));
            }
        }
        return result;
    }

}
