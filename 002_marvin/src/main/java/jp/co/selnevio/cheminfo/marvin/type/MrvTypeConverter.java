/*
 * Builds converters that make each cell of one column readable as MrvValue, and chooses the
 * conversion strategy once, from the column's DataType. The table-spec overload only looks up the
 * column type and delegates to the DataType overload, which returns an anonymous subclass whose
 * convert handles single cells. Every convert returns the missing cell for null or missing input.
 * Adapter column types are passed through, wrapped, or given an extra MrvValue adapter built with
 * MoleculeFactory and MrvCellFactory. Plain Mrv, Mol, Sdf, Mol2 or Smiles types are wrapped into
 * an adapter cell, and for the four structure formats an Mrv adapter is added to it.
 */
package jp.co.selnevio.cheminfo.marvin.type;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;

import org.knime.chem.types.Mol2AdapterCell;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolAdapterCell;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.SdfAdapterCell;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmilesAdapterCell;
import org.knime.chem.types.SmilesCell;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.AdapterCell;
import org.knime.core.data.AdapterValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellTypeConverter;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RWAdapterValue;

/**
 * Type converter of Mrv Value type.
 * 
 */
public abstract class MrvTypeConverter extends DataCellTypeConverter {

	/**
	 * Column type reported by getOutputType; the branch of createConverter that builds the
	 * converter fixes it, and it does not change afterwards.
	 */
	private final DataType m_outputType;

	/**
	 * Private, so the only instances are the anonymous subclasses created inside createConverter.
	 */
	private MrvTypeConverter(final DataType outputType) {
		// The true flag is the KNIME converter's concurrent-processing switch, so convert may run
		// in parallel; none of the converters below keep mutable state between cells.
		super(true);
		m_outputType = outputType;
	}

	@Override
	public DataType getOutputType() {
		return m_outputType;
	}

	/**
	 * Returns a converter to MrvAdapterCell.
	 * 
	 * @param tableSpec
	 *            Table spec includes input column.
	 * @param columnIndex
	 *            Column index to convert.
	 * @return Mrv cell converter.
	 */
	public static MrvTypeConverter createConverter(
			final DataTableSpec tableSpec, final int columnIndex) {
		// The converter is chosen from the column's declared type, so it must be applied to rows
		// of a table that matches this spec.
		final DataType type = tableSpec.getColumnSpec(columnIndex).getType();
		return createConverter(type);
	}

