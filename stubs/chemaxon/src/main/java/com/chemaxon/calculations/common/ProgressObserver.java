package com.chemaxon.calculations.common;

/** Stand-in for the library's progress observer of long calculations; the stand-ins report no progress. */
public interface ProgressObserver {
}
