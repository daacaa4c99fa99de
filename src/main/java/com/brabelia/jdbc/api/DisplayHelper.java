package com.brabelia.jdbc.api;

import java.util.List;
import java.util.Map;

/**
 * Decides how a node of a plan description is shown: its name and the properties listed under it.
 */
public interface DisplayHelper {

    /**
     * The name that heads the node.
     */
    String getName(Map node);

    /**
     * The keys of the node's properties to show, in the order they are shown.
     */
    List getOrderedProperties(Map node);

}
