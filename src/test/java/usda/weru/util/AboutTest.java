package usda.weru.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
		ConfigData.getDefault().load(main, user);
		About.getBuildProperties().setProperty(About.VERSION_MAJOR, "1");
		About.getBuildProperties().setProperty(About.VERSION_MINOR, "2");
		About.getBuildProperties().setProperty(About.VERSION_RELEASE, "3");

		String about = About.getAbout(() -> "WEPS", true);

		assertTrue(about, about.startsWith("Product Version: WEPS 1.2.3\nProduct Release: development\n"));
		assertTrue(about, about.contains("Build: dev\n"));
		assertTrue(about, about.contains("Default (Master) Config: " + main.getAbsolutePath() + "\n"));
		assertTrue(about, about.contains("User (Local) Config: " + user.getAbsolutePath() + "\n"));
		assertTrue(about, about.contains("\nWindgen Index: "));
	}

	@Test
	public void runningMarkerIsWrittenFoundAndCleared() throws Exception {
		String userDir = System.getProperty("user.dir");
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
}
