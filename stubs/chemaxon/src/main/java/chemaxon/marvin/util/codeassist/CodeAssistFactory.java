package chemaxon.marvin.util.codeassist;

import javax.swing.JTextPane;

/**
 * Stand-in for the library's code-assisting editors: a plain text pane for Chemical Terms
 * expressions, without completion.
 */
public final class CodeAssistFactory {

	private CodeAssistFactory() {
	}

	/** Settings of the code assist; a plain text pane has no use for them. */
	public static class CodeAssistConfiguration {

		/** @param b whether services are offered */
		public void setAddServices(final boolean b) {
		}

		/** @param b whether completion pops up by itself */
		public void setAutoPopup(final boolean b) {
		}

		/** @param b whether all functions are offered */
		public void setExpertMode(final boolean b) {
		}
	}

	/**
	 * @param config the code assist settings
	 * @return an editor of Chemical Terms expressions
	 */
	public static JTextPane createChemicalTermsTextPane(final CodeAssistConfiguration config) {
		return new JTextPane();
	}
}
