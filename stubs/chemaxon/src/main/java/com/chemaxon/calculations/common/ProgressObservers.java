package com.chemaxon.calculations.common;

/** Stand-in for the library's progress observer factory. */
public final class ProgressObservers {

	private ProgressObservers() {
	}

	/** @return an observer that ignores all progress */
	public static ProgressObserver nullProgressObserver() {
		return new ProgressObserver() {
		};
	}
}
