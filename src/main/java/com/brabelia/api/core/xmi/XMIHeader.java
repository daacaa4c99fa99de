package com.brabelia.api.core.xmi;

/**
 * The header (<code>XMI.header</code>) of an XMI document, handed to the reader's adapter before
 * the content.
 */
public class XMIHeader {
}
