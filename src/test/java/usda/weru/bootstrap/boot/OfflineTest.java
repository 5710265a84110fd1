/*
 * Checks the bootloader when its server stops answering, partly or entirely, and when the user
 * cancels a large download from the progress window. Each run goes through BootTestSupport.run
 * while answer clicks the dialogs from another thread.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A server that cannot be reached, and a download cancelled from the progress window.
 */
public class OfflineTest extends BootTestSupport {

	@Test
	public void unreachableServerOffersToLaunchTheInstalledBuildWithItsArgumentsOnce() throws Exception {
		startServer(SERVED);
		assertEquals(0, run(newBootLoader()));
		launched("NRCS_release");
		Files.delete(ROAMING.resolve("NRCS_release/Data/gui-launched.txt"));
		// With the server stopped after a full install, the next run shows the connectivity notice
		// and launches the installed build once its OK (Launch WEPS) button is clicked.
		server.stop();

		CompletableFuture<List<String>> answers = answer("OK (Launch WEPS)");
		run(newBootLoader());
		assertEquals("Internet Connectivity with Server Notice", answered(answers).get(0));
		assertTrue(launched("NRCS_release").startsWith("-cfg cfg/defaults/nrcs.cfg -wsBuildName NRCS_release"));

		// a server that answers the version file with its listener already closed: the jnlps can't be reached
		Files.delete(ROAMING.resolve("NRCS_release/Data/gui-launched.txt"));
		byte[] version = Files.readAllBytes(SERVED.resolve("wepstart/NRCS_release/buildCodeVerARS_release.txt"));
		// A loopback listener on a free port with a backlog of 1 becomes the bootloader's
		// endpoint.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("weps.dataServerEndpoint", "http://localhost:" + listener.getLocalPort());
		CompletableFuture<Void> versionFile = CompletableFuture.runAsync(() -> {
			try (Socket socket = listener.accept(); OutputStream out = socket.getOutputStream()) {
				// The listener closes as soon as the first connection is accepted, so that request
				// gets the version file and any later request to this port finds nothing
				// listening.
				listener.close();
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads the request's header lines up to the blank line that ends them before
				// replying.
				while (!request.readLine().isEmpty()) {
				}
				// Content-Length and Connection: close let the client read exactly the version
				// bytes and then see the connection end.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + version.length + "\r\nConnection: close\r\n\r\n").getBytes());
				out.write(version);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});

		answers = answer("OK (Launch WEPS)");
		run(newBootLoader());
		// Rethrows any failure of the one-request server thread.
		versionFile.get();
		assertEquals("Internet Connectivity with Server Notice", answered(answers).get(0));
		// The whole first line, through -wsMsiBuild and its newline, shows the launch used the
		// installed build's full arguments.
		assertTrue(launched("NRCS_release").startsWith("-cfg cfg/defaults/nrcs.cfg -wsBuildName NRCS_release -wsMsiBuild\n"));
	}

	@Test
	public void unreachableServerWithNothingInstalledSaysSo() throws Exception {
		System.setProperty("weps.dataServerEndpoint", "http://localhost:1");
		// Two dialogs come in turn: the connectivity notice, then the error that nothing is
		// installed.
		CompletableFuture<List<String>> answers = answer("OK (Launch WEPS)", "OK");

		assertEquals(-1, run(newBootLoader()));
		assertEquals("ERROR: WEPS is not installed. Exiting...", answered(answers).get(1));
	}

	@Test
	public void cancelDuringADownloadStopsItAndClearsTheInstall() throws Exception {
		Path served = servedCopy();
		Path big = served.resolve("dataHandler/Daily/ARS/Extra/big.bin");
		Files.createDirectories(big.getParent());
		try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
			// A 2,000,000,000-byte file inside the Daily/ARS package keeps the download running
			// long enough to cancel it midway.
			file.setLength(2_000_000_000L);
		}
		startServer(served);
		writeChoices("ARS Daily");
		CompletableFuture<List<String>> answers = answer("Install/Update");
		BootLoader boot = newBootLoader();
		// Counted before the run, since the log keeps lines from earlier tests.
		long cancels = logLines("User cancel from download dialog");
		Path download = ROAMING.resolve("ARS_daily/Extra/big.bin");
		// Waits until the partial file holds data, then clicks Cancel on the event thread; the
		// button's listener throws the UserCancel exception.
		CompletableFuture<Void> cancel = CompletableFuture.runAsync(() -> {
			try {
				while (!Files.exists(download) || Files.size(download) == 0) {
					Thread.sleep(10);
				}
				JButton cancelButton = components(boot.downloadDlg, JButton.class).stream()
						.filter(button -> "Cancel".equals(button.getText())).findFirst().get();
				SwingUtilities.invokeLater(cancelButton::doClick);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});

		assertEquals(-1, run(boot));
		answered(answers);
		cancel.get();
		// A download shorter than the served file shows the transfer stopped early.
		assertTrue(Files.size(download) < Files.size(big));
		assertFalse(Files.exists(ROAMING.resolve("ARS_daily/Data/cfg")));
		assertFalse(Files.exists(ROAMING.resolve("ARS_daily/Data/bin/Java")));
		// Exactly one cancel is logged for this run.
		assertEquals(cancels + 1, logLines("User cancel from download dialog"));
	}
}
