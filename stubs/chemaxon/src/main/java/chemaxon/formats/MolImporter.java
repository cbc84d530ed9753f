package chemaxon.formats;

import chemaxon.common.util.MProgressMonitor;
import chemaxon.marvin.io.MRecordParseException;
import chemaxon.marvin.io.MolExportException;
import chemaxon.naming.DocumentToStructure;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;
import chemaxon.struc.RxnMolecule;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.Mol2Reader;
import org.openscience.cdk.io.PDBReader;
import org.openscience.cdk.io.RGroupQueryReader;
import org.openscience.cdk.io.setting.IOSetting;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.RGroupQuery;
import org.openscience.cdk.renderer.generators.standard.StandardGenerator;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.PseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import io.github.dan2097.jnainchi.InchiStatus;

/**
 * Stand-in for the library's structure reader: single structures from text or bytes, and a
 * record-by-record reader of a structure file or stream. The input is read whole and split into
 * records (SDF at "$$$$", SMILES/SMARTS/InChI by line, MRV by document, CML and Mol2 by molecule, PDB at
 * END/ENDMDL), so it can be rewound. Structures in documents (D2S) are handed on to
 * {@link DocumentToStructure}; those in images (OSRA) are refused with a message: nothing here
 * recognises them. Parsing goes to CDK (molfile, SDF data fields, rxnfile, SMILES, SMARTS, InChI, Mol2,
 * PDB, RGfile); MRV and CML are read here (atoms, bonds, coordinates, wedges, properties, R-group
 * definitions). An RGfile or an MRV document with Rgroup definitions gives an {@link RgMolecule}. Implicit
 * hydrogens missing from the input are set from the usual valences.
 */
public class MolImporter {

	private static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();

	private static final Pattern PDB_ATOM = Pattern.compile("(?m)^(ATOM  |HETATM)");

	private final List<String> m_recs;

	private final String m_fmt;

	private int m_pos;

	private boolean m_query;

	/**
	 * Opens a structure file; the format comes from the extension, else from the content.
	 *
	 * @param file file name
	 * @throws IOException if the file can't be read or its format is unknown
	 */
	public MolImporter(final String file) throws IOException {
		this(Files.newInputStream(Path.of(file)), MFileFormatUtil.getMostLikelyMolFormat(file));
	}

	/**
	 * Reads a structure stream whose format is guessed from its content.
	 *
	 * @param in the stream, read whole and closed
	 * @throws IOException if it can't be read or its format is unknown
	 */
	public MolImporter(final InputStream in) throws IOException {
		this(in, null);
	}

	/**
	 * Reads a structure stream in the given format.
	 *
	 * @param in the stream, read whole and closed
	 * @param opts format name, optionally with ":options" (ignored), or null to guess it from
	 *        the content
	 * @throws IOException if it can't be read, or its format is unknown or can't be read here
	 */
	public MolImporter(final InputStream in, final String opts) throws IOException {
		final byte[] bytes;
		try (InputStream s = in) {
			bytes = s.readAllBytes();
		}
		final String text = new String(bytes, StandardCharsets.UTF_8);
		final MFileFormat f = MFileFormatUtil.getFormat(opts == null ? MFileFormatUtil.guess(text) : opts);
		if (f == null) {
			throw new MolFormatException("Unknown structure format" + (opts == null ? "" : ": " + opts), null);
		}
		if (f == MFileFormat.D2S) {
			// documents: the structures named in them, each an MRV record with its properties
			m_fmt = MFileFormat.MRV.getName();
			m_recs = new ArrayList<>();
			final String d2s = opts.indexOf(':') < 0 ? "" : opts.substring(opts.indexOf(':') + 1);
			for (final Molecule mol : DocumentToStructure.read(bytes, d2s)) {
				m_recs.add(MolExporter.exportToFormat(mol, m_fmt));
			}
			return;
		}
		if ((f.m_flags & MFileFormat.PIC) != 0) {
			throw new MolFormatException("Structures in images (OSRA) can't be read here: no optical "
					+ "structure recognition is available", null);
		}
		m_fmt = f.getName();
		m_recs = split(text, m_fmt);
	}

