package org.knime.base.node.preproc.filter.row.rowfilter;

/** Stand-in for KNIME's EndOfTableException: a row filter's signal that no further row matches. */
public class EndOfTableException extends Exception {

	private static final long serialVersionUID = 1L;
}
