package chemaxon.naming;

import chemaxon.calculations.clean.Cleaner;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;
import uk.ac.cam.ch.wwmm.opsin.OpsinResult;

/**
 * Stand-in for the library's document-to-structure engine: finds the chemical structures named in
 * a document's text ({@link DocumentText}: PDF, Word, Excel, PowerPoint, OpenDocument, HTML, XML,
 * plain text). Chemical names go to OPSIN ({@code uk.ac.cam.ch.opsin:opsin-core}) and are told
 * apart by its result: a radical is a group, a lone neutral atom an element, a charged result an
 * ion, the rest a systematic name; common names and acronyms are those of a small list
 * ({@code names.txt}) that OPSIN reads in another form. SMILES and InChI tokens are read by CDK;
 * a CAS number takes the structure of a name, SMILES or InChI right beside it, else it is kept as
 * text on an empty structure. Each hit is a molecule (2D) with the properties "type", "text",
 * "character" (its place in the document's text), "context" (its sentence, or "contextRadius"
 * characters on each side), "context index" (its place in the context, with "contextIndex"),
 * "page", "section" and "document" (the title). Options: cas, smiles, inchi, systematic, common,
 * acronyms, elements, ions, groups, text, contextIndex ("-" before a name turns it off),
 * insideTag=, contextRadius=, startPage=, endPage=. Structure recognition in images (OSRA, CLiDE,
 * Imago) and OCR have no served equivalent: this plain stand-in finds no structure in images, so
 * their options (osr, ocr, filterOSR, timeouts) and embedded objects (OLE) change nothing.
 */
public final class DocumentToStructure {

	private static final NameToStructure OPSIN = NameToStructure.getInstance();

	private static final Pattern INCHI = Pattern.compile("InChI=1S?/\\S+");

	private static final Pattern CAS = Pattern.compile("(?<![\\d-])\\d{2,7}-\\d\\d-\\d(?![\\d-])");

	private static final Pattern SMILES = Pattern.compile("[A-Za-z0-9@+\\-\\[\\]()\\\\/=#%.:*]+");

	/** What may stand between a CAS number and the structure it belongs to. */
	private static final Pattern BESIDE = Pattern.compile("[\\s(),:\\[\\]]*(CAS(\\s*(No\\.?|RN|Number))?[\\s:#]*)?");

	/** Where a sentence ends. */
	private static final Pattern SENTENCE_END = Pattern.compile("[.!?](?=\\s|$)|\\n\\s*\\n");

	/** The usual valences of the atoms whose radicals make groups. */
	private static final Map<String, Integer> VALENCE = Map.of("C", 4, "N", 3, "O", 2, "S", 2, "B", 3, "P", 3);

	/** Words that join names rather than stand in one. */
	private static final Pattern CONNECTIVE = Pattern.compile("(?i)\\s(and|or|with|in|the|a|an|to|from|for|by|was|were|is|are)(\\s|$)");

	/** The longest name tried, in words. */
	private static final int MAX_WORDS = 4;

	/** Name (lower case for common names) to {kind, name for OPSIN}. */
	private static final Map<String, String[]> NAMES = new HashMap<>();
	static {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				DocumentToStructure.class.getResourceAsStream("names.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				final String[] f = line.split("\t");
				if (f.length == 3 && !line.startsWith("#")) {
					NAMES.put(f[0].equals("common") ? f[1].toLowerCase() : f[1], new String[] {f[0], f[2]});
				}
			}
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A structure found in the text. */
	private static final class Hit {

		final int m_start, m_end;

		final String m_type;

		final Molecule m_mol;

		Hit(final int start, final int end, final String type, final Molecule mol) {
			m_start = start;
			m_end = end;
			m_type = type;
			m_mol = mol;
		}
	}

	private DocumentToStructure() {
	}

	/**
	 * @param text a text
	 * @param options the options, comma separated
	 * @return a reader of the structures found in the text
	 * @throws IOException if the options are invalid
	 */
	public static MolImporter process(final String text, final String options) throws IOException {
		return new MolImporter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "d2s:" + options);
	}

