/*
 * Base for window tests: before each test, the image from StandInRom.build() is written as
 * base.sms in a temporary directory and a KiddEd window is opened on it on the event thread; the
 * window is disposed after the test. The helpers find components depth-first, look up menu items
 * by their localised text, send mouse events straight to a LevelPanel, and answer modal dialogs.
 * answer runs the action that shows the dialog later on the event thread, polls from the test
 * thread until the dialog is visible, then clicks the button.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import panels.LevelPanel;
import standin.Assembler;
import standin.StandInRom;

/**
 * The main window on the stand-in ROM, opened for each test, and what the tests need to drive it
 */
abstract class WindowTest {
	@TempDir
	File dir;
	File base;
	KiddEd window;

	static void onEdt(Runnable runnable) throws Exception {
		// invokeAndWait blocks until the runnable finishes, and it rethrows a failed assertion
		// wrapped in InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(runnable);
	}

	@BeforeEach
	void openStandIn() throws Exception {
		// The settings file is pointed into the temporary directory and cleared, so values such as
		// BaseROM do not carry over between tests.
		KiddEd.settingsFile = new File(dir, "settings.properties");
		KiddEd.settings.clear();
		base = Assembler.write(new File(dir, "base.sms"), StandInRom.build());
		onEdt(() -> {
			window = new KiddEd();
			window.setVisible(true);
			assertTrue(window.openBaseROM(base));
		});
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> window.dispose());
	}

	static <T> T find(Container container, Class<T> type, String text) {
		// The items of a JMenu sit in its popup, so getMenuComponents is searched for them instead
		// of getComponents.
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
			// When text is given, the match must be an AbstractButton, whose text or tooltip
			// equals it; the first match in depth-first order is returned, or null if none
			// matches.
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())
					|| text.equals(((AbstractButton) component).getToolTipText())))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	JMenuItem menuItem(String menu, String item) {
		JMenu found = null;
		// The menu is matched by its localised title, and the last match wins; the menu must
		// exist, because found is used without a null check.
		for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++)
			if (window.getJMenuBar().getMenu(i).getText().equals(TextProvider.get(menu)))
				found = window.getJMenuBar().getMenu(i);
		for (Component component : found.getMenuComponents())
			if (component instanceof JMenuItem && ((JMenuItem) component).getText().startsWith(TextProvider.get(item)))
				return (JMenuItem) component;
		return null;
	}

	void mouse(LevelPanel panel, int id, int x, int y) {
		// The event carries button 1 and click count 1, and dispatchEvent delivers it at once to
		// the panel's listeners.
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The visible dialog with the title, or null */
	static JDialog shown(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	/**
	 * The visible dialog with the title, waited for while the action that shows it runs
	 */
	static JDialog dialog(String title) throws InterruptedException {
		// Polls up to 100 times at 50 ms intervals, about five seconds in all, and returns null if
		// the dialog never appears.
		for (int i = 0; i < 100 && shown(title) == null; i++)
			Thread.sleep(50);
		return shown(title);
	}

	/**
	 * Answers the dialog with the title that the action, run on the event thread, shows
	 */
	static void answer(Runnable action, String title, String button) throws Exception {
		// invokeLater is used instead of invokeAndWait because a modal dialog would block the call
		// until it was answered, and the answer has to come from this thread.
		SwingUtilities.invokeLater(action);
		JDialog dialog = dialog(title);
		assertNotNull(dialog, title);
		// The button is found by the look and feel's own text for the given UIManager key.
		onEdt(() -> find(dialog, AbstractButton.class, UIManager.getString(button)).doClick());
	}

}
