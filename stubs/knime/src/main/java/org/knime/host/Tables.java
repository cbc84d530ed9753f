package org.knime.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.knime.core.data.AdapterCell;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataCellFactory;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DataValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.blob.BinaryObjectCellFactory;
import org.knime.core.data.blob.BinaryObjectDataValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.data.image.png.PNGImageValue;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.config.Config;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObject.PortObjectSerializer;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortObjectSpec.PortObjectSpecSerializer;
import org.knime.core.node.port.PortObjectSpecZipInputStream;
import org.knime.core.node.port.PortObjectSpecZipOutputStream;
import org.knime.core.node.port.PortObjectZipInputStream;
import org.knime.core.node.port.PortObjectZipOutputStream;

/**
 * The host's files: tables as .tsv (header "name:CellType", values escaped, "?" missing), .sdf and .smi, and
 * non-table port objects as .port (a zip of the object class name and the outputs of the port type's spec and
 * object serializers registered in plugin.xml).
 */
final class Tables {

	private static final String[] CHEM = {"Sdf", "Smiles", "Mol", "Mol2", "CML", "Inchi", "Rxn", "Smarts"};

	private Tables() {
	}

	/** Reads an input file by its extension. */
	static PortObject read(final Path file) throws Exception {
		String n = file.getFileName().toString().toLowerCase();
		if (n.endsWith(".port")) {
			return readPort(file);
		}
		String text = Files.readString(file);
		if (n.endsWith(".tsv")) {
			return readTsv(text, file);
		}
		if (n.endsWith(".sdf")) {
			return readSdf(text);
		}
		if (n.endsWith(".smi")) {
			return readSmi(text);
		}
		throw new IllegalArgumentException("Unknown input file type (.tsv, .sdf, .smi or .port expected): " + file);
	}

	private static BufferedDataTable table(final String[] names, final DataType[] types, final List<DataCell[]> rows) {
		DataType[] t = types.clone();
		for (DataCell[] r : rows) {
			for (int c = 0; c < t.length; c++) {
				if (!r[c].isMissing() && !t[c].isASuperTypeOf(r[c].getType())) {
					t[c] = DataType.getCommonSuperType(t[c], r[c].getType());
				}
			}
		}
		DataColumnSpec[] cols = new DataColumnSpec[names.length];
		for (int c = 0; c < cols.length; c++) {
			cols[c] = new DataColumnSpecCreator(names[c], t[c]).createSpec();
		}
		BufferedDataContainer cont = new ExecutionContext().createDataContainer(new DataTableSpec(cols));
		for (int i = 0; i < rows.size(); i++) {
			cont.addRowToTable(new DefaultRow(RowKey.createRowKey(i), rows.get(i)));
		}
		cont.close();
		return cont.getTable();
	}

	private static BufferedDataTable readTsv(final String text, final Path file) throws Exception {
		String[] lines = text.split("\r?\n", -1);
		String[] head = lines[0].isEmpty() ? new String[0] : lines[0].split("\t", -1);
		String[] names = new String[head.length];
		CellMaker[] makers = new CellMaker[head.length];
		DataType[] types = new DataType[head.length];
		for (int c = 0; c < head.length; c++) {
			int colon = head[c].lastIndexOf(':');
			if (colon < 0) {
				throw new IllegalArgumentException(file + ": header entry \"" + head[c] + "\" is not name:CellType");
			}
			names[c] = Config.unescape(head[c].substring(0, colon));
			makers[c] = maker(head[c].substring(colon + 1));
			types[c] = DataType.getType(makers[c].m_cellClass);
		}
		List<DataCell[]> rows = new ArrayList<>();
		for (int l = 1; l < lines.length; l++) {
			if (lines[l].isEmpty() && (l == lines.length - 1 || head.length != 1)) {
				continue;
			}
			String[] v = lines[l].split("\t", -1);
			if (v.length != head.length) {
				throw new IllegalArgumentException(file + ": line " + (l + 1) + " has " + v.length + " values, "
						+ head.length + " expected");
			}
			DataCell[] cells = new DataCell[v.length];
			for (int c = 0; c < v.length; c++) {
				cells[c] = v[c].equals("?") ? DataType.getMissingCell() : makers[c].make(Config.unescape(v[c]));
			}
			rows.add(cells);
		}
		return table(names, types, rows);
	}

