package com.chemaxon.markush.composer;

/**
 * Stand-in for the library's Markush composition options, at compile level: the options are kept
 * as plain state for {@link MarkushComposer}, which composes nothing here.
 */
public class MarkushComposerOptions {

	/** Whether a Markush feature may be used. */
	public enum FeatureSupport {
		/** May be used. */
		ENABLED,
		/** Is not used. */
		DISABLED
	}

	/** How thoroughly the composition searches. */
	public enum CalculationMode {
		/** Thorough. */
		NORMAL,
		/** Quick. */
		FAST
	}

	private boolean m_nested, m_merging;

	private FeatureSupport m_positionVariation, m_listAtom;

	private CalculationMode m_mode;

	private int m_minScaffold, m_minNesting;

	/** @param on whether R-groups may be nested */
	public void setNestedRGroupEnabled(final boolean on) {
		m_nested = on;
	}

	/** @param on whether R-groups may be merged */
	public void setMergingRGroupsEnabled(final boolean on) {
		m_merging = on;
	}

	/** @param s whether position variation may be used */
	public void setPositionVariationSupport(final FeatureSupport s) {
		m_positionVariation = s;
	}

	/** @param s whether list atoms may be used */
	public void setListAtomSupport(final FeatureSupport s) {
		m_listAtom = s;
	}

	/** @param m the calculation mode */
	public void setCalculationMode(final CalculationMode m) {
		m_mode = m;
	}

	/** @param n the smallest common part that makes a scaffold */
	public void setMinCommonSizeForScaffold(final int n) {
		m_minScaffold = n;
	}

	/** @param n the smallest common part that makes a nested R-group */
	public void setMinCommonSizeForRGroupNesting(final int n) {
		m_minNesting = n;
	}
}
