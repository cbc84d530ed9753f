/*
 * Orders Marvin values by taking each value's molecule and handing both to
 * `MrvCellFactory.compareMolecule`, which by default compares unique SMILES strings
 * lexicographically.
 */
package jp.co.selnevio.cheminfo.marvin.type;

import chemaxon.struc.Molecule;

import org.knime.core.data.DataValue;
import org.knime.core.data.DataValueComparator;
import org.knime.core.node.NodeLogger;

/**
 * The {@link DataValueComparator} for {@link MrvValue}s.
 * 
 */
public final class MrvValueComparator extends DataValueComparator {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MrvValueComparator.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int compareDataValues(final DataValue v1, final DataValue v2) {
		// Both arguments must implement `MrvValue`, or the casts fail.
		final Molecule mol1 = ((MrvValue) v1).getMolecule();
		final Molecule mol2 = ((MrvValue) v2).getMolecule();
		return MrvCellFactory.compareMolecule(mol1, mol2);
	}
}
