/*
 * Exercises CsipDownloadInterface without a server: choosing a data package from a parsed packages
 * response, unpacking a zip into a data folder, and refusing a zip entry that would land outside
 * that folder. Each test builds the interface through csip, with its build folder inside a JUnit
 * temporary folder, and writes its own archives through the writeZip helpers.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import usda.weru.bootstrap.boot.WepsBootException.BootExceptionType;
import usda.weru.bootstrap.gui.DownloadProgressDialog;

public class CsipDownloadInterfaceTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The build name and the nrcs flag are what the package choice below depends on; one
	 * DownloadProgressDialog is shared by the UrlDownloadInterface and the CsipDownloadInterface.
	 */
	private CsipDownloadInterface csip(String build, boolean nrcs) {
		String buildDir = new File(temp.getRoot(), build).getPath() + "/";
		DownloadProgressDialog dialog = new DownloadProgressDialog();
		return new CsipDownloadInterface("http://localhost:1/csip-weps-dataHandler/d/dataHandler/1.1", buildDir,
				buildDir + "Data/", buildDir + "DataBases", new UrlDownloadInterface(dialog), dialog, nrcs);
	}

	@Test
	public void packageIsChosenByTheBuildNameAndMode() throws Exception {
		JSONObject packages = new JSONObject("{result: [{name: 'packages', value: [{packageName: 'Release/NRCS', resourceID: 'r'},"
				+ " {packageName: 'Prerel/ARS', resourceID: 'p'}, {packageName: 'Daily/ARS', resourceID: 'd'}]}]}");
		// NRCS_release with nrcs true picks Release/NRCS ("r"), ARS_pre_release picks Prerel/ARS
		// ("p") and ARS_daily picks Daily/ARS ("d").
		assertEquals("r", csip("NRCS_release", true).parsePackagesRes(packages).getString("resourceID"));
		assertEquals("p", csip("ARS_pre_release", false).parsePackagesRes(packages).getString("resourceID"));
		assertEquals("d", csip("ARS_daily", false).parsePackagesRes(packages).getString("resourceID"));
		// NRCS_daily would need a Daily/NRCS entry, which the list lacks, so a JSONException is
		// expected.
		try {
			csip("NRCS_daily", true).parsePackagesRes(packages);
			fail("no Daily/NRCS package");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void unpackingRestoresEncodedNamesAndLeavesCrlmod4ZipsZipped() throws Exception {
		File dir = temp.newFolder("Data");
		File zip = new File(dir, "Data.zip");
		// The first entry's folder and file names carry percent-encoded spaces and parentheses;
		// the second entry is itself a zip, built by zipBytes.
		writeZip(zip, "docs%20and%28notes%29/read%20me.txt", "text".getBytes(), "CRLMOD4_ops.zip", zipBytes("ops.txt"));
		CsipDownloadInterface csip = csip("NRCS_release", true);

		csip.unzip(zip);
		// Data.zip is removed before stripAfterUnzip, so that pass sees only the unpacked entries.
		zip.delete();
		csip.stripAfterUnzip(dir);

		// The decoded names replace the encoded ones, and the inner CRLMOD4 zip stays a file whose
		// ops.txt is never extracted.
		assertTrue(new File(dir, "docs and(notes)/read me.txt").isFile());
		assertFalse(new File(dir, "docs%20and%28notes%29").exists());
		assertTrue(new File(dir, "CRLMOD4_ops.zip").isFile());
		assertFalse(new File(dir, "ops.txt").exists());
	}

	@Test
	public void zipEntryOutsideTheFolderIsRefused() throws Exception {
		File dir = temp.newFolder("Data");
		File zip = new File(dir, "Data.zip");
		// "../outside.txt" resolves to the temporary root, one level above Data.
		writeZip(zip, "../outside.txt", "text".getBytes());
		try {
			csip("NRCS_release", true).unzip(zip);
			fail("entry outside the folder");
		} catch (WepsBootException ex) {
			assertEquals(BootExceptionType.CsipZipFailure, ex.getType());
		}
		// The refusal must also leave nothing written outside the folder.
		assertFalse(new File(temp.getRoot(), "outside.txt").exists());
	}

	private static byte[] zipBytes(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writeZip(bytes, name, "text".getBytes());
		return bytes.toByteArray();
	}

	private static void writeZip(File file, Object... entries) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			writeZip(out, entries);
		}
	}

	/**
	 * Entries alternate a String name and its byte[] contents; an odd count fails at entries[i +
	 * 1]. Closing the ZipOutputStream finishes the archive and closes the target stream, which is
	 * why zipBytes can read its buffer afterwards.
	 */
	private static void writeZip(OutputStream out, Object... entries) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				zip.write((byte[]) entries[i + 1]);
			}
		}
	}
}
