/*
 * Turns a KNIME table cell that holds a chemical structure into a ChemAxon Molecule, or into its
 * raw stored text, by testing the cell against a fixed, ordered list of structure value types and
 * taking the first one that matches. The create overloads all funnel into one of two dispatch
 * methods. The int overload also decides whether an MRV-backed molecule is returned as is, cloned
 * or reparsed, and the String overload appends import options to the format name. When a cell
 * matches none of the listed types but is an AdapterValue, the same ordered list is tried against
 * its adapters. toString walks the same list but returns stored text or decoded bytes without
 * parsing anything, and no state is kept between calls because every public method is static.
 */
package jp.co.selnevio.cheminfo.marvin.data;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.selnevio.cheminfo.marvin.type.MrvValue;

import org.knime.bio.types.PdbValue;
import org.knime.chem.types.CMLValue;
import org.knime.chem.types.InchiValue;
import org.knime.chem.types.Mol2Value;
import org.knime.chem.types.MolValue;
import org.knime.chem.types.RxnValue;
import org.knime.chem.types.SdfValue;
import org.knime.chem.types.SmartsValue;
import org.knime.chem.types.SmilesValue;
import org.knime.chem.types.cdx.CDXMLValue;
import org.knime.core.data.AdapterValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataValue;
import org.knime.core.data.StringValue;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.image.png.PNGImageContent;
import org.knime.core.data.image.png.PNGImageValue;

/**
 * This Factory method generates a Molecule from an arbitrary supported
 * DataValue type. It is recommended to use this instead of directly calling
 * the Adapter method on a DataValue because this can handle additional
 * conversions.
 * 
 */
public final class MoleculeFactory {
	/*
	 * Private Constructor.
	 */
	private MoleculeFactory() {
		// Private Constructor.
	}
	
