package org.knime.core.data.container;

import org.knime.core.data.DataCell;

/** Stand-in for KNIME's BlobDataCell: a cell KNIME would store apart from the table; here a plain cell. */
public abstract class BlobDataCell extends DataCell {

	private static final long serialVersionUID = 1L;
}
