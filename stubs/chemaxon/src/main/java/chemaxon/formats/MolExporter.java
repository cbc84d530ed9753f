package chemaxon.formats;

import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;
import chemaxon.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.io.Mol2Writer;
import org.openscience.cdk.io.PDBWriter;
import org.openscience.cdk.isomorphism.matchers.IRGroup;
import org.openscience.cdk.isomorphism.matchers.IRGroupList;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smarts.SmartsFragmentExtractor;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.tools.manipulator.ReactionManipulator;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * Stand-in for the library's structure writer: a molecule to text or bytes in a named format,
 * and a writer of a structure file record by record. Writing goes to CDK (SMILES with options
 * "u" unique and "0" no stereo, SMARTS, molfile, SDF with data fields, rxnfile, InChI, Mol2, PDB,
 * pictures through CDK depiction with options "w&lt;px&gt;", "h&lt;px&gt;"); MRV, CML and CSV
 * (SMILES, then the fields named by options "f&lt;name&gt;") are written here (option "A" of CML:
 * atom arrays; an {@link RgMolecule}'s R-group definitions in MRV). Several molecules written to one picture file make one picture of them all. Formats no served library writes (CDX, SKC,
 * EMF ...) fail with {@link MolExportException}.
 */
public class MolExporter {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private final String m_fmt, m_opts, m_file;

	private final Charset m_cs;

	/** Whether each record goes to a file of its own. */
	private final boolean m_multi;

	/** The molecules of a one-file picture, drawn at close. */
	private final List<Molecule> m_pics = new ArrayList<>();

	private OutputStream m_out;

	private int m_count;

	private boolean m_closed;

	/**
	 * Opens a structure file for writing.
	 *
	 * @param file file name
	 * @param fmt format name, optionally with ":options"
	 * @param flags output flags: with bit 2 set, each record goes to a file of its own, named
	 *        with its number before the extension (out1.png, out2.png ...); other bits are
	 *        ignored here
	 * @param unused further option (ignored here)
	 * @param encoding character set of text formats, or null for UTF-8
	 * @throws IOException if the file can't be opened or the format is unknown
	 */
	public MolExporter(final String file, final String fmt, final int flags, final String unused,
			final String encoding) throws IOException {
		this(null, file, fmt, (flags & 2) != 0, encoding);
	}

	/**
	 * Writes structures to a stream.
	 *
	 * @param out the stream, closed by {@link #close()}
	 * @param fmt format name, optionally with ":options"
	 * @param flag further option (ignored here)
	 * @param unused further option (ignored here)
	 * @param encoding character set of text formats, or null for UTF-8
	 * @throws IOException if the stream can't be written or the format is unknown
	 */
	public MolExporter(final OutputStream out, final String fmt, final boolean flag, final String unused,
			final String encoding) throws IOException {
		this(out, null, fmt, false, encoding);
	}

	private MolExporter(final OutputStream out, final String file, final String fmt, final boolean multi,
			final String encoding) throws IOException {
		final MFileFormat f = MFileFormatUtil.getFormat(fmt);
		if (f == null) {
			throw new MolExportException("Unknown structure format: " + fmt, null);
		}
		m_fmt = f.getName();
		m_opts = fmt.indexOf(':') < 0 ? "" : fmt.substring(fmt.indexOf(':') + 1);
		m_cs = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		m_file = file;
		m_multi = multi;
		if (!multi) {
			m_out = out != null ? out : new FileOutputStream(file);
			begin();
		}
	}

	/**
	 * Writing is single-threaded here, so the count changes nothing.
	 *
	 * @param n number of writing threads (0: as many as processors)
	 */
	public void setThreadCount(final int n) {
	}