	/** @return the name of the format read, e.g. "sdf", "pdb" */
	public String getFormat() {
		return m_fmt;
	}

	/**
	 * Reading is single-threaded here, so the count changes nothing.
	 *
	 * @param n number of reading threads (0: as many as processors)
	 */
	public void setThreadCount(final int n) {
	}

	/**
	 * @return the next record's text as it stands in the input, or null at the end
	 * @throws MRecordParseException never here; declared for callers
	 * @throws MolExportException never here; declared for callers
	 */
	public String readRecordAsText() throws MRecordParseException, MolExportException {
		return m_pos < m_recs.size() ? m_recs.get(m_pos++) : null;
	}

	/**
	 * @return the next molecule, or null at the end
	 * @throws IOException if the record can't be parsed (the record is passed over)
	 */
	public Molecule read() throws IOException {
		return m_pos < m_recs.size() ? parse(m_recs.get(m_pos++), m_query && m_fmt.equals("smiles") ? "smarts" : m_fmt) : null;
	}

	/** @param query whether SMILES records (reactions too) are read as queries (SMARTS, SMIRKS) */
	public void setQueryMode(final boolean query) {
		m_query = query;
	}

	/**
	 * @return whether a record was passed over (false at the end)
	 * @throws IOException never here; declared for callers
	 */
	public boolean skipRecord() throws IOException {
		if (m_pos >= m_recs.size()) {
			return false;
		}
		m_pos++;
		return true;
	}

	/** @return true: the records are held in memory */
	public boolean isRewindable() {
		return true;
	}

	/**
	 * @param k index of the record to read next
	 * @param pmon progress monitor (unused, may be null)
	 * @throws IOException never here; declared for callers
	 */
	public void seekRecord(final int k, final MProgressMonitor pmon) throws IOException {
		m_pos = k;
	}

	/** @return the number of records read or passed over so far */
	public int getRecordCount() {
		return m_pos;
	}

	/**
	 * Nothing to release: the file was read whole.
	 *
	 * @throws IOException never here; declared for callers
	 */
	public void close() throws IOException {
	}

	/**
	 * @param text structure text in a format guessed from the text
	 * @return the first structure
	 * @throws MolFormatException if it can't be parsed
	 */
	public static Molecule importMol(final String text) throws MolFormatException {
		return importMol(text, MFileFormatUtil.guess(text));
	}

	/**
	 * @param text structure text
	 * @param fmt format name, optionally with ":options" (read options are ignored)
	 * @return the first structure
	 * @throws MolFormatException if it can't be parsed
	 */
	public static Molecule importMol(final String text, final String fmt) throws MolFormatException {
		if (fmt == null) {
			throw new MolFormatException("Unknown structure format", null);
		}
		final List<String> recs = split(text, MFileFormatUtil.getFormat(fmt) == null ? fmt
				: MFileFormatUtil.getFormat(fmt).getName());
		if (recs.isEmpty()) {
			throw new MolFormatException("No structure in the input", null);
		}
		return parse(recs.get(0), fmt);
	}

	/**
	 * @param data structure file content; pictures can't be read (no structure recognition)
	 * @return the first structure
	 * @throws MolFormatException if it can't be parsed
	 */
	public static Molecule importMol(final byte[] data) throws MolFormatException {
		final String head = new String(data, 0, Math.min(4, data.length), StandardCharsets.ISO_8859_1);
		if (head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8") || head.startsWith("GIF8")
				|| head.startsWith("%PDF") || head.startsWith("BM")) {
			throw new MolFormatException("Reading structures from pictures is not available here", null);
		}
		return importMol(new String(data, StandardCharsets.UTF_8));
	}

