package chemaxon.marvin;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;

import javax.vecmath.Point2d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.renderer.AtomContainerRenderer;
import org.openscience.cdk.renderer.RendererModel;
import org.openscience.cdk.renderer.SymbolVisibility;
import org.openscience.cdk.renderer.color.CDK2DAtomColors;
import org.openscience.cdk.renderer.color.UniColor;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.IGenerator;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;

/**
 * Stand-in for the library's structure renderer; a plain stand-in of a GUI component. It paints a
 * molecule into a rectangle of a Graphics2D with CDK's standard 2D generator and AWT draw
 * visitor, centred, at a scale in pixels per coordinate unit. {@link #setMol(Molecule)} works on
 * a copy: a molecule without coordinates is laid out with {@link Cleaner}, a 3D one is drawn by
 * its x/y. Display options are kept as fields; these are applied: background and transparency,
 * colour scheme ("mono" one colour, else element colours), atom symbols, carbon visibility
 * ("on", "off", "inChain") and implicit H ("all", "heteroterm", "hetero", "off"), atom numbers
 * (or else atom map numbers) as annotations, atom size (font size as a fraction of the bond
 * length, font family from the Graphics2D), bond and hash spacing (fractions of the bond
 * length), wire thickness (stroke, 0.064 = CDK's usual), bond length (pixels at zoom 1) and
 * margin (pixels, for {@link #maxScale(Rectangle)}). The others are plain state.
 */
public class MolPrinter {

	/** Shows no atom symbol at all. */
	private static final SymbolVisibility NONE = new SymbolVisibility() {
		@Override
		public boolean visible(final IAtom atom, final List<IBond> bonds, final RendererModel model) {
			return false;
		}
	};

	/** The copy that is drawn, with 2D coordinates; null draws nothing. */
	private IAtomContainer m_ac;

	private double m_scale = 26.4, m_atomSize = .4, m_bondSpacing = .18, m_hashSpacing = .15,
			m_wireThickness = .064, m_stickThickness = .1, m_ballRadius = .5, m_bondLength = 28, m_margin = 10;

	private Color m_bg = Color.WHITE;

	private boolean m_transparent, m_atomSymbols = true, m_setColoring = true, m_aaBondColoring = true, m_ez,
			m_mp, m_abs, m_atomProps = true, m_atomMapping = true, m_graphInv, m_bondLen, m_lonePairs,
			m_rgroups = true, m_rlogic, m_valenceProp = true, m_ligandError = true, m_attachPoints = true,
			m_lonePairAsLine, m_chargeCircle, m_valenceError = true, m_lonePairsAuto = true;

	private String m_rendering = "Wireframe", m_colorScheme = "cpk", m_implicitH = "heteroterm",
			m_peptide = "3-letter", m_downWedge = "mdl", m_anyBond = "Auto", m_coordBond = "arrow",
			m_coordBondMulti = "hashed", m_carbon = "inChain", m_ligandOrder = "showOnlyWithDefinition",
			m_chargeFont = "SansSerif";

	private int m_chirality, m_atomNumbering, m_quality = 1, m_chargeFontSize;

	/**
	 * @param mol the molecule to draw (copied; null draws nothing). A structure that can't be laid
	 *        out is not drawn.
	 */
	public void setMol(final Molecule mol) {
		m_ac = null;
		if (mol == null) {
			return;
		}
		final Molecule c = mol.clone();
		if (c.getDim() == 0 && c.getAtomCount() > 0) {
			try {
				// a reaction is laid out as one molecule, its components side by side
				Cleaner.clean(new Molecule(c.cdk()), 2, null);
			} catch (final IllegalArgumentException e) {
				return;
			}
		}
		for (final IAtom a : c.cdk().atoms()) {
			if (a.getPoint2d() == null) {
				a.setPoint2d(a.getPoint3d() == null ? new Point2d() : new Point2d(a.getPoint3d().x, a.getPoint3d().y));
			}
		}
		m_ac = c.cdk();
	}

	/**
	 * @param r a rectangle
	 * @return the largest scale (pixels per coordinate unit) at which the molecule, with one bond
	 *         length of room for labels and the margin on each side, fits the rectangle
	 */
	public double maxScale(final Rectangle r) {
		if (m_ac == null || m_ac.isEmpty()) {
			return m_scale;
		}
		double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
		for (final IAtom a : m_ac.atoms()) {
			x0 = Math.min(x0, a.getPoint2d().x);
			x1 = Math.max(x1, a.getPoint2d().x);
			y0 = Math.min(y0, a.getPoint2d().y);
			y1 = Math.max(y1, a.getPoint2d().y);
		}
		final double pad = avgBond() > 0 ? avgBond() : 1.5, m = Math.min(m_margin, Math.min(r.width, r.height) / 6.0);
		return Math.max(.01, Math.min((r.width - 2 * m) / (x1 - x0 + pad), (r.height - 2 * m) / (y1 - y0 + pad)));
	}

