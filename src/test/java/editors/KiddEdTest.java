package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import data.BonusLevel;
import data.Level;
import data.LevelTileset;
import data.Palette;
import data.Tiles;
import standin.StandInRom;

class KiddEdTest {
	/** An image of the given size whose bytes are all in use */
	private static int[] used(int size) {
		// Each byte holds its bank number, so no byte of a 0x20000 image is 0xFF and no free space
		// exists; the last byte is 7.
		int[] image = new int[size];
		for (int i = 0; i < size; i++)
			image[i] = i / 0x4000;
		return image;
	}

	@AfterEach
	void powerOf2Off() {
		KiddEd.settings.remove("ExpandToPowerOf2");
	}

	@Test
	void resolvesAndReadsAddressesThroughTheBank() {
		int[] image = used(0x20000);
		image[0x4123] = 0x34;
		image[0x4124] = 0x12;
		image[0xC123] = 0x56;
		image[0x1FFFF] = 0x99;
		KiddEd.setROM(image);

		// Addresses from 0x8000 to 0xBFFF move to bank·0x4000 + offset: 0x8123 in bank 3 is
		// 0xC123, in bank 2 it stays 0x8123.
		assertEquals(0xC123, KiddEd.RESOLVE_ADDRESS(0x8123, 3));
		assertEquals(0x8123, KiddEd.RESOLVE_ADDRESS(0x8123, 2));
		assertEquals(0x4123, KiddEd.RESOLVE_ADDRESS(0x4123, 7));
		// Addresses outside slot 2, including 0xFFFF and -1, come back unchanged.
		assertEquals(0xFFFF, KiddEd.RESOLVE_ADDRESS(0xFFFF, 7));
		assertEquals(-1, KiddEd.RESOLVE_ADDRESS(-1, 7));
		// Words are little-endian: 0x34 then 0x12 read as 0x1234.
		assertEquals(0x1234, KiddEd.READ_WORD(0x4123, 0));
		assertEquals(0x56, KiddEd.READ_BYTE(0x8123, 3));
		// 0xBFFF in bank 7 resolves to 7·0x4000 + 0x3FFF = 0x1FFFF.
		assertEquals(0x99, KiddEd.READ_BYTE(0xBFFF, 7));
		assertEquals(0, KiddEd.READ_BYTE(0, 0));
		// An address from 0xC000 up reads 0 even though the image holds 0x56 at 0xC123.
		assertEquals(0, KiddEd.READ_BYTE(0xC123, 3));

		int[] memory = new int[0x10000];
		// Bank 5 goes to 0x8000 and its number to 0xFFFF.
		KiddEd.loadBank(memory, 5);
		assertEquals(5, memory[0xFFFF]);
		assertEquals(5, memory[0x8000]);
		KiddEd.loadBank0(memory, 6);
		assertEquals(6, memory[0xFFFD]);
		// Bank 6 is copied from 0x400 on and its number goes to 0xFFFD; bytes below 0x400 stay 0.
		assertEquals(0, memory[0x3FF]);
		assertEquals(6, memory[0x400]);
	}

	@Test
	void findsFreeBlocksInsideOneBank() {
		int[] image = used(0x20000);
		// 0x13FF0 to 0x13FFF ends bank 4 and 0x14000 to 0x1400F starts bank 5.
		Arrays.fill(image, 0x13FF0, 0x14010, 0xFF); // 16 free bytes either side of a bank boundary
		Arrays.fill(image, 0x15000, 0x15020, 0xFF);
		KiddEd.setROM(image);

		// A run crossing 0x14000 is split by bank, so 17 bytes fit only at 0x15000 and never in
		// bank 4.
		assertEquals(0x13FF0, KiddEd.findFreeBlock(16, 4));
		assertEquals(0x14000, KiddEd.findFreeBlock(16, 5));
		assertEquals(0x15000, KiddEd.findFreeBlock(17, 5));
		assertTrue(KiddEd.findFreeBlock(17, 4) < 0);
		// a level needs its block to end before the last byte of a bank
		assertEquals(0x14000, KiddEd.findFreeBlock(16));
		// The longest free run is 0x20 bytes, so 0x21 fails.
		assertTrue(KiddEd.findFreeBlock(0x21) < 0);

		// In bank 5 the 16 bytes take 0x14000 and both blocks of 8 share the run at 0x15000.
		int[] blocks = KiddEd.findFreeBlocks(new int[] {16, 0, 8, 8}, 5);
		assertEquals(0x14000, blocks[0]);
		assertEquals(0x15000, blocks[2]);
		assertEquals(0x15008, blocks[3]);
		// Two blocks of 0x20 need two such runs, but bank 5 has one.
		assertNull(KiddEd.findFreeBlocks(new int[] {0x20, 0x20}, 5));
		// the search writes nothing
		assertArrayEquals(KiddEd.getROM()[1], KiddEd.getROM()[0]);
	}

