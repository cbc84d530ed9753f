package chemaxon.formats.documents.jchemoffice;

import chemaxon.formats.MolExporter;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.sl.usermodel.PictureData.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;

/**
 * Stand-in for the library's Office structure objects, which are the product's own embedded
 * objects and can't be had. This plain replacement keeps each structure as an embedded MRV part
 * of the Office package ({@code word/embeddings/structureN.mrv} or
 * {@code ppt/embeddings/structureN.mrv}, related to the main part), shows a picture of it (CDK
 * depiction) with its id and properties below, and keeps its id, page and position in the custom
 * document property {@code structureN} ("page x y id"). Word pages hold the structures in a table
 * grid, PowerPoint slides as placed pictures; the positions are those of that grid in points
 * (Word content area 468 x 648, slide 720 x 540). The files are written and read through Apache
 * POI.
 */
final class OfficeDocument implements IDocumentReader, IDocumentWriter {

	private static final String REL_TYPE = "urn:jchemoffice:structure";

	private final DocumentType m_type;

	private final POIXMLDocument m_doc;

	private final OutputStream m_out;

	private int m_perPage = 1;

	private int m_count;

	private XWPFTable m_table;

	private XSLFSlide m_slide;

	/** Opens a document for reading. */
	OfficeDocument(final DocumentType type, final InputStream in) throws IOException {
		m_type = type;
		m_doc = type == DocumentType.Word ? new XWPFDocument(in) : new XMLSlideShow(in);
		m_out = null;
	}

	/** Starts a new document for writing. */
	OfficeDocument(final DocumentType type, final OutputStream out) {
		m_type = type;
		m_doc = type == DocumentType.Word ? new XWPFDocument() : new XMLSlideShow();
		m_out = out;
	}

	@Override
	public void setStructuresPerPage(final int count) {
		m_perPage = Math.max(1, count);
	}

	@Override
	public void addStructure(final Molecule mol, final String id) throws IOException {
		final int i = m_count % m_perPage, cols = (int) Math.ceil(Math.sqrt(m_perPage));
		final int rows = (m_perPage + cols - 1) / cols;
		final boolean word = m_type == DocumentType.Word;
		final double w = (word ? 468 : 720) / (double) cols, h = (word ? 648 : 540) / (double) rows;
		final int side = (int) Math.min(w, h * 2 / 3) - 4, x = (int) (i % cols * w), y = (int) (i / cols * h);
		final byte[] png = (byte[]) MolExporter.exportToObject(mol, "png:w" + 2 * side + ",h" + 2 * side);
		final StringBuilder text = new StringBuilder(id);
		for (int k = 0; k < mol.getPropertyCount(); k++) {
			text.append('\n').append(mol.getPropertyKey(k)).append(": ").append(mol.properties().get(mol.getPropertyKey(k)));
		}
		try {
			if (word) {
				final XWPFDocument doc = (XWPFDocument) m_doc;
				if (i == 0) {
					if (m_table != null) {
						doc.createParagraph().setPageBreak(true);
					}
					m_table = doc.createTable(rows, cols);
				}
				final XWPFTableCell cell = m_table.getRow(i / cols).getCell(i % cols);
				cell.getParagraphs().get(0).createRun().addPicture(new ByteArrayInputStream(png),
						XWPFDocument.PICTURE_TYPE_PNG, "structure" + (m_count + 1) + ".png", Units.toEMU(side),
						Units.toEMU(side));
				for (final String line : text.toString().split("\n")) {
					cell.addParagraph().createRun().setText(line);
				}
			} else {
				final XMLSlideShow ppt = (XMLSlideShow) m_doc;
				if (i == 0) {
					m_slide = ppt.createSlide();
				}
				m_slide.createPicture(ppt.addPicture(png, PictureType.PNG)).setAnchor(new Rectangle2D.Double(x, y, side, side));
				final XSLFTextBox box = m_slide.createTextBox();
				box.setAnchor(new Rectangle2D.Double(x, y + side, w, h - side));
				box.setText(text.toString());
			}
			m_count++;
			final PackagePart part = m_doc.getPackage().createPart(partName(m_count), "chemical/x-mrv");
			try (OutputStream o = part.getOutputStream()) {
				o.write(MolExporter.exportToFormat(mol, "mrv").getBytes(StandardCharsets.UTF_8));
			}
			m_doc.getPackagePart().addRelationship(part.getPartName(), TargetMode.INTERNAL, REL_TYPE);
			m_doc.getProperties().getCustomProperties().addProperty("structure" + m_count,
					((m_count - 1) / m_perPage + 1) + " " + x + " " + y + " " + id);
		} catch (final InvalidFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IOException {
		m_doc.write(m_out);
	}

	@Override
	public List<MoleculeMap> getAllStructures() throws IOException {
		final List<MoleculeMap> list = new ArrayList<>();
		try {
			PackagePart part;
			for (int n = 1; (part = m_doc.getPackage().getPart(partName(n))) != null; n++) {
				final Molecule mol;
				try (InputStream in = part.getInputStream()) {
					mol = MolImporter.importMol(new String(in.readAllBytes(), StandardCharsets.UTF_8), "mrv");
				}
				final String[] meta = m_doc.getProperties().getCustomProperties().getProperty("structure" + n)
						.getLpwstr().split(" ", 4);
				list.add(new MoleculeMap(new IMoleculeData() {
					@Override
					public Molecule getMolecule() {
						return mol;
					}

					@Override
					public String getId() {
						return meta[3];
					}
				}, new Location(Integer.parseInt(meta[1]), Integer.parseInt(meta[2]), Integer.parseInt(meta[0]))));
			}
		} catch (final InvalidFormatException e) {
			throw new IOException(e.getMessage(), e);
		}
		return list;
	}

	/** The name of the n-th structure part. */
	private PackagePartName partName(final int n) throws InvalidFormatException {
		return PackagingURIHelper.createPartName(
				(m_type == DocumentType.Word ? "/word" : "/ppt") + "/embeddings/structure" + n + ".mrv");
	}
}