	/**
	 * Appends a molecule (to a picture of all molecules, for a one-file picture format).
	 *
	 * @param mol the molecule
	 * @throws IOException if it can't be written
	 */
	public void write(final Molecule mol) throws IOException {
		if (m_multi) {
			final int dot = m_file.lastIndexOf('.');
			final String name = dot > Math.max(m_file.lastIndexOf('/'), m_file.lastIndexOf('\\'))
					? m_file.substring(0, dot) + ++m_count + m_file.substring(dot) : m_file + ++m_count;
			m_out = new FileOutputStream(name);
			begin();
		}
		final boolean pic = (MFileFormatUtil.getFormat(m_fmt).m_flags & MFileFormat.PIC) != 0;
		if (pic && !m_multi) {
			m_pics.add(mol);
			return;
		}
		final Object o;
		try {
			o = isXml(m_fmt) ? body(mol, m_fmt.equals("mrv"), m_opts.contains("A"))
					: m_fmt.equals("csv") ? csv(mol) : pic ? picture(List.of(mol), m_fmt, m_opts) : export(mol, m_fmt, m_opts);
		} catch (final MolExportException e) {
			throw e;
		} catch (final Exception e) {
			throw new MolExportException("Can't write " + m_fmt + ": " + e.getMessage(), e);
		}
		m_out.write(o instanceof byte[] ? (byte[]) o
				: (o + (m_fmt.equals("smiles") || m_fmt.equals("smarts") || m_fmt.equals("inchi") ? "\n" : ""))
						.getBytes(m_cs));
		if (m_multi) {
			end();
		}
	}

	/** @throws IOException if the file can't be written */
	public void flush() throws IOException {
		if (m_out != null) {
			m_out.flush();
		}
	}

	/** Ends and closes the file; later calls do nothing. @throws IOException on failure */
	public void close() throws IOException {
		if (!m_closed) {
			m_closed = true;
			if (!m_multi) {
				end();
			}
		}
	}

	/** Starts a file: the XML document or the CSV header line. */
	private void begin() throws IOException {
		if (isXml(m_fmt)) {
			m_out.write((XML.replace("UTF-8", m_cs.name()) + root(m_fmt) + "\n").getBytes(m_cs));
		} else if (m_fmt.equals("csv")) {
			final StringBuilder b = new StringBuilder("SMILES");
			for (final String field : csvFields()) {
				b.append(',').append(csvValue(field));
			}
			m_out.write(b.append('\n').toString().getBytes(m_cs));
		}
	}

	/** Ends and closes a file: the XML document end, or the picture of all molecules. */
	private void end() throws IOException {
		try (OutputStream out = m_out) {
			if (isXml(m_fmt)) {
				out.write("</cml>\n".getBytes(m_cs));
			} else if (!m_pics.isEmpty()) {
				final Object o = picture(m_pics, m_fmt, m_opts);
				out.write(o instanceof byte[] ? (byte[]) o : o.toString().getBytes(m_cs));
			}
		} catch (final MolExportException e) {
			throw e;
		} catch (final Exception e) {
			throw new MolExportException("Can't write " + m_fmt + ": " + e.getMessage(), e);
		}
	}

	/** @return the fields of a CSV file: the options "f&lt;name&gt;" in order */
	private List<String> csvFields() {
		final List<String> r = new ArrayList<>();
		for (final String o : m_opts.split(",")) {
			if (o.startsWith("f") && o.length() > 1) {
				r.add(o.substring(1));
			}
		}
		return r;
	}

	/** @return a CSV line: the SMILES, then the value of each field (empty if the molecule has none) */
	private String csv(final Molecule mol) throws MolExportException {
		final StringBuilder b = new StringBuilder(mol.isEmpty() ? "" : csvValue((String) export(mol, "smiles", "")));
		for (final String field : csvFields()) {
			final Object v = mol.properties().get(field);
			b.append(',').append(v == null ? "" : csvValue(v.toString()));
		}
		return b.append('\n').toString();
	}

	private static String csvValue(final String v) {
		return v.matches("(?s).*[,\"\r\n].*") ? '"' + v.replace("\"", "\"\"") + '"' : v;
	}

