package org.knime.base.data.xml;

import java.io.IOException;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's SvgCellFactory. */
public final class SvgCellFactory {

	public static final DataType TYPE = DataType.getType(SvgCell.class);

	private SvgCellFactory() {
	}

	/** An SVG cell of the text; IOException if it holds no svg element. */
	public static DataCell create(final String svg) throws IOException {
		if (!svg.contains("<svg")) {
			throw new IOException("Not an SVG document");
		}
		return new SvgCell(svg);
	}
}