	/** Splits text into the records of a format. */
	private static List<String> split(final String text, final String fmt) {
		final List<String> recs = new ArrayList<>();
		switch (fmt) {
		case "sdf":
			recs.addAll(List.of(text.split("(?m)^\\$\\$\\$\\$[^\\n]*\\n?")));
			break;
		case "smiles":
		case "smarts":
		case "inchi":
			recs.addAll(text.lines().toList());
			break;
		case "pdb":
			final StringBuilder b = new StringBuilder();
			for (final String line : text.split("(?<=\n)")) {
				b.append(line);
				if (line.matches("(?s)END(MDL)?\\b.*")) {
					recs.add(b.toString());
					b.setLength(0);
				}
			}
			recs.add(b.toString());
			recs.removeIf(r -> !PDB_ATOM.matcher(r).find());
			break;
		case "mol2":
			recs.addAll(List.of(text.split("(?m)(?=^@<TRIPOS>MOLECULE)")));
			recs.removeIf(r -> !r.contains("@<TRIPOS>"));
			break;
		case "mrv":
		case "cml":
			final Matcher m = Pattern.compile(fmt.equals("mrv") ? "(?s)<MDocument[^>]*/>|<MDocument.*?</MDocument>"
					: "(?s)<(molecule|reaction)\\b.*?</\\1>").matcher(text);
			while (m.find()) {
				recs.add(fmt.equals("mrv") ? m.group() : "<cml>" + m.group() + "</cml>");
			}
			if (recs.isEmpty()) {
				recs.add(text);
			}
			break;
		default:
			recs.add(text);
		}
		recs.removeIf(String::isBlank);
		return recs;
	}

	/** Parses one record. */
	private static Molecule parse(final String rec, final String fmt) throws MolFormatException {
		final MFileFormat f = MFileFormatUtil.getFormat(fmt);
		if (f == null) {
			throw new MolFormatException("Unknown structure format: " + fmt, null);
		}
		final Molecule mol;
		try {
			switch (f.getName()) {
			case "mol":
				mol = rec.trim().startsWith("$MDL") ? new RgMolecule(new RGroupQueryReader(new StringReader(rec))
						.read(new RGroupQuery(BLD))) : new Molecule(molfile(rec));
				break;
			case "sdf":
				final int end = rec.indexOf("M  END");
				mol = new Molecule(molfile(end < 0 ? rec : rec.substring(0, end + 6)));
				if (end >= 0) {
					sdFields(rec.substring(end + 6), mol);
				}
				break;
			case "rxn":
				mol = new RxnMolecule((rec.contains("V3000") ? new MDLRXNV3000Reader(new StringReader(rec))
						: new MDLRXNV2000Reader(new StringReader(rec))).read(BLD.newReaction()));
				break;
			case "smiles":
				final SmilesParser sp = new SmilesParser(BLD);
				mol = rec.trim().split("\\s")[0].contains(">")
						? new RxnMolecule(sp.parseReactionSmiles(rec.trim()))
						: new Molecule(sp.parseSmiles(rec.trim()));
				break;
			case "smarts":
				final QueryAtomContainer q = new QueryAtomContainer(BLD);
				if (!Smarts.parse(q, rec.trim().split("\\s")[0])) {
					throw new MolFormatException("Invalid SMARTS: " + Smarts.getLastErrorMesg(), null);
				}
				return rec.trim().split("\\s")[0].contains(">") ? new RxnMolecule(q) : new Molecule(q);
			case "inchi":
				final InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(rec.trim(), BLD);
				if (its.getStatus() == InchiStatus.ERROR) {
					throw new MolFormatException("Invalid InChI: " + its.getMessage(), null);
				}
				mol = new Molecule(AtomContainerManipulator.suppressHydrogens(its.getAtomContainer()));
				break;
			case "mol2":
				mol = new Molecule(new Mol2Reader(new StringReader(rec)).read(BLD.newAtomContainer()));
				break;
			case "pdb":
				final PDBReader pdb = new PDBReader(new StringReader(rec));
				for (final IOSetting s : pdb.getIOSettings()) {
					if (s.getName().equals("UseRebondTool")) {
						s.setSetting("true");
					}
				}
				final List<IAtomContainer> all = ChemFileManipulator.getAllAtomContainers(
						pdb.read(BLD.newInstance(IChemFile.class)));
				mol = new Molecule(all.isEmpty() ? null : all.get(0));
				for (final IAtom a : all.isEmpty() ? List.<IAtom>of() : all.get(0).atoms()) {
					// the charge column is read as a partial charge
					if (a.getCharge() != null && a.getFormalCharge() == 0) {
						a.setFormalCharge((int) Math.round(a.getCharge()));
					}
				}
				break;
			case "mrv":
			case "cml":
				mol = xml(rec);
				break;
			default:
				throw new MolFormatException("Reading " + f.getDescription() + " is not available here", null);
			}
		} catch (final MolFormatException e) {
			throw e;
		} catch (final Exception e) {
			throw new MolFormatException("Can't read " + f.getDescription() + ": " + e.getMessage(), e);
		}
		if (mol.cdk() == null) {
			throw new MolFormatException("No structure in the " + f.getDescription() + " input", null);
		}
		fillH(mol.cdk());
		return mol;
	}

