/*
 * Renders entries of a Swing list whose values are structure-format strings, optionally followed
 * by a colon and options, as a description plus the icon of the matching KNIME cell type. The
 * superclass first applies selection and focus styling, then for String values the format name
 * before the first colon is resolved to a Marvin file format and an if-else chain picks the icon.
 * Every branch takes its text from StructureFormat.getDescription on the full string, options
 * included. Values that are not Strings keep whatever the superclass set.
 */
package jp.co.selnevio.cheminfo.marvin.util;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import jp.co.selnevio.cheminfo.marvin.data.StructureFormat;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;

import org.knime.base.data.xml.SvgCellFactory;
import org.knime.bio.types.PdbCellFactory;
import org.knime.chem.types.CMLCellFactory;
import org.knime.chem.types.InchiCellFactory;
import org.knime.chem.types.Mol2CellFactory;
import org.knime.chem.types.MolCellFactory;
import org.knime.chem.types.RxnCellFactory;
import org.knime.chem.types.SdfCellFactory;
import org.knime.chem.types.SmartsCellFactory;
import org.knime.chem.types.SmilesCellFactory;
import org.knime.core.data.blob.BinaryObjectDataCell;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageCellFactory;

/**
 * Extension of a ListCellRenderer for structure formats and their options.
 *
 */
public final class StructureFormatListCellRenderer extends DefaultListCellRenderer {

	/**
	 * Fixed serialization id required because DefaultListCellRenderer is Serializable.
	 */
	private static final long serialVersionUID = -5438987908468856117L;

	@Override
	public Component getListCellRendererComponent(final JList list,
			final Object value, final int index, final boolean isSelected,
			final boolean cellHasFocus) {
		// The superclass call sets colors, border and a default text from value.toString(), which
		// the String branch below overwrites.
		Component c = super.getListCellRendererComponent(list, value, index,
				isSelected, cellHasFocus);
		// DefaultListCellRenderer returns itself, so the setText and setIcon calls on this
		// configure the component that is returned.
		assert c == this;
		// Non-String values skip all format handling and show the superclass text with no
		// structure-specific icon.
		if (value instanceof String) {
			String formatAndOptions = (String) value;
			String format = null;
			// Options are split off at the first colon only, e.g. "mrv:H" gives format "mrv"; with
			// no colon (-1) or a leading colon (0) the whole string is used as the format name.
			int colonIndex = formatAndOptions.indexOf(":");
			if (colonIndex > 0) {
				format = formatAndOptions.substring(0, colonIndex);
			} else {
				format = formatAndOptions;
			}

			// Each branch compares the format resolved from the same name against one Marvin
			// constant, and the first match decides the icon; text is set identically in every
			// branch.
			if (MFileFormatUtil.getFormat(format).equals(MFileFormat.MRV)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(MrvCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.MOL)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(MolCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.SDF)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(SdfCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.MOL2)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(Mol2CellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.SMILES)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(SmilesCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.CML)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(CMLCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format)
					.equals(MFileFormat.INCHI)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(InchiCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.PDB)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(PdbCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.RXN)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(RxnCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.SMARTS)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(SmartsCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.CDX)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				// Formats without a dedicated KNIME cell type here (CDX, SKC, PDF, JPEG, EPS,
				// TIFF, MSBMP, EMF) all share the generic binary-object icon.
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.SKC)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.PDF)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.JPEG)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.PNG)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				// PNG and SVG are the only image formats mapped to specific image-cell icons
				// rather than the binary-object one.
				setIcon(PNGImageCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.SVG)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(SvgCellFactory.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.EPS)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.TIFF)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(
					MFileFormat.MSBMP)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else if (MFileFormatUtil.getFormat(format).equals(MFileFormat.EMF)) {
				setText(StructureFormat.getDescription(formatAndOptions));
				setIcon(BinaryObjectDataCell.TYPE.getIcon());
			} else {
				// set default Icon for unknown or unhandled formats
				setText(StructureFormat.getDescription(formatAndOptions));
				// The plain string-cell icon is used as the fallback, while the text still comes
				// from the full format-and-options string.
				setIcon(StringCell.TYPE.getIcon());
			}
		}
		// The same renderer instance is reused for every row, which is why each String branch sets
		// both text and icon so nothing carries over from a previous cell.
		return this;
	}
}
