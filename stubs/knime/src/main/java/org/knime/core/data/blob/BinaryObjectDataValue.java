package org.knime.core.data.blob;

import java.io.IOException;
import java.io.InputStream;

import org.knime.core.data.DataValue;

/** Stand-in for KNIME's BinaryObjectDataValue: a value made of bytes. */
public interface BinaryObjectDataValue extends DataValue {

	long length();

	InputStream openInputStream() throws IOException;
}
