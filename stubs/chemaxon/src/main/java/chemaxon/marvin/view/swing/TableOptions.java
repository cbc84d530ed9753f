package chemaxon.marvin.view.swing;

/**
 * Stand-in for the library's viewer table options: the layout (0 automatic: spreadsheet when the
 * records have properties, else matrix; 1 molecule matrix; 2 spreadsheet) and whether a lone
 * record shows its label. The owning viewer is told of each change.
 */
public class TableOptions {

	private final Runnable m_changed;

	private int m_type;

	private boolean m_singleLabel;

	/**
	 * Stand-in plumbing: options of one viewer.
	 *
	 * @param changed run after each change
	 */
	public TableOptions(final Runnable changed) {
		m_changed = changed;
	}

	/** @param type 0 automatic, 1 molecule matrix, 2 spreadsheet */
	public void setViewHandlerType(final int type) {
		m_type = type;
		m_changed.run();
	}

	/** @return 0 automatic, 1 molecule matrix, 2 spreadsheet */
	public int getViewHandlerType() {
		return m_type;
	}

	/** @param shown whether a lone record shows its label */
	public void setSingleCellLabelShown(final boolean shown) {
		m_singleLabel = shown;
		m_changed.run();
	}

	/** @return whether a lone record shows its label */
	public boolean isSingleCellLabelShown() {
		return m_singleLabel;
	}
}
