/*
 * Drives the main KiddEd window through its toolbar, menus, mouse events and dialogs, then checks
 * the ROM image that KiddEd.getROM() holds. Each test starts from the window that WindowTest opens
 * on the base image, and it runs Swing work inside onEdt. Results are read back through fresh
 * Level objects. The tests cover painting, layout and entity edits, saving as a full image or an
 * IPS patch, expansion, undo and redo, error dialogs, and moving a packed level into a new bank
 * when it runs out of room.
 */
package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

import data.Level;
import panels.LevelPanel;
import standin.Assembler;
import standin.StandInRom;

class KiddEdWindowTest extends WindowTest {
	/** In layout mode, metatile 5 set at row 2, column 1 of level 0's first screen */
	private void editLayout() throws Exception {
		onEdt(() -> {
			// The toolbar button is matched by its localised text or tooltip, so the test follows
			// the current language.
			find(window.getContentPane(), AbstractButton.class, TextProvider.get("ToolbarModeLayout")).doClick();
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			panel.setSelectedMetaTile(5);
			mouse(panel, MouseEvent.MOUSE_PRESSED, 24, 40);
			mouse(panel, MouseEvent.MOUSE_DRAGGED, 24, 40);
		});
	}

	/**
	 * Level descriptors lie one after another, Level.SIZE_DESCRIPTOR bytes apart from
	 * KiddEd.ADDRESS_LEVELS, so index 3 is read at ADDRESS_LEVELS + 3 * SIZE_DESCRIPTOR; a new
	 * Level is built on each call, from whatever image is open at that moment.
	 */
	private static Level level(int index) {
		return new Level(KiddEd.getROM(), KiddEd.ADDRESS_LEVELS + index * Level.SIZE_DESCRIPTOR, index);
	}

	@Test
	void opensTheRomOnLevel0() throws Exception {
		onEdt(() -> {
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			assertNotNull(panel);
			// The panel is painted into an off-screen image so that single pixels can be read
			// back; the mask drops the alpha byte that getRGB returns.
			BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(image.getGraphics());
			// sky: colour 1 of level 0's palette (0x39: red 1, green 2, blue 3)
			assertEquals(0x55AAFF, image.getRGB(100, 60) & 0xFFFFFF);
			// A pixel lower down must not be sky, so something other than the background was drawn
			// there.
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
			// The drag moves the entity 16 pixels to the right, so hpos goes from 0x80 to 0x90
			// while vpos stays at 0xA0.
			mouse(panel, MouseEvent.MOUSE_DRAGGED, 140, 150);
			mouse(panel, MouseEvent.MOUSE_RELEASED, 140, 150);
			File saved = new File(dir, "edited.sms");
			assertTrue(window.save(saved));
			// Reopening the base between saving and reopening the saved file shows that the save
			// went to its own file and left the base unedited.
			assertTrue(window.open(base));
			assertEquals(0, level(0).getLayout(0, 0)[33]);
			assertTrue(window.open(saved));
		});
		Level level = level(0);
		assertEquals(5, level.getLayout(0, 0)[33]);
		// Its result is discarded: getSAT is called for screen 1 before entity slot 6 is read.
		level.getSAT(1, 0, false);
		assertArrayEquals(new int[] {0x11, 0xA0, 0x90, 0}, level.getEntityData(6));
	}