	/**
	 * @param doc a document's content
	 * @param options the options, comma separated (may be empty)
	 * @return the structures found, in the order of the text
	 * @throws IOException if the document can't be read
	 */
	public static List<Molecule> read(final byte[] doc, final String options) throws IOException {
		final Map<String, String> opts = new HashMap<>();
		for (final String o : options.split(",")) {
			final int eq = o.indexOf('=');
			if (eq > 0) {
				opts.put(o.substring(0, eq).trim(), o.substring(eq + 1).trim());
			} else if (!o.isBlank()) {
				final String t = o.trim();
				opts.put(t.replaceFirst("^[-+]", ""), String.valueOf(!t.startsWith("-")));
			}
		}
		final List<Molecule> mols = new ArrayList<>();
		if (!on(opts, "text", true)) {
			return mols;
		}
		final DocumentText dt = new DocumentText(doc, opts.get("insideTag"));
		final int first = Integer.parseInt(opts.getOrDefault("startPage", "1"));
		final int last = Integer.parseInt(opts.getOrDefault("endPage", String.valueOf(Integer.MAX_VALUE)));
		int base = 0;
		for (final DocumentText.Part part : dt.m_parts) {
			final String t = part.m_text.replaceAll("[\\r\\n\\t]", " ");
			for (final Hit hit : part.m_page < first || part.m_page > last ? List.<Hit>of() : find(part.m_text, opts)) {
				int from = 0, to = t.length();
				if (opts.containsKey("contextRadius")) {
					final int r = Integer.parseInt(opts.get("contextRadius"));
					from = Math.max(0, hit.m_start - r);
					to = Math.min(t.length(), hit.m_end + r);
				} else {
					final Matcher end = SENTENCE_END.matcher(part.m_text);
					while (end.find()) {
						if (end.end() <= hit.m_start) {
							from = end.end();
						} else if (end.start() >= hit.m_end) {
							to = end.end();
							break;
						}
					}
				}
				final String context = t.substring(from, to);
				final Molecule mol = hit.m_mol;
				mol.setProperty("type", hit.m_type);
				mol.setProperty("text", t.substring(hit.m_start, hit.m_end));
				mol.setProperty("character", String.valueOf(base + hit.m_start));
				mol.setProperty("context", context.strip());
				if (on(opts, "contextIndex", false)) {
					mol.setProperty("context index", String.valueOf(hit.m_start - from
							- (context.length() - context.stripLeading().length())));
				}
				mol.setProperty("page", String.valueOf(part.m_page));
				if (part.m_section != null) {
					mol.setProperty("section", part.m_section);
				}
				if (dt.m_title != null && !dt.m_title.isEmpty()) {
					mol.setProperty("document", dt.m_title);
				}
				mols.add(mol);
			}
			base += part.m_text.length();
		}
		return mols;
	}

	private static boolean on(final Map<String, String> opts, final String key, final boolean def) {
		return Boolean.parseBoolean(opts.getOrDefault(key, String.valueOf(def)));
	}

	/** Finds the hits of the enabled kinds in a text, in the order of the text. */
	private static List<Hit> find(final String text, final Map<String, String> opts) {
		final List<Hit> hits = new ArrayList<>();
		final Matcher inchi = INCHI.matcher(text);
		while (inchi.find()) {
			final int[] word = trim(text, inchi.start(), inchi.end());
			try {
				add(hits, new Hit(word[0], word[1], "inchi", MolImporter.importMol(text.substring(word[0], word[1]),
						"inchi")), opts);
			} catch (final MolFormatException e) {
				// not a valid InChI: no hit
			}
		}
		final List<int[]> words = new ArrayList<>();
		final Matcher w = Pattern.compile("\\S+").matcher(text);
		while (w.find()) {
			final int[] word = trim(text, w.start(), w.end());
			if (word[0] < word[1] && !CAS.matcher(text.substring(word[0], word[1])).matches()
					&& hits.stream().noneMatch(h -> h.m_start <= word[0] && word[0] < h.m_end)) {
				words.add(new int[] {word[0], word[1], w.end()});
			}
		}
		for (int i = 0; i < words.size(); i++) {
			for (int n = Math.min(MAX_WORDS, words.size() - i); n > 0; n--) {
				final int s = words.get(i)[0], e = words.get(i + n - 1)[1];
				final String word = text.substring(s, e);
				if (n > 1 && (CONNECTIVE.matcher(word).find() || words.subList(i, i + n - 1).stream().anyMatch(x -> x[1] < x[2]))) {
					// names don't run over punctuation or joining words
					continue;
				}
				Hit hit = name(word.replaceAll("\\s+", " "), s, e);
				if (hit == null && n == 1 && word.length() > 2 && SMILES.matcher(word).matches() && word.matches(".*[Cc].*")
						&& word.matches(".*[0-9=#()\\[\\]@/\\\\.+-].*|(Cl|Br|[BCNOSPFI])+")) {
					try {
						hit = new Hit(s, e, "smiles", MolImporter.importMol(word, "smiles"));
					} catch (final MolFormatException ex) {
						// not SMILES: no hit
					}
				}
				if (hit != null && add(hits, hit, opts)) {
					i += n - 1;
					break;
				}
			}
		}
		final Matcher cas = CAS.matcher(text);
		while (cas.find()) {
			if (on(opts, "cas", false) && casChecksum(cas.group())) {
				Molecule mol = new Molecule();
				for (final Hit h : hits) {
					if (!h.m_type.equals("cas") && (h.m_end <= cas.start()
							&& BESIDE.matcher(text.substring(h.m_end, cas.start())).matches()
							|| h.m_start >= cas.end() && BESIDE.matcher(text.substring(cas.end(), h.m_start)).matches())) {
						mol = h.m_mol.clone();
						break;
					}
				}
				hits.add(new Hit(cas.start(), cas.end(), "cas", mol));
			}
		}
		hits.sort((a, b) -> a.m_start - b.m_start);
		return hits;
	}

