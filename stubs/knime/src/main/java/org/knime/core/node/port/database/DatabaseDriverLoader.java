package org.knime.core.node.port.database;

import java.sql.Driver;
import java.util.LinkedHashSet;
import java.util.ServiceLoader;
import java.util.Set;

/** Stand-in for KNIME's DatabaseDriverLoader: the JDBC drivers the host has loaded, here those on the class path. */
public final class DatabaseDriverLoader {

	private DatabaseDriverLoader() {
	}

	/** @return the class names of the loaded JDBC drivers */
	public static Set<String> getLoadedDriver() {
		Set<String> names = new LinkedHashSet<>();
		for (ServiceLoader.Provider<Driver> d : ServiceLoader.load(Driver.class).stream().toList()) {
			names.add(d.type().getName());
		}
		return names;
	}
}
