package com.brabelia.dqp.internal.cache.connector;

import java.util.Map;

/**
 * A connector that keeps results in a cache.
 */
public interface CacheConnector {

    Map getCache();
}
