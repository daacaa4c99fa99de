package com.brabelia.api.core.message;

import java.util.ArrayList;

/**
 * The messages (e.g. parser warnings) collected while a document is read.
 */
public class MessageList extends ArrayList {
}
