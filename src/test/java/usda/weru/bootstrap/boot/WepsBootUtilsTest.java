/*
 * Exercises the bootloader helpers that turn JNLP argument and codebase lines into a run command
 * and a codebase. It also covers layering a user config file over a main config across save and
 * load, and matching an installed data version file. The last test checks that a jar install fails
 * with GenerateJarListFailed when the codebase it was given cannot yield a jar list. Each test
 * works inside its own TemporaryFolder.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usda.weru.bootstrap.boot.WepsBootException.BootExceptionType;
import usda.weru.bootstrap.gui.DownloadProgressDialog;
import usda.weru.util.ConfigData;

public class WepsBootUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void jnlpLinesGiveTheRunCommandAndCodebase() throws Exception {
		ArrayList<String> runCmd = new ArrayList<>();
		// initRunCommand seeds the java -jar prefix. The leading spaces of the JNLP line are
		// tolerated. With the last argument false, -cfg, the config path, -wsBuildName, the build
		// name and -wsMsiBuild follow.
		WepsBootUtils.initRunCommand(runCmd);
		WepsBootUtils.parseJnlpConfigLine("  <argument>cfg/defaults/nrcs.cfg</argument>", runCmd, "NRCS_release",
				"/weps/NRCS_release/Data/cfg/defaults/nrcs.cfg", false);
		assertEquals(Arrays.asList("java", "-jar", "./bin/Java/weps.gui-webstart.jar", "-cfg", "cfg/defaults/nrcs.cfg",
				"-wsBuildName", "NRCS_release", "-wsMsiBuild"), runCmd);

		runCmd.clear();
		WepsBootUtils.parseJnlpConfigLine("<argument>cfg/defaults/nrcs.cfg</argument>", runCmd, "NRCS_release",
				"/weps/NRCS_release/Data/cfg/defaults/nrcs_dev.cfg", true);
		// runCmd was cleared, not re-seeded, so index 0 is the config path. It equals the part of
		// the given file path after Data/, so nrcs_dev.cfg replaces the JNLP's nrcs.cfg.
		assertEquals("cfg/defaults/nrcs_dev.cfg", runCmd.get(0));
		try {
			// With the last argument false, a JNLP argument naming weps.cfg does not match the
			// nrcs.cfg file path, so parsing must throw ParseJnlpFailed.
			WepsBootUtils.parseJnlpConfigLine("<argument>cfg/defaults/weps.cfg</argument>", runCmd, "NRCS_release",
					"/weps/NRCS_release/Data/cfg/defaults/nrcs.cfg", false);
			fail("config names differ");
		} catch (WepsBootException ex) {
			assertEquals(BootExceptionType.ParseJnlpFailed, ex.getType());
		}

		// The codebase is the quoted codebase attribute, whether or not other attributes follow
		// it.
		assertEquals("http://host/wepstart/jars/",
				JnlpManager.parseCodebaseFromJnlpLine("<jnlp codebase=\"http://host/wepstart/jars/\" href=\"launch.jnlp\">"));
		assertEquals("http://host/jars/", JnlpManager.parseCodebaseFromJnlpLine("<jnlp codebase=\"http://host/jars/\">"));
	}

	@Test
	public void configDataKeepsTheUserValuesOverTheMainFileAcrossSaveAndLoad() throws Exception {
		File mainFile = new File(temp.getRoot(), "Data/cfg/defaults/nrcs.cfg");
		String userFolder = temp.getRoot() + "/devWSNRCS_1.0.0/";
		// No main file exists yet, so CD-a starts unset. save writes the user copy, named after
		// the main file, into userFolder.
		ConfigData configData = WepsBootUtils.initConfigData(mainFile.getPath(), userFolder, "http://server");
		assertNull(configData.getData("CD-a"));
		configData.setData("CD-a", "user");
		configData.save();

		mainFile.getParentFile().mkdirs();
		String mainText = "# defaults\nCD-a=main\nCD-b=${user.home}/b\n";
		Files.writeString(mainFile.toPath(), mainText);
		// The main file is written only after the save, so its CD-a=main must not override the
		// saved user value.
		configData = WepsBootUtils.loadConfigData(mainFile.getPath(), userFolder);

		assertEquals("user", configData.getData("CD-a"));
		// The endpoint passed to initConfigData was saved in the user file and comes back from it.
		assertEquals("http://server", configData.getData("CD-SC-dataHandler-endpoint"));
		// getDataParsed expands ${user.home} from the system property.
		assertEquals(System.getProperty("user.home") + "/b", configData.getDataParsed("CD-b"));
		// Loading leaves the main file's text unchanged.
		assertEquals(mainText, Files.readString(mainFile.toPath()));
		// The user file holds only the two endpoint keys and the user's own CD-a, in that order.
		assertEquals("CD-WS-InstallerEndpoint=http://server\nCD-SC-dataHandler-endpoint=http://server\nCD-a=user\n",
				Files.readString(new File(userFolder, "nrcs.cfg").toPath()));
	}

	@Test
	public void longFormatDataVersionIsComparedByItsFirstVersion() throws Exception {
		File dataDir = temp.newFolder("Data");
		File verFile = new File(temp.getRoot(), "dataHandler/dataHandler.csip-weps-data-version.txt");
		verFile.getParentFile().mkdirs();
		// The version file holds a date stamp and then pipe-separated volumes. Only the first
		// volume's version, 7.0.0, decides the match. The file sits in a dataHandler folder beside
		// Data.
		Files.writeString(verFile.toPath(), "20200930-1751|CropRotationVol7 v 7.0.0|xSoilVol4 v 4.0.0|TillageVol5 v 5.0.0\n");

		assertTrue(WepsBootUtils.compareInstalledWepsDataVer("7.0.0", dataDir + "/"));
		assertFalse(WepsBootUtils.compareInstalledWepsDataVer("7.0.1", dataDir + "/"));
	}

	@Test
	public void jarListThatCannotBeBuiltFailsTheInstallWithItsError() throws Exception {
		DownloadProgressDialog dialog = new DownloadProgressDialog();
		UrlDownloadInterface download = new UrlDownloadInterface(dialog);
		JnlpManager jnlpManager = new JnlpManager(download, dialog);
		// After setBuildType, the paths of the launch and boot JNLP files are read from the
		// manager's fields.
		jnlpManager.setBuildType("Test_release", false, "http://localhost:1");
		File launch = new File(jnlpManager.launchJnlpFilePathStr);
		launch.getParentFile().mkdirs();
		// The codebase jars/ has no protocol, and that is what makes the later jar list fail. The
		// boot JNLP is left empty.
		Files.writeString(launch.toPath(), "<jnlp codebase=\"jars/\">\n<jar href=\"lib/weps-util.jar\"/>\n");
		Files.writeString(new File(jnlpManager.bootJnlpFilePathStr).toPath(), "");
		// Parsing succeeds and keeps the codebase, which getCodeBase hands to the installer.
		jnlpManager.readAndParseJnlpFileData(new ArrayList<>(), "Test_release", "nrcs.cfg", false);
		JarInstaller jarInstaller = new JarInstaller(temp.newFolder("lib").getPath(), "Test_release", null, download,
				jnlpManager, dialog, false);
		jarInstaller.setCodebase(jnlpManager.getCodeBase());

		try {
			jarInstaller.install();
			fail("codebase without a protocol");
		} catch (WepsBootException ex) {
			assertEquals(BootExceptionType.GenerateJarListFailed, ex.getType());
		}
	}
}
