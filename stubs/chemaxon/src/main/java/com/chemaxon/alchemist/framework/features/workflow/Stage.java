package com.chemaxon.alchemist.framework.features.workflow;

/**
 * Stand-in for the library's workflow stage. Its class name serves as the key of the one stage of
 * an editor.
 */
public class Stage {
}
