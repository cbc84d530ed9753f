/*
 * Shows the model's molecules and PDB entries in a MarvinSpace window held in its own JFrame
 * rather than a node view panel. onOpen builds an MSpaceEasy grid sized from the entry count and
 * the multicell flag, loads each entry, then shows the frame on the event thread. The window close
 * button, the replaced Exit menu item and a model change while the window is visible all call
 * closeView. onClose hides, empties and disposes the frame.
 */
package jp.co.selnevio.cheminfo.marvin.marvinspace;

import chemaxon.marvin.space.MSpaceEasy;
import chemaxon.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.knime.core.node.ExternalApplicationNodeView;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.util.ViewUtils;

/**
 * The view for MarvinSpace node.
 * 
 */
final class MarvinSpaceNodeView extends
		ExternalApplicationNodeView<MarvinSpaceNodeModel> {

	private final JFrame frame;

	/**
	 * Routes the window close button to closeView, since the frame itself is set to do nothing on
	 * close.
	 */
	private final WindowListener m_windowListener = new WindowAdapter() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void windowClosing(final WindowEvent e) {
			closeView();
		}
	};

	private static final String PROP_CHANGE_CLOSE = "nodeview_close";

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(MarvinSpaceNodeView.class);

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: <code>MarvinSpaceNodeModel</code>)
	 */
	MarvinSpaceNodeView(final MarvinSpaceNodeModel nodeModel) {
		super(nodeModel);

		frame = new JFrame();
		if (KNIMEConstants.KNIME16X16 != null) {
			frame.setIconImage(KNIMEConstants.KNIME16X16.getImage());
		}
		frame.setSize(800, 750);
		frame.setLocationRelativeTo(null);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(m_windowListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelChanged() {
		// An open window is closed rather than refreshed; the next open reads the model's current
		// entries.
		if (frame.isVisible()) {
			closeView();
		}
	}

	private MSpaceEasy initMSpace(int size, boolean multicell) {
		MSpaceEasy mspace = null;
		try {
			// With no entries, or if any setup step throws, null is returned and onOpen shows
			// nothing.
			if (size > 0) {
				// Multicell mode builds a near-square grid with cols = round(sqrt(size + 1)) and
				// rows = ceil(size / cols). For 5 entries, sqrt(6) ≈ 2.45 gives 2 columns and 3
				// rows. Without multicell, everything goes into a single 1 x 1 cell.
				int cols = multicell ? (int) Math.round(Math.sqrt(size + 1))
						: 1;
				int rows = multicell ? (size % cols == 0 ? size / cols
						: size / cols + 1) : 1;
				mspace = new MSpaceEasy(rows, cols, false);
				mspace.addSelectionPanelAndProgressBar(frame);
				mspace.addMenuBar(frame);
				mspace.addToolBar(frame);
				mspace.addPopupMenu();

				mspace.setSize(600, 600);
				// Runs after addMenuBar so that the menu bar it searches is already on the frame.
				changeExitMenu(frame);
			}
		} catch (Exception e) {
			// Do nothing in case of any kind of error.
		}

		return mspace;
	}

	private void changeExitMenu(JFrame frame) {
		JMenuBar menubar = frame.getRootPane().getJMenuBar();
		boolean foundFileMenu = false;
		final String exitMenuText = "Exit";

		// Searches only the first menu titled File and replaces only its first Exit item. The new
		// item goes in at the same index j, so the menu order is kept.
		for (int i = 0; i < menubar.getMenuCount() && !foundFileMenu; ++i) {
			JMenu menu = menubar.getMenu(i);
			if (menu != null && menu.getText().equals("File")) {
				foundFileMenu = true;
				boolean foundExitMenu = false;
				for (int j = 0; j < menu.getItemCount() && !foundExitMenu; ++j) {
					JMenuItem item = menu.getItem(j);
					if (item != null && item.getText().equals(exitMenuText)) {
						foundExitMenu = true;
						menu.remove(item);

						JMenuItem myExit = new JMenuItem("Exit");
						myExit.setMnemonic(KeyEvent.VK_X);
						myExit.setActionCommand("MyExit");
						myExit.setAccelerator(KeyStroke.getKeyStroke(
								KeyEvent.VK_X, ActionEvent.ALT_MASK));
						// The replacement item closes just this view through closeView and is
						// bound to Alt+X.
						myExit.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								closeView();
							}
						});

						menu.add(myExit, j);
					}
				}
			}
		}
	}

	private void fillCells(MSpaceEasy mspace, List mols, boolean multicell) {
		try {
			if (mols != null) {
				int cellCount = 0;
				for (Object mol : mols) {
					try {
						if (multicell) {
							// In multicell mode each entry goes into the next cell in turn, so
							// entry i lands in cell i even when an earlier entry failed to load.
							mspace.getGraphicScene().setActiveCell(cellCount++);
						}
						if (mol instanceof Molecule) {
							mspace.addMolecule((Molecule) mol);
						} else {
							mspace.readPDB((String) mol);
						}
					} catch (Exception e) {
						LOGGER.warn("Could not show molecule entry: "
								+ e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			// Do nothing in case of any kind of error.
		}
	}

	/**
	 * This closes the window.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
		// Announces the close on the content pane before the frame is torn down.
		frame.getContentPane().firePropertyChange(PROP_CHANGE_CLOSE, 0L, 1L);

		Runnable runner = new Runnable() {
			@Override
			public void run() {
				frame.setVisible(false);
				frame.getContentPane().removeAll();
				frame.dispose();
			}
		};
		// Waits on the event thread so the frame is fully disposed before onClose returns.
		ViewUtils.invokeAndWaitInEDT(runner);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen(final String title) {
		MarvinSpaceNodeModel nodeModel = getNodeModel();
		assert (nodeModel != null);

		MSpaceEasy mspace = initMSpace(nodeModel.getMolecules().size(),
				nodeModel.isMulticell());

		if (mspace != null) {
			frame.setTitle(title);
			fillCells(mspace, nodeModel.getMolecules(), nodeModel
					.isMulticell());

			Runnable runner = new Runnable() {
				@Override
				public void run() {
					// Packing and showing happen on the event thread, after the cells have been
					// filled.
					frame.pack();
					frame.setVisible(true);
					frame.toFront();

				}
			};
			ViewUtils.runOrInvokeLaterInEDT(runner);
		}
	}
}
