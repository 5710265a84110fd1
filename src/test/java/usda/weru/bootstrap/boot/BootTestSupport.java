package usda.weru.bootstrap.boot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;

import stubs.StandInServer;

/**
 * Runs the bootloader the way main joins it, against the stand-in server on a free local port,
 * with user.home under target/ (set by the build). Dialogs are answered by the test.
 */
public abstract class BootTestSupport {

	static final Path HOME = Paths.get(System.getProperty("user.home"));
	static final Path ROAMING = HOME.resolve("AppData/Roaming/.weps");
	static final Path LOG = HOME.resolve(".weps/WEPS_Bootloader/log/WebStartBoot.log");
	static final Path SERVED = Paths.get("stubs/server/www").toAbsolutePath();

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	protected StandInServer server;
	private Path servedCopy;

	@Before
	public void cleanHome() throws IOException {
		FileUtils.deleteDirectory(ROAMING.toFile());
		File[] userDirs = HOME.resolve(".weps").toFile().listFiles((dir, name) -> !name.equals("WEPS_Bootloader"));
		for (File dir : userDirs != null ? userDirs : new File[0]) {
			FileUtils.deleteDirectory(dir);
		}
	}

	@After
	public void stopServer() throws IOException {
		if (server != null) {
			server.stop();
		}
		if (servedCopy != null) {
			FileUtils.deleteDirectory(servedCopy.toFile());
		}
	}

	/** Starts the stand-in server on the folder and points the bootloader's setting at it. */
	protected void startServer(Path folder) throws IOException {
		server = new StandInServer(0, folder);
		System.setProperty("weps.dataServerEndpoint", "http://localhost:" + server.getPort());
	}

	/** A copy of the served folder that a test may change. */
	protected Path servedCopy() throws IOException {
		servedCopy = Files.createTempDirectory(HOME.getParent(), "www");
		FileUtils.copyDirectory(SERVED.toFile(), servedCopy.toFile());
		return servedCopy;
	}

	protected static void writeChoices(String... lines) throws IOException {
		Path choices = ROAMING.resolve("WEPS_Bootloader/WEPS_Bootloader_choices.cfg");
		Files.createDirectories(choices.getParent());
		Files.write(choices, Arrays.asList(lines));
	}

	protected static BootLoader newBootLoader() {
		BootLoader boot = new BootLoader();
		boot.initialize();
		return boot;
	}

	/** runBootloader as main calls it; the dialogs that runFinish would close are closed at once. */
	protected static int run(BootLoader boot) throws Exception {
		try {
			return boot.runBootloader();
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				boot.downloadDlg.dispose();
				if (boot.loaderModelessDialog != null) {
					boot.loaderModelessDialog.dispose();
				}
			});
		}
	}

	/** How many lines of the bootloader's log hold the text. */
	protected static long logLines(String text) throws IOException {
		return Files.exists(LOG) ? Files.readAllLines(LOG).stream().filter(line -> line.contains(text)).count() : 0;
	}

	/** The text that the GUI stand-in wrote when the bootloader launched it. */
	protected static String launched(String build) throws Exception {
		Path file = ROAMING.resolve(build + "/Data/gui-launched.txt");
		for (int i = 0; i < 200 && (!Files.exists(file) || Files.size(file) == 0); i++) {
			Thread.sleep(100);
		}
		return Files.readString(file);
	}

	/**
	 * Answers the dialogs in turn. A step is a button's text, or "item>button" to choose the item
	 * in the dialog's list first. Gives the text of each dialog answered: its message, its list's
	 * items, or its title.
	 */
	protected static CompletableFuture<List<String>> answer(String... steps) {
		return CompletableFuture.supplyAsync(() -> {
			List<String> texts = new ArrayList<>();
			for (String step : steps) {
				String item = step.contains(">") ? step.substring(0, step.indexOf('>')) : null;
				String button = step.substring(step.indexOf('>') + 1);
				try {
					texts.add(click(item, button));
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
			return texts;
		});
	}

	private static String click(String item, String buttonText) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (Window window : Window.getWindows()) {
				for (JButton button : components(window, JButton.class)) {
					if (window.isShowing() && buttonText.equals(button.getText())) {
						Thread.sleep(300);
						List<JComboBox> lists = components(window, JComboBox.class);
						String text = describe(window, lists);
						SwingUtilities.invokeLater(() -> {
							if (item != null) {
								lists.get(0).setSelectedItem(item);
							}
							button.doClick();
						});
						while (window.isShowing()) {
							Thread.sleep(50);
						}
						return text;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("No dialog with the button " + buttonText);
	}

	private static String describe(Window window, List<JComboBox> lists) {
		for (JOptionPane pane : components(window, JOptionPane.class)) {
			return String.valueOf(pane.getMessage());
		}
		if (!lists.isEmpty()) {
			List<Object> items = new ArrayList<>();
			for (int i = 0; i < lists.get(0).getItemCount(); i++) {
				items.add(lists.get(0).getItemAt(i));
			}
			return items.toString();
		}
		return ((JDialog) window).getTitle();
	}

	public static <T> List<T> components(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(components((Container) component, type));
			}
		}
		return found;
	}

	static List<String> answered(CompletableFuture<List<String>> answers) throws Exception {
		return answers.get(60, TimeUnit.SECONDS);
	}
}
