package com.chemaxon.alchemist.framework.application;

/**
 * Stand-in for the library's application feature: a part added to an {@link Application}.
 */
public interface Feature {
}
