package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import data.Level;
import panels.LevelPanel;
import standin.StandInRom;

class KiddEdWindowTest {
	@TempDir
	File dir;
	private File base;
	private KiddEd window;

	private static File write(File file, int[] image) throws IOException {
		byte[] bytes = new byte[image.length];
		for (int i = 0; i < image.length; i++)
			bytes[i] = (byte) image[i];
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	@BeforeEach
	void openStandIn() throws Exception {
		KiddEd.settingsFile = new File(dir, "settings.properties");
		KiddEd.settings.clear();
		base = write(new File(dir, "base.sms"), StandInRom.build());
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

	private static <T> T find(Container container, Class<T> type, String text) {
		for (Component component : container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents()) {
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

	private JMenuItem menuItem(String menu, String item) {
		JMenu found = null;
		for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++)
			if (window.getJMenuBar().getMenu(i).getText().equals(TextProvider.get(menu)))
				found = window.getJMenuBar().getMenu(i);
		for (Component component : found.getMenuComponents())
			if (component instanceof JMenuItem && ((JMenuItem) component).getText().startsWith(TextProvider.get(item)))
				return (JMenuItem) component;
		return null;
	}

	private void mouse(LevelPanel panel, int id, int x, int y) {
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** In layout mode, metatile 5 set at row 2, column 1 of level 0's first screen */
	private void editLayout() throws Exception {
		onEdt(() -> {
			find(window.getContentPane(), AbstractButton.class, TextProvider.get("ToolbarModeLayout")).doClick();
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			panel.setSelectedMetaTile(5);
			mouse(panel, MouseEvent.MOUSE_PRESSED, 24, 40);
			mouse(panel, MouseEvent.MOUSE_DRAGGED, 24, 40);
		});
	}

	private static Level level0() {
		return new Level(KiddEd.getROM(), KiddEd.ADDRESS_LEVELS, 0);
	}

	@Test
	void opensTheRomOnLevel0() throws Exception {
		onEdt(() -> {
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			assertNotNull(panel);
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(image.getGraphics());
			// sky: colour 1 of level 0's palette (0x39: red 1, green 2, blue 3)
			assertEquals(0x55AAFF, image.getRGB(100, 60) & 0xFFFFFF);
			assertNotEquals(0x55AAFF, image.getRGB(100, 180) & 0xFFFFFF);
		});
	}

	@Test
	void layoutEditAndEntityMoveAreSavedAndReadBack() throws Exception {
		editLayout();
		onEdt(() -> {
			find(window.getContentPane(), AbstractButton.class, TextProvider.get("ToolbarModeEntity")).doClick();
			menuItem("MenuEdit", "MenuNextScreen").doClick();
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			// the entity of screen 1: type 11 at hpos 80, vpos A0, drawn from 78, 90
			mouse(panel, MouseEvent.MOUSE_PRESSED, 124, 150);
			mouse(panel, MouseEvent.MOUSE_DRAGGED, 140, 150);
			mouse(panel, MouseEvent.MOUSE_RELEASED, 140, 150);
			File saved = new File(dir, "edited.sms");
			assertTrue(window.save(saved));
			assertTrue(window.open(base));
			assertEquals(0, level0().getLayout(0, 0)[33]);
			assertTrue(window.open(saved));
		});
		Level level = level0();
		assertEquals(5, level.getLayout(0, 0)[33]);
		level.getSAT(1, 0, false);
		assertArrayEquals(new int[] {0x11, 0xA0, 0x90, 0}, level.getEntityData(6));
	}

	@Test
	void savedPatchOpensAndAppliesToTheSameImage() throws Exception {
		editLayout();
		int[] edited = KiddEd.getROM()[0].clone();
		File patch = new File(dir, "edited.ips");
		onEdt(() -> {
			assertTrue(window.save(patch));
			assertTrue(window.open(base));
			assertTrue(window.open(patch));
			assertArrayEquals(edited, KiddEd.getROM()[0]);
			assertTrue(window.open(base));
			assertTrue(window.applyPatch(patch));
			assertArrayEquals(edited, KiddEd.getROM()[0]);
		});
	}

	@Test
	void expandingGrowsTheSavedFile() throws Exception {
		File saved = new File(dir, "expanded.sms");
		onEdt(() -> {
			window.expand(0x40000);
			assertTrue(window.save(saved));
		});
		byte[] bytes = Files.readAllBytes(saved.toPath());
		assertEquals(0x40000, bytes.length);
		assertEquals((byte) 0xFF, bytes[0x3FFFF]);
	}

	@Test
	void undoAndRedoFromTheEditMenu() throws Exception {
		editLayout();
		onEdt(() -> {
			menuItem("MenuEdit", "MenuUndo").doClick();
			assertEquals(0, level0().getLayout(0, 0)[33]);
			menuItem("MenuEdit", "MenuRedo").doClick();
			assertEquals(5, level0().getLayout(0, 0)[33]);
		});
	}

	/**
	 * Answers the dialog with the title that the action, run on the event thread, shows
	 */
	static void answer(Runnable action, String title, String button) throws Exception {
		SwingUtilities.invokeLater(action);
		JDialog question = null;
		for (int i = 0; i < 100 && question == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
					question = (JDialog) w;
		}
		assertNotNull(question, title);
		JDialog dialog = question;
		onEdt(() -> find(dialog, AbstractButton.class, UIManager.getString(button)).doClick());
	}

	@Test
	void aChangedRomGetsTheChecksumQuestion() throws Exception {
		int[] image = StandInRom.build();
		image[0x5000] ^= 1;
		File changed = write(new File(dir, "changed.sms"), image);
		AtomicReference<Boolean> opened = new AtomicReference<>();
		answer(() -> opened.set(window.openBaseROM(changed)), TextProvider.get("TitleWarningLoadROM"), "OptionPane.noButtonText");
		onEdt(() -> assertTrue(opened.get()));
		assertEquals(changed.getAbsolutePath(), KiddEd.settings.getProperty("BaseROM"));
		assertEquals(image[0x5000], KiddEd.getROM()[0][0x5000]);
	}
}
