/*
 * Checks the text of the About report for a given version and given config files. It also checks
 * that the wepsRunning.txt marker in user.dir is written, found and cleared. The last test loads a
 * separate copy of About that cannot see build.properties and expects its build properties to be
 * empty.
 */
package usda.weru.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.schlichtherle.truezip.file.TFile;

public class AboutTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void aboutReportNamesTheApplicationItsVersionAndConfigFiles() throws Exception {
		TFile main = new TFile(new File(temp.getRoot(), "nrcs.cfg"));
		TFile user = new TFile(new File(temp.getRoot(), "user/nrcs.cfg"));
		// The config files need not exist. Their absolute paths are what the report lists.
		ConfigData.getDefault().load(main, user);
		About.getBuildProperties().setProperty(About.VERSION_MAJOR, "1");
		About.getBuildProperties().setProperty(About.VERSION_MINOR, "2");
		About.getBuildProperties().setProperty(About.VERSION_RELEASE, "3");

		// The lambda supplies the application name, which the report joins with the major, minor
		// and release parts as WEPS 1.2.3.
		String about = About.getAbout(() -> "WEPS", true);

		// Passing the report as the message prints it in full when the check fails.
		assertTrue(about, about.startsWith("Product Version: WEPS 1.2.3\nProduct Release: development\n"));
		assertTrue(about, about.contains("Build: dev\n"));
		assertTrue(about, about.contains("Default (Master) Config: " + main.getAbsolutePath() + "\n"));
		assertTrue(about, about.contains("User (Local) Config: " + user.getAbsolutePath() + "\n"));
		assertTrue(about, about.contains("\nWindgen Index: "));
	}

	@Test
	public void runningMarkerIsWrittenFoundAndCleared() throws Exception {
		String userDir = System.getProperty("user.dir");
		// The marker file goes into user.dir, so it is pointed at the temporary folder. It is
		// restored in finally so later tests see the real folder.
		System.setProperty("user.dir", temp.getRoot().getPath());
		try {
			About.writeWepsRunningFile();
			assertTrue(About.checkWepsRunningFileExists());
			assertTrue(new File(temp.getRoot(), "wepsRunning.txt").isFile());
			About.clearWepsRunningFile();
			assertFalse(About.checkWepsRunningFileExists());
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void buildPropertiesAreEmptyWithoutTheResource() throws Exception {
		List<URL> classPath = new ArrayList<>();
		// The class path is rebuilt as URLs so that a new loader can define its own copy of About.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.add(new File(entry).toURI().toURL());
		}
		// With the platform loader as parent, application classes such as About are not found
		// through delegation, so this loader defines them itself. Its getResource gives null for
		// build.properties.
		try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL getResource(String name) {
				return name.equals("build.properties") ? null : super.getResource(name);
			}
		}) {
			// Reflection is needed because this About is a different class from the one the test
			// compiled against. invoke(null) calls the static method.
			Object properties = loader.loadClass(About.class.getName()).getMethod("getBuildProperties").invoke(null);
			assertEquals(new Properties(), properties);
		}
	}
}
