/*
 * Tests that starting the bootloader cuts an overlong log down to its tail and then appends the
 * header of the new invocation. It also tests that while one bootloader process runs, a second
 * instance cannot take the lock. LOG, HOME, newBootLoader and logLines are inherited from
 * BootTestSupport.
 */
package usda.weru.bootstrap.boot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Starting the bootloader: its log, and the lock that lets one instance run.
 */
public class StartTest extends BootTestSupport {

	@Test
	public void startLogsToTheBootloaderLogAfterCuttingAnOverlongOneToItsTail() throws Exception {
		StringBuilder old = new StringBuilder();
		int lines = 0;
		// Appends numbered lines until the text passes MAX_LOG_LENGTH, so the log is sure to be
		// overlong. When the loop ends, lines is one past the last number written.
		while (old.length() <= BootLoader.MAX_LOG_LENGTH) {
			old.append("old line ").append(lines++).append('\n');
		}
		Files.createDirectories(LOG.getParent());
		Files.writeString(LOG, old);

		newBootLoader();

		String log = Files.readString(LOG);
		assertTrue(log.length() < BootLoader.MAX_LOG_LENGTH * 2 / 3 + 2000);
		// (?s) lets the dot match newlines. The log must begin with a whole old line, so the cut
		// falls on a line boundary.
		assertTrue(log.matches("(?s)old line \\d+\n.*"));
		// The newest old line survives, which shows the cut dropped the head and kept the tail.
		assertTrue(log.contains("\nold line " + (lines - 1) + "\n"));
		assertTrue(log.contains("Log length truncated"));
		assertTrue(log.contains("--- New bootloader invocation ---"));
		assertTrue(log.contains("Bootloader version:2.0.25"));
	}

	@Test
	public void aSecondInstanceIsRefusedWhileTheFirstRuns() throws Exception {
		long starts = logLines("Starting WEPS bootloader execution");
		Process first = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME,
				"-Dweps.dataServerEndpoint=http://localhost:1", BootLoader.class.getName(), "-wsDebug")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Polls every 100 ms, for about 30 s at most, until the child process adds a new start
			// line. Comparing with starts ignores start lines left by earlier runs.
			for (int i = 0; i < 300 && logLines("Starting WEPS bootloader execution") == starts; i++) {
				Thread.sleep(100);
			}
			assertTrue(first.isAlive());
			assertFalse(new BootLoader().lockInstance());
		} finally {
			// The child process is asked to end even when an assertion above fails.
			first.destroy();
		}
	}
}
