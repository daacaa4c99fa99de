package com.brabelia.query.util;

/**
 * The context of one run of a command, handed through the rewriter to the evaluators.
 */
public class CommandContext {
}
