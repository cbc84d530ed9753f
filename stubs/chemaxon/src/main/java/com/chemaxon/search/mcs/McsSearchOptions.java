package com.chemaxon.search.mcs;

/**
 * Stand-in for the library's MCS search options, built with {@link Builder}. Exact query atom and
 * bond matching only matter for query features, which the stand-in's search does not have; they
 * are kept as plain state.
 */
public final class McsSearchOptions {

	int m_minFragmentSize = 1, m_maxRingSize = 8;

	boolean m_atomType = true, m_exactAtom, m_bondType = true, m_exactBond, m_charge, m_isotope, m_radical,
			m_atomMap, m_connected;

	RingHandlingMode m_ring = RingHandlingMode.IGNORE;

	private McsSearchOptions() {
	}

	/** Builds the options. */
	public static final class Builder {

		private final McsSearchOptions m_o = new McsSearchOptions();

		/** @param n fragments of the result with fewer atoms are dropped @return this */
		public Builder minFragmentSize(final int n) {
			m_o.m_minFragmentSize = n;
			return this;
		}

		/** @param b whether atoms match by element @return this */
		public Builder atomTypeMatching(final boolean b) {
			m_o.m_atomType = b;
			return this;
		}

		/** @param b exact matching of query atoms @return this */
		public Builder exactQueryAtomMatching(final boolean b) {
			m_o.m_exactAtom = b;
			return this;
		}

		/** @param b whether bonds match by order (aromatic with aromatic) @return this */
		public Builder bondTypeMatching(final boolean b) {
			m_o.m_bondType = b;
			return this;
		}

		/** @param b exact matching of query bonds @return this */
		public Builder exactQueryBondMatching(final boolean b) {
			m_o.m_exactBond = b;
			return this;
		}

		/** @param b whether formal charges must be equal @return this */
		public Builder chargeMatching(final boolean b) {
			m_o.m_charge = b;
			return this;
		}

		/** @param b whether mass numbers must be equal @return this */
		public Builder isotopeMatching(final boolean b) {
			m_o.m_isotope = b;
			return this;
		}

		/** @param b whether radicals must be equal @return this */
		public Builder radicalMatching(final boolean b) {
			m_o.m_radical = b;
			return this;
		}

		/** @param b whether atom map numbers must be equal @return this */
		public Builder atomMapMatching(final boolean b) {
			m_o.m_atomMap = b;
			return this;
		}

		/** @param b whether the result must be one connected fragment @return this */
		public Builder connectedMode(final boolean b) {
			m_o.m_connected = b;
			return this;
		}

		/** @param mode ring handling @return this */
		public Builder ringHandlingMode(final RingHandlingMode mode) {
			m_o.m_ring = mode;
			return this;
		}

		/** @param n rings up to this size are kept whole in {@link RingHandlingMode#KEEP_RINGS} @return this */
		public Builder maxConsideredRingSize(final int n) {
			m_o.m_maxRingSize = n;
			return this;
		}

		/** @return the options */
		public McsSearchOptions build() {
			return m_o;
		}
	}
}