	/**
	 * Generate a Molecule from the specified DataCell.
	 *
	 * @param cell the source DataCell from which a molecule should be created.
	 * @param clone clone mode of molecule adapter.
	 * @return the new generated molecule.
	 *
	 * @throws MolFormatException if there was a problem parsing the molecule data.
	 */
	public static Molecule create(final DataCell cell, final int clone)
			throws MolFormatException {
		
		// A null cell is rejected with NullPointerException and a missing cell with
		// IllegalArgumentException before any type test, so neither case ever produces an empty
		// Molecule.
		if (cell == null) {
			throw new NullPointerException("Structure cell can not be null.");
		}

		if (cell.isMissing()) {
			throw new IllegalArgumentException("Structure cell is missing cell.");
		}

		// mol stays null until a branch assigns it; every branch below either assigns it or
		// throws, and the guard at the end still checks it before returning.
		Molecule mol = null;
		// Branch order decides the result, because the first compatible type wins. For example, a
		// cell type compatible with both SdfValue and StringValue takes the SDF branch with an
		// explicit format name. MrvValue is tested first, so the clone mode applies whenever a
		// cell offers MRV. StringValue comes after every other listed value type, and AdapterValue
		// is tested last.
		if (cell.getType().isCompatible(MrvValue.class)) {
			MrvValue value = (MrvValue) cell;
			// clone selects how the MRV value becomes a Molecule: 0 returns the getMolecule result
			// with no copy made here, 1 and 2 return clones, and any other number, such as -1 or
			// 3, reparses the MRV text.
			switch (clone) {
			case 0: // use default mode.
				// In mode 0 the caller receives the very object getMolecule returned, so the
				// setInputFormat call below is applied to that same object.
				mol = value.getMolecule();
				break;
			case 1: // use normal clone mode.
				mol = value.getMolecule().clone();
				break;
			case 2: // use clone with document mode.
				mol = value.getMolecule().cloneMoleculeWithDocument();
				break;
			default:
				// re-import the molecule from its MRV string.
				if (value.getMrvValue().length() > 0) {
					// Only non-empty MRV text is parsed, and a parse failure leaves this method as
					// MolFormatException.
					mol = MolImporter.importMol(value.getMrvValue(), MFileFormat.MRV.getName());
				} else {
					// Empty text yields a new, empty Molecule rather than an exception; every text
					// branch below follows the same rule.
					mol = new Molecule();
				}
				break;
			}
			// Every MRV path, whether taken as is, cloned or reparsed, records the MRV format name
			// as the molecule's input format.
			mol.setInputFormat(MFileFormat.MRV.getName());
		} else if (cell.getType().isCompatible(MolValue.class)) {
			// The MOL branch shows the pattern shared by all text branches: parse non-empty text
			// with an explicit format name, otherwise create an empty Molecule, then record that
			// format name as the input format.
			MolValue value = (MolValue) cell;
			if (value.getMolValue().length() > 0) {
				mol = MolImporter.importMol(value.getMolValue(), MFileFormat.MOL.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.MOL.getName());
		} else if (cell.getType().isCompatible(SdfValue.class)) {
			// importMol is called once on the whole SDF text, and its single Molecule result is
			// returned.
			SdfValue value = (SdfValue) cell;
			if (value.getSdfValue().length() > 0) {
				mol = MolImporter.importMol(value.getSdfValue(), MFileFormat.SDF.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SDF.getName());
		} else if (cell.getType().isCompatible(Mol2Value.class)) {
			// MOL2 text follows the shared text pattern, with the MOL2 format name passed to the
			// importer and recorded afterwards.
			Mol2Value value = (Mol2Value) cell;
			if (value.getMol2Value().length() > 0) {
				mol = MolImporter.importMol(value.getMol2Value(), MFileFormat.MOL2.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.MOL2.getName());
		} else if (cell.getType().isCompatible(SmilesValue.class)) {
			// A SMILES cell is reached only when neither MRV, MOL, SDF nor MOL2 matched the cell
			// type.
			SmilesValue value = (SmilesValue) cell;
			if (value.getSmilesValue().length() > 0) {
				mol = MolImporter.importMol(value.getSmilesValue(), MFileFormat.SMILES.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SMILES.getName());
		} else if (cell.getType().isCompatible(CDXMLValue.class)) {
			// CDXML text goes through the same importMol call with the CDXML format name, and an
			// empty string gives an empty Molecule.
			CDXMLValue value = (CDXMLValue) cell;
			if (value.getCDXMLValue().length() > 0) {
				mol = MolImporter.importMol(value.getCDXMLValue(), MFileFormat.CDXML.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.CDXML.getName());
		} else if (cell.getType().isCompatible(CMLValue.class)) {
			// CML follows the shared text pattern with the CML format name.
			CMLValue value = (CMLValue) cell;
			if (value.getCMLValue().length() > 0) {
				mol = MolImporter.importMol(value.getCMLValue(), MFileFormat.CML.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.CML.getName());
		} else if (cell.getType().isCompatible(InchiValue.class)) {
			// The InChI text comes from getInchiString, which is the only accessor in this chain
			// not named after its value type.
			InchiValue value = (InchiValue) cell;
			if (value.getInchiString().length() > 0) {
				mol = MolImporter.importMol(value.getInchiString(), MFileFormat.INCHI.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.INCHI.getName());
		} else if (cell.getType().isCompatible(PdbValue.class)) {
			// PDB text is parsed with the PDB format name, and that name is then recorded as the
			// input format.
			PdbValue value = (PdbValue) cell;
			if (value.getPdbValue().length() > 0) {
				mol = MolImporter.importMol(value.getPdbValue(), MFileFormat.PDB.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.PDB.getName());
		} else if (cell.getType().isCompatible(RxnValue.class)) {
			// Reaction text is still imported with importMol into a Molecule-typed result, using
			// the RXN format name.
			RxnValue value = (RxnValue) cell;
			if (value.getRxnValue().length() > 0) {
				mol = MolImporter.importMol(value.getRxnValue(), MFileFormat.RXN.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.RXN.getName());
		} else if (cell.getType().isCompatible(SmartsValue.class)) {
			// SMARTS is the last text type with an explicit format name; every branch after it
			// imports without one.
			SmartsValue value = (SmartsValue) cell;
			if (value.getSmartsValue().length() > 0) {
				mol = MolImporter.importMol(value.getSmartsValue(), MFileFormat.SMARTS.getName());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SMARTS.getName());
		} else if (cell.getType().isCompatible(BinaryObjectDataValue.class)) {
			// A binary object is read fully into memory and passed to importMol with no format
			// name. Unlike the text branches, this branch records no input format.
			final BinaryObjectDataValue value = (BinaryObjectDataValue) cell;
			// A length of 0 skips opening the stream and gives an empty Molecule.
			if (value.length() > 0) {
				// try-with-resources closes the stream even when reading or importMol throws.
				try (final InputStream input = value.openInputStream()) {
					final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
					byte[] buffer = new byte[4096];
					int n = 0;
					// read returns -1 only at end of stream, and each pass copies exactly the n
					// bytes read. A 10,000-byte object therefore arrives as 4096 + 4096 + 1808
					// bytes.
					while ( (n = input.read(buffer)) != -1) {
						output.write(buffer, 0, n);
					}
					mol = MolImporter.importMol(output.toByteArray());
				} catch (IOException e) {
					// A read failure does not propagate; the IOException ends in the same empty
					// Molecule that an empty binary object gives.
					mol = new Molecule();
				}
			} else {
				mol = new Molecule();
			}
		} else if (cell.getType().isCompatible(PNGImageValue.class)) {
			// PNG image content is treated as a byte source passed to importMol with no format
			// name. The emptiness test uses getByteArrayReference, while the import uses
			// getByteArray, and no input format is recorded.
			final PNGImageValue value = (PNGImageValue) cell;
			final PNGImageContent content = value.getImageContent();
			if (content.getByteArrayReference().length > 0) {
				mol = MolImporter.importMol(content.getByteArray());
			} else {
				mol = new Molecule();
			}
		} else if (cell.getType().isCompatible(StringValue.class)) {
			// String type originating from KNIME Core.
			final StringValue value = (StringValue) cell;
			// A plain KNIME string is imported with no format name and records no input format.
			// This branch is reached only when no chemistry type matched first.
			if (value.getStringValue().length() > 0) {
				mol = MolImporter.importMol(value.getStringValue());
			} else {
				mol = new Molecule();
			}			
		} else if (cell.getType().isCompatible(AdapterValue.class)) {
			// Generic AdapterCell
			final AdapterValue adapter = (AdapterValue) cell;
			// An adapter is used for a type only when it can adapt to that type and also reports
			// no adapter error for it. Otherwise the next type is tried, so an MRV adapter with an
			// error falls through to MOL, SDF and so on.
			if (adapter.isAdaptable(MrvValue.class)
					&& adapter.getAdapterError(MrvValue.class) == null) {
				// The adapter result is cast to the requested value type, and the same clone-mode
				// switch as the direct MRV branch follows.
				MrvValue value = (MrvValue) adapter.getAdapter(MrvValue.class);
				switch (clone) {
				case 0: // use default mode.
					mol = value.getMolecule();
					break;
				case 1: // use normal clone mode.
					mol = value.getMolecule().clone();
					break;
				case 2: // use clone with document mode.
					mol = value.getMolecule().cloneMoleculeWithDocument();
					break;
				// Any clone number other than 0, 1 or 2 reparses the adapter's MRV text, as in the
				// direct branch.
				default:
					// re-import the molecule from its MRV string.
					if (value.getMrvValue().length() > 0) {
						mol = MolImporter.importMol(value.getMrvValue(), MFileFormat.MRV.getName());
					} else {
						mol = new Molecule();
					}
					break;
				}
				// The adapted MRV molecule records MRV as its input format on every clone path.
				mol.setInputFormat(MFileFormat.MRV.getName());
			} else if (adapter.isAdaptable(MolValue.class)
					&& adapter.getAdapterError(MolValue.class) == null) {
				// The remaining adapter branches repeat the direct text branches in the same
				// order; only the source of the value differs.
				MolValue value = (MolValue) adapter.getAdapter(MolValue.class);
				if (value.getMolValue().length() > 0) {
					mol = MolImporter.importMol(value.getMolValue(), MFileFormat.MOL.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.MOL.getName());
			} else if (adapter.isAdaptable(SdfValue.class)
					&& adapter.getAdapterError(SdfValue.class) == null) {
				SdfValue value = (SdfValue) adapter.getAdapter(SdfValue.class);
				if (value.getSdfValue().length() > 0) {
					mol = MolImporter.importMol(value.getSdfValue(), MFileFormat.SDF.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SDF.getName());
			} else if (adapter.isAdaptable(Mol2Value.class)
					&& adapter.getAdapterError(Mol2Value.class) == null) {
				Mol2Value value = (Mol2Value) adapter.getAdapter(Mol2Value.class);
				if (value.getMol2Value().length() > 0) {
					mol = MolImporter.importMol(value.getMol2Value(), MFileFormat.MOL2.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.MOL2.getName());
			} else if (adapter.isAdaptable(SmilesValue.class)
					&& adapter.getAdapterError(SmilesValue.class) == null) {
				SmilesValue value = (SmilesValue) adapter.getAdapter(SmilesValue.class);
				if (value.getSmilesValue().length() > 0) {
					mol = MolImporter.importMol(value.getSmilesValue(), MFileFormat.SMILES.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SMILES.getName());
			} else if (adapter.isAdaptable(CDXMLValue.class)
					&& adapter.getAdapterError(CDXMLValue.class) == null) {
				CDXMLValue value = (CDXMLValue) adapter.getAdapter(CDXMLValue.class);
				if (value.getCDXMLValue().length() > 0) {
					mol = MolImporter.importMol(value.getCDXMLValue(), MFileFormat.CDXML.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.CDXML.getName());
			} else if (adapter.isAdaptable(CMLValue.class)
					&& adapter.getAdapterError(CMLValue.class) == null) {
				CMLValue value = (CMLValue) adapter.getAdapter(CMLValue.class);
				if (value.getCMLValue().length() > 0) {
					mol = MolImporter.importMol(value.getCMLValue(), MFileFormat.CML.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.CML.getName());
			} else if (adapter.isAdaptable(InchiValue.class)
					&& adapter.getAdapterError(InchiValue.class) == null) {
				InchiValue value = (InchiValue) adapter.getAdapter(InchiValue.class);
				if (value.getInchiString().length() > 0) {
					mol = MolImporter.importMol(value.getInchiString(), MFileFormat.INCHI.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.INCHI.getName());
			} else if (adapter.isAdaptable(PdbValue.class)
					&& adapter.getAdapterError(PdbValue.class) == null) {
				PdbValue value = (PdbValue) adapter.getAdapter(PdbValue.class);
				if (value.getPdbValue().length() > 0) {
					mol = MolImporter.importMol(value.getPdbValue(), MFileFormat.PDB.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.PDB.getName());
			} else if (adapter.isAdaptable(RxnValue.class)
					&& adapter.getAdapterError(RxnValue.class) == null) {
				RxnValue value = (RxnValue) adapter.getAdapter(RxnValue.class);
				if (value.getRxnValue().length() > 0) {
					mol = MolImporter.importMol(value.getRxnValue(), MFileFormat.RXN.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.RXN.getName());
			} else if (adapter.isAdaptable(SmartsValue.class)
					&& adapter.getAdapterError(SmartsValue.class) == null) {
				SmartsValue value = (SmartsValue) adapter.getAdapter(SmartsValue.class);
				if (value.getSmartsValue().length() > 0) {
					mol = MolImporter.importMol(value.getSmartsValue(), MFileFormat.SMARTS.getName());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SMARTS.getName());
			} else if (adapter.isAdaptable(BinaryObjectDataValue.class)
					&& adapter.getAdapterError(BinaryObjectDataValue.class) == null) {
				// The adapter's binary value is read in the same 4096-byte chunks as the direct
				// binary branch, and an IOException again yields an empty Molecule.
				final BinaryObjectDataValue value = (BinaryObjectDataValue) adapter.getAdapter(BinaryObjectDataValue.class);
				if (value.length() > 0) {
					try (final InputStream input = value.openInputStream()) {
						final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
						byte[] buffer = new byte[4096];
						int n = 0;
						while ( (n = input.read(buffer)) != -1) {
							output.write(buffer, 0, n);
						}
						mol = MolImporter.importMol(output.toByteArray());
					} catch (IOException e) {
						mol = new Molecule();
					}
				} else {
					mol = new Molecule();
				}
			} else if (adapter.isAdaptable(PNGImageValue.class)
					&& adapter.getAdapterError(PNGImageValue.class) == null) {
				// A PNG adapter is handled like a direct PNG cell: its bytes are imported without
				// a format name when the array is non-empty.
				final PNGImageValue value = (PNGImageValue) adapter.getAdapter(PNGImageValue.class);
				final PNGImageContent content = value.getImageContent();
				if (content.getByteArrayReference().length > 0) {
					mol = MolImporter.importMol(content.getByteArray());
				} else {
					mol = new Molecule();
				}
			} else if (adapter.isAdaptable(StringValue.class)
					&& adapter.getAdapterError(StringValue.class) == null) {
				// String type originating from KNIME Core.
				final StringValue value = (StringValue) adapter.getAdapter(StringValue.class);
				// A string adapter is tried only after every other adapter type has been ruled out
				// or has reported an error.
				if (value.getStringValue().length() > 0) {
					mol = MolImporter.importMol(value.getStringValue());
				} else {
					mol = new Molecule();
				}			
			} else {
				// The cell is an adapter, but no listed type adapts without error, so it is
				// rejected with the same message as an unknown cell type.
				throw new IllegalArgumentException("The specified data type is not a structure type.");
			}
		} else {
			// The cell is neither a listed value type nor an adapter, so it holds no structure
			// this factory knows how to read.
			throw new IllegalArgumentException("The specified data type is not a structure type.");
		}

		// This is the final guard against a null result. Every branch assigns a Molecule or
		// throws, so a null here can only come from getMolecule, clone, cloneMoleculeWithDocument
		// or importMol returning null.
		if (mol == null) {
			throw new NullPointerException("Unable to generate Molecule.");
		}
		
		return mol;
	}
	
	/**
	 * Generate a Molecule from the specified DataCell.
	 *
	 * @param cell the source DataCell from which a molecule should be created.
	 * @param options the format options for importMol method.
	 * @return the new generated molecule.
	 *
	 * @throws MolFormatException if there was a problem parsing the molecule data.
	 */
	public static Molecule create(final DataCell cell, final String options)
			throws MolFormatException {
		
		// The same null and missing checks as the int overload run before options is ever read.
		if (cell == null) {
			throw new NullPointerException("Structure cell can not be null.");
		}

		if (cell.isMissing()) {
			throw new IllegalArgumentException("Structure cell is missing cell.");
		}

		Molecule mol = null;
		// The dispatch order is the same as in the int overload, but MRV cells are always reparsed
		// from their text, never taken from getMolecule, so the options reach the importer.
		if (cell.getType().isCompatible(MrvValue.class)) {
			MrvValue value = (MrvValue) cell;
			if (value.getMrvValue().length() > 0) {
				// The format string is the format name, then a ':' only if options contains none,
				// then options. Options "x" gives name + ":x", options ":x" gives name + ":x" as
				// well, and empty options leave the bare name.
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.MRV.getName());
				// options.length() is called only when the cell text is non-empty. A null options
				// therefore throws NullPointerException here, while empty text never reads
				// options.
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getMrvValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			// The recorded input format is the bare MRV name, without the options appended above.
			mol.setInputFormat(MFileFormat.MRV.getName());
		} else if (cell.getType().isCompatible(MolValue.class)) {
			// This branch uses the same options assembly as the MRV branch, with the MOL format
			// name as the prefix.
			MolValue value = (MolValue) cell;
			if (value.getMolValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.MOL.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getMolValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.MOL.getName());
		} else if (cell.getType().isCompatible(SdfValue.class)) {
			// The SDF branch builds the format string the same way; empty SDF text skips both the
			// assembly and the import.
			SdfValue value = (SdfValue) cell;
			if (value.getSdfValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.SDF.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getSdfValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SDF.getName());
		} else if (cell.getType().isCompatible(Mol2Value.class)) {
			Mol2Value value = (Mol2Value) cell;
			if (value.getMol2Value().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.MOL2.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getMol2Value(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.MOL2.getName());
		} else if (cell.getType().isCompatible(SmilesValue.class)) {
			// SMILES options are joined to the SMILES format name by the same separator rule.
			SmilesValue value = (SmilesValue) cell;
			if (value.getSmilesValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.SMILES.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getSmilesValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SMILES.getName());
		} else if (cell.getType().isCompatible(CDXMLValue.class)) {
			CDXMLValue value = (CDXMLValue) cell;
			if (value.getCDXMLValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.CDXML.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getCDXMLValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.CDXML.getName());
		} else if (cell.getType().isCompatible(CMLValue.class)) {
			CMLValue value = (CMLValue) cell;
			if (value.getCMLValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.CML.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getCMLValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.CML.getName());
		} else if (cell.getType().isCompatible(InchiValue.class)) {
			// The InChI branch prepends the INCHI format name to the options before importing.
			InchiValue value = (InchiValue) cell;
			if (value.getInchiString().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.INCHI.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getInchiString(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.INCHI.getName());
		} else if (cell.getType().isCompatible(PdbValue.class)) {
			PdbValue value = (PdbValue) cell;
			if (value.getPdbValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.PDB.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getPdbValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.PDB.getName());
		} else if (cell.getType().isCompatible(RxnValue.class)) {
			RxnValue value = (RxnValue) cell;
			if (value.getRxnValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.RXN.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getRxnValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.RXN.getName());
		} else if (cell.getType().isCompatible(SmartsValue.class)) {
			// SMARTS is the last branch that applies options; later branches never read them.
			SmartsValue value = (SmartsValue) cell;
			if (value.getSmartsValue().length() > 0) {
				StringBuffer formatBuffer = new StringBuffer();
				formatBuffer.append(MFileFormat.SMARTS.getName());
				if (options.length() > 0) {
					if (!options.contains(":")) {
						formatBuffer.append(":");
					}
					formatBuffer.append(options);
				}
				mol = MolImporter.importMol(value.getSmartsValue(), formatBuffer.toString());
			} else {
				mol = new Molecule();
			}
			mol.setInputFormat(MFileFormat.SMARTS.getName());
		} else if (cell.getType().isCompatible(BinaryObjectDataValue.class)) {
			// The binary, PNG and plain string branches ignore options and import without any
			// format string, exactly as in the int overload.
			final BinaryObjectDataValue value = (BinaryObjectDataValue) cell;
			if (value.length() > 0) {
				try (final InputStream input = value.openInputStream()) {
					final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
					byte[] buffer = new byte[4096];
					int n = 0;
					while ( (n = input.read(buffer)) != -1) {
						output.write(buffer, 0, n);
					}
					mol = MolImporter.importMol(output.toByteArray());
				} catch (IOException e) {
					mol = new Molecule();
				}
			} else {
				mol = new Molecule();
			}
		} else if (cell.getType().isCompatible(PNGImageValue.class)) {
			final PNGImageValue value = (PNGImageValue) cell;
			final PNGImageContent content = value.getImageContent();
			if (content.getByteArrayReference().length > 0) {
				mol = MolImporter.importMol(content.getByteArray());
			} else {
				mol = new Molecule();
			}
		} else if (cell.getType().isCompatible(StringValue.class)) {
			// String type originating from KNIME Core.
			final StringValue value = (StringValue) cell;
			if (value.getStringValue().length() > 0) {
				mol = MolImporter.importMol(value.getStringValue());
			} else {
				mol = new Molecule();
			}			
		} else if (cell.getType().isCompatible(AdapterValue.class)) {
			// Generic AdapterCell
			final AdapterValue adapter = (AdapterValue) cell;
			// Adapter dispatch mirrors the int overload, except that an MRV adapter is reparsed
			// with options instead of going through a clone mode.
			if (adapter.isAdaptable(MrvValue.class)
					&& adapter.getAdapterError(MrvValue.class) == null) {
				MrvValue value = (MrvValue) adapter.getAdapter(MrvValue.class);
				if (value.getMrvValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.MRV.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getMrvValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				// As in the direct branches, the recorded input format leaves out any options.
				mol.setInputFormat(MFileFormat.MRV.getName());
			} else if (adapter.isAdaptable(MolValue.class)
					&& adapter.getAdapterError(MolValue.class) == null) {
				MolValue value = (MolValue) adapter.getAdapter(MolValue.class);
				if (value.getMolValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.MOL.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getMolValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.MOL.getName());
			} else if (adapter.isAdaptable(SdfValue.class)
					&& adapter.getAdapterError(SdfValue.class) == null) {
				SdfValue value = (SdfValue) adapter.getAdapter(SdfValue.class);
				if (value.getSdfValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.SDF.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getSdfValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SDF.getName());
			} else if (adapter.isAdaptable(Mol2Value.class)
					&& adapter.getAdapterError(Mol2Value.class) == null) {
				Mol2Value value = (Mol2Value) adapter.getAdapter(Mol2Value.class);
				if (value.getMol2Value().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.MOL2.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getMol2Value(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.MOL2.getName());
			} else if (adapter.isAdaptable(SmilesValue.class)
					&& adapter.getAdapterError(SmilesValue.class) == null) {
				SmilesValue value = (SmilesValue) adapter.getAdapter(SmilesValue.class);
				if (value.getSmilesValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.SMILES.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getSmilesValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SMILES.getName());
			} else if (adapter.isAdaptable(CDXMLValue.class)
					&& adapter.getAdapterError(CDXMLValue.class) == null) {
				CDXMLValue value = (CDXMLValue) adapter.getAdapter(CDXMLValue.class);
				if (value.getCDXMLValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.CDXML.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getCDXMLValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.CDXML.getName());
			} else if (adapter.isAdaptable(CMLValue.class)
					&& adapter.getAdapterError(CMLValue.class) == null) {
				CMLValue value = (CMLValue) adapter.getAdapter(CMLValue.class);
				if (value.getCMLValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.CML.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getCMLValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.CML.getName());
			} else if (adapter.isAdaptable(InchiValue.class)
					&& adapter.getAdapterError(InchiValue.class) == null) {
				InchiValue value = (InchiValue) adapter.getAdapter(InchiValue.class);
				if (value.getInchiString().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.INCHI.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getInchiString(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.INCHI.getName());
			} else if (adapter.isAdaptable(PdbValue.class)
					&& adapter.getAdapterError(PdbValue.class) == null) {
				PdbValue value = (PdbValue) adapter.getAdapter(PdbValue.class);
				if (value.getPdbValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.PDB.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getPdbValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.PDB.getName());
			} else if (adapter.isAdaptable(RxnValue.class)
					&& adapter.getAdapterError(RxnValue.class) == null) {
				RxnValue value = (RxnValue) adapter.getAdapter(RxnValue.class);
				if (value.getRxnValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.RXN.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getRxnValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.RXN.getName());
			} else if (adapter.isAdaptable(SmartsValue.class)
					&& adapter.getAdapterError(SmartsValue.class) == null) {
				SmartsValue value = (SmartsValue) adapter.getAdapter(SmartsValue.class);
				if (value.getSmartsValue().length() > 0) {
					StringBuffer formatBuffer = new StringBuffer();
					formatBuffer.append(MFileFormat.SMARTS.getName());
					if (options.length() > 0) {
						if (!options.contains(":")) {
							formatBuffer.append(":");
						}
						formatBuffer.append(options);
					}
					mol = MolImporter.importMol(value.getSmartsValue(), formatBuffer.toString());
				} else {
					mol = new Molecule();
				}
				mol.setInputFormat(MFileFormat.SMARTS.getName());
			} else if (adapter.isAdaptable(BinaryObjectDataValue.class)
					&& adapter.getAdapterError(BinaryObjectDataValue.class) == null) {
				// The adapted binary value is read in chunks and imported without options; a read
				// failure gives an empty Molecule.
				final BinaryObjectDataValue value = (BinaryObjectDataValue) adapter.getAdapter(BinaryObjectDataValue.class);
				if (value.length() > 0) {
					try (final InputStream input = value.openInputStream()) {
						final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
						byte[] buffer = new byte[4096];
						int n = 0;
						while ( (n = input.read(buffer)) != -1) {
							output.write(buffer, 0, n);
						}
						mol = MolImporter.importMol(output.toByteArray());
					} catch (IOException e) {
						mol = new Molecule();
					}
				} else {
					mol = new Molecule();
				}
			} else if (adapter.isAdaptable(PNGImageValue.class)
					&& adapter.getAdapterError(PNGImageValue.class) == null) {
				final PNGImageValue value = (PNGImageValue) adapter.getAdapter(PNGImageValue.class);
				final PNGImageContent content = value.getImageContent();
				if (content.getByteArrayReference().length > 0) {
					mol = MolImporter.importMol(content.getByteArray());
				} else {
					mol = new Molecule();
				}
			} else if (adapter.isAdaptable(StringValue.class)
					&& adapter.getAdapterError(StringValue.class) == null) {
				// String type originating from KNIME Core.
				final StringValue value = (StringValue) adapter.getAdapter(StringValue.class);
				if (value.getStringValue().length() > 0) {
					mol = MolImporter.importMol(value.getStringValue());
				} else {
					mol = new Molecule();
				}			
			} else {
				// No listed type adapts without error, so the adapter cell is rejected.
				throw new IllegalArgumentException("The specified data type is not a structure type.");
			}
		} else {
			throw new IllegalArgumentException("The specified data type is not a structure type.");
		}

		// A null result can only come from a library call, because every branch above either
		// assigns or throws.
		if (mol == null) {
			throw new NullPointerException("Unable to generate Molecule.");
		}
		
		return mol;
	}
	
	/**
	 * Generate a Molecule from the specified DataValue, a value of a cell.
	 *
	 * @param value the value from which a molecule should be created.
	 * @return the new generated molecule.
	 *
	 * @throws MolFormatException if there was a problem parsing the molecule data.
	 */
	public static Molecule create(final DataValue value) throws MolFormatException {
		// The value is cast to DataCell, so a DataValue that is not a DataCell fails with
		// ClassCastException. After the cast, the call runs with clone mode 0.
		return create((DataCell) value);
	}

	/**
	 * Generate a Molecule from the specified DataCell with default clone mode.
	 *
	 * @param cell the source DataCell from which a molecule should be created.
	 * @return the new generated molecule.
	 *
	 * @throws MolFormatException if there was a problem parsing the molecule data.
	 */
	public static Molecule create(final DataCell cell)
			throws MolFormatException {
		// Clone mode 0 means an MRV-backed cell returns the getMolecule object itself, with no
		// copy made in this class.
		return create(cell, 0);
	}
	
	/**
	 * Generate a Molecule String from the specified DataCell.
	 *
	 * @param cell the source DataCell from which a molecule string should be created.
	 * @return the new generated molecule string.
	 */
	public static String toString(final DataCell cell) {
		
		if (cell == null) {
			throw new NullPointerException("Structure cell can not be null.");
		}

		if (cell.isMissing()) {
			throw new IllegalArgumentException("Structure cell is missing cell.");
		}

		// molStr receives the stored text of the first matching type. Nothing is parsed, so no
		// MolFormatException can arise, and an empty stored string is returned as is.
		String molStr = null;
		// The same type order as in create applies, so a cell that offers MRV returns its MRV text
		// even when other formats are also available.
		if (cell.getType().isCompatible(MrvValue.class)) {
			MrvValue value = (MrvValue) cell;
			molStr = value.getMrvValue();
		} else if (cell.getType().isCompatible(MolValue.class)) {
			MolValue value = (MolValue) cell;
			molStr = value.getMolValue();
		} else if (cell.getType().isCompatible(SdfValue.class)) {
			SdfValue value = (SdfValue) cell;
			molStr = value.getSdfValue();
		} else if (cell.getType().isCompatible(Mol2Value.class)) {
			Mol2Value value = (Mol2Value) cell;
			molStr = value.getMol2Value();
		} else if (cell.getType().isCompatible(SmilesValue.class)) {
			SmilesValue value = (SmilesValue) cell;
			molStr = value.getSmilesValue();
		} else if (cell.getType().isCompatible(CDXMLValue.class)) {
			CDXMLValue value = (CDXMLValue) cell;
			molStr = value.getCDXMLValue();
		} else if (cell.getType().isCompatible(CMLValue.class)) {
			CMLValue value = (CMLValue) cell;
			molStr = value.getCMLValue();
		} else if (cell.getType().isCompatible(InchiValue.class)) {
			InchiValue value = (InchiValue) cell;
			// For InChI cells, the string comes from getInchiString.
			molStr = value.getInchiString();
		} else if (cell.getType().isCompatible(PdbValue.class)) {
			PdbValue value = (PdbValue) cell;
			molStr = value.getPdbValue();
		} else if (cell.getType().isCompatible(RxnValue.class)) {
			RxnValue value = (RxnValue) cell;
			molStr = value.getRxnValue();
		} else if (cell.getType().isCompatible(SmartsValue.class)) {
			SmartsValue value = (SmartsValue) cell;
			molStr = value.getSmartsValue();
		} else if (cell.getType().isCompatible(BinaryObjectDataValue.class)) {
			final BinaryObjectDataValue value = (BinaryObjectDataValue) cell;
			// Unlike create, this branch makes no length check; an empty binary object reads zero
			// bytes and gives an empty string.
			try (final InputStream input = value.openInputStream()) {
				final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
				byte[] buffer = new byte[4096];
				int n = 0;
				while ( (n = input.read(buffer)) != -1) {
					output.write(buffer, 0, n);
				}
				// The bytes are decoded with the platform default charset, because new
				// String(byte[]) is given no charset.
				molStr = new String(output.toByteArray());
			} catch (IOException e) {
				// An IOException while reading yields an empty string instead of an exception.
				molStr = new String();
			}
		} else if (cell.getType().isCompatible(PNGImageValue.class)) {
			final PNGImageValue value = (PNGImageValue) cell;
			final PNGImageContent content = value.getImageContent();
			// The PNG image bytes are likewise decoded as text with the default charset, with no
			// check for an empty array.
			molStr = new String(content.getByteArray());
		} else if (cell.getType().isCompatible(StringValue.class)) {
			// String type originating from KNIME Core.
			final StringValue value = (StringValue) cell;
			// Plain strings pass through unchanged, after every chemistry type has been ruled out.
			molStr = value.getStringValue();
		} else if (cell.getType().isCompatible(AdapterValue.class)) {
			// Generic AdapterCell
			final AdapterValue adapter = (AdapterValue) cell;
			// Adapters use the same adaptable-and-no-error test as create and try the types in the
			// same order.
			if (adapter.isAdaptable(MrvValue.class)
					&& adapter.getAdapterError(MrvValue.class) == null) {
				MrvValue value = (MrvValue) adapter.getAdapter(MrvValue.class);
				molStr = value.getMrvValue();
			} else if (adapter.isAdaptable(MolValue.class)
					&& adapter.getAdapterError(MolValue.class) == null) {
				MolValue value = (MolValue) adapter.getAdapter(MolValue.class);
				molStr = value.getMolValue();
			} else if (adapter.isAdaptable(SdfValue.class)
					&& adapter.getAdapterError(SdfValue.class) == null) {
				SdfValue value = (SdfValue) adapter.getAdapter(SdfValue.class);
				molStr = value.getSdfValue();
			} else if (adapter.isAdaptable(Mol2Value.class)
					&& adapter.getAdapterError(Mol2Value.class) == null) {
				Mol2Value value = (Mol2Value) adapter.getAdapter(Mol2Value.class);
				molStr = value.getMol2Value();
			} else if (adapter.isAdaptable(SmilesValue.class)
					&& adapter.getAdapterError(SmilesValue.class) == null) {
				SmilesValue value = (SmilesValue) adapter.getAdapter(SmilesValue.class);
				molStr = value.getSmilesValue();
			} else if (adapter.isAdaptable(CDXMLValue.class)
					&& adapter.getAdapterError(CDXMLValue.class) == null) {
				CDXMLValue value = (CDXMLValue) adapter.getAdapter(CDXMLValue.class);
				molStr = value.getCDXMLValue();
			} else if (adapter.isAdaptable(CMLValue.class)
					&& adapter.getAdapterError(CMLValue.class) == null) {
				CMLValue value = (CMLValue) adapter.getAdapter(CMLValue.class);
				molStr = value.getCMLValue();
			} else if (adapter.isAdaptable(InchiValue.class)
					&& adapter.getAdapterError(InchiValue.class) == null) {
				InchiValue value = (InchiValue) adapter.getAdapter(InchiValue.class);
				molStr = value.getInchiString();
			} else if (adapter.isAdaptable(PdbValue.class)
					&& adapter.getAdapterError(PdbValue.class) == null) {
				PdbValue value = (PdbValue) adapter.getAdapter(PdbValue.class);
				molStr = value.getPdbValue();
			} else if (adapter.isAdaptable(RxnValue.class)
					&& adapter.getAdapterError(RxnValue.class) == null) {
				RxnValue value = (RxnValue) adapter.getAdapter(RxnValue.class);
				molStr = value.getRxnValue();
			} else if (adapter.isAdaptable(SmartsValue.class)
					&& adapter.getAdapterError(SmartsValue.class) == null) {
				SmartsValue value = (SmartsValue) adapter.getAdapter(SmartsValue.class);
				molStr = value.getSmartsValue();
			} else if (adapter.isAdaptable(BinaryObjectDataValue.class)
					&& adapter.getAdapterError(BinaryObjectDataValue.class) == null) {
				final BinaryObjectDataValue value = (BinaryObjectDataValue) adapter.getAdapter(BinaryObjectDataValue.class);
				// The adapted binary value is read and decoded exactly like a direct binary cell,
				// with an empty string on a read failure.
				try (final InputStream input = value.openInputStream()) {
					final ByteArrayOutputStream output = new ByteArrayOutputStream(); 
					byte[] buffer = new byte[4096];
					int n = 0;
					while ( (n = input.read(buffer)) != -1) {
						output.write(buffer, 0, n);
					}
					molStr = new String(output.toByteArray());
				} catch (IOException e) {
					molStr = new String();
				}
			} else if (adapter.isAdaptable(PNGImageValue.class)
					&& adapter.getAdapterError(PNGImageValue.class) == null) {
				final PNGImageValue value = (PNGImageValue) adapter.getAdapter(PNGImageValue.class);
				final PNGImageContent content = value.getImageContent();
				// The adapted PNG bytes are decoded with the default charset, as in the direct
				// branch.
				molStr = new String(content.getByteArray());
			} else if (adapter.isAdaptable(StringValue.class)
					&& adapter.getAdapterError(StringValue.class) == null) {
				// String type originating from KNIME Core.
				final StringValue value = (StringValue) adapter.getAdapter(StringValue.class);
				molStr = value.getStringValue();
			} else {
				// An adapter with no usable structure type is rejected with
				// IllegalArgumentException.
				throw new IllegalArgumentException("The specified data type is not a structure type.");
			}
		} else {
			// An unrecognised cell type is rejected the same way as in both create methods.
			throw new IllegalArgumentException("The specified data type is not a structure type.");
		}

		// This guard catches a getter that returned null; an empty string passes it and is
		// returned.
		if (molStr == null) {
			throw new NullPointerException("Unable to generate Molecule String.");
		}
		
		return molStr;
	}
}
