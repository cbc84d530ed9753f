package org.knime.core.node.property.hilite;

/** Stand-in for KNIME's DefaultHiLiteHandler: the plain {@link HiLiteHandler}. */
public class DefaultHiLiteHandler extends HiLiteHandler {
}
