package org.knime.base.node.preproc.filter.row.rowfilter;

/** Stand-in for KNIME's IncludeFromNowOn: a row filter's signal that all further rows match. */
public class IncludeFromNowOn extends Exception {

	private static final long serialVersionUID = 1L;
}
