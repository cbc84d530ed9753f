package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.struc.Molecule;

import javax.swing.Icon;

import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.data.ExtensibleUtilityFactory;
import org.knime.core.data.convert.DataValueAccessMethod;

/**
 * Interface for the MRV DataValue. 
 * 
 */
public interface MrvValue extends DataValue {

	/**
	 * {@link org.knime.core.data.DataValue.UtilityFactory} to this value class.
	 */
	public static final UtilityFactory UTILITY = new MrvUtilityFactory();

	/**
	 * Get the underlying Molecule.
	 * 
	 * @return The molecule.
	 */
	@DataValueAccessMethod(name = "Molecule")
	public Molecule getMolecule();

	/**
	 * Get the molecule mrv value (the string-based molecule representation).
	 * 
	 * @return The Marvin String.
	 */
	public String getMrvValue();

	/**
	 * Utility factory for Marvin values.
	 */
	public static class MrvUtilityFactory extends ExtensibleUtilityFactory {

		private final Icon m_icon;

		private static final MrvValueComparator MRV_COMPARATOR = 
				new MrvValueComparator();

		/**
		 * Creates the factory and loads the icon of Marvin values.
		 */
		protected MrvUtilityFactory() {
			super(MrvValue.class);
			Icon icon = loadIcon(MrvValue.class, "marvin_view.png");
			if (icon == null) {
				m_logger.error("Could not find icon for Marvin values");
				icon = super.getIcon();
			}
			m_icon = icon;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Icon getIcon() {
			return m_icon;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getName() {
			return "Marvin";
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getGroupName() {
			return "Chemistry";
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected DataValueComparator getComparator() {
			return MRV_COMPARATOR;
		}

	}

}
