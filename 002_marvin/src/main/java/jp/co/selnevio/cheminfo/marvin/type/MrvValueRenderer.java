package jp.co.selnevio.cheminfo.marvin.type;

import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.data.renderer.MultiLineStringValueRenderer;

/**
 * Molecule value renderer.
 * 
 */
public final class MrvValueRenderer extends MultiLineStringValueRenderer {

	private static final long serialVersionUID = -6648773365549608237L;

	/**
	 * The factory to create this renderer.
	 */
	public static final class Factory extends AbstractDataValueRendererFactory {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getDescription() {
			return "Marvin String";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public DataValueRenderer createRenderer(
				final DataColumnSpec colSpec) {
			return new MrvValueRenderer(getDescription());
		}

	}

	/**
	 * Creates a renderer which shows the Marvin string of a molecule.
	 * 
	 * @param description
	 *            the description, see
	 *            {@link org.knime.core.data.renderer.DataValueRendererFactory
	 *            #getDescription()}
	 */
	MrvValueRenderer(final String description) {
		super(description);
	}

	/**
	 * Overwritten to show the Marvin string of the molecule.
	 * 
	 * @see org.knime.core.data.renderer.AbstractValueRenderer#setValue(java.lang.Object)
	 */
	@Override
	protected void setValue(final Object value) {
		if (value instanceof MrvValue) {
			super.setValue(((MrvValue) value).getMrvValue());
		} else {
			super.setValue(value);
		}
	}

}
