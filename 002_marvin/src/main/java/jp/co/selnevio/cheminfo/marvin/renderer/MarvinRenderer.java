/*
 * Draws a chemical structure held in a table cell into a Swing-painted cell. setValue turns the
 * cell into a Molecule through MoleculeFactory and generates 2D coordinates when it has none.
 * paintComponent then fills the cell area, picks a scale according to the autoScale mode and lets
 * the shared MolPrinter draw the molecule. Most other methods pass display options straight to
 * that MolPrinter, so settings persist across every cell this instance paints. A null molecule is
 * drawn as red missing-value text, and the nested Factory obtains renderers from
 * MarvinRendererFactory.
 */
package jp.co.selnevio.cheminfo.marvin.renderer;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.marvin.MolPrinter;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.AbstractPainterDataValueRenderer;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.node.NodeLogger;

/**
 * The constructor and setters are package-private, so only code in this package can create and
 * configure instances; callers elsewhere can only read the settings through the public getters.
 */
public final class MarvinRenderer extends AbstractPainterDataValueRenderer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(MarvinRenderer.class);

	private static final long serialVersionUID = -357435376861774070L;

	/**
	 * One printer per renderer holds every forwarded display option plus the current molecule, and
	 * it is reused for each cell painted.
	 */
	private final MolPrinter printer;

	/**
	 * Molecule from the last setValue call; null covers a missing cell, a null value or a parse
	 * failure, and paintComponent draws all three as missing-value text.
	 */
	private Molecule m_mol;

	/**
	 * Together with DEFAULT_COLUMN_WIDTH this gives a default preferred cell size of 75 wide by 64
	 * high.
	 */
	private static final int DEFAULT_ROW_HEIGHT = 64;

	private static final int DEFAULT_COLUMN_WIDTH = 75;

	private int rowHeight = DEFAULT_ROW_HEIGHT;

	private int columnWidth = DEFAULT_COLUMN_WIDTH;

	/**
	 * paintComponent compares autoScale against these with case-sensitive equals; any other string
	 * falls through to the fixed-scale branch.
	 */
	public static final String AUTO_SCALE_AUTO_S = "Auto";
	public static final String AUTO_SCALE_SHRINK_S = "Shrink";
	public static final String AUTO_SCALE_FIX_S = "Fix";

	private String autoScale = AUTO_SCALE_AUTO_S;

	/**
	 * Used only by the Shrink and Fix modes; Auto ignores it.
	 */
	private static final double DEFAULT_SCALE = 26.4;

	private double scale = DEFAULT_SCALE;

	/**
	 * Font.decode with only a family name yields a plain font of that family at Font.decode's
	 * default size.
	 */
	private static final Font DEFAULT_FONT = Font.decode("SansSerif");

	private Font atomFont = DEFAULT_FONT;

	/** Constructor Initializes Renderer */
	MarvinRenderer() {
		// The printer starts with MolPrinter's own defaults until the package-private setters
		// change them.
		this.printer = new MolPrinter();
	}

	@Override
	// Value of cell
	protected void setValue(final Object value) {
		try {
			if (value != null) {
				// A non-null value that is not a DataCell assigns nothing, so m_mol keeps the
				// molecule of the previous cell.
				if (value instanceof DataCell) {
					final DataCell cell = (DataCell) value;
					if (cell.isMissing()) {
						m_mol = null;
					} else {
						m_mol = MoleculeFactory.create(cell);
						// A dimension of 0 means the molecule has no coordinates; cleaning in 2
						// dimensions computes a layout in place so the printer can position atoms.
						if (m_mol.getDim() == 0) {
							Cleaner.clean(m_mol, 2, null);
						}
					}
				}
			} else {
				LOGGER.warn("Error rendering structure value can not be null");
				m_mol = null;
			}
		} catch (final MolFormatException e) {
			LOGGER.warn("Error while rendering structure", e);
			m_mol = null;
		}
	}

	@Override
	// The real painting function
	protected void paintComponent(final Graphics g) {
		// The superclass paints first, so the fill below is drawn over whatever it produced.
		super.paintComponent(g);
		final Graphics2D g2 = (Graphics2D) g;
		if (m_mol == null) {
			setToolTipText("Missing Value");
			final String missingText = DataType.getMissingCell().toString();
			final FontMetrics fm = g2.getFontMetrics();
			final Rectangle rectText = fm.getStringBounds(missingText, g2).getBounds();
			// Centres the text vertically, e.g. height 64, text height 15 and max ascent 12 give
			// (64 - 15) / 2 + 12 = 24 + 12 = 36 with integer division.
			final int y = (getHeight() - rectText.height) / 2 + fm.getMaxAscent();
			g2.setColor(Color.RED);
			g2.drawString(missingText, 2, y);
			return;
		}
		// Clears the tooltip so a "Missing Value" tip set for an earlier cell does not remain on a
		// cell that has a structure.
		setToolTipText(null);
		// Setting the image properties
		printer.setMol(m_mol);
		// With Java2D's default source-over composite, a fill with alpha 0 changes no pixels, so
		// the superclass background stays visible.
		if (printer.isTransparent()) {
			g2.setColor(new Color(0, 0, 0, 0));
		} else {
			g2.setColor(printer.getBackgroundColor());
		}
		// The same origin-based rectangle covering the whole component is used for the scale fit
		// and for painting.
		final Rectangle r = new Rectangle(getWidth(), getHeight());
		g2.fill(r);
		// Setting the atom font
		g2.setFont(atomFont);
		// Auto takes the largest scale that fits r. Shrink uses the smaller of scale and that
		// maximum: with scale 26.4, a maximum of 18 gives 18 and a maximum of 40 gives 26.4. Fix
		// uses scale even if the drawing then overflows the cell.
		if (autoScale.equals(AUTO_SCALE_AUTO_S)) {
			printer.setScale(printer.maxScale(r));
		} else if (autoScale.equals(AUTO_SCALE_SHRINK_S)) {
			final double maxScale = printer.maxScale(r);
			if (maxScale >= scale) {
				printer.setScale(scale);
			} else {
				printer.setScale(maxScale);
			}
		} else {
			printer.setScale(scale);
		}
		// Painting the image
		printer.paint(g2, r);
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return "Marvin";
	}

	/** {@inheritDoc} */
	@Override
	public Dimension getPreferredSize() {
		// The preferred size comes from the configured width and height only, not from the
		// molecule's extent.
		return new Dimension(columnWidth, rowHeight);
	}

	/**
	 * Changes only what getPreferredSize reports; the drawing itself fits whatever size the
	 * component is given.
	 */
	void setRowheight(final int rowheight) {
		this.rowHeight = rowheight;
	}

	public int getRowheight() {
		return rowHeight;
	}

	void setColumnwidth(final int columnwidth) {
		this.columnWidth = columnwidth;
	}

	public int getColumnwidth() {
		return columnWidth;
	}

	/**
	 * The value is stored as given and matched in paintComponent against the AUTO_SCALE constants.
	 */
	void setAutoScale(final String autoScaleParam) {
		autoScale = autoScaleParam;
	}

	public String getAutoScale() {
		return autoScale;
	}

	/**
	 * Takes effect on the next paint, and only in the Shrink or Fix mode.
	 */
	void setScale(final double scaleParam) {
		scale = scaleParam;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * This and the following accessor pairs keep no state of their own and forward to printer, so
	 * a change applies on the next paint of any cell.
	 */
	void setAtomSymbolsVisible(final boolean visible) {
		printer.setAtomSymbolsVisible(visible);
	}

	public boolean isAtomSymbolsVisible() {
		return printer.isAtomSymbolsVisible();
	}

	void setRendering(final String rendering) {
		printer.setRendering(rendering);
	}

	public String getRendering() {
		return printer.getRendering();
	}

	void setColorScheme(final String colorScheme) {
		printer.setColorScheme(colorScheme);
	}

	public String getColorScheme() {
		return printer.getColorScheme();
	}

	void setSetColoringEnabled(final boolean setColoringEnabled) {
		printer.setSetColoringEnabled(setColoringEnabled);
	}

	public boolean isSetColoringEnabled() {
		return printer.isSetColoringEnabled();
	}

	void setAminoAcidBondColoringEnabled(final boolean aminoAcidBondColoringEnabled) {
		printer.setAminoAcidBondColoringEnabled(aminoAcidBondColoringEnabled);
	}

	public boolean isAminoAcidBondColoringEnabled() {
		return printer.isAminoAcidBondColoringEnabled();
	}

	void setBackgroundColor(final Color backgroundColor) {
		printer.setBackgroundColor(backgroundColor);
	}

	public Color getBackgroundColor() {
		return printer.getBackgroundColor();
	}

	void setTransparent(final boolean transparent) {
		printer.setTransparent(transparent);
	}

	public boolean isTransparent() {
		return printer.isTransparent();
	}

	void setChiralitySupport(final int chiralitySupport) {
		printer.setChiralitySupport(chiralitySupport);
	}

	public int getChiralitySupport() {
		return printer.getChiralitySupport();
	}

	void setEZLabelsVisible(final boolean visible) {
		printer.setEZLabelsVisible(visible);
	}

	public boolean isEZLabelsVisible() {
		return printer.isEZLabelsVisible();
	}

	void setMPLabelsVisible(final boolean visible) {
		printer.setMPLabelsVisible(visible);
	}

	public boolean isMPLabelsVisible() {
		return printer.isMPLabelsVisible();
	}

	void setAbsoluteLabelsVisible(final boolean absLabelsVisible) {
		printer.setAbsoluteLabelsVisible(absLabelsVisible);
	}

	public boolean isAbsoluteLabelsVisible() {
		return printer.isAbsoluteLabelsVisible();
	}

	void setImplicitH(final String implicitHDepletion) {
		printer.setImplicitH(implicitHDepletion);
	}

	public String getImplicitH() {
		return printer.getImplicitH();
	}

	/**
	 * Peptide display is set as a string but read back through the two boolean checks below.
	 */
	void setPeptideDisplay(final String peptideDisplay) {
		printer.setPeptideDisplay(peptideDisplay);
	}

	public boolean isOneLetterPeptideDisplay() {
		return printer.isOneLetterPeptideDisplay();
	}

	public boolean isThreeLetterPeptideDisplay() {
		return printer.isThreeLetterPeptideDisplay();
	}

	void setAtomNumberingType(final int atomNumberingType) {
		printer.setAtomNumberingType(atomNumberingType);
	}

	public int getAtomNumberingType() {
		return printer.getAtomNumberingType();
	}

	void setAtomPropertiesVisible(final boolean visible) {
		printer.setAtomPropertiesVisible(visible);
	}

	public boolean isAtomPropertiesVisible() {
		return printer.isAtomPropertiesVisible();
	}

	void setAtomMappingVisible(final boolean atomMappingVisible) {
		printer.setAtomMappingVisible(atomMappingVisible);
	}

	public boolean isAtomMappingVisible() {
		return printer.isAtomMappingVisible();
	}

	void setGraphInvariantVisible(final boolean visible) {
		printer.setGraphInvariantVisible(visible);
	}

	public boolean isGraphInvariantVisible() {
		return printer.isGraphInvariantVisible();
	}

	void setBondLengthVisible(final boolean bondLengthVisible) {
		printer.setBondLengthVisible(bondLengthVisible);
	}

	public boolean isBondLengthVisible() {
		return printer.isBondLengthVisible();
	}

	void setLonePairsVisible(final boolean visible) {
		printer.setLonePairsVisible(visible);
	}

	public boolean isLonePairsVisible() {
		return printer.isLonePairsVisible();
	}

	void setRgroupsVisible(final boolean visible) {
		printer.setRgroupsVisible(visible);
	}

	public boolean isRgroupsVisible() {
		return printer.isRgroupsVisible();
	}

	void setRLogicVisible(final boolean visible) {
		printer.setRLogicVisible(visible);
	}

	public boolean isRLogicVisible() {
		return printer.isRLogicVisible();
	}

	void setValencePropertyVisible(final boolean visible) {
		printer.setValencePropertyVisible(visible);
	}

	public boolean isValencePropertyVisible() {
		return printer.isValencePropertyVisible();
	}

	void setLigandErrorVisible(final boolean visible) {
		printer.setLigandErrorVisible(visible);
	}

	public boolean isLigandErrorVisible() {
		return printer.isLigandErrorVisible();
	}

	void setAttachmentPointsVisible(final boolean visible) {
		printer.setAttachmentPointsVisible(visible);
	}

	public boolean areAttachmentPointsVisible() {
		return printer.areAttachmentPointsVisible();
	}

	/**
	 * Font.decode also accepts style and size in the string, but getAtomFont returns only the
	 * family, so style and size are not reported back.
	 */
	void setAtomFont(final String atomFontParam) {
		atomFont = Font.decode(atomFontParam);
	}

	public String getAtomFont() {
		return atomFont.getFamily();
	}

	void setAtomSize(final int atomSize) {
		// The coefficient equals 1/28, so atomSize 28 becomes 1.0 and 14 becomes 0.5; getAtomSize
		// returns this scaled value, not the integer passed in.
		final double coefficient = 0.03571428571428571;
		printer.setAtomSize(coefficient * atomSize);
	}

	public double getAtomSize() {
		return printer.getAtomSize();
	}

	void setBondSpacing(final double bondSpacing) {
		printer.setBondSpacing(bondSpacing);
	}

	public double getBondSpacing() {
		return printer.getBondSpacing();
	}

	void setBondHashSpacing(final double bondHashSpacing) {
		printer.setBondHashSpacing(bondHashSpacing);
	}

	public double getBondHashSpacing() {
		return printer.getBondHashSpacing();
	}

	void setWireThickness(final double wireThickness) {
		printer.setWireThickness(wireThickness);
	}

	public double getWireThickness() {
		return printer.getWireThickness();
	}

	void setStickThickness(final double stickThickness) {
		printer.setStickThickness(stickThickness);
	}

	public double getStickThickness() {
		return printer.getStickThickness();
	}

	void setBallRadius(final double ballRadius) {
		printer.setBallRadius(ballRadius);
	}

	public double getBallRadius() {
		return printer.getBallRadius();
	}

	void setBondLength(final double bondLength) {
		printer.setBondLength(bondLength);
	}

	public double getBondLength() {
		return printer.getBondLength();
	}

	/**
	 * Margin has no getter here, so it can be set but not read back through this class.
	 */
	void setMarginInPt(final double marginInPt) {
		printer.setMarginInPt(marginInPt);
	}

	void setLonePairAsLine(final boolean lonePairAsLine) {
		printer.setLonePairAsLine(lonePairAsLine);
	}

	public boolean isLonePairAsLine() {
		return printer.isLonePairAsLine();
	}

	void setChargeWithCircle(final boolean chargeWithCircle) {
		printer.setChargeWithCircle(chargeWithCircle);
	}

	public boolean isChargeWithCircle() {
		return printer.isChargeWithCircle();
	}

	void setDownWedge(final String downWedge) {
		printer.setDownWedge(downWedge);
	}

	public String getDownWedge() {
		return printer.getDownWedge();
	}

	void setAnyBondStyles(final String anyBondStyles) {
		printer.setAnyBondStyles(anyBondStyles);
	}

	public String getAnyBondStyles() {
		return printer.getAnyBondStyles();
	}

	void setCoordinateBondStyle(final String coordinateBondStyle) {
		printer.setCoordinateBondStyle(coordinateBondStyle);
	}

	public String getCoordinateBondStyle() {
		return printer.getCoordinateBondStyle();
	}

	void setCoordinateBondStyleAtMulticenter(final String coordinateBondStyleAtMulticenter) {
		printer.setCoordinateBondStyleAtMulticenter(coordinateBondStyleAtMulticenter);
	}

	public String getCoordinateBondStyleAtMulticenter() {
		return printer.getCoordinateBondStyleAtMulticenter();
	}

	void setValenceErrorVisible(final boolean visible) {
		printer.setValenceErrorVisible(visible);
	}

	public boolean isValenceErrorvisible() {
		return printer.isValenceErrorvisible();
	}

	void setLonePairsAutoCalculated(final boolean autoCalculated) {
		printer.setLonePairsAutoCalculated(autoCalculated);
	}

	public boolean isLonePairsAutoCalculated() {
		return printer.isLonePairsAutoCalculated();
	}

	void setCarbonVisibility(final String carbonVisibility) {
		printer.setCarbonVisibility(carbonVisibility);
	}

	public String getCarbonVisibility() {
		return printer.getCarbonVisibility();
	}

	void setLigandOrderVisibility(final String visibility) {
		printer.setLigandOrderVisibility(visibility);
	}

	public String getLigandOrderVisibility() {
		return printer.getLigandOrderVisibility();
	}

	/**
	 * Display quality and the charge font settings below are write-only through this class.
	 */
	void setDisplayQuality(final int quality) {
		printer.setDisplayQuality(quality);
	}

	void setChargeFont(final String font) {
		printer.setChargeFont(font);
	}

	void setChargeFontSize(final int size) {
		printer.setChargeFontSize(size);
	}

	/**
	 * Factory used by the table framework: it reports the same "Marvin" description and delegates
	 * creation to MarvinRendererFactory.
	 */
	public static final class Factory extends AbstractDataValueRendererFactory {

		/** {@inheritDoc} */
		@Override
		public String getDescription() {
			return "Marvin";
		}

		/** {@inheritDoc} */
		@Override
		public DataValueRenderer createRenderer(final DataColumnSpec colSpec) {
			// The column spec is not consulted, so every column gets a renderer built the same
			// way.
			return MarvinRendererFactory.createRenderer();
		}
	}

}
