package com.chemaxon.search.mcs.buildup;

import com.chemaxon.search.mcs.MaxCommonSubstructure;
import com.chemaxon.search.mcs.McsSearchOptions;

/**
 * Stand-in for the library's build-up MCS algorithm. The stand-in has one search (CDK's clique
 * search, see {@link MaxCommonSubstructure}), so this gives the same result as the default one.
 */
public class BuildupMcs extends MaxCommonSubstructure {

	/** @param opts search options */
	public BuildupMcs(final McsSearchOptions opts) {
		super(opts);
	}
}
