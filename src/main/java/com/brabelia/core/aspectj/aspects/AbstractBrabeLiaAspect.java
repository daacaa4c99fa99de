package com.brabelia.core.aspectj.aspects;

/**
 * Base class of the metamodel aspects: each one is a per-JVM singleton reached through its static
 * <code>aspectOf()</code> and <code>hasAspect()</code>.
 */
public abstract class AbstractBrabeLiaAspect {

    protected AbstractBrabeLiaAspect() {
    }
}
