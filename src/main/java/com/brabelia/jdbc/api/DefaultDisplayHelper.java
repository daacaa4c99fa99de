package com.brabelia.jdbc.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Names a node by its "type" property and shows its other properties sorted by key.
 */
public class DefaultDisplayHelper implements DisplayHelper {

    public static final String TYPE = "type"; //$NON-NLS-1$

    /**
     * @see com.brabelia.jdbc.api.DisplayHelper#getName(java.util.Map)
     */
    public String getName(Map node) {
        return String.valueOf(node.get(TYPE));
    }

    /**
     * @see com.brabelia.jdbc.api.DisplayHelper#getOrderedProperties(java.util.Map)
     */
    public List getOrderedProperties(Map node) {
        List keys = new ArrayList();
        for (Object key : node.keySet()) {
            if (!TYPE.equals(key)) {
                keys.add(String.valueOf(key));
            }
        }
        Collections.sort(keys);
        return keys;
    }

}
