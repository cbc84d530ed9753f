package chemaxon.jchem.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.chemaxon.descriptors.metrics.BinaryMetrics;

import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.formats.MdlCompressor;
import chemaxon.formats.MolImporter;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.sss.search.MolSearch;
import chemaxon.sss.search.options.HaltOnErrorOption;
import chemaxon.struc.Molecule;
import chemaxon.util.ConnectionHandler;
import chemaxon.util.DatabaseTools;
import chemaxon.util.HitColoringAndAlignmentOptions;
import chemaxon.util.HitDisplayTool;

/**
 * Stand-in for the library's database structure search, over plain JDBC and the structure search
 * stand-in ({@link MolSearch}). It reads the rows of a structure table (among the cd_ids of the
 * filter query, less the excluded ones) in cd_id order and matches the query against each
 * structure as the options say. A similarity search compares the stored fingerprint columns with
 * the query's chemical fingerprint of the table's parameters and returns the hits by rising
 * dissimilarity. A null query returns every row. {@link #run()} searches to the end before it
 * returns.
 */
public class JChemSearch {

	private ConnectionHandler m_ch;

	private String m_table;

	private Molecule m_query;

	private JChemSearchOptions m_opts;

	private int[] m_notIds = new int[0];

	private int[] m_results = new int[0];

	private float[] m_dissimilarities = new float[0];

	private boolean m_running;

	private boolean m_maxCount;

	private boolean m_maxTime;

	private long m_time;

	private Exception m_error;

	/** @param ch the connection */
	public void setConnectionHandler(final ConnectionHandler ch) {
		m_ch = ch;
	}

	/** @param table the structure table */
	public void setStructureTable(final String table) {
		m_table = table;
	}

	/** @param mode how {@link #run()} runs; this stand-in always searches to the end first */
	public void setRunMode(final int mode) {
	}

	/** @param query the query, or null for all rows */
	public void setQueryStructure(final Molecule query) {
		m_query = query;
	}

	/** @param opts the search options */
	public void setSearchOptions(final JChemSearchOptions opts) {
		m_opts = opts;
	}

	/** @param ids cd_ids not to return */
	public void setFilterIDNotList(final int[] ids) {
		m_notIds = ids.clone();
	}

	/** Searches; an error is kept for {@link #checkException()}. */
	public void run() {
		final long start = System.currentTimeMillis();
		m_running = true;
		m_error = null;
		m_maxCount = false;
		m_maxTime = false;
		try {
			search(start);
		} catch (final Exception e) {
			m_error = e;
			m_results = new int[0];
		} finally {
			m_time = System.currentTimeMillis() - start;
			m_running = false;
		}
	}