	/**
	 * @param mol a molecule
	 * @param fmt a text format name, optionally with ":options"
	 * @return the molecule as text
	 * @throws IOException if it can't be written in this format, or the format is binary
	 */
	public static String exportToFormat(final Molecule mol, final String fmt) throws IOException {
		final Object o = exportToObject(mol, fmt);
		if (o instanceof byte[]) {
			throw new MolExportException(fmt + " is a binary format; it has no text form", null);
		}
		return (String) o;
	}

	/**
	 * @param mol a molecule
	 * @param fmt format name, optionally with ":options"
	 * @return the molecule in that format as bytes (text formats in UTF-8)
	 * @throws IOException if it can't be written in this format
	 */
	public static byte[] exportToBinFormat(final Molecule mol, final String fmt) throws IOException {
		final Object o = exportToObject(mol, fmt);
		return o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @param mol a molecule
	 * @param fmt format name, optionally with ":options"
	 * @return a String for text formats and SVG, a byte[] for other pictures
	 * @throws IOException if it can't be written in this format
	 */
	public static Object exportToObject(final Molecule mol, final String fmt) throws IOException {
		final MFileFormat f = MFileFormatUtil.getFormat(fmt);
		if (f == null) {
			throw new MolExportException("Unknown structure format: " + fmt, null);
		}
		return export(mol, f.getName(), fmt.indexOf(':') < 0 ? "" : fmt.substring(fmt.indexOf(':') + 1));
	}

	/** Writes a molecule in a format (lower-case name) with options. */
	static Object export(final Molecule mol, final String fmt, final String opts) throws MolExportException {
		final IAtomContainer ac = mol.cdk();
		try {
			switch (fmt) {
			case "smiles":
				int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols;
				flavor = opts.contains("0") ? flavor & ~SmiFlavor.Stereo : flavor;
				if (opts.contains("u")) {
					final IAtomContainer c = ac.clone();
					new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
					return new SmilesGenerator(flavor | SmiFlavor.Canonical).create(c);
				}
				final SmilesGenerator sg = new SmilesGenerator(flavor | SmiFlavor.AtomAtomMap);
				return mol instanceof RxnMolecule ? sg.create(((RxnMolecule) mol).reaction()) : sg.create(ac);
			case "smarts":
				if (ac instanceof QueryAtomContainer) {
					return Smarts.generate(ac);
				}
				final SmartsFragmentExtractor sfe = new SmartsFragmentExtractor(ac);
				sfe.setMode(SmartsFragmentExtractor.MODE_EXACT);
				return sfe.generate(IntStream.range(0, ac.getAtomCount()).toArray());
			case "mol":
			case "sdf":
				wedges(mol);
				final StringWriter sw = new StringWriter();
				try (IChemObjectWriter w = ac.getAtomCount() > 999 ? new MDLV3000Writer(sw) : new MDLV2000Writer(sw)) {
					w.write(ac);
				}
				if (fmt.equals("sdf")) {
					for (int i = 0; i < mol.getPropertyCount(); i++) {
						final String key = mol.getPropertyKey(i);
						sw.append("> <").append(key).append(">\n").append(mol.properties().get(key).toString())
								.append("\n\n");
					}
					sw.append("$$$$\n");
				}
				return sw.toString();
			case "rxn":
				if (!(mol instanceof RxnMolecule)) {
					throw new MolExportException("Not a reaction: can't write an rxnfile", null);
				}
				wedges(mol);
				final StringWriter rw = new StringWriter();
				try (MDLRXNWriter w = new MDLRXNWriter(rw)) {
					w.write(((RxnMolecule) mol).reaction());
				}
				return rw.toString();
			case "mrv":
			case "cml":
				return XML + root(fmt) + "\n" + body(mol, fmt.equals("mrv"), opts.contains("A")) + "</cml>\n";
			case "inchi":
				final InChIGenerator ig = InChIGeneratorFactory.getInstance().getInChIGenerator(ac);
				if (ig.getStatus() == InchiStatus.ERROR) {
					throw new MolExportException("Can't make an InChI: " + ig.getMessage(), null);
				}
				return ig.getInchi();
			case "mol2":
				final StringWriter mw = new StringWriter();
				try (Mol2Writer w = new Mol2Writer(mw)) {
					w.write(ac);
				}
				return mw.toString();
			case "pdb":
				IAtomContainer c = ac;
				if (mol.getDim() != 3) {
					c = ac.clone();
					for (final IAtom a : c.atoms()) {
						final Point2d p = a.getPoint2d();
						a.setPoint3d(p == null ? new Point3d() : new Point3d(p.x, p.y, 0));
					}
				}
				final StringWriter pw = new StringWriter();
				try (PDBWriter w = new PDBWriter(pw)) {
					w.write(c);
				}
				return pw.toString();
			case "png":
			case "jpeg":
			case "svg":
			case "pdf":
			case "eps":
			case "tiff":
			case "msbmp":
				return picture(List.of(mol), fmt, opts);
			default:
				throw new MolExportException("Writing " + MFileFormatUtil.getFormat(fmt).getDescription()
						+ " is not available here", null);
			}
		} catch (final MolExportException e) {
			throw e;
		} catch (final Exception e) {
			throw new MolExportException("Can't write " + fmt + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Draws molecules (a grid for several) or a reaction through CDK depiction, on copies so no
	 * coordinates are added. Options: "w&lt;px&gt;", "h&lt;px&gt;", "#RRGGBB" background, "mono"
	 * one colour.
	 */
	private static Object picture(final List<Molecule> mols, final String fmt, final String opts) throws Exception {
		DepictionGenerator dg = new DepictionGenerator();
		dg = Pattern.compile("(?<![a-z])mono(?![a-z])").matcher(opts).find() ? dg : dg.withAtomColors();
		final Matcher bg = Pattern.compile("#([0-9A-Fa-f]{6})").matcher(opts);
		if (bg.find()) {
			dg = dg.withBackgroundColor(new Color(Integer.parseInt(bg.group(1), 16)));
		}
		final Matcher w = Pattern.compile("(?<![a-z])w(\\d+)").matcher(opts);
		final Matcher h = Pattern.compile("(?<![a-z])h(\\d+)").matcher(opts);
		final boolean hasW = w.find(), hasH = h.find();
		if (hasW || hasH) {
			dg = dg.withSize(hasW ? Integer.parseInt(w.group(1)) : 200, hasH ? Integer.parseInt(h.group(1)) : 200);
		}
		final List<IAtomContainer> cs = new ArrayList<>();
		for (final Molecule m : mols) {
			cs.add(m.cdk().clone());
		}
		final Depiction d = mols.size() == 1 && mols.get(0) instanceof RxnMolecule
				? dg.depict(ReactionManipulator.toReaction(cs.get(0))) : cs.size() == 1 ? dg.depict(cs.get(0)) : dg.depict(cs);
		switch (fmt) {
		case "svg":
			return d.toSvgStr();
		case "pdf":
			return d.toPdf();
		case "eps":
			return d.toEpsStr().getBytes(StandardCharsets.UTF_8);
		default:
			final BufferedImage img = d.toImg();
			final BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = rgb.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawImage(img, 0, 0, null);
			g.dispose();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(rgb, fmt.equals("msbmp") ? "bmp" : fmt.equals("jpeg") ? "jpg" : fmt, bos);
			return bos.toByteArray();
		}
	}

	/** Adds wedges to a 2D molecule with stereo centres but no wedges, so molfiles keep its stereo. */
	private static void wedges(final Molecule mol) {
		final IAtomContainer ac = mol.cdk();
		if (mol.getDim() == 2 && ac.stereoElements().iterator().hasNext()) {
			for (final IBond b : ac.bonds()) {
				if (b.getStereo() == IBond.Stereo.UP || b.getStereo() == IBond.Stereo.DOWN) {
					return;
				}
			}
			try {
				final IReaction r = mol instanceof RxnMolecule ? ((RxnMolecule) mol).reaction()
						: SilentChemObjectBuilder.getInstance().newReaction();
				if (r.getReactantCount() + r.getProductCount() + r.getAgents().getAtomContainerCount() == 0) {
					r.addReactant(ac);
				}
				new StructureDiagramGenerator().generateWedges(r);
			} catch (final RuntimeException e) {
				// no wedges can be placed: written without them
			}
		}
	}

	private static boolean isXml(final String fmt) {
		return fmt.equals("mrv") || fmt.equals("cml");
	}

	private static String root(final String fmt) {
		return fmt.equals("mrv") ? "<cml>" : "<cml xmlns=\"http://www.xml-cml.org/schema\">";
	}

	/** The MRV document element (or the CML molecule/reaction element) of a molecule. */
	private static String body(final Molecule mol, final boolean mrv, final boolean arrays) {
		Color set = null;
		for (final IAtom a : mol.cdk().atoms()) {
			set = set == null ? a.getProperty(StandardGenerator.HIGHLIGHT_COLOR) : set;
		}
		final StringBuilder sb = new StringBuilder(!mrv ? "" : set == null ? "<MDocument><MChemicalStruct>\n"
				: String.format("<MDocument atomSetRGB=\"1:#%06x\"><MChemicalStruct>%n", set.getRGB() & 0xffffff));
		if (mol instanceof RxnMolecule) {
			final IReaction r = ((RxnMolecule) mol).reaction();
			sb.append("<reaction>\n");
			final String[] lists = {"reactantList", "agentList", "productList"};
			final IAtomContainerSet[] sets = {r.getReactants(), r.getAgents(), r.getProducts()};
			int n = 0;
			for (int i = 0; i < 3; i++) {
				if (!sets[i].isEmpty()) {
					sb.append('<').append(lists[i]).append(">\n");
					for (final IAtomContainer ac : sets[i].atomContainers()) {
						molecule(sb, ac, null, "m" + ++n, mrv, arrays);
					}
					sb.append("</").append(lists[i]).append(">\n");
				}
			}
			sb.append("</reaction>\n");
		} else {
			molecule(sb, mol.cdk(), mol, "m1", mrv, arrays);
		}
		if (mrv && mol instanceof RgMolecule) {
			int n = 1;
			for (final IRGroupList l : new TreeMap<>(((RgMolecule) mol).query().getRGroupDefinitions()).values()) {
				sb.append("<Rgroup rgroupID=\"").append(l.getRGroupNumber()).append("\">\n");
				for (final IRGroup g : l.getRGroups()) {
					molecule(sb, RgMolecule.member(g), null, "m" + ++n, mrv, arrays);
				}
				sb.append("</Rgroup>\n");
			}
		}
		return sb.append(mrv ? "</MChemicalStruct></MDocument>\n" : "").toString();
	}

	/** Writes one molecule element: properties, atoms (elements or arrays), bonds with wedges. */
	private static void molecule(final StringBuilder sb, final IAtomContainer ac, final Molecule mol,
			final String id, final boolean mrv, final boolean arrays) {
		final Molecule m = mol == null ? new Molecule(ac) : mol;
		wedges(m);
		sb.append("<molecule ").append(mrv ? "molID" : "id").append("=\"").append(id).append('"');
		if (ac.getTitle() != null) {
			sb.append(" title=\"").append(esc(ac.getTitle())).append('"');
		}
		sb.append(">\n");
		if (m.getPropertyCount() > 0) {
			sb.append("<propertyList>\n");
			for (int i = 0; i < m.getPropertyCount(); i++) {
				final String key = esc(m.getPropertyKey(i));
				sb.append("<property dictRef=\"").append(key).append("\" title=\"").append(key)
						.append("\"><scalar>").append(esc(m.properties().get(m.getPropertyKey(i)).toString()))
						.append("</scalar></property>\n");
			}
			sb.append("</propertyList>\n");
		}
		final int dim = m.getDim(), n = ac.getAtomCount();
		final String[] keys = {"id", "elementType", "formalCharge", "isotope", "hydrogenCount", "x2", "y2", "x3", "y3", "z3", "mrvExtraLabel", "mrvMap",
			"rgroupRef", RgMolecule.APO, "mrvSetSeq"};
		final String[][] val = new String[keys.length][n];
		final boolean[][] need = new boolean[keys.length][n];
		for (int i = 0; i < n; i++) {
			final IAtom a = ac.getAtom(i);
			final int h = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
			val[0][i] = "a" + (i + 1);
			val[1][i] = a instanceof IPseudoAtom ? ((IPseudoAtom) a).getLabel() : a.getSymbol();
			val[2][i] = String.valueOf(a.getFormalCharge() == null ? 0 : a.getFormalCharge());
			val[3][i] = String.valueOf(a.getMassNumber() == null ? 0 : a.getMassNumber());
			val[4][i] = String.valueOf(h);
			val[12][i] = String.valueOf(RgMolecule.rgroup(a));
			val[1][i] = val[12][i].equals("0") ? val[1][i] : "R";
			val[13][i] = a.getProperty(RgMolecule.APO) == null ? "0" : a.getProperty(RgMolecule.APO);
			// a hit colour (CDK's highlight) is atom set 1, whose colour the document gives
			val[14][i] = a.getProperty(StandardGenerator.HIGHLIGHT_COLOR) == null ? "0" : "1";
			final double[] xyz = dim == 3 ? new double[] {a.getPoint3d().x, a.getPoint3d().y, a.getPoint3d().z}
					: dim == 2 && a.getPoint2d() != null ? new double[] {a.getPoint2d().x, a.getPoint2d().y}
							: new double[dim];
			for (int k = 0; k < xyz.length; k++) {
				val[(dim == 3 ? 7 : 5) + k][i] = String.format(Locale.ROOT, "%.4f", xyz[k]);
			}
			val[10][i] = arrays ? null : m.getAtom(i).getExtraLabel();
			final Integer map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
			val[11][i] = arrays || map == null || map == 0 ? null : map.toString();
			for (int k = 0; k < keys.length; k++) {
				need[k][i] = k < 2 || k == 4 ? k < 4 || h != MolImporter.stdH(ac, a)
						: k < 4 || k > 11 ? !val[k][i].equals("0") : val[k][i] != null;
			}
		}
		if (arrays) {
			sb.append("<atomArray");
			for (int k = 0; k < keys.length; k++) {
				boolean any = false;
				for (final boolean b : need[k]) {
					any |= b;
				}
				if (any) {
					sb.append(' ').append(k == 0 ? "atomID" : keys[k]).append("=\"").append(esc(String.join(" ", val[k])))
							.append('"');
				}
			}
			sb.append("/>\n");
		} else {
			sb.append("<atomArray>\n");
			for (int i = 0; i < n; i++) {
				sb.append("<atom");
				for (int k = 0; k < keys.length; k++) {
					if (need[k][i]) {
						sb.append(' ').append(keys[k]).append("=\"").append(esc(val[k][i])).append('"');
					}
				}
				sb.append("/>\n");
			}
			sb.append("</atomArray>\n");
		}
		sb.append("<bondArray>\n");
		for (int i = 0; i < ac.getBondCount(); i++) {
			final IBond b = ac.getBond(i);
			final IBond.Order o = b.getOrder();
			sb.append("<bond id=\"b").append(i + 1).append("\" atomRefs2=\"a").append(b.getBegin().getIndex() + 1)
					.append(" a").append(b.getEnd().getIndex() + 1).append("\" order=\"")
					.append(o != null && o != IBond.Order.UNSET ? String.valueOf(o.numeric()) : b.isAromatic() ? "A" : "1")
					.append(b.getStereo() == IBond.Stereo.UP ? "\"><bondStereo>W</bondStereo></bond>\n"
							: b.getStereo() == IBond.Stereo.DOWN ? "\"><bondStereo>H</bondStereo></bond>\n" : "\"/>\n");
		}
		sb.append("</bondArray>\n</molecule>\n");
	}

	private static String esc(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
