package editors;

import changes.Changable;
import changes.ChangeWatcher;

import data.BonusLevel;
import data.Level;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.Icon;

/**
 * The main window, and the services that the data classes and editors share: the ROM image, bank
 * resolution, free space, the undo history and the toolbar icons.
 */
public class KiddEd {
	public static final String TITLE = TextProvider.get("Title");

	public static final Icon ICON_ZOOM = new ToolbarIcon(0);
	public static final Icon ICON_ENTITY_EDITING = new ToolbarIcon(1);
	public static final Icon ICON_LAYOUT_EDITING = new ToolbarIcon(2);
	public static final Icon ICON_ERASE = new ToolbarIcon(3);
	public static final Icon ICON_HITBOX = new ToolbarIcon(4);

	// Addresses that the data classes leave to the main window
	/** The 17 level descriptors, Level.SIZE_DESCRIPTOR bytes each, in level order */
	public static final int ADDRESS_LEVELS = 0x0F00;
	/** The code that sets up the bonus level, which BonusLevel reads as its descriptor */
	public static final int ADDRESS_BONUS_LEVEL = 0x17F0;
	/** One byte per level: the bank that the entity loader takes the level's entity data from */
	public static final int ADDRESS_ENTITY_BANKS = 0x0FD0;
	/** 21 palettes of 32 bytes: the 17 levels', the title screen's, the shop's, the map's, the stone's */
	public static final int ADDRESS_PALETTES = 0x5C00;
	/** The routine that loads the tiles of the level numbered (from 1) in RAM 0xC023 */
	public static final int ADDRESS_LOAD_LEVEL_TILES = 0x4500;
	/** The routine that loads the sprite tiles of that level */
	public static final int ADDRESS_LOAD_SPRITE_TILES = 0x4540;

	public static final int LEVEL_COUNT = 17;
	/** The level whose layout also holds the bonus level's screens */
	public static final int BONUS_LEVEL_PARENT = 2;

	private static final int BANK_SIZE = 0x4000;
	/** Bank numbers are masked with 0x3F by the loaders, so 64 banks can be reached. */
	private static final int MAX_ROM_SIZE = 64 * BANK_SIZE;
	private static final int UNDO_HISTORY_SIZE = 100;

	/** [0] the working image, [1] the image as it was loaded; the outer array never changes */
	private static final int[][] rom = new int[2][];
	private static ChangeWatcher watcher = new ChangeWatcher(rom, UNDO_HISTORY_SIZE);
	private static boolean expandToPowerOf2;

	private static Level[] levels;
	private static BonusLevel bonusLevel;

	// ROM

	public static int[][] getROM() {
		return rom;
	}

	public static void loadROM(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int[] image = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			image[i] = bytes[i] & 0xFF;
		setROM(image);
	}

	/**
	 * Takes an image as the loaded ROM: the undo history starts anew and the levels are built
	 * from it.
	 */
	public static void setROM(int[] image) {
		rom[0] = image;
		rom[1] = image.clone();
		watcher = new ChangeWatcher(rom, UNDO_HISTORY_SIZE);
		levels = new Level[LEVEL_COUNT];
		for (int i = 0; i < LEVEL_COUNT; i++)
			levels[i] = watch(new Level(rom, ADDRESS_LEVELS + i * Level.SIZE_DESCRIPTOR, i));
		bonusLevel = watch(new BonusLevel(levels[BONUS_LEVEL_PARENT], rom, ADDRESS_BONUS_LEVEL));
	}

	/**
	 * Puts the changes of a data object into the undo history
	 */
	static <T extends Changable> T watch(T changable) {
		changable.addChangeListener(watcher);
		return changable;
	}

	/**
	 * The checksum of the standard header at 0x7FF0: the sum of the bytes, up to the size that the
	 * header's last byte gives, less the header itself.
	 */
	public static int calcChecksum(int[] image) {
		int[] sizes = {0x40000, 0x80000, 0x100000, 0, 0, 0, 0, 0, 0, 0, 0x2000, 0x4000, 0x8000, 0xC000, 0x10000, 0x20000};
		int end = Math.min(image.length, sizes[image[0x7FFF] & 0x0F]), sum = 0;
		for (int i = 0; i < end; i++)
			if (i < 0x7FF0 || i >= 0x8000)
				sum += image[i];
		return sum & 0xFFFF;
	}