	@Test
	void expandingGrowsTheImageWithFreeSpace() {
		KiddEd.setROM(used(0x20000));
		int[][] rom = KiddEd.getROM();
		assertTrue(KiddEd.findFreeBlock(0x100, false) < 0);

		// The image grows in place by one bank of 0xFF, 0x20000 to 0x24000, and the new bank is
		// the block found.
		int block = KiddEd.findFreeBlock(0x100, true);
		assertSame(rom, KiddEd.getROM());
		assertEquals(0x24000, rom[0].length);
		assertEquals(0x20000, block);
		assertEquals(0xFF, rom[0][0x23FFF]);
		assertEquals(7, rom[0][0x1FFFF]);

		KiddEd.settings.setProperty("ExpandToPowerOf2", "true");
		// With the setting on, a size of 0x28000 is rounded up to 0x40000.
		assertTrue(KiddEd.expandROM(0x28000));
		assertEquals(0x40000, rom[0].length);
		assertFalse(KiddEd.expandROM(0x200000));
		assertTrue(KiddEd.canExpand());
	}

	@Test
	void undoesAndRedoesAPaletteEdit() {
		KiddEd.setROM(used(0x20000));
		// The byte at 0x8001 is 2 in the bank-number image, which undo must restore.
		Palette palette = KiddEd.watch(new Palette(KiddEd.getROM(), 0x8000));
		palette.setColor(1, 0x2A);
		assertTrue(KiddEd.canUndo(palette));
		KiddEd.undo(palette);
		assertEquals(2, KiddEd.getROM()[0][0x8001]);
		assertTrue(KiddEd.canRedo(palette));
		KiddEd.redo(palette);
		assertEquals(0x2A, KiddEd.getROM()[0][0x8001]);
	}

	private static Level level(int index) {
		// Level descriptors follow each other, SIZE_DESCRIPTOR bytes apart.
		return new Level(KiddEd.getROM(), KiddEd.ADDRESS_LEVELS + index * Level.SIZE_DESCRIPTOR, index);
	}

	/** Each screen's layout and the first plain entity on it, as a fresh Level reads them */
	private static int[][] screens(int index, int count) {
		Level level = level(index);
		int[][] screens = new int[count * 2][];
		for (int x = 0; x < count; x++) {
			screens[2 * x] = level.getLayout(x, 0);
			// The entity table of a screen is built before entity 6 can be read.
			level.getSAT(x, 0, false);
			screens[2 * x + 1] = level.isEntityValid(6) ? level.getEntityData(6) : new int[0];
		}
		return screens;
	}

	/** An edit of a packed level moves it into free space first, as the level view does */
	private static void editPackedLevel(boolean expand) {
		Level level = level(5);
		int[][] before = screens(5, 3);
		// A packed level refuses the edit until it has been moved to a free block.
		assertFalse(level.setMetaTile(1, 0, 20, 7));
		// expand tells whether the search without expansion is expected to fail.
		int block = KiddEd.findFreeBlock(level.calcRequiredSize(), false);
		assertEquals(expand, block < 0);
		if (expand)
			block = KiddEd.findFreeBlock(level.calcRequiredSize(), true);
		assertTrue(level.moveTo(block));
		assertTrue(level.setMetaTile(1, 0, 20, 7));

		int[][] after = screens(5, 3);
		// before[2] is screen 1's layout, whose cell 20 is now 7; all other screens and entities
		// must match.
		before[2][20] = 7;
		assertArrayEquals(before, after);
		// The moved level's bank is written to the level's entity bank byte.
		assertEquals(level.getBank(), KiddEd.getROM()[0][KiddEd.ADDRESS_ENTITY_BANKS + 5]);
	}

	@Test
	void aLevelEditThatNeedsFreeSpaceFindsIt() {
		KiddEd.setROM(StandInRom.build());
		editPackedLevel(false);
	}

	@Test
	void aLevelEditThatNeedsFreeSpaceExpandsTheRom() {
		int[] image = StandInRom.build();
		// no free space left from bank 2 on
		for (int i = 0x8000, run = 0; i < image.length; i++) {
			// Every run of 0xFF is cut to zeros once it reaches 16 bytes, so no free block of 16
			// remains from 0x8000 on.
			run = image[i] == 0xFF ? run + 1 : 0;
			if (run == 16)
				Arrays.fill(image, i - 15, i + 1, 0);
			else if (run > 16)
				image[i] = 0;
		}
		KiddEd.setROM(image);
		editPackedLevel(true);
		assertEquals(0x24000, KiddEd.getROM()[0].length);
		// The one new bank is bank 8, 0x20000 / 0x4000, and the level moves into it.
		assertEquals(8, level(5).getBank());
	}

