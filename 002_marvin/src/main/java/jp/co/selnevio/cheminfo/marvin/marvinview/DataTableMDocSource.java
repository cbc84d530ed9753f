package jp.co.selnevio.cheminfo.marvin.marvinview;

import chemaxon.common.util.MProgressMonitor;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.marvin.io.MDocSource;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import javax.swing.SwingUtilities;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTable;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowIterator;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.CloseableRowIterator;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.ViewUtils;

/**
 * Presents the rows of a KNIME data table as a Marvin document source. Rows are read forward
 * through one iterator and kept in a ring buffer of cache size slots, so only a window of recent
 * rows is held.
 */
final class DataTableMDocSource extends MDocSource {

    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(DataTableMDocSource.class);

    /**
     * Default number of rows held in the cache and default number of rows
     * read ahead at once.
     */
    static final int CACHE_SIZE = 10000;
    static final int CHUNK_SIZE = 1000;

    /**
     * Position of the next document for nextDoc, skipRecord and the seek methods.
     */
    private int m_index;

    private int m_selectedMolIndex;

    private DataTable m_data;

    private RowIterator m_iterator;

    private DataRow[] m_cachedRows;

    /**
     * Number of rows the current iterator has read so far. The cached window is the rows from this
     * value minus the cache size up to this value minus one.
     */
    private int m_rowCountOfInterestInIterator;

    /**
     * Row count known so far. It never shrinks for one table, because cacheNextRow only raises it.
     */
    private int m_rowCountOfInterest;

    private int m_rowCountInIterator;

    private int m_maxRowCount = 0;

    /**
     * True for a buffered table, whose count is known up front. Otherwise it becomes true only
     * once the iterator is exhausted.
     */
    private boolean m_isMaxRowCountFinal = true;

    private int m_chunkSize = CHUNK_SIZE;

    private int m_cacheSize = CACHE_SIZE;

    DataTableMDocSource() {
    }

    DataTableMDocSource(DataTable data) {
        this();

        setDataTable(data);
    }

    /**
     * Sets the data table in the event dispatch thread.
     * 
     * @param data the new data table, may be <code>null</code>
     */
    void setDataTable(final DataTable data) {
        // Blocks until the table is swapped on the event dispatch thread, so the view never sees a
        // half-reset source.
        ViewUtils.invokeAndWaitInEDT(new Runnable() {
            public void run() {
                setDataTableIntern(data);
            }
        });
    }

    private synchronized void setDataTableIntern(final DataTable data) {

        assert SwingUtilities.isEventDispatchThread();

        // Setting the same table again keeps the cache and the read position.
        if (m_data == data) {
            return;
        }
        m_data = data;

        m_cachedRows = null;

        // The old iterator is closed before it is dropped, so the resources it holds are released.
        if (m_iterator instanceof CloseableRowIterator) {
            ((CloseableRowIterator)m_iterator).close();
        }

        m_iterator = null;
        m_index = 0;
        m_rowCountOfInterestInIterator = 0;
        m_rowCountOfInterest = 0;
        m_maxRowCount = 0;
        m_isMaxRowCountFinal = true;

        if (data != null) {
            m_isMaxRowCountFinal = false;

            // A buffered table knows its row count up front. Any other table starts at zero and
            // grows as rows are read.
            if (data instanceof BufferedDataTable) {
                BufferedDataTable bData = (BufferedDataTable)data;
                m_isMaxRowCountFinal = true;
                m_maxRowCount = bData.getRowCount();
                m_rowCountOfInterest = m_maxRowCount;
            }

            int cacheSize = getCacheSize();
            m_cachedRows = new DataRow[cacheSize];
            clearCache();
            // Reads the first row, so a non-empty unbuffered table reports a count of at least
            // one.
            cacheNextRow();
        }
    }

    /**
     * @param index the index of the structure column whose molecules are
     * displayed.
     */
    void setSelectedMolIndex(int index) {
        m_selectedMolIndex = index;
    }

    /**
     * @return the index of the structure column whose molecules are
     * displayed.
     */
    int getSelectedMolIndex() {
        return m_selectedMolIndex;
    }

