package chemaxon.util.progress;

/** Stand-in for the library's progress listener: told of each step of a long calculation. */
public interface ProgressListener {

	/** @param event the step */
	void handleEvent(ProgressEventObject event);
}
