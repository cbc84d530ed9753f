/*
 * Builds a MarvinRenderer whose display options come from the plugin's preference store, and keeps
 * that renderer in step with later preference edits. createRenderer gets the store from
 * MarvinNodePlugin's default instance and registers an anonymous listener. The listener maps each
 * changed dispopt key to the matching renderer setter. It then applies every key's current value
 * once before returning the renderer. The listener reaches the renderer only through a
 * WeakReference and unregisters itself at the first event after the renderer has been collected.
 * getColor turns the stored background string into an AWT Color.
 */
package jp.co.selnevio.cheminfo.marvin.renderer;

import java.awt.Color;
import java.lang.ref.WeakReference;

import jp.co.selnevio.cheminfo.marvin.MarvinNodePlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;

/**
 * Holds only static members, so callers use createRenderer directly and no instance state is
 * shared between renderers.
 */
public final class MarvinRendererFactory {
	/**
	 * Each call returns a new renderer with its own listener, so N calls leave N listeners on the
	 * store until each renderer is collected and a later event removes its listener. The listener
	 * and the initial pass below read the same keys with the same getter types. A new option must
	 * be added in both places, or it will either ignore edits or start without its stored value.
	 */
	public static MarvinRenderer createRenderer() {
		// One store reference is shared by the initial reads and the listener, so both always see
		// the same preferences.
		final IPreferenceStore store = MarvinNodePlugin.getDefault()
				.getPreferenceStore();

		// The listener holds this instance only weakly, so every later preference event updates this
		// same instance while it is still referenced, and the listener removes itself afterwards.
		final MarvinRenderer renderer = new MarvinRenderer();
		final WeakReference rendererRef = new WeakReference(renderer);
		// The listener is registered before the initial values are read. A change made in between
		// is therefore applied by the listener rather than lost. If both apply it, the same store
		// value is set twice, which leaves the same result.
		store.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// This local shadows the outer renderer on purpose. The anonymous class captures
				// only rendererRef and store. If the body named the outer renderer, the closure
				// would hold it strongly, and the weak reference would never clear while the store
				// keeps the listener.
				final MarvinRenderer renderer = (MarvinRenderer) rendererRef.get();
				// A null here means the renderer has already been garbage-collected. Until this
				// branch runs on some later event, the store keeps the listener and the cleared
				// WeakReference alive.
				if (renderer == null) {
					// Unregistering and returning at once skips every setter. Without this, each
					// later event would dereference null and throw.
					store.removePropertyChangeListener(this);
					return;
				}
				// The branches are independent ifs, not else-if, so every key is compared on each
				// event. Each value is re-read from the store with a typed getter instead of taken
				// from event.getNewValue(). The setter therefore gets a boolean, int, double or
				// String of the expected type.
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atsym")) {
					// For an unset key with no default, the JFace store getters return false, 0 or
					// 0.0. That value is what reaches the setter, both here and in the initial
					// pass.
					renderer.setAtomSymbolsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atsym"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.rendering_styles")) {
					// The rendering style is passed as a raw string. Its meaning and validation
					// belong to setRendering, not to this factory.
					renderer.setRendering(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.rendering_styles"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.quality")) {
					// Quality is read with getInt. If the key were read with a different getter,
					// the setter would receive that type's fallback instead of the stored number.
					renderer.setDisplayQuality(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.quality"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.color_schemes")) {
					// The color scheme, like the rendering style, is forwarded as an unparsed
					// string.
					renderer.setColorScheme(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.color_schemes"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.at_bond_color")) {
					// The at_bond_color key feeds setSetColoringEnabled; key and setter names
					// differ. Trace this option by key, not by name.
					renderer.setSetColoringEnabled(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.at_bond_color"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.amino_acid_bond_color")) {
					renderer.setAminoAcidBondColoringEnabled(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.amino_acid_bond_color"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.background")) {
					// Only the background is converted before it is set. The stored text goes
					// through getColor on every change, so a malformed value throws from
					// StringConverter.asRGB inside the listener.
					renderer.setBackgroundColor(getColor(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.background")));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.rs_options")) {
					// rs_options is read as an int, so the option is stored as a number rather
					// than a name.
					renderer.setChiralitySupport(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.rs_options"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.ez")) {
					renderer.setEZLabelsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.ez"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.mp")) {
					renderer.setMPLabelsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.mp"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.abs")) {
					renderer.setAbsoluteLabelsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.abs"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.implicith_levels")) {
					// The implicit-hydrogen level is kept as text and passed on unchanged.
					renderer.setImplicitH(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.implicith_levels"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.peptide_display")) {
					renderer.setPeptideDisplay(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.peptide_display"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atnum")) {
					// Atom numbering is an int selector, read the same way here and in the initial
					// pass.
					renderer.setAtomNumberingType(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.atnum"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atprop")) {
					renderer.setAtomPropertiesVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atprop"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atmap")) {
					renderer.setAtomMappingVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atmap"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.grinv")) {
					renderer.setGraphInvariantVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.grinv"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.bondlen")) {
					renderer.setBondLengthVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.bondlen"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.lp")) {
					renderer.setLonePairsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lp"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.rgroups")) {
					renderer.setRgroupsVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.rgroups"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.rlogic")) {
					renderer.setRLogicVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.rlogic"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.valence_prop_visibility")) {
					renderer.setValencePropertyVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.valence_prop_visibility"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_error_visibility")) {
					renderer.setLigandErrorVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_error_visibility"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atomfont")) {
					renderer.setAtomFont(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.atomfont"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.atomsize")) {
					renderer.setAtomSize(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.atomsize"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.bondSpacing")) {
					// Bond, hash and size values from here on are doubles read with getDouble. An
					// int-style getter would truncate a fractional value such as 0.18 to 0.
					renderer.setBondSpacing(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.bondSpacing"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.hashSpacing")) {
					renderer.setBondHashSpacing(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.hashSpacing"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.wireThickness")) {
					renderer.setWireThickness(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.wireThickness"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.stickThickness")) {
					renderer.setStickThickness(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.stickThickness"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.ballRadius")) {
					renderer.setBallRadius(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.ballRadius"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.bondLength")) {
					renderer.setBondLength(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.bondLength"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.margin")) {
					// The margin key drives setMarginInPt. By that setter's name, the stored
					// double is taken in points.
					renderer.setMarginInPt(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.margin"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.lone_pairs_as_line")) {
					renderer.setLonePairAsLine(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lone_pairs_as_line"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.charge_with_circle")) {
					renderer.setChargeWithCircle(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.charge_with_circle"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.chargefont")) {
					renderer.setChargeFont(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.chargefont"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.chargesize")) {
					// Charge font size is an int, while the charge font itself is a string name
					// set just above.
					renderer.setChargeFontSize(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.chargesize"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.downwedge_modes")) {
					renderer.setDownWedge(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.downwedge_modes"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.anybond_styles")) {
					renderer.setAnyBondStyles(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.anybond_styles"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_styles")) {
					renderer.setCoordinateBondStyle(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_styles"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_at_multicenter_styles")) {
					renderer.setCoordinateBondStyleAtMulticenter(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_at_multicenter_styles"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.valence_error")) {
					renderer.setValenceErrorVisible(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.valence_error"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.lp_auto_flag")) {
					renderer.setLonePairsAutoCalculated(store
							.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lp_auto_flag"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.carbon_vis_styles")) {
					renderer.setCarbonVisibility(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.carbon_vis_styles"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_order_styles")) {
					renderer.setLigandOrderVisibility(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_order_styles"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.row_height")) {
					// Row height and column width are ints passed straight through, with no
					// scaling applied here.
					renderer.setRowheight(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.row_height"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.column_width")) {
					renderer.setColumnwidth(store
							.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.column_width"));
				}
				if (event.getProperty()
						.equals("jp.co.selnevio.cheminfo.marvin.dispopt.auto_scale_flag")) {
					// auto_scale_flag is read with getString, matching setAutoScale's String
					// argument. Changing it to getBoolean would require changing the same read in
					// the initial pass.
					renderer.setAutoScale(store
							.getString("jp.co.selnevio.cheminfo.marvin.dispopt.auto_scale_flag"));
				}
				if (event.getProperty().equals(
						"jp.co.selnevio.cheminfo.marvin.dispopt.scale")) {
					// Scale is the last key checked. Because the branches are independent, its
					// position does not change which setter runs for a given event.
					renderer.setScale(store
							.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.scale"));
				}
			}
		});

		// This initial pass copies the store's current value for every key into the new renderer.
		// Without it, the renderer would keep its own defaults until each option happened to
		// change.
		renderer.setAtomSymbolsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atsym"));
		renderer.setRendering(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.rendering_styles"));
		renderer.setDisplayQuality(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.quality"));
		renderer.setColorScheme(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.color_schemes"));
		renderer.setSetColoringEnabled(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.at_bond_color"));
		renderer.setAminoAcidBondColoringEnabled(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.amino_acid_bond_color"));
		// The same getColor conversion as in the listener. A malformed stored background makes
		// createRenderer itself throw after the listener is already registered.
		renderer.setBackgroundColor(getColor(store
				.getString("jp.co.selnevio.cheminfo.marvin.dispopt.background")));
		renderer.setChiralitySupport(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.rs_options"));
		renderer.setEZLabelsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.ez"));
		renderer.setMPLabelsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.mp"));
		renderer.setAbsoluteLabelsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.abs"));
		renderer.setImplicitH(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.implicith_levels"));
		renderer.setPeptideDisplay(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.peptide_display"));
		renderer.setAtomNumberingType(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.atnum"));
		renderer.setAtomPropertiesVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atprop"));
		renderer.setAtomMappingVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.atmap"));
		renderer.setGraphInvariantVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.grinv"));
		renderer.setBondLengthVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.bondlen"));
		renderer.setLonePairsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lp"));
		renderer.setRgroupsVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.rgroups"));
		renderer.setRLogicVisible(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.rlogic"));
		renderer.setValencePropertyVisible(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.valence_prop_visibility"));
		renderer.setLigandErrorVisible(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_error_visibility"));
		renderer.setAtomFont(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.atomfont"));
		renderer.setAtomSize(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.atomsize"));
		renderer.setBondSpacing(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.bondSpacing"));
		renderer.setBondHashSpacing(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.hashSpacing"));
		renderer.setWireThickness(store
				.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.wireThickness"));
		renderer.setStickThickness(store
				.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.stickThickness"));
		renderer.setBallRadius(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.ballRadius"));
		renderer.setBondLength(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.bondLength"));
		renderer.setMarginInPt(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.margin"));
		renderer.setLonePairAsLine(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lone_pairs_as_line"));
		renderer.setChargeWithCircle(store.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.charge_with_circle"));
		renderer.setChargeFont(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.chargefont"));
		renderer.setChargeFontSize(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.chargesize"));
		renderer.setDownWedge(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.downwedge_modes"));
		renderer.setAnyBondStyles(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.anybond_styles"));
		renderer.setCoordinateBondStyle(store
				.getString("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_styles"));
		renderer.setCoordinateBondStyleAtMulticenter(store
				.getString("jp.co.selnevio.cheminfo.marvin.dispopt.coordinate_bond_at_multicenter_styles"));
		renderer.setValenceErrorVisible(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.valence_error"));
		renderer.setLonePairsAutoCalculated(store
				.getBoolean("jp.co.selnevio.cheminfo.marvin.dispopt.lp_auto_flag"));
		renderer.setCarbonVisibility(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.carbon_vis_styles"));
		renderer.setLigandOrderVisibility(store
				.getString("jp.co.selnevio.cheminfo.marvin.dispopt.ligand_order_styles"));
		renderer.setRowheight(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.row_height"));
		renderer.setColumnwidth(store.getInt("jp.co.selnevio.cheminfo.marvin.dispopt.column_width"));
		renderer.setAutoScale(store.getString("jp.co.selnevio.cheminfo.marvin.dispopt.auto_scale_flag"));
		// The order of these calls matches the listener's key order. That makes a key-by-key
		// comparison of the two blocks straightforward.
		renderer.setScale(store.getDouble("jp.co.selnevio.cheminfo.marvin.dispopt.scale"));

		// The caller must keep this reference alive for as long as live updates are wanted. Once
		// it is unreachable, the listener stops updating and removes itself at the next event.
		return renderer;
	}

	/**
	 * Converts a JFace color string to java.awt.Color, the type setBackgroundColor receives here.
	 */
	private static Color getColor(String colorName) {
		// StringConverter.asRGB parses comma-separated red, green and blue components. For
		// example, "12,34,56" gives an RGB with red 12, green 34 and blue 56. Text that is not in
		// that form raises DataFormatException.
		final RGB rgb = StringConverter.asRGB(colorName);
		// An AWT Color, not an SWT one, is built from the three ints. Continuing the example, the
		// result is new Color(12, 34, 56). No SWT device resource is allocated that would need
		// disposing.
		return new Color(rgb.red, rgb.green, rgb.blue);
	}
}