	@Test
	void movingTheBonusLevelAndEntityDataKeepsScreensAndEntities() {
		KiddEd.setROM(StandInRom.build());
		int[][] before = screens(KiddEd.BONUS_LEVEL_PARENT, 5);
		assertFalse(KiddEd.isBonusLevelCompressed());
		// The bonus level is moved while the parent keeps every screen and entity.
		assertTrue(KiddEd.relocateBonusLevel());
		assertArrayEquals(before, screens(KiddEd.BONUS_LEVEL_PARENT, 5));
		BonusLevel bonus = new BonusLevel(level(KiddEd.BONUS_LEVEL_PARENT), KiddEd.getROM(), KiddEd.ADDRESS_BONUS_LEVEL);
		// Bonus screen 3 matches parent screen 3, before[6].
		assertEquals(4, bonus.getStartHorizontalScreenNumber());
		assertArrayEquals(before[6], bonus.getLayout(3, 0));

		before = screens(0, 3);
		// Level 0's entity data moves and its bank byte follows.
		assertTrue(level(0).relocateEntityData());
		assertEquals(level(0).getBank(), KiddEd.getROM()[0][KiddEd.ADDRESS_ENTITY_BANKS]);
		assertArrayEquals(before, screens(0, 3));
	}

	@Test
	void aMazeLevelCountsTheScreensOfItsLastColumn() {
		KiddEd.setROM(StandInRom.build());
		int[] image = KiddEd.getROM()[0];
		Level level = level(0);
		// mode 0x80: one row pointer, then the row's three screen pointers
		int table = KiddEd.findFreeBlock(8, level.getBank()), pointer = 0x8000 | (table & 0x3FFF);
		// pointer is the table seen in slot 2; the first word points to the row that follows it,
		// then three screen pointers.
		int[] words = {pointer + 2, 0x8100, 0x8200, 0x8300, pointer, pointer + 2};
		for (int i = 0; i < 4; i++) {
			image[table + i * 2] = words[i] & 0xFF;
			image[table + i * 2 + 1] = words[i] >> 8;
		}
		for (int i = 0; i < 2; i++) {
			image[KiddEd.ADDRESS_LEVELS + 1 + i * 2] = words[4 + i] & 0xFF;
			image[KiddEd.ADDRESS_LEVELS + 2 + i * 2] = words[4 + i] >> 8;
		}
		// Mode 0x80 makes the level read its screens through the row table, three screens.
		image[KiddEd.ADDRESS_LEVELS + 9] = 0x80;
		assertEquals(3, level.calcScreenCount());
	}

	@Test
	void aPlainAdditionalTilesetReplacedByAnotherPlainOneIsLoadedFromIt() {
		KiddEd.setROM(StandInRom.build());
		int[][] rom = KiddEd.getROM();
		// level 0 loads 0x8600 of bank 3: ld hl,8600; ld de,4200; ld b,08; rst 30h; jp to a ret
		int script = KiddEd.findFreeBlock(13, 1), ret = script + 12;
		// ret is the address of the final 0xC9, the jump's target.
		int[] code = {0x21, 0x00, 0x86, 0x11, 0x00, 0x42, 0x06, 0x08, 0xF7, 0xC3, ret & 0xFF, ret >> 8, 0xC9};
		System.arraycopy(code, 0, rom[0], script, code.length);
		// Level 0's script address, stored little-endian.
		rom[0][0x0E7D] = script & 0xFF;
		rom[0][0x0E7E] = script >> 8;
		// 0xC600 and 0xC700 lie in bank 3, seen in slot 2 as 0x8600 and 0x8700.
		Tiles first = new Tiles(rom, 0x30, 0xC600, 0x200, 8, false), second = new Tiles(rom, 0x30, 0xC700, 0x200, 8, false);
		LevelTileset tileset = new LevelTileset(rom, KiddEd.ADDRESS_LOAD_LEVEL_TILES, 1, new Tiles[] {first, second});
		// The script's 0x8600 is rewritten to the second tileset's 0x8700.
		tileset.setAdditionalTileset(0, second);
		assertEquals(0x8700, tileset.getAdditionalTilesetAddresses()[0]);
	}

	@Test
	void aScreenAddedToTheBonusLevelsParentKeepsTheBonusScreens() {
		KiddEd.setROM(StandInRom.build());
		Level parent = level(KiddEd.BONUS_LEVEL_PARENT);
		BonusLevel bonus = new BonusLevel(parent, KiddEd.getROM(), KiddEd.ADDRESS_BONUS_LEVEL);
		int[][] before = {bonus.getLayout(3, 0), bonus.getLayout(4, 0)};
		// A screen added at 1 shifts the bonus start from 4 to 5, and bonus screens 3 and 4 then
		// read at 4 and 5.
		assertTrue(parent.addScreen(1, 0));
		assertEquals(5, bonus.getStartHorizontalScreenNumber());
		assertArrayEquals(before, new int[][] {bonus.getLayout(4, 0), bonus.getLayout(5, 0)});
	}
}
