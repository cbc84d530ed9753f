package chemaxon.common.util;

/**
 * Stand-in for the library's progress monitor type. The project only passes it (as null) to
 * MolImporter/MDocSource seek methods, so it has no members.
 */
public interface MProgressMonitor {
}