	@Test
	void savedPatchOpensAndAppliesToTheSameImage() throws Exception {
		editLayout();
		// A snapshot is taken before saving, because opening the base afterwards replaces the
		// image contents.
		int[] edited = KiddEd.getROM()[0].clone();
		File patch = new File(dir, "edited.ips");
		onEdt(() -> {
			assertTrue(window.save(patch));
			assertTrue(window.open(base));
			// Opening the patch file directly must rebuild the same image that applyPatch builds
			// on the base below.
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
		// The whole file is 0x40000 bytes, and its last byte is 0xFF.
		assertEquals((byte) 0xFF, bytes[0x3FFFF]);
	}

	@Test
	void undoAndRedoFromTheEditMenu() throws Exception {
		editLayout();
		onEdt(() -> {
			menuItem("MenuEdit", "MenuUndo").doClick();
			assertEquals(0, level(0).getLayout(0, 0)[33]);
			menuItem("MenuEdit", "MenuRedo").doClick();
			assertEquals(5, level(0).getLayout(0, 0)[33]);
		});
	}

	@Test
	void aChangedRomGetsTheChecksumQuestion() throws Exception {
		int[] image = StandInRom.build();
		// Flipping the low bit of one byte is enough to make the image differ from the one
		// StandInRom.build() returns.
		image[0x5000] ^= 1;
		File changed = Assembler.write(new File(dir, "changed.sms"), image);
		// The action runs later on the event thread, and a lambda cannot assign a local, so its
		// result is passed back through the reference.
		AtomicReference<Boolean> opened = new AtomicReference<>();
		answer(() -> opened.set(window.openBaseROM(changed)), TextProvider.get("TitleWarningLoadROM"), "OptionPane.noButtonText");
		onEdt(() -> assertTrue(opened.get()));
		// Answering No to the warning still opens the file, records its path as BaseROM and keeps
		// the flipped byte.
		assertEquals(changed.getAbsolutePath(), KiddEd.settings.getProperty("BaseROM"));
		assertEquals(image[0x5000], KiddEd.getROM()[0][0x5000]);
	}

	@Test
	void aFileThatCantBeOpenedKeepsTheRomItsEditAndItsHistory() throws Exception {
		editLayout();
		int[] edited = KiddEd.getROM()[0].clone();
		File missing = new File(dir, "missing.ips");
		// These are only the first three letters of the five-byte IPS header PATCH.
		File brokenPatch = Assembler.write(new File(dir, "broken.ips"), new int[] {'P', 'A', 'T'});
		File tooShort = Assembler.write(new File(dir, "short.sms"), new int[] {1, 2, 3});
		// Each failure shows an error dialog, and each one must leave the edited image as it was.
		for (File file : new File[] {missing, brokenPatch, tooShort}) {
			AtomicReference<Boolean> opened = new AtomicReference<>();
			answer(() -> opened.set(window.open(file)), TextProvider.get("TitleErrorLoadROM"), "OptionPane.okButtonText");
			onEdt(() -> assertFalse(opened.get()));
			assertArrayEquals(edited, KiddEd.getROM()[0]);
		}
		onEdt(() -> {
			LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
			// The panel must still paint after the failed opens, and undo must still reach the
			// layout edit, so the history survived them.
			panel.paint(new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
			menuItem("MenuEdit", "MenuUndo").doClick();
			assertEquals(0, level(0).getLayout(0, 0)[33]);
		});
	}

	@Test
	void aBrokenPatchIsReportedAndNotApplied() throws Exception {
		int[] image = KiddEd.getROM()[0].clone();
		File brokenPatch = Assembler.write(new File(dir, "broken.ips"), new int[] {'P', 'A', 'T'});
		AtomicReference<Boolean> applied = new AtomicReference<>();
		answer(() -> applied.set(window.applyPatch(brokenPatch)), TextProvider.get("TitleErrorLoadFile"), "OptionPane.okButtonText");
		onEdt(() -> assertFalse(applied.get()));
		assertArrayEquals(image, KiddEd.getROM()[0]);
	}

	@Test
	void theHitboxEditorSavesIntoTheImageItWasEditing() throws Exception {
		int[] other = StandInRom.build();
		// This byte goes with hitbox entry 5, the entry selected in the editor below.
		other[0x91D0 + 5 * 4] = 0x11;
		File otherFile = Assembler.write(new File(dir, "other.sms"), other);
		onEdt(() -> {
			// The item is enabled by hand, because a disabled item ignores doClick.
			menuItem("MenuEditors", "MenuHitbox").setEnabled(true);
			menuItem("MenuEditors", "MenuHitbox").doClick();
			find(shown(TextProvider.get("TitleHitbox")), JComboBox.class, null).setSelectedIndex(5);
			assertTrue(window.open(otherFile));
		});
		// The newly opened image keeps its own 0x11, so the open hitbox editor did not write its
		// data over it.
		assertEquals(0x11, KiddEd.getROM()[0][0x91D0 + 5 * 4]);
	}

	@Test
	void copyAndPasteEntityStayEnabledForTheirShortcuts() throws Exception {
		onEdt(() -> {
			JMenu edit = window.getJMenuBar().getMenu(1);
			// Selecting and then deselecting the Edit menu (index 1) runs whatever updates its
			// items, and copy and paste entity must come out of that still enabled.
			edit.setSelected(true);
			edit.setSelected(false);
			assertTrue(menuItem("MenuEdit", "MenuCopyEntity").isEnabled());
			assertTrue(menuItem("MenuEdit", "MenuPasteEntity").isEnabled());
		});
	}

	@Test
	void aScreenAddedInAnotherLevelsBankSparesThatLevelsScreens() throws Exception {
		// No free room from bank 2 on: each run of free bytes keeps only its last, which may open data
		int[] image = StandInRom.build();
		// start is the first index after the last non-0xFF byte; at the last byte of a run of at
		// least 16, everything but that byte becomes 0, so a run from 0x9000 to 0x900F is zeroed
		// up to 0x900E; shorter runs stay as they are.
		for (int i = 0x8000, start = i; i < image.length; i++)
			if (image[i] != 0xFF)
				start = i + 1;
			else if ((i + 1 == image.length || image[i + 1] != 0xFF) && i - start >= 15)
				Arrays.fill(image, start, i, 0);
		File full = Assembler.write(new File(dir, "full.sms"), image);
		// The layouts of level 3's screens 0 to 2 are kept before painting, to compare with after
		// the move.
		int[][] packed = new int[3][];
		onEdt(() -> {
			assertTrue(window.open(full));
			for (int x = 0; x < 3; x++)
				packed[x] = level(3).getLayout(x, 0);
			find(window.getContentPane(), JComboBox.class, null).setSelectedIndex(3);
			find(window.getContentPane(), AbstractButton.class, TextProvider.get("ToolbarModeLayout")).doClick();
			find(window.getContentPane(), LevelPanel.class, null).setSelectedMetaTile(5);
		});
		// Painting the packed level 3 moves it into a new bank
		LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
		// The press that paints opens the expand question on the event thread, and the test
		// answers Yes to it.
		answer(() -> mouse(panel, MouseEvent.MOUSE_PRESSED, 24, 40), TextProvider.get("TitleExpand"), "OptionPane.yesButtonText");
		onEdt(() -> {
			assertEquals(8, level(3).getBank());
			// Level 0 has no room left for another screen and moves there too
			find(window.getContentPane(), JComboBox.class, null).setSelectedIndex(0);
			menuItem("MenuEdit", "MenuNextScreen").doClick();
			menuItem("MenuEdit", "MenuAddScreen").setEnabled(true);
			menuItem("MenuEdit", "MenuAddScreen").doClick();
			assertEquals(8, level(0).getBank());
			assertEquals(3, level(0).getMaxHorizontalScreenNumber());
		});
		// Only the painted cell of screen 0 should differ after the move, so the expected layouts
		// are the kept ones with that one edit.
		packed[0][33] = 5;
		for (int x = 0; x < 3; x++)
			assertArrayEquals(packed[x], level(3).getLayout(x, 0));
	}
}
