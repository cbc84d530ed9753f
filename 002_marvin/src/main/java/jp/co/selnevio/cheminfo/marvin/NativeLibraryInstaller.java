/*
 * Extracts the Windows native DLLs for jacob and the registry library from jars in the plugin's
 * "lib" directory into subdirectories of "lib" under the ChemAxon dot directory. The single
 * INSTANCE needs setPluginDir before install, because getLibraryDir resolves against pluginDir.
 * install runs the jacob step and then the registry step, and the first exception ends the run and
 * is only logged. Each step creates its target directory on every OS, but only Windows extracts a
 * file. Files already present are never rewritten, so repeated startups leave earlier copies
 * untouched.
 */
package jp.co.selnevio.cheminfo.marvin;

import chemaxon.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.knime.core.node.NodeLogger;

/**
 * A helper class to install the jacob and registry native libraries during
 * startup. The idea is that the user must not be bothered with installing the
 * native libraries manually.
 */
final class NativeLibraryInstaller {
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(NativeLibraryInstaller.class);

    /**
     * The only instance, since the constructor is private; callers reach it through this field.
     */
    static final NativeLibraryInstaller INSTANCE 
                        = new NativeLibraryInstaller();

    /**
     * Holds the resolved plugin root; it stays null until setPluginDir is called, and the library
     * jars are looked up relative to it.
     */
    private File pluginDir;

    private NativeLibraryInstaller() {
    }

    /**
     * Set local file for the plugin directory.
     * @param dir String
     */
    void setPluginDir(final String dir) {
        pluginDir = new File(dir);
    }

