package org.knime.host;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.node.AbstractNodeView;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeEngine;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.config.Config;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.flowvariable.FlowVariablePortObject;
import org.knime.core.node.workflow.FlowVariable;

/**
 * The host's command line ({@code ./knime}): lists the nodes of the plugin.xml files, runs a node on input files,
 * opens its dialog or views, or opens the preference pages. The project root is the system property knime.root
 * (default: the working directory).
 */
public final class Main {

	private static final String ID = " 0:1 ";

	private Main() {
	}

	public static void main(final String[] args) {
		int rc;
		try {
			Parts.start(Paths.get(System.getProperty("knime.root", ".")).toAbsolutePath());
			rc = command(args);
			Parts.stop();
			KNIMEConstants.GLOBAL_THREAD_POOL.waitForTermination();
		} catch (UsageException e) {
			System.err.println(e.getMessage());
			rc = 2;
		} catch (Exception e) {
			System.err.println("ERROR " + e);
			rc = 1;
		}
		System.out.flush();
		System.exit(rc);
	}

	/** A wrong command line; exit code 2. */
	private static final class UsageException extends Exception {

		private static final long serialVersionUID = 1L;

		UsageException(final String message) {
			super(message);
		}
	}

	private static int command(final String[] args) throws Exception {
		String cmd = args.length == 0 ? "" : args[0];
		switch (cmd) {
		case "list":
			Parts.NODES.forEach((n, v) -> System.out.println(n + "\t" + v[0] + "\t" + v[1]));
			return 0;
		case "preferences":
			return preferences();
		case "run":
		case "dialog":
		case "view":
			if (args.length < 2) {
				throw new UsageException("Usage: knime " + cmd + " NODE ...");
			}
			return node(cmd, args[1], List.of(args).subList(2, args.length));
		default:
			throw new UsageException("Usage: knime list | run NODE [in=FILE]... [settings=FILE] [KEY=VALUE]... "
					+ "[cred:NAME=LOGIN:PASSWORD]... [var:NAME=VALUE]... [out=DIR] | dialog NODE [in=FILE]... [settings=FILE] "
					+ "[cred:NAME=LOGIN:PASSWORD]... [var:NAME=VALUE]... | view NODE [in=FILE]... [settings=FILE] [KEY=VALUE]... "
					+ "[var:NAME=VALUE]... | preferences");
		}
	}

