package com.brabelia.common.comm.api;

import java.io.Serializable;

/**
 * A message passed between a client and the server, or between the server and a connector.
 */
public interface Message extends Serializable {
}
