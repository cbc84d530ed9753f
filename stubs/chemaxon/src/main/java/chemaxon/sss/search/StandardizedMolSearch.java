package chemaxon.sss.search;

/**
 * Stand-in for the library's search with standardisation. {@link MolSearch} already standardises
 * query and target (hydrogens suppressed, aromaticity perceived), so this adds nothing.
 */
public class StandardizedMolSearch extends MolSearch {
}
