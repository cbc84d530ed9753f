package chemaxon.formats;

import java.util.List;

/**
 * Stand-in for the library's file format descriptor: name, description, file extensions and
 * capability flags. {@link MFileFormatUtil#findFormats(String, long, long)} returns the formats
 * whose flags, masked, equal the asked flags. The flag bits (this stand-in's own):
 * <ul>
 * <li>1: this stand-in writes it;</li>
 * <li>2: this stand-in reads it;</li>
 * <li>16: recognises structures in pictures (OSRA; not available here);</li>
 * <li>128: structures found in documents or tables, not a structure file (CSV, D2S);</li>
 * <li>256: a picture, not a structure record;</li>
 * <li>512: a picture this stand-in renders (through CDK depiction);</li>
 * <li>2048: may hold several records.</li>
 * </ul>
 * So (1, 385) lists the writable structure formats, (2, 386) and (2, 258) the readable ones,
 * (512, 528) the rendered pictures and (2048, 2048) the multi-record formats. Formats with no
 * read or write bit (CDX, CDXML, SKC, EMF, OSRA, D2S) are named only so the code can refer to
 * them; reading or writing them fails with a clear message.
 */
public final class MFileFormat {

	static final long W = 1, R = 2, OCR = 16, DOC = 128, PIC = 256, IMG = 512, MULTI = 2048;

	public static final MFileFormat MRV = new MFileFormat("mrv", "MRV document (XML)", R | W | MULTI, "mrv");
	public static final MFileFormat MOL = new MFileFormat("mol", "MDL Molfile", R | W, "mol", "mdl");
	public static final MFileFormat SDF = new MFileFormat("sdf", "MDL SDfile", R | W | MULTI, "sdf", "sd");
	public static final MFileFormat RXN = new MFileFormat("rxn", "MDL Rxnfile", R | W, "rxn");
	public static final MFileFormat SMILES = new MFileFormat("smiles", "Daylight SMILES", R | W | MULTI, "smiles", "smi");
	public static final MFileFormat SMARTS = new MFileFormat("smarts", "Daylight SMARTS", R | W | MULTI, "sma", "smarts");
	public static final MFileFormat CML = new MFileFormat("cml", "Chemical Markup Language (CML)", R | W, "cml");
	public static final MFileFormat MOL2 = new MFileFormat("mol2", "Tripos Mol2", R | W | MULTI, "mol2");
	public static final MFileFormat PDB = new MFileFormat("pdb", "Protein Data Bank (PDB)", R | W, "pdb", "ent");
	public static final MFileFormat INCHI = new MFileFormat("inchi", "IUPAC InChI", R | W | MULTI, "inchi");
	public static final MFileFormat CDX = new MFileFormat("cdx", "ChemDraw binary (CDX)", 0, "cdx");
	public static final MFileFormat CDXML = new MFileFormat("cdxml", "ChemDraw XML (CDXML)", 0, "cdxml");
	public static final MFileFormat SKC = new MFileFormat("skc", "ISIS/Draw sketch (SKC)", 0, "skc");
	public static final MFileFormat CSV = new MFileFormat("csv", "Comma separated values (CSV)", W | DOC, "csv");
	public static final MFileFormat D2S = new MFileFormat("d2s", "Structures named in documents (D2S)", DOC, "html",
			"htm", "txt", "xml", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt");
	public static final MFileFormat PNG = new MFileFormat("png", "PNG image", W | PIC | IMG, "png");
	public static final MFileFormat JPEG = new MFileFormat("jpeg", "JPEG image", W | PIC | IMG, "jpg", "jpeg");
	public static final MFileFormat SVG = new MFileFormat("svg", "SVG image", W | PIC | IMG, "svg");
	public static final MFileFormat PDF = new MFileFormat("pdf", "PDF document", W | PIC | IMG, "pdf");
	public static final MFileFormat EPS = new MFileFormat("eps", "Encapsulated PostScript (EPS)", W | PIC | IMG, "eps");
	public static final MFileFormat TIFF = new MFileFormat("tiff", "TIFF image", W | PIC | IMG, "tif", "tiff");
	public static final MFileFormat MSBMP = new MFileFormat("msbmp", "Windows bitmap (BMP)", W | PIC | IMG, "bmp");
	public static final MFileFormat EMF = new MFileFormat("emf", "Enhanced Metafile (EMF)", PIC, "emf");
	public static final MFileFormat OSRA = new MFileFormat("osra", "Structure recognition in images (OSRA)", PIC | OCR);

	/** All formats, in the order lists are given. */
	static final List<MFileFormat> ALL = List.of(MRV, MOL, SDF, RXN, SMILES, SMARTS, CML, MOL2, PDB,
			INCHI, CDX, CDXML, SKC, CSV, D2S, PNG, JPEG, SVG, PDF, EPS, TIFF, MSBMP, EMF, OSRA);

	private final String m_name, m_desc;

	private final String[] m_ext;

	/** Capability flags, see the class comment. */
	final long m_flags;

	private MFileFormat(final String name, final String desc, final long flags, final String... ext) {
		m_name = name;
		m_desc = desc;
		m_flags = flags;
		m_ext = ext;
	}

	/** @return the lower-case short name, e.g. "mrv", "smiles" */
	public String getName() {
		return m_name;
	}

	/** @return a human-readable description, unique per format */
	public String getDescription() {
		return m_desc;
	}

	/** @return the MIME type of the structure formats, or null */
	public String getMIMEType() {
		return switch (m_name) {
		case "mrv" -> "chemical/x-mrv";
		case "mol" -> "chemical/x-mdl-molfile";
		case "sdf" -> "chemical/x-mdl-sdfile";
		case "rxn" -> "chemical/x-mdl-rxnfile";
		case "smiles" -> "chemical/x-daylight-smiles";
		case "cml" -> "chemical/x-cml";
		case "mol2" -> "chemical/x-mol2";
		case "pdb" -> "chemical/x-pdb";
		case "inchi" -> "chemical/x-inchi";
		default -> null;
		};
	}

	/** @return the file name extensions, most usual first */
	public String[] getExtensions() {
		return m_ext.clone();
	}

	/**
	 * @param ext lower-case extension
	 * @return whether files with this extension are of this format
	 */
	boolean hasExtension(final String ext) {
		return List.of(m_ext).contains(ext);
	}
}