    /**
     * @return the set data table.
     */
    DataTable getDataTable() {
        return m_data;
    }

    /**
     * @return <code>true</code>, if there is a data table set,
     * <code>false</code> otherwise
     */
    boolean hasData() {
        if (m_data != null) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return the data table spec.
     */
    DataTableSpec getDataTableSpec() {
        return hasData() ? getDataTable().getDataTableSpec() : null;
    }

    /**
     * @return the name of the data table which was lastly propagated, maybe
     * <code>null</code>.
     */
    String getTableName() {
        return hasData() ? getDataTableSpec().getName() : null;
    }

    /**
     * Returns the maximum row count.
     *
     * @return the current maximum row count
     */
    private int getRowCount() {
        return m_rowCountOfInterest;
    }

    /**
     * Returns the {@link RowKey} for the row given by
     *
     * @param row the row
     * @return the {@link RowKey} for the row given by
     */
    RowKey getRowKey(final int row) {
        DataRow result = getRow(row);
        return result.getKey();
    }

    /**
     * Reads the molecule of the given row together with the other cells of
     * the row as properties.
     *
     * @exception IndexOutOfBoundsException if {@link #getSelectedMolIndex}
     * returns a negative number.
     */
    private MDocument readDoc(int row) throws IOException {
        // Returns null when no table is set, when the selected cell is missing, or when the
        // molecule cannot be parsed. A parse failure is logged.
        if (!hasData()) {
            return null;
        }

        if (m_selectedMolIndex < 0) {
            throw new IndexOutOfBoundsException(
                    "Selected mol index must not be < 0: "
                            + m_selectedMolIndex);
        }

        DataRow currentRow = getRow(row);
        DataCell cell = currentRow.getCell(m_selectedMolIndex);
        if (cell.isMissing()) {
            return null;
        }

        Molecule mol;

        try {
            mol = MoleculeFactory.create(cell, 2);
        } catch (MolFormatException e) {
            LOGGER.warn("Record " + row + " : " + e.getMessage(), e);
            return null;
        }

        // Every other non-missing column becomes a molecule property. Other structure columns are
        // converted with convertToSmilingFormat, and a failure there drops only that property.
        for (DataColumnSpec cspec : getDataTableSpec()) {
            String fieldName = cspec.getName();
            int fieldIndex = getDataTableSpec().findColumnIndex(fieldName);
            if (m_selectedMolIndex == fieldIndex) {
                continue;
            }

            cell = currentRow.getCell(fieldIndex);
            if (cell.isMissing()) {
                continue;
            }

            if (StructureColumnUtil.isStructureType(cell.getType())) {
                try {
                    mol.setProperty(fieldName, MFileFormatUtil
                            .convertToSmilingFormat(MoleculeFactory.create(cell,
                                    0))[0]);
                } catch (MolFormatException e) {
                    LOGGER.warn("Record " + row + " : " + e.getMessage(), e);
                } catch (MolExportException e) {
                    LOGGER.warn("Record " + row + " : " + e.getMessage(), e);
                }
            } else {
                mol.setProperty(fieldName, cell.toString());
            }
        }

        MDocument doc = mol.getDocument();
        if (doc == null) {
            doc = new MDocument(mol);
        }

        return doc;
    }

    /**
     * Depending on the data table the value might be true or false. If a
     * buffered data table backs the view, the value is true and false
     * otherwise.
     *
     * @return true if the row count is final and false otherwise
     */
    boolean isRowCountFinal() {
        return m_isMaxRowCountFinal;
    }

    /**
     * @param size the requested cache size
     * @return the actual cache size
     */
    int setCacheSize(int size) {
        // Returning a matching size comes before the range check, and it keeps the cache and the
        // iterator position.
        if (size == getCacheSize()) {
            return size;
        }

        if (size <= 0) {
            throw new IllegalArgumentException(
                    "Size must not be <= 0: " + size);
        }

        // The cache holds at least two chunks. With a chunk of 1000, a request for 500 yields
        // 2000.
        m_cacheSize = Math.max(2 * getChunkSize(), size);
        // A new array restarts reading from the first row.
        m_cachedRows = new DataRow[m_cacheSize];
        clearCache();

        return m_cacheSize;
    }

    private int getCacheSize() {
        return m_cacheSize;
    }

    /**
     * @param newSize the requested chunk size
     * @return the actual chunk size
     */
    int setChunkSize(int newSize) {
        if (newSize <= 0) {
            throw new IllegalArgumentException(
                    "Chunks must not be <= 0: " + newSize);

        }

        // A chunk is at most half the cache, rounded up. A cache of 10000 allows 5000, and a cache
        // of 3 allows 2.
        m_chunkSize = Math.min(newSize, (getCacheSize() + 1) / 2);
        return m_chunkSize;
    }

    private int getChunkSize() {
        return m_chunkSize;
    }

    private synchronized DataRow getRow(final int row) {
        boundRow(row);

        int cacheSize = getCacheSize();
        int oldRowCount = getRowCount();
        // When the count is not final, asking for the last known row forces a read ahead, so more
        // rows become known.
        boolean pushIterator = !isRowCountFinal()
                && row == oldRowCount - 1;

        // row already cached or to be cached
        if (row >= m_rowCountOfInterestInIterator - cacheSize
                && row < m_rowCountOfInterestInIterator
                && !pushIterator) {
            return getRowFromCache(row);
        }

        // cache has to be cleared
        if (row < m_rowCountOfInterestInIterator - cacheSize) {
            clearCache();
        }

        assert row >= m_rowCountOfInterestInIterator - 1;

        // cache next chunk size rows
        boolean mayHaveNext = true;
        boolean wasRowCountFinal = isRowCountFinal();
        // Reads until the row plus one chunk is cached, or the table ends. Row 5000 with a chunk
        // of 1000 reads up to row 6000.
        do {
            mayHaveNext = cacheNextRow();

        } while ((m_rowCountOfInterestInIterator - 1 != row
                + m_chunkSize)
                && mayHaveNext);

        // the iterator before has been okay but until now the max row
        // could have changed -> if it becomes final that fact is
        // lately discovered
        boolean isFinalSwap = !wasRowCountFinal
                && !mayHaveNext;
        // Reaching the end may just have fixed the row count, so the row is checked again against
        // that count.
        if (isFinalSwap) {
            boundRow(row);
        }

        return getRowFromCache(row);
    }

    /** @return <code>true</code> if right next a new row could be added. */
    private boolean cacheNextRow() {
        assert hasData();

        if (m_iterator == null) {
            m_iterator = getNewDataIterator();
        }

        if (!m_iterator.hasNext()) {
            m_isMaxRowCountFinal = true;
            return false;
        }

        DataRow currentRow = m_iterator.next();
        m_rowCountInIterator++;
        // Tracks the largest count ever read, across iterator restarts.
        m_maxRowCount = Math.max(m_maxRowCount, m_rowCountInIterator);

        // Ring slot: with a cache of 10000, row 11500 goes to slot 1500.
        int indexInCache = m_rowCountOfInterestInIterator
                % getCacheSize();
        m_cachedRows[indexInCache] = currentRow;

        m_rowCountOfInterestInIterator++;
        m_rowCountOfInterest = Math.max(m_rowCountOfInterest,
                m_rowCountOfInterestInIterator);

        return true;
    }

    /**
     * @return a new iterator over the data table
     */
    private RowIterator getNewDataIterator() {
        assert hasData();

        if (m_data instanceof BufferedDataTable) {
            // Buffered tables use iteratorFailProve. All other tables use their plain iterator.
            return ((BufferedDataTable)m_data).iteratorFailProve();
        }

        return m_data.iterator();
    }

    /**
     * Restarts the iterator and empties the cache.
     */
    private void clearCache() {
        if (!hasData()) {
            return;
        }

        if (m_iterator instanceof CloseableRowIterator) {
            ((CloseableRowIterator)m_iterator).close();
        }

        m_iterator = getNewDataIterator();

        m_rowCountInIterator = 0;
        m_rowCountOfInterestInIterator = 0;

        Arrays.fill(m_cachedRows, null);
    }

    /**
     * @param row the row index
     * @return the cached row
     */
    private DataRow getRowFromCache(final int row) {
        return m_cachedRows[indexForRow(row)];
    }

    /**
     * @param row the row index
     * @return the position of the row in the cache
     */
    private int indexForRow(final int row) {
        int cacheSize = getCacheSize();
        assert row >= m_rowCountOfInterestInIterator - cacheSize
                && row < m_rowCountOfInterestInIterator : "Row"
                + " is not cached";
        // Valid only inside the window asserted above. Outside it, the slot holds another row or
        // null.
        int indexInCache = row % cacheSize;
        return indexInCache;
    }

    /**
     * Checks if the row index is bound to the row count.
     *
     * @param rowIndex the row index which will be check
     */
    private void boundRow(final int rowIndex) {
        if (rowIndex < 0) {
            throw new IndexOutOfBoundsException(
                    "Row index must not be < 0: " + rowIndex);
        }

        // An unbuffered table is only checked against a final count. Until then, any index not
        // below zero passes.
        if (isRowCountFinal() && rowIndex >= getRowCount()) {
            throw new IndexOutOfBoundsException("Row index "
                    + rowIndex + " invalid: " + rowIndex
                    + " >= " + m_maxRowCount);
        }
    }

    /**
     * @param keySet the row keys to look up
     * @return the indexes of the rows with the given keys
     */
    int[] getRowKeyIndexes(final Set<RowKey> keySet) {
        if (keySet == null) {
            throw new IllegalArgumentException(
                    "Key set must not be null.");
        }

        if (keySet.isEmpty()) {
            return new int[0];
        }

        // The whole table is scanned in row order. The result is in table order, and keys that are
        // not found simply shorten the array.
        int[] indexes = new int[keySet.size()];

        int index = 0;
        int counter = 0;
        RowIterator it = m_data.iterator();
        while (it.hasNext()) {
            DataRow row = it.next();
            RowKey currentRowKey = row.getKey();
            if (keySet.contains(currentRowKey)) {
                indexes[counter++] = index;
                // Stops early once every key in the set has been found.
                if (counter >= indexes.length) {
                    if (it instanceof CloseableRowIterator) {
                        ((CloseableRowIterator)it).close();
                    }
                    break;
                }
            }

            index++;
        }

        return Arrays.copyOf(indexes, counter);
    }

    @Override
    public MDocument nextDoc() throws IOException {
        // A missing or unparsable cell also yields null, as described for readDoc.
        return m_index >= getRowCount() ? null : readDoc(m_index++);
    }

    @Override
    public void close() throws IOException {
        super.close();

        clearCache();
        if (m_iterator instanceof CloseableRowIterator) {
            ((CloseableRowIterator)m_iterator).close();
        }
        m_iterator = null;
    }

    @Override
    public String getDocLabel(final int k, final MDocument doc) {
        return k >= getRowCount() ? null : getRowKey(k).getString();
    }

    @Override
    public boolean skipRecord() throws IOException {
        // Returns whether the position is still on a row after advancing. The position never
        // passes the row count.
        if (m_index < getRowCount()) {
            m_index++;
        }
        if (m_index < getRowCount()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void seekRecord(final int k, final MProgressMonitor pmon)
            throws EOFException, IOException {
        // Not range-checked. An index at or past the count makes nextDoc return null.
        m_index = k;
    }

    @Override
    protected void seekVisitedRecord(final int k) throws IOException {
        m_index = k;
    }

    @Override
    public boolean isEndReached() {
        return isRowCountFinal();
    }

    @Override
    public int getRecordCount() {
        // The number of records read or skipped so far, which is the current position.
        return m_index;
    }

    @Override
    public int getRecordCountMax() {
        return getRowCount();
    }

    @Override
    public int estimateNumRecords() {
        return getRowCount();
    }
}
