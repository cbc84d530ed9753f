package chemaxon.marvin.paint;

/**
 * Stand-in for the library's display option names: the rendering styles and any-bond line
 * styles that the preference pages store and the renderer stand-in reads back.
 */
public final class DispOptConsts {

	/** Rendering styles. */
	public static final String WIREFRAME_RENDERING_S = "Wireframe", STICKS_RENDERING_S = "Sticks",
			BALLSTICK_RENDERING_S = "Ballstick", SPACEFILL_RENDERING_S = "Spacefill";

	/** Any-bond line styles. */
	public static final String ANYBOND_AUTO_S = "Auto", ANYBOND_DASHED_S = "Dashed",
			ANYBOND_SOLID_S = "Solid";

	private DispOptConsts() {
	}
}
