/*
 * Runs ServerTimeoutDialog.main on its own thread and finds the shown dialog among the open
 * windows. It checks the dialog's title, text and icon. It then presses Cancel and expects main to
 * return, with a return value of 2 and the dialog disposed.
 */
package usda.weru.bootstrap.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static usda.weru.bootstrap.boot.BootTestSupport.components;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ServerTimeoutDialogTest {

	@Test
	public void mainShowsTheNoticeWithItsPictureUntilClosed() throws Exception {
		Thread main = new Thread(() -> ServerTimeoutDialog.main(new String[0]));
		main.start();
		ServerTimeoutDialog notice = null;
		// Checks every 100 ms, for 10 s at most. If no showing dialog is found, notice stays null
		// and the title check throws NullPointerException.
		for (int i = 0; i < 100 && notice == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof ServerTimeoutDialog && window.isShowing()) {
					notice = (ServerTimeoutDialog) window;
				}
			}
		}
		assertEquals("Internet Connectivity with Server Notice", notice.getTitle());
		assertTrue(components(notice, JTextPane.class).get(0).getText().contains("WebStart WEPS failed to communicate"));
		assertNotNull(components(notice, JLabel.class).get(0).getIcon());

		Thread.sleep(300);
		for (JButton button : components(notice, JButton.class)) {
			if (button.getText().startsWith("Cancel")) {
				// The click is queued on the event dispatch thread, where Swing components must be
				// used.
				SwingUtilities.invokeLater(button::doClick);
			}
		}
		// main ends only after the dialog closes. join waits 10 s at most, so a dialog that stays
		// open fails the next check instead of hanging the test.
		main.join(10000);
		assertFalse(main.isAlive());
		assertEquals(2, notice.getReturnValue());
		assertFalse(notice.isDisplayable());
	}
}