	/** The bounds of a word without the punctuation around it. */
	private static int[] trim(final String text, final int start, final int end) {
		int s = start, e = end;
		while (s < e) {
			final String w = text.substring(s, e);
			final long open = w.chars().filter(c -> c == '(' || c == '[').count();
			final long close = w.chars().filter(c -> c == ')' || c == ']').count();
			if (".,;:!?\"'".indexOf(w.charAt(w.length() - 1)) >= 0 || close > open && ")]".indexOf(w.charAt(w.length() - 1)) >= 0) {
				e--;
			} else if ("\"'".indexOf(w.charAt(0)) >= 0 || open > close && "([".indexOf(w.charAt(0)) >= 0) {
				s++;
			} else if (w.length() > 1 && w.charAt(0) == '(' && w.charAt(w.length() - 1) == ')'
					&& w.indexOf(')') == w.length() - 1) {
				s++;
				e--;
			} else {
				break;
			}
		}
		return new int[] {s, e};
	}

	/** Adds a hit of an enabled kind, in 2D. */
	private static boolean add(final List<Hit> hits, final Hit hit, final Map<String, String> opts) {
		final boolean enabled = switch (hit.m_type) {
		case "acronym" -> on(opts, "common", true) && on(opts, "acronyms", false);
		case "element" -> on(opts, "elements", false);
		case "ion" -> on(opts, "ions", false);
		case "group" -> on(opts, "groups", true);
		default -> on(opts, hit.m_type, true);
		};
		if (enabled) {
			Cleaner.clean(hit.m_mol, 2, null);
			hits.add(hit);
		}
		return enabled;
	}

	/** Reads a name through the list of common names and acronyms, else OPSIN; null if none. */
	private static Hit name(final String name, final int start, final int end) {
		String[] listed = NAMES.get(name);
		if (listed == null && NAMES.containsKey(name.toLowerCase()) && NAMES.get(name.toLowerCase())[0].equals("common")) {
			listed = NAMES.get(name.toLowerCase());
		}
		final NameToStructureConfig cfg = new NameToStructureConfig();
		cfg.setAllowRadicals(true);
		final OpsinResult r = OPSIN.parseChemicalName(listed == null ? name : listed[1], cfg);
		if (r.getStatus() != OpsinResult.OPSIN_RESULT_STATUS.SUCCESS) {
			return null;
		}
		try {
			final Molecule mol = MolImporter.importMol(r.getSmiles(), "smiles");
			final IAtomContainer ac = mol.cdk();
			int charge = 0;
			boolean radical = false;
			for (final IAtom a : ac.atoms()) {
				final int q = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
				final Integer v = VALENCE.get(a.getSymbol());
				charge += q;
				radical |= q == 0 && v != null && ac.getBondOrderSum(a) + a.getImplicitHydrogenCount() < v;
			}
			final IAtom a0 = ac.getAtomCount() == 1 ? ac.getAtom(0) : null;
			return new Hit(start, end, listed != null ? listed[0]
					: a0 != null && charge == 0 && a0.getImplicitHydrogenCount() == 0 ? "element"
							: radical ? "group" : charge != 0 ? "ion" : "systematic", mol);
		} catch (final MolFormatException e) {
			return null;
		}
	}

	/** Whether the last digit of a CAS number is its check digit. */
	private static boolean casChecksum(final String cas) {
		final String d = cas.replace("-", "");
		int sum = 0;
		for (int i = 0; i < d.length() - 1; i++) {
			sum += (d.length() - 1 - i) * (d.charAt(i) - '0');
		}
		return sum % 10 == d.charAt(d.length() - 1) - '0';
	}
}
