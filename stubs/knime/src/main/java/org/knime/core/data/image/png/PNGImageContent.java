package org.knime.core.data.image.png;

import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for KNIME's PNGImageContent: the PNG bytes, decoded when a size or image is asked for. */
public final class PNGImageContent {

	private final byte[] m_bytes;

	public PNGImageContent(final byte[] bytes) {
		m_bytes = bytes;
	}

	public byte[] getByteArray() {
		return m_bytes.clone();
	}

	public byte[] getByteArrayReference() {
		return m_bytes;
	}

	/** The decoded image, null if the bytes are no readable image. */
	public Image getImage() {
		try {
			return ImageIO.read(new ByteArrayInputStream(m_bytes));
		} catch (IOException e) {
			return null;
		}
	}

	public Dimension getPreferredSize() {
		Image i = getImage();
		return i == null ? new Dimension(16, 16) : new Dimension(i.getWidth(null), i.getHeight(null));
	}
}
