package chemaxon.checkers.runner.configuration.reader;

import chemaxon.checkers.StructureChecker;

import java.util.List;

/**
 * Stand-in for the library's checker configuration reader.
 */
public interface ConfigurationReader {

	/** @return Stand-in plumbing: the configured checkers, in order */
	List<StructureChecker> getCheckers();
}
