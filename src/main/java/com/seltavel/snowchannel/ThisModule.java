/*
 * Reports the module version from a build.properties resource in this class's package, with the
 * revision appended when one is present.
 */
package com.seltavel.snowchannel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ThisModule {

	private ThisModule() {

	}

	public static String getVersion() {
		String version = "development version";
		Properties props = new Properties();

		try (InputStream input = ThisModule.class
				.getResourceAsStream("build.properties")) {
			// Without the resource, the fallback text is returned. If build.version is absent,
			// version becomes null, and a revision then yields "null (r...)".
			if (input != null) {
				props.load(input);
				version = props.getProperty("build.version");
				String build = props.getProperty("build.revision");
				if (build != null) {
					version += " (r" + build + ")";
				}
			}
			return (version);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Reached only when opening or reading the resource throws; the error is printed and null
		// is returned.
		return (null);
	}
}
