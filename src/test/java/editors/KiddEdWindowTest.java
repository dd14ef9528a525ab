package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

import data.Level;
import panels.LevelPanel;
import standin.Assembler;
import standin.StandInRom;

class KiddEdWindowTest extends WindowTest {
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

	@Test
	void aChangedRomGetsTheChecksumQuestion() throws Exception {
		int[] image = StandInRom.build();
		image[0x5000] ^= 1;
		File changed = Assembler.write(new File(dir, "changed.sms"), image);
		AtomicReference<Boolean> opened = new AtomicReference<>();
		answer(() -> opened.set(window.openBaseROM(changed)), TextProvider.get("TitleWarningLoadROM"), "OptionPane.noButtonText");
		onEdt(() -> assertTrue(opened.get()));
		assertEquals(changed.getAbsolutePath(), KiddEd.settings.getProperty("BaseROM"));
		assertEquals(image[0x5000], KiddEd.getROM()[0][0x5000]);
	}
}
