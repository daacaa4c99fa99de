package com.brabelia.data.api;

/**
 * Who a connection is made for: the VDB and the user of the request.
 */
public interface SecurityContext {
}
