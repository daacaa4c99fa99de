package com.brabelia.query.relate;

import com.brabelia.query.sql.lang.Criteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the planning of one relate call knows: its source, target and mapping entities and, for a
 * recursive relate, the recursive copy of the source group.
 */
public class PlanNode {

    /** One group of a relate call and what is built for it. */
    static class Entity {
        String groupName;
        /** group element -> definition symbol or expression */
        Map columnMap;
        List symbols;
        List wrappers = new ArrayList();
        String viewName;
        List viewRefs;
        Criteria criteria;
        Criteria afterCriteria;

        Entity(String groupName) {
            this.groupName = groupName;
        }
    }

    Entity sourceEntity;
    Entity targetEntity;
    Entity mappingEntity;
    String targetPrefix;
    String mappingPrefix;
    boolean recursive;
    List replacedSymbols;
    List recursiveSymbols;
    Map recursiveMap;
    Set recursiveGroups;

    PlanNode(String sourceGroup, String targetGroup, String mappingGroup) {
        sourceEntity = new Entity(sourceGroup);
        targetEntity = new Entity(targetGroup);
        mappingEntity = new Entity(mappingGroup);
    }
}
