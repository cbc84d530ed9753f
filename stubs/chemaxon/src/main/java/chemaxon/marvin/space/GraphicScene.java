package chemaxon.marvin.space;

/**
 * Stand-in for the 3D viewer's scene: which cell of the viewer's grid new molecules go into.
 */
public class GraphicScene {

	/** Index of the active cell, row by row. */
	int m_active;

	GraphicScene() {
	}

	/** @param cell index of the cell (row by row) that takes the next molecules */
	public void setActiveCell(final int cell) {
		m_active = cell;
	}
}