	private static int node(final String cmd, final String name, final List<String> args) throws Exception {
		String[] reg = Parts.NODES.get(name);
		if (reg == null) {
			throw new UsageException("Unknown node \"" + name + "\"; the nodes are: " + String.join(", ",
					Parts.NODES.keySet()));
		}
		NodeEngine engine = new NodeEngine((NodeFactory<?>) Class.forName(reg[1]).getDeclaredConstructor()
				.newInstance(), name);
		List<Path> in = new ArrayList<>();
		Path outDir = null;
		NodeSettings settings = engine.getSettings();
		List<String[]> pairs = new ArrayList<>();
		for (String a : args) {
			int eq = a.indexOf('=');
			if (eq <= 0) {
				throw new UsageException("Argument \"" + a + "\" is not KEY=VALUE");
			}
			String k = a.substring(0, eq);
			String v = a.substring(eq + 1);
			if (k.startsWith("cred:")) {
				String[] lp = v.split(":", 2);
				engine.addCredentials(k.substring(5), lp[0], lp.length > 1 ? lp[1] : null);
			} else if (k.startsWith("var:")) {
				engine.pushFlowVariable(new FlowVariable(k.substring(4), v));
			} else if (k.equals("in")) {
				in.add(Paths.get(v));
			} else if (k.equals("out") && !cmd.equals("dialog")) {
				outDir = Paths.get(v);
			} else if (k.equals("settings")) {
				for (String line : Files.readAllLines(Paths.get(v), StandardCharsets.UTF_8)) {
					int e = line.indexOf('=');
					if (e > 0 && !line.startsWith("#")) {
						pairs.add(new String[] {line.substring(0, e).trim(), line.substring(e + 1)});
					}
				}
			} else if (cmd.equals("dialog")) {
				throw new UsageException("dialog takes only in=FILE, settings=FILE, cred:NAME=LOGIN:PASSWORD and "
						+ "var:NAME=VALUE");
			} else {
				pairs.add(new String[] {k, v});
			}
		}
		for (String[] p : pairs) {
			try {
				settings.setFromString(p[0], Config.unescape(p[1]));
			} catch (InvalidSettingsException e) {
				throw new UsageException(e.getMessage());
			}
		}
		if (in.size() > engine.getNrInPorts()) {
			throw new UsageException(name + " has " + engine.getNrInPorts() + " input port(s), " + in.size()
					+ " inputs given");
		}
		PortObject[] data = new PortObject[engine.getNrInPorts()];
		PortObjectSpec[] specs = new PortObjectSpec[data.length];
		for (int i = 0; i < data.length; i++) {
			if (i < in.size()) {
				data[i] = Tables.read(in.get(i));
				specs[i] = data[i].getSpec();
				if (!engine.getInPortType(i).getPortObjectClass().isInstance(data[i])) {
					throw new UsageException("Input " + (i + 1) + " (" + in.get(i) + ") is no " + engine
							.getInPortType(i).getName());
				}
			} else if (engine.getInPortType(i).equals(FlowVariablePortObject.TYPE)) {
				// a variables connection carries the var:NAME=VALUE arguments
				data[i] = FlowVariablePortObject.INSTANCE;
				specs[i] = data[i].getSpec();
			} else if (!engine.getInPortType(i).isOptional() && !cmd.equals("dialog")) {
				throw new UsageException(name + " needs an input file for port " + (i + 1) + " (" + engine
						.getInPortType(i).getName() + ")");
			}
		}
		if (cmd.equals("dialog")) {
			return dialog(engine, name, settings, specs, data);
		}
		try {
			engine.loadSettings(settings);
		} catch (InvalidSettingsException e) {
			System.err.println("ERROR " + name + ID + "Invalid settings: " + e.getMessage());
			return 1;
		}
		try {
			engine.configure(specs);
		} catch (InvalidSettingsException e) {
			System.err.println("ERROR " + name + ID + "Configure failed: " + e.getMessage());
			return 1;
		}
		PortObject[] out;
		try {
			out = engine.execute(data);
		} catch (Exception | LinkageError e) {
			String m = e.getMessage() != null ? e.getMessage() : "(\"" + e.getClass().getSimpleName() + "\"): null";
			System.err.println("ERROR " + name + ID + "Execute failed: " + m);
			if (Boolean.getBoolean("knime.stacktrace")) {
				e.printStackTrace();
			}
			return 1;
		}
		output(out, outDir, !cmd.equals("view"));
		return cmd.equals("view") ? views(engine, name) : 0;
	}

	private static void output(final PortObject[] out, final Path dir, final boolean print) throws Exception {
		if (dir != null) {
			Files.createDirectories(dir);
		}
		for (int i = 0; i < out.length; i++) {
			if (print && out.length > 1) {
				System.out.println("# out" + (i + 1));
			}
			if (out[i] instanceof BufferedDataTable) {
				if (print) {
					Tables.writeTsv((BufferedDataTable) out[i], System.out);
				}
				if (dir != null) {
					try (PrintStream p = new PrintStream(Files.newOutputStream(dir.resolve("out" + (i + 1) + ".tsv")),
							false, StandardCharsets.UTF_8)) {
						Tables.writeTsv((BufferedDataTable) out[i], p);
					}
				}
			} else if (out[i] != null) {
				if (print) {
					System.out.println(out[i].getSummary());
				}
				if (dir != null) {
					Tables.writePort(out[i], dir.resolve("out" + (i + 1) + ".port"));
				}
			}
		}
	}