	/**
	 * Maps an address of the 0x8000-0xBFFF window to its ROM offset when a bank above 2 is paged
	 * in; every other address is its own offset.
	 */
	public static int RESOLVE_ADDRESS(int address, int bank) {
		if (bank > 0x02 && address >= 0x8000 && address < 0xC000)
			return (address & 0x3FFF) + bank * BANK_SIZE;
		return address;
	}

	/**
	 * Address 0, RAM and anything past the ROM read as 0.
	 */
	public static int READ_BYTE(int address, int bank) {
		if (address > 0 && address < rom[0].length && address < 0xC000)
			return rom[0][RESOLVE_ADDRESS(address, bank)];
		return 0;
	}

	public static int READ_WORD(int address, int bank) {
		return READ_BYTE(address, bank) | READ_BYTE(address + 1, bank) << 8;
	}

	/**
	 * Pages a bank into slot 2 of emulated memory, as a write to 0xFFFF does.
	 */
	public static void loadBank(int[] memory, int bank) {
		memory[0xFFFF] = bank;
		System.arraycopy(rom[0], (bank & 0x3F) * BANK_SIZE, memory, 0x8000, BANK_SIZE);
	}

	/**
	 * Pages a bank into slot 0, as a write to 0xFFFD does. The first 0x400 bytes always stay
	 * those of bank 0, where the interrupt vectors are.
	 */
	public static void loadBank0(int[] memory, int bank) {
		memory[0xFFFD] = bank;
		System.arraycopy(rom[0], (bank & 0x3F) * BANK_SIZE + 0x400, memory, 0x400, BANK_SIZE - 0x400);
	}

	// FREE SPACE

	/**
	 * First block of size free bytes (0xFF) inside the bank, or -1.
	 */
	public static int findFreeBlock(int size, int bank) {
		return findFree(size, bank, BANK_SIZE, new int[0], new int[0]);
	}

