package com.brabelia.query.resolver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.query.QueryMetadataException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.api.exception.query.UnresolvedSymbolDescription;
import com.brabelia.common.types.DataTypeManager;
import com.brabelia.common.types.TransformationException;
import com.brabelia.query.QueryPlugin;
import com.brabelia.query.function.FunctionDescriptor;
import com.brabelia.query.function.FunctionLibraryManager;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.metadata.TempMetadataID;
import com.brabelia.query.sql.LanguageObject;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.OrderBy;
import com.brabelia.query.sql.lang.Into;
import com.brabelia.query.sql.lang.Limit;
import com.brabelia.query.sql.navigator.PreOrderNavigator;
import com.brabelia.query.sql.symbol.Constant;
import com.brabelia.query.sql.symbol.ElementSymbol;
import com.brabelia.query.sql.symbol.Expression;
import com.brabelia.query.sql.symbol.Function;
import com.brabelia.query.sql.symbol.GroupSymbol;
import com.brabelia.query.sql.util.GroupCollector;

/**
 * The resolution of groups and elements against metadata, and the implicit conversion of
 * expressions, that the other resolver utilities and the resolvers rest on.
 */
public class ResolverUtil {

    private ResolverUtil() {
    }

    /**
     * Gives the group its metadata id: that of its definition (the group an alias stands for) or
     * else of its name.
     * @throws QueryResolverException if the metadata has no such group
     */
    public static void resolveGroup(GroupSymbol group, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        if (group.getMetadataID() != null) {
            return;
        }
        try {
            group.setMetadataID(metadata.getGroupID(group.getBaseName()));
        } catch (QueryMetadataException e) {
            // a short name that ends the full names of several groups is ambiguous, not unknown
            throw unresolved(group, "VDBMetadata.ambiguous".equals(e.getCode()) ? e.getCode() : "Resolver.unknown_group", group.getBaseName()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Resolves every group that the command names (subqueries left out).
     */
    public static void resolveCommandGroups(Command command, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = GroupCollector.getGroups(command, false).iterator(); i.hasNext();) {
            resolveGroup((GroupSymbol)i.next(), metadata);
        }
    }

    static QueryResolverException unresolved(Object symbol, String key, Object arg) {
        String msg = QueryPlugin.Util.getString(key, arg);
        QueryResolverException e = new QueryResolverException(key, msg);
        e.addUnresolvedSymbol(new UnresolvedSymbolDescription(symbol, msg));
        return e;
    }

    /**
     * @return the element ids of the group whose short name is the given one
     */
    private static Object findElement(GroupSymbol group, String shortName, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = metadata.getElementIDsInGroupID(group.getMetadataID()).iterator(); i.hasNext();) {
            Object id = i.next();
            if (metadata.getShortElementName(metadata.getFullName(id)).equalsIgnoreCase(shortName)) {
                return id;
            }
        }
        return null;
    }

    /** True if the qualifier names the group: its name (alias), or the end of its full name. */
    private static boolean matches(GroupSymbol group, String qualifier, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        if (group.getName().equalsIgnoreCase(qualifier)) {
            return true;
        }
        if (group.getDefinition() != null) {
            return false;
        }
        String full = metadata.getFullName(group.getMetadataID()).toUpperCase();
        return full.equals(qualifier.toUpperCase()) || full.endsWith('.' + qualifier.toUpperCase());
    }

    /**
     * Binds the element to the group that holds it: first among the groups, then among the
     * external groups (of an outer query or a procedure), then a temporary group that its
     * qualifier names. The element is renamed to the group's name and its short name as the
     * metadata spells it, and gets its metadata id and type.
     * @throws QueryResolverException if no group or more than one of the same level holds it
     */
    public static void resolveElement(ElementSymbol element, Collection groups, Collection externalGroups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        if (element.getMetadataID() != null) {
            return;
        }
        String name = element.getName();
        int dot = name.lastIndexOf('.');
        String qualifier = dot > 0 ? name.substring(0, dot) : null;
        String shortName = name.substring(dot + 1);
        Collection[] levels = {groups, externalGroups};
        for (int level = 0; level < levels.length; level++) {
            if (levels[level] == null) {
                continue;
            }
            GroupSymbol found = null;
            Object foundID = null;
            for (Iterator i = levels[level].iterator(); i.hasNext();) {
                GroupSymbol group = (GroupSymbol)i.next();
                if (group.getMetadataID() == null || qualifier != null && !matches(group, qualifier, metadata)) {
                    continue;
                }
                Object id = findElement(group, shortName, metadata);
                if (id != null) {
                    if (found != null) {
                        throw unresolved(element, "Resolver.ambiguous_element", name); //$NON-NLS-1$
                    }
                    found = group;
                    foundID = id;
                }
            }
            if (found != null) {
                bind(element, found, foundID, level == 1, metadata);
                return;
            }
        }
        if (qualifier != null) {
            Object groupID = null;
            try {
                groupID = metadata.getGroupID(qualifier);
            } catch (QueryMetadataException e) {
                // not a group
            }
            if (groupID instanceof TempMetadataID) {
                GroupSymbol group = new GroupSymbol(qualifier);
                group.setMetadataID(groupID);
                Object id = findElement(group, shortName, metadata);
                if (id != null) {
                    bind(element, group, id, true, metadata);
                    return;
                }
            }
        }
        throw unresolved(element, "Resolver.unknown_element", name); //$NON-NLS-1$
    }

    private static void bind(ElementSymbol element, GroupSymbol group, Object id, boolean external, QueryMetadataInterface metadata) throws QueryMetadataException, BrabeLiaComponentException {
        element.setName(group.getName() + '.' + metadata.getShortElementName(metadata.getFullName(id)));
        element.setGroupSymbol(group);
        element.setMetadataID(id);
        element.setType(DataTypeManager.getDataTypeClass(metadata.getElementType(id)));
        element.setIsExternalReference(external);
    }

    /**
     * Resolves the elements in the object (not those of its subqueries, plain ORDER BY names, INTO or LIMIT)
     * against the groups and the external groups.
     */
    public static void resolveElements(Object target, Collection groups, Collection externalGroups, QueryMetadataInterface metadata) throws QueryResolverException, QueryMetadataException, BrabeLiaComponentException {
        for (Iterator i = collectElements(target).iterator(); i.hasNext();) {
            resolveElement((ElementSymbol)i.next(), groups, externalGroups, metadata);
        }
    }

    /** The unresolved elements in the object, subqueries, plain ORDER BY names, INTO and LIMIT left out. */
    static List collectElements(Object target) {
        List result = new ArrayList();
        collect(target, result);
        return result;
    }

    private static void collect(Object obj, List result) {
        if (obj instanceof Collection) {
            for (Iterator i = ((Collection)obj).iterator(); i.hasNext();) {
                collect(i.next(), result);
            }
        } else if (obj instanceof ElementSymbol) {
            if (((ElementSymbol)obj).getMetadataID() == null) {
                result.add(obj);
            }
        } else if (obj instanceof OrderBy) {
            // a plain ORDER BY name may be a select alias; the elements of an expression item are the FROM groups'
            for (Iterator i = ((OrderBy)obj).getVariables().iterator(); i.hasNext();) {
                Object item = i.next();
                collect(item instanceof ElementSymbol ? null : item, result);
            }
        } else if (obj instanceof LanguageObject && !(obj instanceof Into || obj instanceof Limit || obj instanceof GroupSymbol)) {
            for (Iterator i = PreOrderNavigator.getChildren((LanguageObject)obj, false).iterator(); i.hasNext();) {
                collect(i.next(), result);
            }
        }
    }

    /**
     * @return the expression converted to the type: a constant's value is converted at once,
     * anything else is wrapped in the conversion function
     * @throws QueryResolverException if the type has no conversion
     */
    public static Expression convertExpression(Expression expr, Class targetType) throws QueryResolverException {
        Class sourceType = expr.getType();
        if (sourceType == null || sourceType.equals(targetType)) {
            return expr;
        }
        if (expr instanceof Constant) {
            try {
                return new Constant(DataTypeManager.transformValue(((Constant)expr).getValue(), targetType), targetType);
            } catch (TransformationException e) {
                throw new QueryResolverException(e, QueryPlugin.Util.getString("Resolver.type_mismatch", expr)); //$NON-NLS-1$
            }
        }
        FunctionDescriptor fd = FunctionLibraryManager.getFunctionLibrary().findConversion(sourceType, targetType);
        if (fd == null) {
            throw new QueryResolverException(QueryPlugin.Util.getString("Resolver.type_mismatch", expr)); //$NON-NLS-1$
        }
        Function conversion = new Function("convert", new Expression[] {expr, new Constant(DataTypeManager.getDataTypeName(targetType))}); //$NON-NLS-1$
        conversion.setFunctionDescriptor(fd);
        conversion.setType(targetType);
        return conversion;
    }

    /** True if a value of the one type may stand where the other is expected. */
    public static boolean canImplicitlyConvert(Class from, Class to) {
        return from == null || to == null || from.equals(to) || from.equals(DataTypeManager.DefaultDataClasses.NULL)
            || DataTypeManager.isImplicitConversion(DataTypeManager.getDataTypeName(from), DataTypeManager.getDataTypeName(to));
    }
}