	private void search(final long start) throws Exception {
		final String table = UpdateHandler.checkName(m_table);
		final boolean all = m_query == null || m_opts == null;
		Set<Integer> allowed = null;
		if (!all && m_opts.getFilterQuery() != null) {
			allowed = new HashSet<>();
			try (Statement st = m_ch.getConnection().createStatement();
					ResultSet rs = st.executeQuery(m_opts.getFilterQuery())) {
				while (rs.next()) {
					allowed.add(rs.getInt(1));
				}
			}
		}
		final Set<Integer> excluded = new HashSet<>();
		for (final int id : m_notIds) {
			excluded.add(id);
		}
		final boolean similarity = !all && m_opts.getSearchType() == 3;
		final DatabaseProperties p = new DatabaseProperties(m_ch, false);
		p.getTableType(m_table);
		final int ints = Integer.parseInt(p.getProperty(DatabaseProperties.TABLE + m_table + ".fpNumberOfInts"));
		final StringBuilder cols = new StringBuilder("cd_id, cd_structure");
		BitSet queryFp = null;
		if (similarity) {
			final ChemicalFingerprint cf = new ChemicalFingerprint(UpdateHandler.fingerprint(p, m_table));
			cf.generate(m_query);
			queryFp = cf.toBitSet();
			for (int i = 1; i <= ints; i++) {
				cols.append(", cd_fp").append(i);
			}
		}
		final MolSearch search = new MolSearch();
		if (!all) {
			search.setSearchOptions(m_opts);
			search.setQuery(m_query);
		}
		final List<Integer> ids = new ArrayList<>();
		final List<Float> diss = new ArrayList<>();
		try (Statement st = m_ch.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT " + cols + " FROM " + table + " ORDER BY cd_id")) {
			while (rs.next()) {
				final int id = rs.getInt(1);
				if (excluded.contains(id) || allowed != null && !allowed.contains(id)) {
					continue;
				}
				if (all) {
					ids.add(id);
					continue;
				}
				if (m_opts.getTimeoutLimitMilliseconds() > 0
						&& System.currentTimeMillis() - start > m_opts.getTimeoutLimitMilliseconds()) {
					m_maxTime = true;
					break;
				}
				float d = 0;
				final boolean hit;
				if (similarity) {
					final BitSet target = new BitSet(32 * ints);
					for (int i = 0; i < ints; i++) {
						final int word = rs.getInt(3 + i);
						for (int b = 0; b < 32; b++) {
							target.set(32 * i + b, (word >>> b & 1) == 1);
						}
					}
					d = dissimilarity(queryFp, target, 32 * ints);
					hit = d <= m_opts.getDissimilarityThreshold();
				} else {
					final Molecule target;
					try {
						target = MolImporter.importMol(MdlCompressor.convert(DatabaseTools.readBytes(rs, 2),
								MdlCompressor.DECOMPRESS));
					} catch (final Exception e) {
						if (m_opts.getHaltOnError() == HaltOnErrorOption.YES) {
							throw new SQLException("Structure " + id + " can't be read: " + e.getMessage(), e);
						}
						continue;
					}
					search.setTarget(target);
					hit = search.isMatching();
				}
				if (hit != m_opts.isReturnsNonHits()) {
					ids.add(id);
					diss.add(d);
					if (m_opts.getMaxResultCount() > 0 && ids.size() >= m_opts.getMaxResultCount()) {
						m_maxCount = true;
						break;
					}
				}
			}
		}
		final Integer[] order = new Integer[ids.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		if (similarity) {
			java.util.Arrays.sort(order, (a, b) -> Float.compare(diss.get(a), diss.get(b)));
		}
		m_results = new int[order.length];
		m_dissimilarities = new float[order.length];
		for (int i = 0; i < order.length; i++) {
			m_results[i] = ids.get(order[i]);
			m_dissimilarities[i] = diss.isEmpty() ? 0 : diss.get(order[i]);
		}
	}

	/** The dissimilarity of the query's and a target's fingerprint by the chosen metric. */
	private float dissimilarity(final BitSet q, final BitSet t, final int n) {
		final String metric = m_opts.getDissimilarityMetric() == null ? "tanimoto" : m_opts.getDissimilarityMetric();
		switch (metric.toLowerCase()) {
		case "dice":
			return BinaryMetrics.BINARY_DICE.dissimilarity(q, t, n);
		case "euclidean":
			return BinaryMetrics.BINARY_EUCLIDEAN.dissimilarity(q, t, n);
		case "normalized_euclidean":
			return BinaryMetrics.BINARY_EUCLIDEAN_NORMALIZED.dissimilarity(q, t, n);
		case "tversky":
		case "substructure":
		case "superstructure":
			// Tversky: 1 - c / (alpha (a - c) + beta (b - c) + c); substructure weighs only the
			// query's own bits, superstructure only the target's.
			double alpha = metric.equalsIgnoreCase("superstructure") ? 0 : 1;
			double beta = metric.equalsIgnoreCase("substructure") ? 0 : 1;
			final String params = m_opts.getDissimilarityMetricParameters();
			if (metric.equalsIgnoreCase("tversky") && params != null && params.contains(",")) {
				alpha = Double.parseDouble(params.split(",")[0].trim());
				beta = Double.parseDouble(params.split(",")[1].trim());
			}
			final BitSet common = (BitSet) q.clone();
			common.and(t);
			final double c = common.cardinality();
			final double den = alpha * (q.cardinality() - c) + beta * (t.cardinality() - c) + c;
			return den == 0 ? 0 : (float) (1 - c / den);
		default:
			return BinaryMetrics.BINARY_TANIMOTO.dissimilarity(q, t, n);
		}
	}

	/** @return whether a search is running */
	public boolean isRunning() {
		return m_running;
	}

	/** @param running false stops a running search */
	public void setRunning(final boolean running) {
		m_running = running;
	}

	/** @return what the search is doing */
	public String getProgressMessage() {
		return m_running ? "Searching" : "Search finished";
	}

	/** @return the number of results */
	public int getResultCount() {
		return m_results.length;
	}

	/** @throws Exception the error that stopped the last search, if any */
	public void checkException() throws Exception {
		if (m_error != null) {
			throw m_error;
		}
	}

	/** @return an error of the structure cache; this stand-in keeps no cache, so null */
	public String getCacheError() {
		return null;
	}

	/** @return the time of the last search in milliseconds */
	public long getSearchTime() {
		return m_time;
	}

	/** @return the cd_ids found */
	public int[] getResults() {
		return m_results.clone();
	}

	/**
	 * @param index an index into the results
	 * @return the dissimilarity of that hit (similarity search)
	 */
	public float getDissimilarity(final int index) {
		return m_dissimilarities[index];
	}

	/** @return whether the search stopped at the largest number of hits */
	public boolean isMaxResultCountReached() {
		return m_maxCount;
	}

	/** @return whether the search stopped at the time limit */
	public boolean isMaxTimeReached() {
		return m_maxTime;
	}

	/** Drops the results. */
	public void cleanResults() {
		m_results = new int[0];
		m_dissimilarities = new float[0];
	}

	/**
	 * Reads hits from the table.
	 *
	 * @param ids cd_ids
	 * @param opts hit colouring and alignment, or null for the structures as stored
	 * @param fields table columns to read
	 * @param values receives the values of the fields, one array per id
	 * @return the structures in the order of the ids (null where one can't be read)
	 * @throws SQLException if the table can't be read
	 */
	public Molecule[] getHitsAsMolecules(final int[] ids, final HitColoringAndAlignmentOptions opts,
			final List<String> fields, final List<Object[]> values) throws SQLException {
		final StringBuilder sql = new StringBuilder("SELECT cd_id, cd_structure");
		for (final String f : fields) {
			sql.append(", ").append(UpdateHandler.checkName(f));
		}
		sql.append(" FROM ").append(UpdateHandler.checkName(m_table)).append(" WHERE cd_id IN (");
		for (int i = 0; i < ids.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		final Map<Integer, Molecule> mols = new HashMap<>();
		final Map<Integer, Object[]> vals = new HashMap<>();
		if (ids.length > 0) {
			try (PreparedStatement ps = m_ch.getConnection().prepareStatement(sql.append(')').toString())) {
				for (int i = 0; i < ids.length; i++) {
					ps.setInt(i + 1, ids[i]);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						final int id = rs.getInt(1);
						mols.put(id, hit(DatabaseTools.readBytes(rs, 2), opts));
						final Object[] v = new Object[fields.size()];
						for (int k = 0; k < v.length; k++) {
							switch (rs.getMetaData().getColumnType(k + 3)) {
							case Types.BLOB:
							case Types.BINARY:
							case Types.VARBINARY:
							case Types.LONGVARBINARY:
								v[k] = DatabaseTools.readBytes(rs, k + 3);
								break;
							case Types.CLOB:
								v[k] = rs.getString(k + 3);
								break;
							default:
								v[k] = rs.getObject(k + 3);
							}
						}
						vals.put(id, v);
					}
				}
			}
		}
		final Molecule[] out = new Molecule[ids.length];
		for (int i = 0; i < ids.length; i++) {
			out[i] = mols.get(ids[i]);
			values.add(vals.getOrDefault(ids[i], new Object[fields.size()]));
		}
		return out;
	}

	/** A stored structure, with the query's hit shown if the options ask for it. */
	private Molecule hit(final byte[] structure, final HitColoringAndAlignmentOptions opts) {
		try {
			final Molecule mol = MolImporter.importMol(MdlCompressor.convert(structure, MdlCompressor.DECOMPRESS));
			if (opts == null || m_query == null || m_opts == null || m_opts.getSearchType() == 3) {
				return mol;
			}
			return new HitDisplayTool(opts, m_opts, m_query, null).getHit(mol);
		} catch (final Exception e) {
			return null;
		}
	}
}
