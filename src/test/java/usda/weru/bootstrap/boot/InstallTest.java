/*
 * Runs the whole bootloader through BootTestSupport.run against the local test server and checks
 * the files left under the roaming .weps folder, the arguments the launched GUI recorded, and the
 * text of each dialog answered. Answers are queued with answer before run, because run blocks
 * until the bootloader ends, and collected with answered after it. Runs that launch WEPS return 0,
 * runs that end in an error dialog or a cancel return -1, and uninstall runs return 1.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Choosing a build and an action, installing, updating, launching and uninstalling builds from the
 * stand-in server.
 */
public class InstallTest extends BootTestSupport {

	/**
	 * With no choices file the run installs and launches NRCS_release without showing any dialog,
	 * so no answers are queued.
	 */
	@Test
	public void withoutChoicesFileInstallsNrcsReleaseLaunchesItAndASecondRunDownloadsNothing() throws Exception {
		startServer(SERVED);
		assertEquals(0, run(newBootLoader()));

		Path build = ROAMING.resolve("NRCS_release");
		String data = build.resolve("Data").toString();
		// The recorded text is two lines: the launch arguments, then the build's Data folder.
		assertEquals("-cfg cfg/defaults/nrcs.cfg -wsBuildName NRCS_release -wsMsiBuild\n" + data + "\n", launched("NRCS_release"));
		assertTrue(Files.exists(build.resolve("Data/cfg/defaults/nrcs.cfg")));
		assertTrue(Files.exists(build.resolve("Data/bin/Java/weps.gui-webstart.jar")));
		assertTrue(Files.exists(build.resolve("Data/bin/Java/lib/weps-util.jar")));
		assertTrue(Files.exists(build.resolve("Data/bin/Java/lib/weps-data.jar")));
		assertTrue(Files.exists(build.resolve("DataBases/CRLMOD4_operations.zip")));
		assertTrue(Files.exists(build.resolve("Docs/Read Me.txt")));
		assertEquals("CSIP DataHandler: v 1.0.0\n",
				Files.readString(build.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")));

		// a data download would replace Data/, a jar install lib/
		Files.writeString(build.resolve("Data/cfg/kept.txt"), "");
		Files.writeString(build.resolve("Data/bin/Java/lib/kept.txt"), "");
		// launched polls until the marker exists and is non-empty, so deleting it makes the next
		// check wait for the second run's own launch instead of reading the first one.
		Files.delete(build.resolve("Data/gui-launched.txt"));
		assertEquals(0, run(newBootLoader()));
		assertTrue(launched("NRCS_release").startsWith("-cfg cfg/defaults/nrcs.cfg"));
		assertTrue(Files.exists(build.resolve("Data/cfg/kept.txt")));
		assertTrue(Files.exists(build.resolve("Data/bin/Java/lib/kept.txt")));
	}

	@Test
	public void choicesFileOffersItsBuildsAndAnUnknownOneEndsInTheErrorDialog() throws Exception {
		startServer(SERVED);
		// The line starting with '#' is left out of the selector, so its list holds only the other
		// two builds.
		writeChoices("NRCS Release", "# ARS Release", "Bogus Build");
		// Chooses "Bogus Build" in the selector's list, clicks Install/Update, then OK on the
		// error dialog that follows.
		CompletableFuture<List<String>> answers = answer("Bogus Build>Install/Update", "OK");

		assertEquals(-1, run(newBootLoader()));
		List<String> texts = answered(answers);
		assertEquals("[NRCS Release, Bogus Build]", texts.get(0));
		assertTrue(texts.get(1), texts.get(1).contains("Invalid build choice"));
	}

	@Test
	public void cancelInTheSelectorInstallsNothing() throws Exception {
		startServer(SERVED);
		writeChoices("NRCS Release", "ARS Daily");
		// Cancel is the only answer: the selector closes and the bootloader ends with -1 before
		// any download.
		CompletableFuture<List<String>> answers = answer("Cancel");

		assertEquals(-1, run(newBootLoader()));
		answered(answers);
		assertFalse(Files.exists(ROAMING.resolve("NRCS_release")));
	}

	@Test
	public void dailyBuildFetchesItsJarsOnceADay() throws Exception {
		startServer(SERVED);
		writeChoices("NRCS Release", "ARS Daily");
		CompletableFuture<List<String>> answers = answer("ARS Daily>Install/Update");
		assertEquals(0, run(newBootLoader()));
		answered(answers);
		assertTrue(launched("ARS_daily").startsWith("-cfg cfg/defaults/weps.cfg -wsBuildName ARS_daily"));
		// The user config folder is the first one under .weps other than WEPS_Bootloader;
		// cleanHome removes these before each test, so only this run's folder is there.
		Path userConfig = Files.list(HOME.resolve(".weps")).filter(dir -> !dir.endsWith("WEPS_Bootloader")).findFirst().get()
				.resolve("devWS_1.0.0/weps.cfg");
		// The daily build records the day of its last jar update in the user config.
		assertTrue(Files.readAllLines(userConfig).contains("CD-WS-UpdateDaily=" + LocalDate.now()));

		// an older local jar would be fetched again by a release build
		Path jar = ROAMING.resolve("ARS_daily/Data/bin/Java/weps.gui-webstart.jar");
		// Backdating the jar to time 0 and finding it still at 0 after the second run shows the
		// jars were not downloaded again on the same day.
		Files.setLastModifiedTime(jar, FileTime.fromMillis(0));
		Files.delete(ROAMING.resolve("ARS_daily/Data/gui-launched.txt"));
		answers = answer("ARS Daily>Install/Update");
		assertEquals(0, run(newBootLoader()));
		answered(answers);
		launched("ARS_daily");
		assertEquals(0, Files.getLastModifiedTime(jar).toMillis());
	}

	@Test
	public void runLaunchesTheInstalledBuildFromItsLocalJnlpsAndRefusesOneNotInstalled() throws Exception {
		startServer(SERVED);
		assertEquals(0, run(newBootLoader()));
		launched("NRCS_release");
		Path build = ROAMING.resolve("NRCS_release");
		Files.delete(build.resolve("Data/gui-launched.txt"));
		Path jnlp = build.resolve("WepsBoot/WebStartBoot/launch-local-weps-NRCS_release.jnlp");
		// The jnlp keeps its backdated time only if Run launches from it without rewriting it.
		Files.setLastModifiedTime(jnlp, FileTime.fromMillis(0));

		writeChoices("NRCS Release", "ARS Daily");
		CompletableFuture<List<String>> answers = answer("NRCS Release>Run");
		assertEquals(0, run(newBootLoader()));
		answered(answers);
		assertTrue(launched("NRCS_release").startsWith("-cfg cfg/defaults/nrcs.cfg"));
		assertEquals(0, Files.getLastModifiedTime(jnlp).toMillis());

		// ARS Daily was never installed, so Run ends in an error dialog, the second one answered.
		answers = answer("ARS Daily>Run", "OK");
		assertEquals(-1, run(newBootLoader()));
		assertTrue(answered(answers).get(1).contains("ERROR: Unable to read local jnplp files"));
		assertFalse(Files.exists(ROAMING.resolve("ARS_daily/Data/cfg")));
	}

	@Test
	public void uninstallDeletesTheBuildOnlyAfterYes() throws Exception {
		startServer(SERVED);
		assertEquals(0, run(newBootLoader()));
		launched("NRCS_release");
		writeChoices("NRCS Release");

		// Uninstall, then No at the confirmation, then OK; the return is still 1 and the build
		// stays.
		CompletableFuture<List<String>> answers = answer("Uninstall", "No", "OK");
		assertEquals(1, run(newBootLoader()));
		answered(answers);
		assertTrue(Files.exists(ROAMING.resolve("NRCS_release/Data/cfg")));

		answers = answer("Uninstall", "Yes", "OK");
		assertEquals(1, run(newBootLoader()));
		// The third dialog, after Yes, reports completion, and the whole build folder is gone.
		assertEquals("WEPS uninstall process complete", answered(answers).get(2));
		assertFalse(Files.exists(ROAMING.resolve("NRCS_release")));
	}

	@Test
	public void missingDataPackageIsRetriedAndEndsInTheInstallError() throws Exception {
		// Changes go to a copy so the shared served folder stays intact; removing Daily/ARS leaves
		// the ARS Daily data package absent.
		Path served = servedCopy();
		FileUtils.deleteDirectory(served.resolve("dataHandler/Daily/ARS").toFile());
		startServer(served);
		writeChoices("NRCS Release", "ARS Daily");
		CompletableFuture<List<String>> answers = answer("ARS Daily>Install/Update", "OK");
		BootLoader boot = newBootLoader();
		// The log under WEPS_Bootloader survives cleanHome and grows across tests, so attempts are
		// counted as a difference from this starting count.
		long attempts = logLines("Doing data install");

		assertEquals(-1, run(boot));
		String message = answered(answers).get(1);
		assertTrue(message, message.startsWith("ERROR: Unable to install/launch WEPS.\nAll download retries failed"));
		// Four data install attempts are logged during this run before the error dialog.
		assertEquals(4, logLines("Doing data install") - attempts);
		assertFalse(Files.exists(ROAMING.resolve("ARS_daily/Data/cfg")));
	}

	@Test
	public void jarMissingOnTheServerIsRetriedAndEndsInTheInstallError() throws Exception {
		Path served = servedCopy();
		FileUtils.deleteDirectory(served.resolve("wepstart/jars/lib/weps-data.jar").toFile());
		startServer(served);
		// No choices file, so the default build is tried and the only dialog is the install error.
		CompletableFuture<List<String>> answers = answer("OK");

		assertEquals(-1, run(newBootLoader()));
		String message = answered(answers).get(0);
		assertTrue(message, message.startsWith("ERROR: Unable to install/launch WEPS.\nAll download retries failed"));
		// The jar is absent locally and the GUI was never launched.
		assertFalse(Files.exists(ROAMING.resolve("NRCS_release/Data/bin/Java/lib/weps-data.jar")));
		assertFalse(Files.exists(ROAMING.resolve("NRCS_release/Data/gui-launched.txt")));
	}
}
