package chemaxon.naming;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.POIDocument;
import org.apache.poi.POIOLE2TextExtractor;
import org.apache.poi.POITextExtractor;
import org.apache.poi.POIXMLDocument;
import org.apache.poi.POIXMLTextExtractor;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.usermodel.Shape;
import org.apache.poi.sl.usermodel.Slide;
import org.apache.poi.sl.usermodel.SlideShow;
import org.apache.poi.sl.usermodel.SlideShowFactory;
import org.apache.poi.sl.usermodel.TextShape;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The text of a document for the document-to-structure stand-in, in parts: the pages of a PDF
 * (Apache PDFBox), the slides of a PowerPoint file and the sheets of an Excel file (Apache POI),
 * the sections of an HTML page (at its headings), and the whole text of the rest (Word through
 * POI, OpenDocument text from its content.xml, plain text; HTML and XML as their text). The
 * format is told by the content. Images in the documents are not read.
 */
final class DocumentText {

	/** A page, slide, sheet or section. */
	static final class Part {

		final int m_page;

		final String m_section;

		final String m_text;

		Part(final int page, final String section, final String text) {
			m_page = page;
			m_section = section;
			m_text = text;
		}
	}

	private static final Pattern HEADING = Pattern.compile("(?is)<h[1-6][^>]*>(.*?)</h[1-6]>");

	final List<Part> m_parts = new ArrayList<>();

	/** The document's title, or null. */
	String m_title;

	/**
	 * @param doc the document's content
	 * @param insideTag in HTML and XML, only the text inside elements of this name; null for all
	 * @throws IOException if it can't be read
	 */
	DocumentText(final byte[] doc, final String insideTag) throws IOException {
		final String head = new String(doc, 0, Math.min(4, doc.length), StandardCharsets.ISO_8859_1);
		if (head.startsWith("%PDF")) {
			try (PDDocument pdf = PDDocument.load(doc)) {
				m_title = pdf.getDocumentInformation().getTitle();
				final PDFTextStripper stripper = new PDFTextStripper();
				for (int p = 1; p <= pdf.getNumberOfPages(); p++) {
					stripper.setStartPage(p);
					stripper.setEndPage(p);
					m_parts.add(new Part(p, null, stripper.getText(pdf)));
				}
			}
		} else if (head.startsWith("PK") || head.startsWith("\u00d0\u00cf\u0011\u00e0")) {
			office(doc, head.startsWith("PK"));
		} else {
			markup(new String(doc, StandardCharsets.UTF_8).replace("\ufeff", ""), insideTag);
		}
	}

	/** Reads an Office (OOXML or OLE2) or OpenDocument file. */
	private void office(final byte[] doc, final boolean zip) throws IOException {
		final Set<String> names = new HashSet<>();
		if (zip) {
			try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(doc))) {
				for (ZipEntry e; (e = z.getNextEntry()) != null;) {
					names.add(e.getName().replaceAll("/.*", ""));
					if (e.getName().equals("content.xml")) {
						m_parts.add(new Part(1, null, text(new String(z.readAllBytes(), StandardCharsets.UTF_8))));
						return;
					}
				}
			}
		} else {
			try (POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(doc))) {
				names.addAll(fs.getRoot().getEntryNames());
			}
		}
		try (InputStream in = new ByteArrayInputStream(doc)) {
			if (names.contains("xl") || names.contains("Workbook") || names.contains("Book")) {
				try (Workbook wb = WorkbookFactory.create(in)) {
					m_title = title(wb);
					final DataFormatter f = new DataFormatter();
					for (final Sheet sheet : wb) {
						final StringBuilder sb = new StringBuilder();
						for (final Row row : sheet) {
							for (final Cell cell : row) {
								sb.append(f.formatCellValue(cell)).append('\t');
							}
							sb.append('\n');
						}
						m_parts.add(new Part(1, sheet.getSheetName(), sb.toString()));
					}
				}
			} else if (names.contains("ppt") || names.contains("PowerPoint Document")) {
				try (SlideShow<?, ?> show = SlideShowFactory.create(in)) {
					m_title = title(show);
					int p = 0;
					for (final Slide<?, ?> slide : show.getSlides()) {
						final StringBuilder sb = new StringBuilder();
						for (final Shape<?, ?> shape : slide.getShapes()) {
							if (shape instanceof TextShape) {
								sb.append(((TextShape<?, ?>) shape).getText()).append('\n');
							}
						}
						m_parts.add(new Part(++p, slide.getTitle(), sb.toString()));
					}
				}
			} else {
				try (POITextExtractor ex = ExtractorFactory.createExtractor(in)) {
					m_title = title(ex);
					m_parts.add(new Part(1, null, ex.getText()));
				}
			}
		} catch (final IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new IOException("Can't read the Office document: " + e.getMessage(), e);
		}
	}

	/** The title in an Office file's properties, or null. */
	private static String title(final Object o) {
		if (o instanceof POIXMLDocument) {
			return ((POIXMLDocument) o).getProperties().getCoreProperties().getTitle();
		} else if (o instanceof POIXMLTextExtractor) {
			return ((POIXMLTextExtractor) o).getCoreProperties().getTitle();
		} else if (o instanceof POIDocument) {
			return ((POIDocument) o).getSummaryInformation() == null ? null
					: ((POIDocument) o).getSummaryInformation().getTitle();
		} else if (o instanceof POIOLE2TextExtractor) {
			return ((POIOLE2TextExtractor) o).getSummaryInformation() == null ? null
					: ((POIOLE2TextExtractor) o).getSummaryInformation().getTitle();
		}
		return null;
	}

	/** Reads plain text, or the text of HTML (in sections at its headings) and XML. */
	private void markup(final String s, final String insideTag) {
		if (!s.stripLeading().startsWith("<")) {
			m_parts.add(new Part(1, null, s));
			return;
		}
		final Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(s);
		m_title = t.find() ? text(t.group(1)).trim() : null;
		String body = s;
		if (insideTag != null) {
			final StringBuilder sb = new StringBuilder();
			final Matcher m = Pattern.compile("(?is)<" + Pattern.quote(insideTag) + "(\\s[^>]*)?>(.*?)</"
					+ Pattern.quote(insideTag) + "\\s*>").matcher(s);
			while (m.find()) {
				sb.append(m.group(2)).append('\n');
			}
			body = sb.toString();
		}
		final Matcher h = HEADING.matcher(body);
		String section = null;
		int from = 0;
		while (h.find()) {
			m_parts.add(new Part(1, section, text(body.substring(from, h.start()))));
			section = text(h.group(1)).trim();
			from = h.start();
		}
		m_parts.add(new Part(1, section, text(body.substring(from))));
	}

	/** The text of markup: scripts, styles and comments dropped, block ends as line breaks. */
	private static String text(final String markup) {
		final String s = markup.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>|<!--.*?-->", "")
				.replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6]|title|text:p|text:h)\\s*>", "\n")
				.replaceAll("(?s)<[^>]*>", "");
		final Matcher e = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
		final StringBuilder sb = new StringBuilder();
		while (e.find()) {
			final String g = e.group(1);
			final String c = switch (g) {
			case "amp" -> "&";
			case "lt" -> "<";
			case "gt" -> ">";
			case "quot" -> "\"";
			case "apos" -> "'";
			case "nbsp" -> " ";
			default -> Character.toString(g.startsWith("#x") ? Integer.parseInt(g.substring(2), 16)
					: Integer.parseInt(g.substring(1)));
			};
			e.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return e.appendTail(sb).toString();
	}
}
