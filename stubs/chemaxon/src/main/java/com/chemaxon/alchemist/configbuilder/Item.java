package com.chemaxon.alchemist.configbuilder;

/**
 * Stand-in for the library's configuration item: one entry (an action, a checker) of a
 * configuration builder, shown by its {@code toString()}.
 */
public interface Item {
}
