package com.chemaxon.version;

import org.openscience.cdk.CDK;

/**
 * Stand-in for the library's version information. The chemistry is done by CDK, so the version
 * reported is the CDK release in use, reduced to its dot-separated numbers.
 */
public final class VersionInfo {

	private VersionInfo() {
	}

	/** @return the version, e.g. "2.12"; every part is an integer */
	public static String getVersion() {
		final String v = CDK.getVersion() == null ? "" : CDK.getVersion().replaceAll("[^0-9.].*$", "");
		return v.matches("\\d+(\\.\\d+)*") ? v : "0";
	}
}