    /**
     * Perform the installation.
     * Failures are logged but otherwise ignored.
     */
    void install() {
        // Order matters here: if installJacob throws, installRegistry is skipped, and the
        // exception does not reach the caller.
        try {
            installJacob();
            installRegistry();
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * @return the directory from within the plugin that holds the
     *          library jars.
     */
    private File getLibraryDir() {
        return new File(pluginDir, "lib");
    }

    /**
     * @return the directory to install to: the "lib" directory inside the
     *  ChemAxon dot directory.
     */
    private File getInstallDir() {
        return new File(DotfileUtil.getDotDir(), "lib");
    }

    /**
     * Installs the jacob library.
     * 
     * @throws Exception
     *             on installation failure.
     */
    private void installJacob() throws Exception {
        // The OS name and architecture are lowercased so prefix checks such as startsWith("win")
        // match a value like "Windows 10".
        final String osName = System.getProperty("os.name").toLowerCase();
        final String osArch = System.getProperty("os.arch").toLowerCase();
        final String jacobDir = "jacob-1.17";
        File jarFileDir = getLibraryDir();
        File installDir = new File(getInstallDir(), jacobDir);

        // The directory is created before the OS check, so it also appears on Linux and Mac even
        // though nothing is copied there.
        if (!installDir.exists() && !installDir.mkdirs()) {
            throw new Exception(
                    "Unable to create directories for target: " + installDir);
        }

        String nativeJarName = null;
        // The x86 DLL name is the default and is replaced only in the 64-bit branch.
        String libname = "jacob-1.17-x86.dll";

        if (osName.startsWith("win")) {
            // This is a suffix match on os.arch, so "x86" and "i386" take this branch and "amd64"
            // takes the x64 branch below.
            if (osArch.endsWith("86")) {
                nativeJarName = "jacob-native-x86-1.17.jar";
            } else if (osArch.endsWith("64")) {
                nativeJarName = "jacob-native-x64-1.17.jar";
                libname = "jacob-1.17-x64.dll";
            } else {
                throw new Exception("Unsupported system name / architecture: "
                                + "no jacob library for this system name"
                                + " / architecture "
                                + osName
                                + " / " + osArch);
            }

            File nativeJarFile = new File(jarFileDir, nativeJarName);
            // Opening the jar throws if the chosen jar is missing from the library directory; the
            // finally block closes the jar whatever installFile does.
            JarFile jarFile = new JarFile(nativeJarFile);
            try {
                // The DLL is looked up as an exact entry name, so it must sit at the jar root
                // under exactly this name.
                installFile(installDir, libname, jarFile);
            } finally {
                jarFile.close();
            }
        } else if (osName.startsWith("linux")) {
            // nothing to install
        } else if (osName.startsWith("mac")) {
            // nothing to install
        } else {
            throw new Exception("Unsupported system name / architecture: "
                            + "no jacob library for this system name / architecture "
                            + osName + " / " + osArch);
        }
    }

    /**
     * Installs the registry library.
     *
     * @throws Exception
     *             on installation failure.
     */
    private void installRegistry() throws Exception {
        final String osName = System.getProperty("os.name").toLowerCase();
        final String osArch = System.getProperty("os.arch").toLowerCase();
        final String registryDir = "registry";
        File jarFileDir = getLibraryDir();
        File installDir = new File(getInstallDir(), registryDir);

        // As with jacob, the registry directory is created before any platform check.
        if (!installDir.exists() && !installDir.mkdirs()) {
            throw new Exception(
                    "Unable to create directories for target: " + installDir);
        }

        String nativeJarName = null;
        // The x86 name is the default here too, overridden only for 64-bit Windows.
        String libname = "registry_lib_x86.dll";

        if (osName.startsWith("win")) {
            if (osArch.endsWith("86")) {
                nativeJarName = "cxnregistry-native-x86-1.0.jar";
            } else if (osArch.endsWith("64")) {
                nativeJarName = "cxnregistry-native-x64-1.0.jar";
                libname = "registry_lib_x64.dll";
            } else {
                throw new Exception("Unsupported system name / architecture: "
                                + "no registry library for this system name"
                                + " / architecture "
                                + osName
                                + " / " + osArch);
            }

            File nativeJarFile = new File(jarFileDir, nativeJarName);
            JarFile jarFile = new JarFile(nativeJarFile);
            try {
                installFile(installDir, libname, jarFile);
            } finally {
                jarFile.close();
            }
        } else if (osName.startsWith("linux")) {
            // nothing to install
        } else if (osName.startsWith("mac")) {
            // nothing to install
        } else {
            throw new Exception("Unsupported system name / architecture: "
                            + "no registry library for this system name / architecture "
                            + osName + " / " + osArch);
        }
    }

    /**
     * copies the file specified by queryentry to the installdir.
     * Files that already exist are not overwritten.
     *
     * @param installDir
     *            the install directory to copy to.
     * @param queryentry
     *            the jar entry to copy, or "*" for all entries outside META-INF.
     * @param jar
     *            the jar file to copy from.
     * @throws Exception
     *             on failed copying.
     */
    private void installFile(final File installDir,
                                   final String queryentry,
                                   final JarFile jar) throws Exception {

        BufferedInputStream bin = null;
        FileOutputStream fout = null;
        BufferedOutputStream bout = null;

        try {
            // Every entry is scanned, so if several entries match, each of them is copied.
            Enumeration<JarEntry> e = jar.entries();

            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.isDirectory()) {
                    continue;
                }
                String name = je.getName();
                // An entry matches on its exact name, or on any name outside META-INF when the
                // query is "*".
                if (name.equals(queryentry)
                        || (queryentry.equals("*")
                                    && !name.startsWith("META-INF/"))) {
                    bin = new BufferedInputStream(jar.getInputStream(je));
                    // Entry names can contain slashes, so the target's parent directories are
                    // created before copying.
                    File libFile = new File(installDir, name);
                    if (libFile.getParent() != null) {
                        libFile.getParentFile().mkdirs();
                    }
                    // An existing file is kept even if its contents differ from the jar entry.
                    if (libFile.exists()) {
                        continue;
                    }
                    fout = new FileOutputStream(libFile);
                    bout = new BufferedOutputStream(fout);
                    // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                    byte[] buf = new byte[1024];
                    int size = -1;

                    while ((size = bin.read(buf)) != -1) {
                        bout.write(buf, 0, size);
                    }
                    // The streams are closed after each copied entry because the same variables
                    // are reused for the next match.
                    bout.flush();
                    bout.close();
                    fout.close();
                    bin.close();
                }
            }
        } catch (FileNotFoundException e) {
            // I/O errors are wrapped in a plain Exception to fit the method's throws clause, and
            // install then logs them.
            throw new Exception(e);
        } catch (IOException e) {
            throw new Exception(e);
        } finally {
            // Closes whatever streams are still referenced if the loop ended early; an error while
            // closing is also rethrown as an Exception.
            try {
                if (bout != null) {
                    bout.close();
                }
                if (fout != null) {
                    fout.close();
                }
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException e1) {
                throw new Exception(e1);
            }
        }
    }
}
