package com.chemaxon.descriptors.fingerprints.ecfp;

/** Stand-in for the library's ECFP atom typings: extended connectivity (ECFP) or functional classes (FCFP). */
public enum EcfpAtomTypizers {
	ECFP, FCFP
}