	private static BufferedDataTable readSdf(final String text) {
		List<String> records = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			b.append(line).append('\n');
			if (line.startsWith("$$$$")) {
				records.add(b.toString());
				b.setLength(0);
			}
		}
		if (!b.toString().trim().isEmpty()) {
			records.add(b + "$$$$\n");
		}
		Pattern field = Pattern.compile("^>.*?<([^>]*)>.*$\\n((?:.+\\n)*)", Pattern.MULTILINE);
		List<Map<String, String>> fields = new ArrayList<>();
		Map<String, Integer> cols = new LinkedHashMap<>();
		cols.put("Molecule", 0);
		for (String r : records) {
			Map<String, String> f = new LinkedHashMap<>();
			int end = r.indexOf("M  END");
			Matcher m = field.matcher(r.substring(Math.max(end, 0)));
			while (m.find()) {
				String name = m.group(1).trim().isEmpty() ? "Field" : m.group(1).trim();
				String key = cols.containsKey(name) && cols.get(name) == 0 ? name + " (#1)" : name;
				cols.putIfAbsent(key, cols.size());
				f.put(key, m.group(2).replaceAll("\\n$", ""));
			}
			fields.add(f);
		}
		String[] names = cols.keySet().toArray(new String[0]);
		DataType[] types = new DataType[names.length];
		java.util.Arrays.fill(types, StringCell.TYPE);
		types[0] = org.knime.chem.types.SdfCellFactory.TYPE;
		List<DataCell[]> rows = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			DataCell[] cells = new DataCell[names.length];
			cells[0] = org.knime.chem.types.SdfCellFactory.create(records.get(i));
			for (int c = 1; c < names.length; c++) {
				String v = fields.get(i).get(names[c]);
				cells[c] = v == null ? DataType.getMissingCell() : new StringCell(v);
			}
			rows.add(cells);
		}
		return table(names, types, rows);
	}

	private static BufferedDataTable readSmi(final String text) {
		List<DataCell[]> rows = new ArrayList<>();
		boolean named = false;
		for (String line : text.split("\r?\n")) {
			String[] p = line.trim().split("\\s+", 2);
			if (p[0].isEmpty()) {
				continue;
			}
			named |= p.length > 1;
			rows.add(new DataCell[] {org.knime.chem.types.SmilesCellFactory.create(p[0]), p.length > 1
					? new StringCell(p[1]) : DataType.getMissingCell()});
		}
		if (!named) {
			rows.replaceAll(r -> new DataCell[] {r[0]});
		}
		return table(named ? new String[] {"Molecule", "Name"} : new String[] {"Molecule"}, named ? new DataType[] {
				org.knime.chem.types.SmilesCellFactory.TYPE, StringCell.TYPE} : new DataType[] {
						org.knime.chem.types.SmilesCellFactory.TYPE}, rows);
	}

	/** Makes cells of one cell class from text. */
	private static final class CellMaker {

		private final Class<? extends DataCell> m_cellClass;

		private final java.util.function.Function<String, DataCell> m_make;

		CellMaker(final Class<? extends DataCell> cellClass, final java.util.function.Function<String, DataCell> make) {
			m_cellClass = cellClass;
			m_make = make;
		}

		/** The made cell; an adapter cell holding a cell of the wanted class gives that cell. */
		DataCell make(final String text) {
			DataCell c = m_make.apply(text);
			if (!m_cellClass.isInstance(c) && c instanceof AdapterCell) {
				for (DataCell a : ((AdapterCell) c).getAdapterMap().values()) {
					if (m_cellClass.isInstance(a)) {
						return a;
					}
				}
			}
			return c;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends DataCell> cellClass(final String name) throws ClassNotFoundException {
		return (Class<? extends DataCell>) Class.forName(name);
	}

	private static CellMaker reflective(final String cellClass, final String factory, final String method,
			final boolean bytes) throws Exception {
		Method m = Class.forName(factory).getMethod(method, bytes ? byte[].class : String.class);
		Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass()
				.getDeclaredConstructor().newInstance();
		return new CellMaker(cellClass(cellClass), s -> {
			try {
				return (DataCell) m.invoke(target, bytes ? (Object) Base64.getDecoder().decode(s) : s);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot make a " + cellClass + " of \"" + s + "\": " + e
						.getCause(), e);
			}
		});
	}

	/** The maker for a cell type named by the simple name of its class. */
	private static CellMaker maker(final String type) throws Exception {
		String core = "org.knime.core.data.";
		switch (type) {
		case "StringCell":
			return new CellMaker(StringCell.class, StringCell::new);
		case "IntCell":
			return new CellMaker(cellClass(core + "def.IntCell"), s -> new org.knime.core.data.def.IntCell(Integer
					.parseInt(s.trim())));
		case "LongCell":
			return new CellMaker(cellClass(core + "def.LongCell"), s -> new org.knime.core.data.def.LongCell(Long
					.parseLong(s.trim())));
		case "DoubleCell":
			return new CellMaker(cellClass(core + "def.DoubleCell"), s -> new org.knime.core.data.def.DoubleCell(Double
					.parseDouble(s.trim())));
		case "BooleanCell":
			return new CellMaker(cellClass(core + "def.BooleanCell"), s -> org.knime.core.data.def.BooleanCell
					.BooleanCellFactory.create(Boolean.parseBoolean(s.trim())));
		case "PdbCell":
			return reflective("org.knime.bio.types.PdbCell", "org.knime.bio.types.PdbCellFactory", "create", false);
		case "SvgCell":
			return reflective("org.knime.base.data.xml.SvgCell", "org.knime.base.data.xml.SvgCellFactory", "create",
					false);
		case "PNGImageCell":
			return reflective(core + "image.png.PNGImageCell", core + "image.png.PNGImageCellFactory", "create", true);
		case "DenseBitVectorCell":
			return new CellMaker(cellClass(core + "vector.bitvector.DenseBitVectorCell"), s -> new org.knime.core.data
					.vector.bitvector.DenseBitVectorCellFactory(s.trim()).createDataCell());
		case "BinaryObjectDataCell":
			return reflective(core + "blob.BinaryObjectDataCell", BinaryObjectCellFactory.class.getName(), "create",
					true);
		default:
			break;
		}
		for (String c : CHEM) {
			String p = "org.knime.chem.types." + c;
			if (type.equals(c + "Cell") || type.equals(c + "AdapterCell")) {
				return reflective(p + type.substring(c.length()), p + "CellFactory", type.endsWith("AdapterCell")
						? "createAdapterCell" : "create", false);
			}
		}
		return registered(type);
	}

	/**
	 * A cell type of plugin.xml {@code org.knime.core.DataType}, made by its factory's createCell(String). Other names
	 * (an adapter cell next to a registered cell class) use the factory whose type shares the preferred value.
	 */
	private static CellMaker registered(final String type) throws Exception {
		String[] reg = Parts.CELL_TYPES.get(type);
		Class<? extends DataCell> cl = null;
		if (reg != null) {
			cl = cellClass(reg[0]);
		} else {
			for (String[] r : Parts.CELL_TYPES.values()) {
				try {
					cl = cellClass(r[0].substring(0, r[0].lastIndexOf('.') + 1) + type);
					break;
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
			Class<? extends DataValue> v = cl == null ? null : DataType.getType(cl).getPreferredValueClass();
			for (String[] r : Parts.CELL_TYPES.values()) {
				if (v != null && DataType.getType(cellClass(r[0])).isCompatible(v)) {
					reg = r;
				}
			}
		}
		if (reg == null || reg[1].isEmpty()) {
			throw new IllegalArgumentException("Unknown cell type " + type);
		}
		DataCellFactory.FromString f = (DataCellFactory.FromString) Class.forName(reg[1]).getDeclaredConstructor()
				.newInstance();
		return new CellMaker(cl, f::createCell);
	}

	/** The text of a cell as written to .tsv (escaped; "?" for missing, "\?" for the text "?"). */
	static String text(final DataCell c) throws IOException {
		if (c.isMissing()) {
			return "?";
		}
		String s;
		if (c instanceof BinaryObjectDataValue) {
			try (InputStream in = ((BinaryObjectDataValue) c).openInputStream()) {
				s = Base64.getEncoder().encodeToString(in.readAllBytes());
			}
		} else if (c instanceof PNGImageValue) {
			s = Base64.getEncoder().encodeToString(((PNGImageValue) c).getImageContent().getByteArrayReference());
		} else {
			s = c instanceof StringValue ? ((StringValue) c).getStringValue() : c.toString();
		}
		s = Config.escape(s);
		return s.equals("?") ? "\\?" : s;
	}

	/** Writes a table in .tsv form. */
	static void writeTsv(final BufferedDataTable t, final PrintStream out) throws IOException {
		DataTableSpec spec = t.getDataTableSpec();
		List<String> head = new ArrayList<>();
		for (int c = 0; c < spec.getNumColumns(); c++) {
			Class<?> cl = spec.getColumnSpec(c).getType().getCellClass();
			for (DataRow r : t) {
				if (cl == null && !r.getCell(c).isMissing()) {
					cl = r.getCell(c).getClass();
				}
			}
			head.add(Config.escape(spec.getColumnSpec(c).getName()) + ":" + (cl == null ? "StringCell" : cl
					.getSimpleName()));
		}
		out.println(String.join("\t", head));
		for (DataRow r : t) {
			List<String> v = new ArrayList<>();
			for (DataCell c : r) {
				v.add(text(c));
			}
			out.println(String.join("\t", v));
		}
		out.flush();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static void writePort(final PortObject o, final Path file) throws Exception {
		String[] reg = Parts.PORT_TYPES.get(o.getClass().getName());
		if (reg == null) {
			throw new IllegalArgumentException("No port type registered in plugin.xml for " + o.getClass().getName());
		}
		ByteArrayOutputStream spec = new ByteArrayOutputStream();
		PortObjectSpecZipOutputStream so = new PortObjectSpecZipOutputStream(spec);
		((PortObjectSpecSerializer) Class.forName(reg[2]).getDeclaredConstructor().newInstance()).savePortObjectSpec(
				o.getSpec(), so);
		so.close();
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		PortObjectZipOutputStream oo = new PortObjectZipOutputStream(obj);
		((PortObjectSerializer) Class.forName(reg[0]).getDeclaredConstructor().newInstance()).savePortObject(o, oo,
				new ExecutionMonitor());
		oo.close();
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
			put(z, "objectClass", o.getClass().getName().getBytes(StandardCharsets.UTF_8));
			put(z, "spec.zip", spec.toByteArray());
			put(z, "object.zip", obj.toByteArray());
		}
	}

	private static void put(final ZipOutputStream z, final String name, final byte[] b) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(b);
		z.closeEntry();
	}

	@SuppressWarnings("rawtypes")
	private static PortObject readPort(final Path file) throws Exception {
		Map<String, byte[]> e = new LinkedHashMap<>();
		try (ZipInputStream z = new ZipInputStream(Files.newInputStream(file))) {
			for (ZipEntry en = z.getNextEntry(); en != null; en = z.getNextEntry()) {
				e.put(en.getName(), z.readAllBytes());
			}
		}
		if (!e.containsKey("objectClass")) {
			throw new IOException(file + " is no port object file");
		}
		String cl = new String(e.get("objectClass"), StandardCharsets.UTF_8);
		String[] reg = Parts.PORT_TYPES.get(cl);
		if (reg == null) {
			throw new IllegalArgumentException("No port type registered in plugin.xml for " + cl);
		}
		PortObjectSpec spec = ((PortObjectSpecSerializer) Class.forName(reg[2]).getDeclaredConstructor()
				.newInstance()).loadPortObjectSpec(new PortObjectSpecZipInputStream(new ByteArrayInputStream(e.get(
						"spec.zip"))));
		return ((PortObjectSerializer) Class.forName(reg[0]).getDeclaredConstructor().newInstance()).loadPortObject(
				new PortObjectZipInputStream(new ByteArrayInputStream(e.get("object.zip"))), spec,
				new ExecutionMonitor());
	}
}
