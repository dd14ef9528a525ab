/*
 * Checks that one watcher, hooked as change listener on palettes over a shared two-row ROM array,
 * records palette edits for undo and redo, keeps an unsaved-changes flag and reverts edits it
 * refuses. Each test builds its palettes through palette(), so every edit reaches the same
 * watcher.
 */
package changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import data.Palette;

class ChangeWatcherTest {
	private final int[][] rom = new int[2][0x8000];
	private final ChangeWatcher watcher = new ChangeWatcher(rom, 100);

	private Palette palette(int address) {
		Palette palette = new Palette(rom, address);
		palette.addChangeListener(watcher);
		return palette;
	}

	@Test
	void undoAndRedoAPaletteEdit() {
		Palette palette = palette(0x4000);
		palette.setColor(3, 0x15);
		palette.setColor(3, 0x2A);
		assertTrue(watcher.hasChanges());

		watcher.undo();
		assertEquals(0x15, rom[0][0x4003]);
		watcher.undo();
		assertEquals(0, rom[0][0x4003]);
		assertFalse(watcher.canUndo());
		assertFalse(watcher.hasChanges());

		watcher.redo();
		watcher.redo();
		assertEquals(0x2A, rom[0][0x4003]);
		assertTrue(watcher.hasChanges());
		watcher.clearChangesFlag();
		assertFalse(watcher.hasChanges());

		// a new edit after an undo drops the redo path
		watcher.undo();
		// After the undo the redo path still holds 0x2A, so this new edit must clear it while 0x15
		// stays at 0x4003.
		palette.setColor(4, 1);
		assertFalse(watcher.canRedo());
		assertEquals(0x15, rom[0][0x4003]);
	}

	@Test
	void rollsBackEditsBelow0x168AndValuesOutOfRange() {
		// Address 0x150 lies below 0x168, so the write of 0x3F is rolled back to 0.
		palette(0x150).setColor(0, 0x3F);
		assertEquals(0, rom[0][0x150]);

		// 0x100 does not fit a colour byte, so this write is reverted too; neither refused edit
		// leaves an undo or redo step.
		palette(0x4000).setColor(0, 0x100);
		assertEquals(0, rom[0][0x4000]);
		assertFalse(watcher.canUndo());
		assertFalse(watcher.canRedo());
	}
}
