package org.knime.core.node.property.hilite;

/** Stand-in for KNIME's HiLiteListener. */
public interface HiLiteListener {

	void hiLite(KeyEvent event);

	void unHiLite(KeyEvent event);

	void unHiLiteAll(KeyEvent event);
}