	/** @return the average bond length of the copy, 0 without bonds */
	private double avgBond() {
		double sum = 0;
		for (final IBond b : m_ac.bonds()) {
			sum += b.getBegin().getPoint2d().distance(b.getEnd().getPoint2d());
		}
		return m_ac.getBondCount() == 0 ? 0 : sum / m_ac.getBondCount();
	}

	/**
	 * Fills the rectangle with the background colour (unless transparent) and draws the molecule
	 * centred in it at the current scale, clipped to it. A structure CDK can't draw is left out.
	 *
	 * @param g where to draw
	 * @param r the rectangle
	 */
	public void paint(final Graphics2D g, final Rectangle r) {
		if (!m_transparent) {
			g.setColor(m_bg);
			g.fill(r);
		}
		if (m_ac == null || m_ac.isEmpty()) {
			return;
		}
		final IAtomContainer ac;
		try {
			ac = m_ac.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		for (final IAtom a : ac.atoms()) {
			final Integer map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
			if (m_atomNumbering != 0) {
				a.setProperty(StandardGenerator.ANNOTATION_LABEL, String.valueOf(a.getIndex() + 1));
			} else if (m_atomMapping && map != null && map > 0) {
				a.setProperty(StandardGenerator.ANNOTATION_LABEL, map.toString());
			}
			if ("off".equals(m_implicitH) || "hetero".equals(m_implicitH) && Integer.valueOf(6).equals(a.getAtomicNumber())) {
				a.setImplicitHydrogenCount(0);
			}
		}
		final Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clip(r);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// font size at zoom 1 relative to the bond length there (CDK's own scale without bonds: 1.5 units)
			final Font font = new Font(g.getFont().getFamily(), Font.PLAIN, 12).deriveFont((float) (m_atomSize
					* (avgBond() > 0 ? m_bondLength : 1.5 * AtomContainerRenderer.DEFAULT_SCALE)));
			final AtomContainerRenderer ren = new AtomContainerRenderer(
					List.<IGenerator<IAtomContainer>>of(new BasicSceneGenerator(), new StandardGenerator(font)),
					new AWTFontManager());
			final RendererModel model = ren.getRenderer2DModel();
			final boolean dark = m_bg.getRed() * .3 + m_bg.getGreen() * .59 + m_bg.getBlue() * .11 < 128;
			model.set(BasicSceneGenerator.BondLength.class, m_bondLength);
			model.set(StandardGenerator.AtomColor.class,
					"mono".equals(m_colorScheme) ? new UniColor(dark ? Color.WHITE : Color.BLACK) : new CDK2DAtomColors());
			model.set(StandardGenerator.Visibility.class, !m_atomSymbols ? NONE
					: "on".equals(m_carbon) || "all".equals(m_implicitH) ? SymbolVisibility.all()
							: "heteroterm".equals(m_implicitH) && !"off".equals(m_carbon) ? SymbolVisibility.iupacRecommendations()
									: SymbolVisibility.iupacRecommendationsWithoutTerminalCarbon());
			model.set(StandardGenerator.StrokeRatio.class, m_wireThickness / .064);
			model.set(StandardGenerator.BondSeparation.class, m_bondSpacing);
			model.set(StandardGenerator.HashSpacing.class, m_hashSpacing * m_bondLength);
			ren.setup(ac, r);
			ren.setZoom(m_scale / model.get(BasicSceneGenerator.Scale.class));
			ren.paint(ac, new AWTDrawVisitor(g2));
		} catch (final RuntimeException e) {
			// CDK can't draw this structure: the rectangle stays empty
		} finally {
			g2.dispose();
		}
	}

	/** @param scale pixels per coordinate unit */
	public void setScale(final double scale) {
		m_scale = scale;
	}

	/** @return whether the background is left unpainted */
	public boolean isTransparent() {
		return m_transparent;
	}

	/** @param transparent whether the background is left unpainted */
	public void setTransparent(final boolean transparent) {
		m_transparent = transparent;
	}

	/** @return the background colour */
	public Color getBackgroundColor() {
		return m_bg;
	}

	/** @param c the background colour */
	public void setBackgroundColor(final Color c) {
		m_bg = c;
	}

	// Display options: each getter returns what its setter was given (see the class comment).

