package com.chemaxon.markush.composer;

/** Stand-in for the library's Markush composition failure. */
public class MarkushComposerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param msg what went wrong */
	public MarkushComposerException(final String msg) {
		super(msg);
	}
}
