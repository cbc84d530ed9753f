package com.chemaxon.markush.overlap;

/**
 * Stand-in for the library's Markush overlap failure: a structure whose library can't be
 * enumerated.
 */
public class MarkushOverlapException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public MarkushOverlapException(final String msg) {
		super(msg);
	}
}
