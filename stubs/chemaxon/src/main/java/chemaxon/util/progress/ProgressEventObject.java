package chemaxon.util.progress;

/** Stand-in for the library's progress event: a step of a long calculation, with its message. */
public class ProgressEventObject {

	private final String m_message;

	/** @param message what the calculation is doing */
	public ProgressEventObject(final String message) {
		m_message = message;
	}

	/** @return what the calculation is doing */
	public String getMessage() {
		return m_message;
	}
}