	/**
	 * One block per size, all in the bank and none overlapping another, or null; a size of 0
	 * asks for nothing and gets -1.
	 */
	public static int[] findFreeBlocks(int[] sizes, int bank) {
		int[] blocks = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i] <= 0) {
				blocks[i] = -1;
				continue;
			}
			blocks[i] = findFree(sizes[i], bank, BANK_SIZE, Arrays.copyOf(blocks, i), Arrays.copyOf(sizes, i));
			if (blocks[i] < 0)
				return null;
		}
		return blocks;
	}

	/**
	 * First block in any bank from 2 on, where a level may be moved: Level.moveTo wants the block
	 * to end before the last byte of its bank.
	 */
	public static int findFreeBlock(int size) {
		return findFreeBlock(size, false);
	}

	/**
	 * As findFreeBlock(size); with expand, the ROM grows by a bank when no block is left, without
	 * asking.
	 */
	public static int findFreeBlock(int size, boolean expand) {
		for (int bank = 2; bank < rom[0].length / BANK_SIZE; bank++) {
			int block = findFree(size, bank, BANK_SIZE - 1, new int[0], new int[0]);
			if (block >= 0)
				return block;
		}
		if (expand && size < BANK_SIZE && expandROM(rom[0].length + BANK_SIZE))
			return findFreeBlock(size, false);
		return -1;
	}

	/**
	 * Scans the first end bytes of the bank for a run of size 0xFF bytes that lies outside the
	 * blocks already taken.
	 */
	private static int findFree(int size, int bank, int end, int[] taken, int[] takenSizes) {
		int start = bank * BANK_SIZE, run = 0;
		for (int offset = start; size > 0 && offset < start + end && offset < rom[0].length; offset++) {
			boolean free = rom[0][offset] == 0xFF;
			for (int i = 0; free && i < taken.length; i++)
				free = offset < taken[i] || offset >= taken[i] + takenSizes[i];
			run = free ? run + 1 : 0;
			if (run == size)
				return offset - size + 1;
		}
		return -1;
	}

	public static boolean canExpand() {
		return rom[0].length < MAX_ROM_SIZE;
	}

	/**
	 * Grows the ROM to at least size bytes, in whole banks or to a power of 2 when that setting
	 * is on. The new space is free (0xFF); rom[0] is replaced, the outer array stays.
	 */
	public static boolean expandROM(int size) {
		size = (size + BANK_SIZE - 1) / BANK_SIZE * BANK_SIZE;
		if (expandToPowerOf2)
			size = Integer.highestOneBit(size - 1) << 1;
		if (size <= rom[0].length || size > MAX_ROM_SIZE)
			return false;
		int[] image = Arrays.copyOf(rom[0], size);
		Arrays.fill(image, rom[0].length, size, 0xFF);
		rom[0] = image;
		return true;
	}

	public static void setExpandToPowerOf2(boolean expand) {
		expandToPowerOf2 = expand;
	}

	// LEVELS

	/**
	 * Called once a level's entity data has moved into the bank of its layout, with the level's
	 * index; the entity loader then takes that level's entities from that bank. With -1 it only
	 * tells whether a level may move its entity data out of their bank: each level has its own
	 * entry, so it always may.
	 */
	public static boolean moveEntityData(int level) {
		if (level >= 0)
			rom[0][ADDRESS_ENTITY_BANKS + level] = levels[level].getBank();
		return true;
	}

	public static boolean isBonusLevelCompressed() {
		return bonusLevel.isCompressed();
	}

	/**
	 * Moves the bonus level's parent, and the bonus screens with it, into free space, where no
	 * level is compressed.
	 */
	public static boolean relocateBonusLevel() {
		return bonusLevel.relocate();
	}

	/**
	 * Runs after the bonus level's screen numbers have been written into its setup code. An
	 * injected setup, a call to a stub in another bank, has just had its call target overwritten:
	 * it becomes the plain load of the screen numbers again (ld hl,nn), which takes the screens
	 * from the parent's bank, where they now are.
	 */
	public static void fixBonusLevel() {
		if (bonusLevel.isInjected())
			rom[0][ADDRESS_BONUS_LEVEL + 6] = 0x21;
	}

	// UNDO

	public static void undo(Changable changable) {
		watcher.undo(changable);
	}

	public static void redo(Changable changable) {
		watcher.redo(changable);
	}

	public static boolean canUndo(Changable changable) {
		return watcher.canUndo(changable);
	}

	public static boolean canRedo(Changable changable) {
		return watcher.canRedo(changable);
	}

	/**
	 * 16x16 toolbar pictures, painted in code: a magnifier, a figure, a grid, a cross and a
	 * dashed box.
	 */
	private static final class ToolbarIcon implements Icon {
		private final int kind;

		private ToolbarIcon(int kind) {
			this.kind = kind;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(x, y);
			g2.setColor(Color.BLACK);
			switch (kind) {
				case 0:
					g2.setStroke(new BasicStroke(2));
					g2.drawOval(2, 2, 8, 8);
					g2.drawLine(10, 10, 14, 14);
					break;
				case 1:
					g2.fillOval(5, 1, 6, 6);
					g2.fillRect(4, 7, 8, 5);
					g2.fillRect(4, 12, 3, 3);
					g2.fillRect(9, 12, 3, 3);
					break;
				case 2:
					for (int i = 1; i < 16; i += 5) {
						g2.drawLine(i, 1, i, 14);
						g2.drawLine(1, i, 14, i);
					}
					break;
				case 3:
					g2.setStroke(new BasicStroke(3));
					g2.drawLine(3, 3, 12, 12);
					g2.drawLine(12, 3, 3, 12);
					break;
				default:
					g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {2, 2}, 0));
					g2.drawRect(2, 2, 11, 11);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}
}