	/**
	 * Returns a converter to MrvAdapterCell.
	 * 
	 * @param type
	 *            Data type of converter.
	 * @return Mrv cell converter.
	 */
	public static MrvTypeConverter createConverter(final DataType type) {
		// The order of the tests decides the strategy. Adapter types are checked first, and within
		// them an existing Mrv adapter wins, so a column that is already adaptable to MrvValue is
		// never parsed again.
		if (type.isCompatible(AdapterValue.class)) {
			if (type.isAdaptable(MrvValue.class)) {
				// MrvAdapterCell to MrvAdapterCell
				return new MrvTypeConverter(type) 
				{
					@Override
					public DataCell convert(final DataCell source)
							throws Exception 
					{
						if (source == null) 
						{
							return DataType.getMissingCell();
						}
						if (source.isMissing()) 
						{
							return DataType.getMissingCell();
						}
						// The cell already offers MrvValue, so it is returned as is and the output
						// type equals the input type.
						return source;
					}
				};

			} 
			else if (type.isCompatible(MrvValue.class)) 
			{
				// MrvCell to MrvAdapterCell
				return new MrvTypeConverter(MrvAdapterCell.RAW_TYPE) 
				{
					@Override
					public DataCell convert(final DataCell source)
							throws Exception 
					{
						if (source == null) 
						{
							return DataType.getMissingCell();
						}
						if (source.isMissing()) 
						{
							return DataType.getMissingCell();
						}
						// The Mrv cell is wrapped in a new adapter cell, so the output type is the
						// raw MrvAdapterCell type rather than the input type.
						return new MrvAdapterCell(source);
					}
				};
				
			} 
			else if (type.isCompatible(RWAdapterValue.class) && (type.isCompatible(MolValue.class) || type.isCompatible(SdfValue.class) || type.isCompatible(Mol2Value.class) || type.isCompatible(SmilesValue.class))) 
			{
				// RWAdaptaterCell to MrvAdapterCell
				DataType resultType = type.createNewWithAdapter(MrvValue.class);
				// resultType is the input type with MrvValue added, so the column keeps the
				// adapters it already declared.
				return new MrvTypeConverter(resultType) 
				{
					@Override
					public DataCell convert(final DataCell source) throws Exception 
					{
						if (source == null) 
						{
							return DataType.getMissingCell();
						}
						if (source.isMissing()) 
						{
							return DataType.getMissingCell();
						}
						
						// Get adaptable value
						RWAdapterValue adapter = (RWAdapterValue) source;
						
						// The chosen format depends on the captured column type, not on the cell,
						// and is tried in the order Mol, Sdf, Mol2, Smiles. For example, a type
						// compatible with both Mol and Sdf is always parsed from its Mol value.
						// cloneAndAddAdapter returns a cell carrying the new Mrv adapter beside
						// the existing ones.
						if (type.isCompatible(MolValue.class))
						{
							return adapter.cloneAndAddAdapter(MrvCellFactory.create(MoleculeFactory.create(adapter.getAdapter(MolValue.class))), MrvValue.class);
						}
						else if (type.isCompatible(SdfValue.class))
						{
							return adapter.cloneAndAddAdapter(MrvCellFactory.create(MoleculeFactory.create(adapter.getAdapter(SdfValue.class))), MrvValue.class);
						}
						else if (type.isCompatible(Mol2Value.class))
						{
							return adapter.cloneAndAddAdapter(MrvCellFactory.create(MoleculeFactory.create(adapter.getAdapter(Mol2Value.class))), MrvValue.class);
						}
						else if (type.isCompatible(SmilesValue.class))
						{
							return adapter.cloneAndAddAdapter(MrvCellFactory.create(MoleculeFactory.create(adapter.getAdapter(SmilesValue.class))), MrvValue.class);
						}
						else 
						{
							return null;
						}
					}
				};
				
			} 
			else if (type.isAdaptable(SdfValue.class)) 
			{
				// RWAdapterCell to MrvAdapterCell
				return new MrvTypeConverter(DataType.getType(MrvAdapterCell.class, null, type.getValueClasses())) 
				{
					@Override
					public DataCell convert(final DataCell source) throws Exception 
					{
						if (source == null) 
						{
							return DataType.getMissingCell();
						}
						if (source.isMissing()) 
						{
							return DataType.getMissingCell();
						}
						
						// This branch is reached only for types that can be adapted to Sdf but are
						// not RW-adapter structure types. The Sdf text is read through getAdapter,
						// and the new Mrv cell is wrapped together with the source's existing
						// adapters.
						SdfValue sdf = (SdfValue) ((AdapterValue) source).getAdapter(SdfValue.class);
						
						return new MrvAdapterCell(MrvCellFactory.create(MoleculeFactory.create(sdf)), (AdapterValue) source);
					}
				};
				
            } 
			else if (type.isAdaptable(MolValue.class)) 
            {
                // RWAdapterCell to MrvAdapterCell
                return new MrvTypeConverter(DataType.getType(MrvAdapterCell.class, null, type.getValueClasses())) 
                {
                    @Override
                    public DataCell convert(final DataCell source) throws Exception 
                    {
                        if (source == null) 
                        {
                            return DataType.getMissingCell();
                        }
                        if (source.isMissing()) 
                        {
                            return DataType.getMissingCell();
                        }
                        
                        // Reached only when the type is not adaptable to Sdf, since that branch is
                        // tested first; the Mol value is read the same way.
                        MolValue mol = (MolValue) ((AdapterValue) source).getAdapter(MolValue.class);
                        
                        return new MrvAdapterCell(MrvCellFactory.create(MoleculeFactory.create(mol)), (AdapterValue) source);
                    }
                };
                
            } 
			else if (type.isAdaptable(Mol2Value.class)) 
            {
                // RWAdapterCell to MrvAdapterCell
                return new MrvTypeConverter(DataType.getType(MrvAdapterCell.class, null, type.getValueClasses())) 
                {
                    @Override
                    public DataCell convert(final DataCell source) throws Exception 
                    {
                        if (source == null) 
                        {
                            return DataType.getMissingCell();
                        }
                        if (source.isMissing()) 
                        {
                            return DataType.getMissingCell();
                        }
                        
                        // Reached only when neither Sdf nor Mol adapters apply; the Mol2 value
                        // feeds MoleculeFactory.
                        Mol2Value mol2 = (Mol2Value) ((AdapterValue) source).getAdapter(Mol2Value.class);
                        
                        return new MrvAdapterCell(MrvCellFactory.create(MoleculeFactory.create(mol2)), (AdapterValue) source);
                    }
                };
                
            } 
			else if (type.isAdaptable(SmilesValue.class)) 
            {
                // RWAdapterCell to MrvAdapterCell
                return new MrvTypeConverter(DataType.getType(MrvAdapterCell.class, null, type.getValueClasses())) 
                {
                    @Override
                    public DataCell convert(final DataCell source) throws Exception 
                    {
                        if (source == null) 
                        {
                            return DataType.getMissingCell();
                        }
                        if (source.isMissing()) 
                        {
                            return DataType.getMissingCell();
                        }
                        
                        // Last adapter fallback; a type adaptable to none of Mrv, Sdf, Mol, Mol2
                        // or Smiles falls through to the final null.
                        SmilesValue smiles = (SmilesValue) ((AdapterValue) source).getAdapter(SmilesValue.class);
                        
                        return new MrvAdapterCell(MrvCellFactory.create(MoleculeFactory.create(smiles)), (AdapterValue) source);
                    }
                };
                
            }
        } 
		else 
		{
			// Plain types: an Mrv type is tested first, so its cells are wrapped without parsing.
			if (type.isCompatible(MrvValue.class)) 
			{
				// MrvCell to MrvAdapterCell
				return new MrvTypeConverter(MrvAdapterCell.RAW_TYPE) {
					@Override
					public DataCell convert(final DataCell source)
							throws Exception {
						if (source == null) {
							return DataType.getMissingCell();
						}
						if (source.isMissing()) {
							return DataType.getMissingCell();
						}
						return new MrvAdapterCell(source);
					}
				};

			} 
			else if (type.isCompatible(MolValue.class)) 
			{
				// The output type is the Mol adapter type, not MrvAdapterCell, because the result
				// is a Mol adapter cell that also carries an Mrv adapter.
				return new MrvTypeConverter(MolAdapterCell.RAW_TYPE) {
					@Override
					public DataCell convert(final DataCell source)
							throws Exception {
						if (source == null) {
							return DataType.getMissingCell();
						}
						if (source.isMissing()) {
							return DataType.getMissingCell();
						}
						// The cast holds because the type is compatible with MolValue; the Mol
						// text seeds the adapter cell, and the Mrv cell is then parsed from the
						// original source cell.
						MolValue mol = (MolValue) source;
						@SuppressWarnings("unchecked")
						AdapterCell cell = (AdapterCell) MolCellFactory
								.createAdapterCell(mol.getMolValue());
						return cell.cloneAndAddAdapter(MrvCellFactory
								.create(MoleculeFactory
										.create(source, 0)),
								MrvValue.class);
					}
				};

			} 
			else if (type.isCompatible(SdfValue.class)) 
			{
				// Same scheme as the Mol branch, with the Sdf adapter type as the declared output
				// type.
				return new MrvTypeConverter(SdfAdapterCell.RAW_TYPE) 
				{
					@Override
					public DataCell convert(final DataCell source)
							throws Exception {
						if (source == null) {
							return DataType.getMissingCell();
						}
						if (source.isMissing()) {
							return DataType.getMissingCell();
						}
						// The Sdf text builds the base adapter cell, and the Mrv adapter is parsed
						// from the source cell.
						SdfValue sdf = (SdfValue) source;
						@SuppressWarnings("unchecked")
						AdapterCell cell = (AdapterCell) SdfCellFactory
								.createAdapterCell(sdf.getSdfValue());
						return cell.cloneAndAddAdapter(MrvCellFactory
								.create(MoleculeFactory
										.create(source, 0)),
								MrvValue.class);
					}
				};

			} 
			else if (type.isCompatible(Mol2Value.class)) 
			{
				// Same scheme for Mol2, with the Mol2 adapter type as the output type.
				return new MrvTypeConverter(Mol2AdapterCell.RAW_TYPE) {
					@Override
					public DataCell convert(final DataCell source)
							throws Exception {
						if (source == null) {
							return DataType.getMissingCell();
						}
						if (source.isMissing()) {
							return DataType.getMissingCell();
						}
						// The Mol2 text seeds the adapter cell before the Mrv adapter is attached.
						Mol2Value mol2 = (Mol2Value) source;
						@SuppressWarnings("unchecked")
						AdapterCell cell = (AdapterCell) Mol2CellFactory
								.createAdapterCell(mol2.getMol2Value());
						return cell.cloneAndAddAdapter(MrvCellFactory
								.create(MoleculeFactory
										.create(source, 0)),
								MrvValue.class);
					}
				};

			} 
			else if (type.isCompatible(SmilesValue.class)) 
			{
				// Same scheme for Smiles, with the Smiles adapter type as the output type.
				return new MrvTypeConverter(SmilesAdapterCell.RAW_TYPE) {
					@Override
					public DataCell convert(final DataCell source)
							throws Exception {
						if (source == null) {
							return DataType.getMissingCell();
						}
						if (source.isMissing()) {
							return DataType.getMissingCell();
						}
						SmilesValue smiles = (SmilesValue) source;
						// Unlike the other formats, the adapter cell is built directly from a new
						// SmilesCell instead of a factory, so no unchecked cast is needed.
						AdapterCell cell = new SmilesAdapterCell(
								new SmilesCell(smiles.getSmilesValue()));
						return cell.cloneAndAddAdapter(MrvCellFactory
								.create(MoleculeFactory
										.create(source, 0)),
								MrvValue.class);
					}
				};

			}
		}
		// Returned when no branch matches, for example a plain string column, or an adapter type
		// offering none of the listed values; callers must check for null before using the
		// converter.
		return null;
	}
	

}