	/** Shows the dialog with OK and Cancel; OK prints the saved settings. */
	private static int dialog(final NodeEngine engine, final String name, final NodeSettings settings,
			final PortObjectSpec[] specs, final PortObject[] data) throws Exception {
		NodeDialogPane pane = engine.createDialog();
		if (pane == null) {
			System.err.println(name + " has no dialog.");
			return 1;
		}
		AtomicReference<Object> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				engine.loadDialog(pane, settings, specs, data);
			} catch (NotConfigurableException | RuntimeException e) {
				result.set(e);
				return;
			}
			JDialog d = new JDialog((java.awt.Frame) null, "Dialog -" + ID + "- " + name, true);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			JButton ok = new JButton("OK");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				try {
					result.set(engine.saveDialog(pane));
					d.dispose();
				} catch (InvalidSettingsException | RuntimeException ex) {
					JOptionPane.showMessageDialog(d, ex.getMessage(), "Invalid settings", JOptionPane.ERROR_MESSAGE);
				}
			});
			cancel.addActionListener(e -> d.dispose());
			buttons.add(ok);
			buttons.add(cancel);
			d.getContentPane().add(pane.getPanel(), BorderLayout.CENTER);
			d.getContentPane().add(buttons, BorderLayout.SOUTH);
			d.getRootPane().setDefaultButton(ok);
			d.pack();
			d.setLocationRelativeTo(null);
			pane.onOpen();
			d.setVisible(true);
			pane.onClose();
		});
		if (result.get() instanceof Exception) {
			System.err.println("ERROR " + name + ID + "The dialog cannot be opened: " + ((Exception) result.get())
					.getMessage());
			return 1;
		}
		if (result.get() != null) {
			System.out.print(result.get());
		}
		return 0;
	}

	/** Opens the node's views and waits until all are closed. */
	private static int views(final NodeEngine engine, final String name) throws Exception {
		int n = engine.getNrViews();
		if (n == 0) {
			System.err.println(name + " has no views.");
			return 0;
		}
		AtomicInteger open = new AtomicInteger();
		for (int i = 0; i < n; i++) {
			int index = i;
			AbstractNodeView<?>[] v = new AbstractNodeView<?>[1];
			SwingUtilities.invokeAndWait(() -> v[0] = engine.createView(index));
			if (v[0] != null) {
				open.incrementAndGet();
				NodeEngine.openView(v[0], name + ID + "- View " + (i + 1), open::decrementAndGet);
			}
		}
		long start = System.currentTimeMillis();
		while (open.get() > 0) {
			Thread.sleep(300);
			boolean showing = false;
			for (Window w : Window.getWindows()) {
				showing |= w.isShowing();
			}
			if (!showing && System.currentTimeMillis() - start > 3000) {
				break;
			}
		}
		return 0;
	}

	/** Opens the registered preference pages (nested by category) in a JFace preference dialog. */
	private static int preferences() {
		if (Parts.PAGES.isEmpty()) {
			System.err.println("No preference pages registered.");
			return 0;
		}
		Display display = new Display();
		PreferenceManager manager = new PreferenceManager();
		Map<String, PreferenceNode> nodes = new java.util.LinkedHashMap<>();
		IWorkbench workbench = new IWorkbench() {
		};
		for (String[] p : Parts.PAGES) {
			try {
				IPreferencePage page = (IPreferencePage) Class.forName(p[0].split(":")[0]).getDeclaredConstructor()
						.newInstance();
				if (page instanceof IWorkbenchPreferencePage) {
					((IWorkbenchPreferencePage) page).init(workbench);
				}
				page.setTitle(p[2]);
				nodes.put(p[1], new PreferenceNode(p[1], page));
			} catch (Exception | LinkageError e) {
				System.err.println("ERROR Preference page " + p[0] + " could not be created: " + e);
			}
		}
		for (String[] p : Parts.PAGES) {
			PreferenceNode node = nodes.get(p[1]);
			String cat = p[3].substring(p[3].lastIndexOf('/') + 1);
			if (node == null) {
				continue;
			}
			if (nodes.containsKey(cat)) {
				nodes.get(cat).add(node);
			} else {
				manager.addToRoot(node);
			}
		}
		Shell shell = new Shell(display);
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		dialog.create();
		dialog.getShell().setText("Preferences");
		dialog.open();
		display.dispose();
		return 0;
	}
}
