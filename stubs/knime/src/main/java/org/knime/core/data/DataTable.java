package org.knime.core.data;

/** Stand-in for KNIME's DataTable: a spec and rows to iterate. */
public interface DataTable extends Iterable<DataRow> {

	DataTableSpec getDataTableSpec();

	@Override
	RowIterator iterator();
}