	/** Parses a V2000 or V3000 molfile. */
	private static IAtomContainer molfile(final String rec) throws Exception {
		try (ISimpleChemObjectReader r = rec.contains("V3000") ? new MDLV3000Reader(new StringReader(rec))
				: new MDLV2000Reader(new StringReader(rec))) {
			return r.read(BLD.newAtomContainer());
		}
	}

	/** Reads SD data fields ("> &lt;name&gt;" then value lines up to a blank line) as properties. */
	private static void sdFields(final String data, final Molecule mol) {
		String key = null;
		final StringBuilder val = new StringBuilder();
		for (final String line : (data + "\n").split("\r?\n", -1)) {
			final int a = line.indexOf('<');
			if (key == null && line.startsWith(">") && a > 0 && line.indexOf('>', a) > a) {
				key = line.substring(a + 1, line.indexOf('>', a));
				val.setLength(0);
			} else if (key != null && line.isBlank()) {
				mol.setProperty(key, val.toString());
				key = null;
			} else if (key != null) {
				val.append(val.length() > 0 ? "\n" : "").append(line);
			}
		}
	}

	/** Reads the first molecule or reaction of an MRV or CML document. */
	private static Molecule xml(final String rec) throws Exception {
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(rec))).getDocumentElement();
		final Element e = first(root);
		if (e == null) {
			throw new MolFormatException("No molecule in the document", null);
		}
		if (local(e).equals("molecule")) {
			final Molecule mol = new Molecule();
			xmlMol(e, mol.cdk(), mol);
			final Map<Integer, List<IAtomContainer>> rgs = new TreeMap<>();
			for (final Element rg : kids((Element) e.getParentNode(), "Rgroup")) {
				final List<IAtomContainer> members = new ArrayList<>();
				for (final Element m : kids(rg, "molecule")) {
					members.add(BLD.newAtomContainer());
					xmlMol(m, members.get(members.size() - 1), null);
				}
				rgs.put(Integer.valueOf(rg.getAttribute("rgroupID")), members);
			}
			return rgs.isEmpty() ? mol : new RgMolecule(mol, rgs);
		}
		final IReaction rxn = BLD.newReaction();
		for (final Element list : kids(e, null)) {
			for (final Element m : kids(list, "molecule")) {
				final IAtomContainer ac = BLD.newAtomContainer();
				xmlMol(m, ac, null);
				switch (local(list)) {
				case "reactantList" -> rxn.addReactant(ac);
				case "agentList" -> rxn.addAgent(ac);
				case "productList" -> rxn.addProduct(ac);
				default -> { }
				}
			}
		}
		final RxnMolecule r = new RxnMolecule(rxn);
		props(e, r);
		return r;
	}

	/** The colour of an atom set, from the document's atomSetRGB ("1:#ff8000,2:..."); red if not given. */
	private static Color setColor(final Element e, final String set) {
		Node n = e;
		while (n != null && !(n instanceof Element && local((Element) n).equals("MDocument"))) {
			n = n.getParentNode();
		}
		for (final String c : n == null ? new String[0] : ((Element) n).getAttribute("atomSetRGB").split(",")) {
			if (c.startsWith(set + ":#")) {
				return new Color(Integer.parseInt(c.substring(set.length() + 2), 16));
			}
		}
		return Color.RED;
	}

	/** @return the first molecule or reaction element, in document order */
	private static Element first(final Element e) {
		if (local(e).equals("molecule") || local(e).equals("reaction")) {
			return e;
		}
		for (final Element k : kids(e, null)) {
			final Element f = first(k);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Reads the properties of a molecule or reaction element. */
	private static void props(final Element e, final Molecule mol) {
		for (final Element list : kids(e, "propertyList")) {
			for (final Element p : kids(list, "property")) {
				final List<Element> sc = kids(p, "scalar");
				if (!sc.isEmpty()) {
					mol.setProperty(p.hasAttribute("title") ? p.getAttribute("title") : p.getAttribute("dictRef"),
							sc.get(0).getTextContent());
				}
			}
		}
	}

	/** Reads a molecule element (element or array form) into a container. */
	private static void xmlMol(final Element e, final IAtomContainer ac, final Molecule mol) throws Exception {
		if (e.hasAttribute("title")) {
			ac.setTitle(e.getAttribute("title"));
		}
		if (mol != null) {
			props(e, mol);
		}
		final Map<String, Integer> ids = new HashMap<>();
		for (final Element arr : kids(e, "atomArray")) {
			final List<Map<String, String>> rows = new ArrayList<>();
			for (final Element a : kids(arr, "atom")) {
				rows.add(attrs(a.getAttributes(), 0));
			}
			for (int i = 1; rows.size() == i - 1 && !attrs(arr.getAttributes(), i).isEmpty(); i++) {
				rows.add(attrs(arr.getAttributes(), i));
			}
			for (final Map<String, String> r : rows) {
				final String sym = r.getOrDefault("rgroupRef", "0").equals("0") ? r.getOrDefault("elementType", "*")
						: "R" + r.get("rgroupRef");
				final IAtom a = Elements.ofString(sym) == Elements.Unknown ? new PseudoAtom(sym) : new Atom(sym);
				a.setFormalCharge(Integer.parseInt(r.getOrDefault("formalCharge", "0")));
				if (!r.getOrDefault("isotope", "0").equals("0")) {
					a.setMassNumber(Integer.parseInt(r.get("isotope")));
				}
				if (!r.getOrDefault("mrvSetSeq", "0").equals("0")) {
					a.setProperty(StandardGenerator.HIGHLIGHT_COLOR, setColor(e, r.get("mrvSetSeq")));
				}
				if (r.containsKey("mrvMap")) {
					a.setProperty(CDKConstants.ATOM_ATOM_MAPPING, Integer.parseInt(r.get("mrvMap")));
				}
				if (r.containsKey("hydrogenCount")) {
					a.setImplicitHydrogenCount(Integer.parseInt(r.get("hydrogenCount")));
				}
				if (r.containsKey("x3")) {
					a.setPoint3d(new Point3d(Double.parseDouble(r.get("x3")), Double.parseDouble(r.get("y3")),
							Double.parseDouble(r.get("z3"))));
				} else if (r.containsKey("x2")) {
					a.setPoint2d(new Point2d(Double.parseDouble(r.get("x2")), Double.parseDouble(r.get("y2"))));
				}
				if (!r.getOrDefault(RgMolecule.APO, "0").equals("0")) {
					a.setProperty(RgMolecule.APO, r.get(RgMolecule.APO));
				}
				ids.put(r.get("id"), ac.getAtomCount());
				ac.addAtom(a);
			}
		}
		boolean arom = false;
		for (final Element arr : kids(e, "bondArray")) {
			for (final Element b : kids(arr, "bond")) {
				final String[] refs = b.getAttribute("atomRefs2").trim().split("\\s+");
				final String o = b.getAttribute("order");
				ac.addBond(ids.get(refs[0]), ids.get(refs[1]), switch (o) {
				case "2", "D" -> IBond.Order.DOUBLE;
				case "3", "T" -> IBond.Order.TRIPLE;
				case "A" -> IBond.Order.UNSET;
				default -> IBond.Order.SINGLE;
				});
				final IBond bond = ac.getBond(ac.getBondCount() - 1);
				if (bond.getBegin().getProperty(StandardGenerator.HIGHLIGHT_COLOR) != null
						&& bond.getEnd().getProperty(StandardGenerator.HIGHLIGHT_COLOR) != null) {
					bond.setProperty(StandardGenerator.HIGHLIGHT_COLOR, bond.getBegin().getProperty(StandardGenerator.HIGHLIGHT_COLOR));
				}
				if (o.equals("A")) {
					arom = true;
					bond.setIsAromatic(true);
					bond.getBegin().setIsAromatic(true);
					bond.getEnd().setIsAromatic(true);
				}
				for (final Element st : kids(b, "bondStereo")) {
					final String w = st.getTextContent().trim();
					bond.setStereo(w.equals("W") ? IBond.Stereo.UP : w.equals("H") ? IBond.Stereo.DOWN : IBond.Stereo.NONE);
				}
			}
		}
		fillH(ac);
		if (arom) {
			Kekulization.kekulize(ac);
		}
		final int dim = new Molecule(ac).getDim();
		if (dim > 0) {
			ac.setStereoElements((dim == 3 ? StereoElementFactory.using3DCoordinates(ac)
					: StereoElementFactory.using2DCoordinates(ac)).createAll());
		}
	}

	/**
	 * @param map XML attributes
	 * @param col 0 for the attributes themselves, else the col-th entry of each space-separated
	 *        list (array form; "atomID" becomes "id")
	 * @return attribute name to value, empty if there is no such entry
	 */
	private static Map<String, String> attrs(final NamedNodeMap map, final int col) {
		final Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i < map.getLength(); i++) {
			final Node n = map.item(i);
			final String[] v = n.getNodeValue().trim().split("\\s+");
			if (col == 0) {
				r.put(n.getNodeName(), n.getNodeValue().trim());
			} else if (col <= v.length && !n.getNodeName().startsWith("xmlns")) {
				r.put(n.getNodeName().equals("atomID") ? "id" : n.getNodeName(), v[col - 1]);
			}
		}
		return r;
	}

	/** @return the child elements with the given local name (all if null) */
	private static List<Element> kids(final Element e, final String name) {
		final List<Element> r = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || local((Element) n).equals(name))) {
				r.add((Element) n);
			}
		}
		return r;
	}

	private static String local(final Element e) {
		return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
	}

	/** Sets the implicit hydrogen count of atoms that have none from the usual valences. */
	static void fillH(final IAtomContainer ac) {
		if (!(ac instanceof QueryAtomContainer)) {
			for (final IAtom a : ac.atoms()) {
				if (a.getImplicitHydrogenCount() == null) {
					a.setImplicitHydrogenCount(stdH(ac, a));
				}
			}
		}
	}

	/**
	 * @return the implicit hydrogens the atom has at the lowest usual valence of its element (or
	 *         of the element with as many electrons, for charged atoms) that its bonds fit in; an
	 *         atom with an aromatic bond of unset order counts one more bond
	 */
	static int stdH(final IAtomContainer ac, final IAtom a) {
		int sum = 0;
		boolean arom = false;
		for (final IBond b : ac.getConnectedBondsList(a)) {
			final boolean unset = b.getOrder() == null || b.getOrder() == IBond.Order.UNSET;
			sum += unset ? 1 : b.getOrder().numeric();
			arom |= unset && b.isAromatic();
		}
		sum += arom ? 1 : 0;
		final int z = a.getAtomicNumber() == null ? 0 : a.getAtomicNumber();
		if (!List.of(1, 5, 6, 7, 8, 9, 14, 15, 16, 17, 33, 34, 35, 53).contains(z)) {
			return 0;
		}
		final int[] vals = switch (z - (a.getFormalCharge() == null ? 0 : a.getFormalCharge())) {
		case 1, 9 -> new int[] {1};
		case 5 -> new int[] {3};
		case 6, 14 -> new int[] {4};
		case 7, 15, 33 -> new int[] {3, 5};
		case 8 -> new int[] {2};
		case 16, 34 -> new int[] {2, 4, 6};
		case 17, 35, 53 -> new int[] {1, 3, 5, 7};
		default -> new int[0];
		};
		for (final int v : vals) {
			if (v >= sum) {
				return v - sum;
			}
		}
		return 0;
	}
}
