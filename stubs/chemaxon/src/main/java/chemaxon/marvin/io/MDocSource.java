package chemaxon.marvin.io;

import chemaxon.common.util.MProgressMonitor;
import chemaxon.struc.MDocument;

import java.io.IOException;

/**
 * Stand-in for the library's document source: a sequence of documents (records) that the viewer
 * reads, skips and seeks in. Subclasses supply the records.
 */
public abstract class MDocSource {

	/** @return the next document, or null at the end @throws IOException if it can't be read */
	public abstract MDocument nextDoc() throws IOException;

	/** Releases the source; nothing to release here. @throws IOException on failure */
	public void close() throws IOException {
	}

	/**
	 * @param k record index
	 * @param doc the document read there
	 * @return the record's label
	 */
	public abstract String getDocLabel(int k, MDocument doc);

	/** @return whether there is a record after the skipped one @throws IOException on failure */
	public abstract boolean skipRecord() throws IOException;

	/** @return whether the source can go back */
	public abstract boolean isRewindable();

	/**
	 * @param k record to read next
	 * @param pmon progress monitor, may be null
	 * @throws IOException on failure
	 */
	public abstract void seekRecord(int k, MProgressMonitor pmon) throws IOException;

	/** @param k a record already read, to read next @throws IOException on failure */
	protected abstract void seekVisitedRecord(int k) throws IOException;

	/** @return whether the end of the source is known */
	public abstract boolean isEndReached();

	/** @return the number of records read so far */
	public abstract int getRecordCount();

	/** @return the largest number of records known */
	public abstract int getRecordCountMax();

	/** @return the estimated number of records */
	public abstract int estimateNumRecords();
}
