package org.knime.core.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.ParseException;

/** Stand-in for KNIME's DataCellFactory: makes cells of one type from text or streams. */
public interface DataCellFactory {

	DataType getDataType();

	/** Makes a cell from a string. */
	interface FromString extends DataCellFactory {
		DataCell createCell(String input);
	}

	/** A factory for short one-line strings. */
	interface FromSimpleString extends FromString {
	}

	/** A factory for long or multi-line strings. */
	interface FromComplexString extends FromString {
	}

	/** Makes a cell from a byte stream. */
	interface FromInputStream extends DataCellFactory {
		DataCell createCell(InputStream input) throws IOException;
	}

	/** Makes a cell from a character stream. */
	interface FromReader extends DataCellFactory {
		DataCell createCell(Reader input) throws ParseException, IOException;
	}
}