	public boolean isAtomSymbolsVisible() { return m_atomSymbols; }
	public void setAtomSymbolsVisible(final boolean v) { m_atomSymbols = v; }
	public String getRendering() { return m_rendering; }
	public void setRendering(final String v) { m_rendering = v; }
	public String getColorScheme() { return m_colorScheme; }
	public void setColorScheme(final String v) { m_colorScheme = v; }
	public boolean isSetColoringEnabled() { return m_setColoring; }
	public void setSetColoringEnabled(final boolean v) { m_setColoring = v; }
	public boolean isAminoAcidBondColoringEnabled() { return m_aaBondColoring; }
	public void setAminoAcidBondColoringEnabled(final boolean v) { m_aaBondColoring = v; }
	public int getChiralitySupport() { return m_chirality; }
	public void setChiralitySupport(final int v) { m_chirality = v; }
	public boolean isEZLabelsVisible() { return m_ez; }
	public void setEZLabelsVisible(final boolean v) { m_ez = v; }
	public boolean isMPLabelsVisible() { return m_mp; }
	public void setMPLabelsVisible(final boolean v) { m_mp = v; }
	public boolean isAbsoluteLabelsVisible() { return m_abs; }
	public void setAbsoluteLabelsVisible(final boolean v) { m_abs = v; }
	public String getImplicitH() { return m_implicitH; }
	public void setImplicitH(final String v) { m_implicitH = v; }
	public void setPeptideDisplay(final String v) { m_peptide = v; }
	public boolean isOneLetterPeptideDisplay() { return "1-letter".equals(m_peptide); }
	public boolean isThreeLetterPeptideDisplay() { return "3-letter".equals(m_peptide); }
	public int getAtomNumberingType() { return m_atomNumbering; }
	public void setAtomNumberingType(final int v) { m_atomNumbering = v; }
	public boolean isAtomPropertiesVisible() { return m_atomProps; }
	public void setAtomPropertiesVisible(final boolean v) { m_atomProps = v; }
	public boolean isAtomMappingVisible() { return m_atomMapping; }
	public void setAtomMappingVisible(final boolean v) { m_atomMapping = v; }
	public boolean isGraphInvariantVisible() { return m_graphInv; }
	public void setGraphInvariantVisible(final boolean v) { m_graphInv = v; }
	public boolean isBondLengthVisible() { return m_bondLen; }
	public void setBondLengthVisible(final boolean v) { m_bondLen = v; }
	public boolean isLonePairsVisible() { return m_lonePairs; }
	public void setLonePairsVisible(final boolean v) { m_lonePairs = v; }
	public boolean isRgroupsVisible() { return m_rgroups; }
	public void setRgroupsVisible(final boolean v) { m_rgroups = v; }
	public boolean isRLogicVisible() { return m_rlogic; }
	public void setRLogicVisible(final boolean v) { m_rlogic = v; }
	public boolean isValencePropertyVisible() { return m_valenceProp; }
	public void setValencePropertyVisible(final boolean v) { m_valenceProp = v; }
	public boolean isLigandErrorVisible() { return m_ligandError; }
	public void setLigandErrorVisible(final boolean v) { m_ligandError = v; }
	public boolean areAttachmentPointsVisible() { return m_attachPoints; }
	public void setAttachmentPointsVisible(final boolean v) { m_attachPoints = v; }
	public double getAtomSize() { return m_atomSize; }
	public void setAtomSize(final double v) { m_atomSize = v; }
	public double getBondSpacing() { return m_bondSpacing; }
	public void setBondSpacing(final double v) { m_bondSpacing = v; }
	public double getBondHashSpacing() { return m_hashSpacing; }
	public void setBondHashSpacing(final double v) { m_hashSpacing = v; }
	public double getWireThickness() { return m_wireThickness; }
	public void setWireThickness(final double v) { m_wireThickness = v; }
	public double getStickThickness() { return m_stickThickness; }
	public void setStickThickness(final double v) { m_stickThickness = v; }
	public double getBallRadius() { return m_ballRadius; }
	public void setBallRadius(final double v) { m_ballRadius = v; }
	public double getBondLength() { return m_bondLength; }
	public void setBondLength(final double v) { m_bondLength = v; }
	public void setMarginInPt(final double v) { m_margin = v; }
	public boolean isLonePairAsLine() { return m_lonePairAsLine; }
	public void setLonePairAsLine(final boolean v) { m_lonePairAsLine = v; }
	public boolean isChargeWithCircle() { return m_chargeCircle; }
	public void setChargeWithCircle(final boolean v) { m_chargeCircle = v; }
	public String getDownWedge() { return m_downWedge; }
	public void setDownWedge(final String v) { m_downWedge = v; }
	public String getAnyBondStyles() { return m_anyBond; }
	public void setAnyBondStyles(final String v) { m_anyBond = v; }
	public String getCoordinateBondStyle() { return m_coordBond; }
	public void setCoordinateBondStyle(final String v) { m_coordBond = v; }
	public String getCoordinateBondStyleAtMulticenter() { return m_coordBondMulti; }
	public void setCoordinateBondStyleAtMulticenter(final String v) { m_coordBondMulti = v; }
	public boolean isValenceErrorvisible() { return m_valenceError; }
	public void setValenceErrorVisible(final boolean v) { m_valenceError = v; }
	public boolean isLonePairsAutoCalculated() { return m_lonePairsAuto; }
	public void setLonePairsAutoCalculated(final boolean v) { m_lonePairsAuto = v; }
	public String getCarbonVisibility() { return m_carbon; }
	public void setCarbonVisibility(final String v) { m_carbon = v; }
	public String getLigandOrderVisibility() { return m_ligandOrder; }
	public void setLigandOrderVisibility(final String v) { m_ligandOrder = v; }
	public void setDisplayQuality(final int v) { m_quality = v; }
	public void setChargeFont(final String v) { m_chargeFont = v; }
	public void setChargeFontSize(final int v) { m_chargeFontSize = v; }
}
