/*
 * Edits one game level stored in the shared ROM image rom[0]: a 12-byte descriptor at address, the
 * screen pointer tables and screen records it points to, the per-screen entity records with their
 * hidden tiles, and per-level words in fixed tables indexed by level. Screens and sprites are read
 * by running the game's own routines in a Z80 emulator over a 64 KB copy of memory, loading banks
 * through KiddEd whenever the code writes a bank register. Structural edits take 0xFF-filled space
 * found through KiddEd, relocate the level or its entity data and retry when none is left, then
 * rebuild the pointer tables with fixPointers. getSAT fills the cached entity slot state that the
 * entity methods read, so it must run before them.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import mastersystem.OutputListener;
import mastersystem.Z80;

/**
 * Implements Changable so editors can observe edits; all ROM access goes through rom[0], and
 * addresses in the 0x8000–0xBFFF window are mapped to ROM offsets in the level's bank by
 * RESOLVE_ADDRESS.
 */
public class Level implements Changable {

	/**
	 * Descriptor bytes, as the getters read them: +0 bank (bit 7 set on write), +1/+2 first layout
	 * pointer, +3/+4 second layout pointer, +5 start horizontal, +6 start vertical, +7 max
	 * horizontal, +8 max vertical, +9 scrollability flags, +10/+11 metatileset pointer.
	 */
	public static final int SIZE_DESCRIPTOR = 12;

	/**
	 * Only rom[0] is used; every read and write indexes it by a resolved ROM offset, so edits are
	 * shared with every other object holding the same array.
	 */
	protected final int[][] rom;
	/**
	 * ROM offset of this level's descriptor; all descriptor getters and setters add a fixed byte
	 * offset to it.
	 */
	protected final int address;
	/**
	 * Level index used to pick this level's entry in fixed per-level tables (strides of 1, 2 or 3
	 * bytes); index 0x10 takes special paths in several methods.
	 */
	private final int level;

	/**
	 * When set, the bonus level's screens are appended after this level's in address lists,
	 * pointer tables and size calculations.
	 */
	private BonusLevel bonusLevel;
	/**
	 * Filled once by getValidScreens and indexed [y][x]; no method here rebuilds it after the
	 * descriptor changes.
	 */
	private boolean[][] validScreens;
	/**
	 * Copy of the 30 emulator entity slots of 32 bytes each (emulator RAM 0xC300–0xC6BF) taken at
	 * the end of getSAT; byte 0 of a slot is its type.
	 */
	private final int[] entityData = new int[30 * 32];
	/**
	 * Per entity slot, the ROM offset its data was loaded from during getSAT, or 0 when no source
	 * in the banked window was seen; null until getSAT runs.
	 */
	private int[] entitySources;
	/**
	 * For each of the 64 sprite entries written at 0xC700–0xC73F, the byte offset of the entity
	 * slot (IX - 0xC300) that wrote it.
	 */
	private int[] entityPointers;
	/**
	 * Bank holding the entity records; 0 means not yet known, which makes getEntitiesBank run
	 * getSAT to find it.
	 */
	private int entitiesBank;

	/**
	 * Listeners are stored newest first (see addChangeListener) and receive the Change before a
	 * write and the change type after it.
	 */
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Level(int[][] rom, int address, int level) {
		this.rom = rom;
		this.address = address;
		this.level = level;
	}

	/**
	 * Marks which grid cells have a screen by following row pointers from the first layout
	 * pointer; the grid is (max vertical + 1) rows by (max horizontal + 1) columns.
	 */
	private boolean[][] getValidScreens() {
		if (validScreens != null) return validScreens;

		final int width = getMaxHorizontalScreenNumber() + 1;
		final int height = getMaxVerticalScreenNumber() + 1;
		validScreens = new boolean[height][width];

		// a screen is valid when both its strip pointer and its screen pointer lie in banked ROM
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {

				// Column 0 counts only in the start row, and when the start row is 1 the cell in
				// row 0 at the start column is skipped as well.
				if ((x == 0 && y != getStartVerticalScreenNumber())
						|| (getStartVerticalScreenNumber() == 1 && y == 0 && x == getStartHorizontalScreenNumber())) continue;

				int screenPointerLo = getLayoutPointer() + y * 2;
				// The row pointer table ends where the second table begins, so the rest of this
				// row stays false; e.g. tables at 0x8000 and 0x8004 allow rows 0 and 1 only.
				if (screenPointerLo >= getLayoutPointer2()) break;

				int screenPointer = READ_WORD(screenPointerLo);
				// A row pointer below 0x8000 has no strip to read, so only this cell is skipped
				// and the next column is tried.
				if (screenPointer < 0x8000) continue;

				if (READ_WORD(screenPointer + x * 2) >= 0x8000) {
					validScreens[y][x] = true;
				}
			}
		}

		return validScreens;
	}

	/**
	 * Returns the highest calcEntityDataIndex over valid cells, or 0 when no cell is valid; used
	 * to size the entity pointer table for levels that don't keep one pointer per screen.
	 */
	private int findMaxValidEntityDataIndex() {
		final boolean[][] validScreens = getValidScreens();
		int max = 0;

		for (int y = 0; y < validScreens.length; y++) {
			for (int x = 0; x < validScreens[y].length; x++) {
				if (!validScreens[y][x]) continue;

				final int index = calcEntityDataIndex(x, y);
				if (index > max) max = index;
			}
		}

		return max;
	}

	/**
	 * Indexes [y][x], so coordinates outside the grid built by getValidScreens throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isValidScreen(int x, int y) {
		return getValidScreens()[y][x];
	}

	/**
	 * Debug dump to standard output: walks row pointers and their strips until a word falls
	 * outside 0x8000–0xBFFF, then lists the addresses from getScreenAddresses.
	 */
	public void printPointers() {
		for (int y = 0;; y++) {
			int screenPointerLo = READ_WORD(getLayoutPointer() + y * 2);
			// READ_WORD yields 0 for unreadable addresses, which also ends the walk.
			if (screenPointerLo < 0x8000 || screenPointerLo >= 0xC000) break;

			for (int x = 0;; x++, screenPointerLo += 2) {
				int screenPointer = READ_WORD(screenPointerLo);
				if (screenPointer < 0x8000 || screenPointer >= 0xC000) break;

				// Prints the ROM offset of the row pointer, of the strip entry, and then each
				// in-window word from that entry onward.
				System.out.print(Integer.toHexString(RESOLVE_ADDRESS(getLayoutPointer() + y * 2)).toUpperCase() + " -> " + Integer.toHexString(RESOLVE_ADDRESS(screenPointerLo)).toUpperCase() + " ->");
				for (int i = 0;; i++) {
					int screenPart = READ_WORD(screenPointerLo + i * 2);
					if (screenPart < 0x8000 || screenPart >= 0xC000) break;

					System.out.print(" " + Integer.toHexString(RESOLVE_ADDRESS(screenPart)).toUpperCase());
				}
				System.out.println();
			}
		}

		System.out.println();
		// Screen record addresses in the order getScreenPointers produces them, as ROM offsets.
		for (int screenAddress : getScreenAddresses()) {
			System.out.print(" " + Integer.toHexString(RESOLVE_ADDRESS(screenAddress)));
		}
		System.out.println();
	}

	/**
	 * Debug dump of the entity record for screen (x, y) in the format described at
	 * calcEntityScreenSize, followed by the number and offsets of all entity records.
	 */
	public void printEntityData(int x, int y) {
		int offset = resolveEntityScreenAddress(x, y);
		int value = rom[0][offset];
		String line = "$" + Integer.toHexString(resolveEntityScreenAddressPointer(x, y)).toUpperCase() + " -> $" + Integer.toHexString(offset).toUpperCase() + ": $" + Integer.toHexString(value).toUpperCase();

		// Each header byte with bit 7 set carries a payload: 4 bytes when bit 0 or 2 is set, 1
		// byte when bit 1 is set, otherwise a length byte and that many bytes.
		while ((value & 0x80) != 0) {
			if ((value & 0x05) != 0) {
				for (int j = 0; j < 4; j++) {
					line += " $" + Integer.toHexString(rom[0][offset + 1 + j]).toUpperCase();
				}
				offset += 5;
				value = rom[0][offset];
				line += "\t$" + Integer.toHexString(value).toUpperCase();
			} else if ((value & 0x02) != 0) {
				line += " $" + Integer.toHexString(rom[0][offset + 1]);
				offset += 2;
				value = rom[0][offset];
				line += "\t$" + Integer.toHexString(value).toUpperCase();
			} else {
				offset++;
				int length = rom[0][offset++];
				line += " $" + Integer.toHexString(length).toUpperCase();
				for (int i = 0; i < length; i++) {
					line += " $" + Integer.toHexString(rom[0][offset + i]).toUpperCase();
				}
				offset += length;
				value = rom[0][offset];
				line += "\t$" + Integer.toHexString(value).toUpperCase();
			}
		}
		// The first byte without bit 7 is the entity count; each entity is 4 bytes.
		for (int j = 0; j < value; j++) {
			for (int k = 0; k < 4; k++) {
				line += " $" + Integer.toHexString(rom[0][offset + 1 + j * 4 + k]).toUpperCase();
			}
		}
		System.out.println(line);

		// Prints the table size first, then each record offset in hex.
		int[] addresses = getEntityScreenAddresses();
		System.out.print(addresses.length);
		for (int i = 0; i < addresses.length; i++) {
			System.out.print(" " + Integer.toHexString(addresses[i]));
		}
		System.out.println();
	}

	/**
	 * Level 0x10 can't be converted; 0x81 and 0x28 need more than 2 screens, 0x48 needs 5 to 20
	 * (0x14) screens, 0x08, 0x04 and 0x01 need nothing, and any other value is refused.
	 */
	public boolean canConvertToScrollability(int scrollability) {
		if (level == 0x10) return false;

		if (scrollability == 0x81) {
			if (calcScreenCount() > 2) return true;
			return false;
		} else if (scrollability == 0x48) {
			if (calcScreenCount() > 4 && calcScreenCount() <= 0x14) return true;
			return false;
		} else if (scrollability == 0x28) {
			if (calcScreenCount() > 2) return true;
			return false;
		} else if (scrollability == 0x08) {
			return true;
		} else if (scrollability == 0x04) {
			return true;
		} else if (scrollability == 0x01) {
			return true;
		}

		return false;
	}

	/**
	 * Overwrites fixed bytes in the bank-0 code range 0x661B–0x66D5 with constants; the writes
	 * don't depend on state, so repeated calls from convertToScrollability and removeScreen leave
	 * the same bytes.
	 */
	private void applyScrollabilityHacks() {
		// <editor-fold defaultstate="collapsed" desc="applyScrollabilityHacks">
		rom[0][0x661b] = 0x3a;
		rom[0][0x661c] = 0x80;
		rom[0][0x661d] = 0xc0;
		rom[0][0x661e] = 0xcb;
		rom[0][0x661f] = 0x47;
		rom[0][0x6620] = 0x28;
		rom[0][0x6648] = 0xcb;
		rom[0][0x6649] = 0x57;
		rom[0][0x664a] = 0x00;
		rom[0][0x664b] = 0x00;
		rom[0][0x664c] = 0x3a;
		rom[0][0x664d] = 0xb6;
		rom[0][0x664e] = 0xc0;
		rom[0][0x664f] = 0x20;
		rom[0][0x6665] = 0x00;
		rom[0][0x6666] = 0x00;
		rom[0][0x669b] = 0x21;
		rom[0][0x669c] = 0x8d;
		rom[0][0x669d] = 0xc0;
		rom[0][0x669e] = 0x38;
		rom[0][0x669f] = 0x33;
		rom[0][0x66a0] = 0x07;
		rom[0][0x66a1] = 0x3a;
		rom[0][0x66a2] = 0xa0;
		rom[0][0x66a3] = 0xc0;
		rom[0][0x66a4] = 0x3c;
		rom[0][0x66a5] = 0x5f;
		rom[0][0x66a6] = 0x38;
		rom[0][0x66a7] = 0x03;
		rom[0][0x66a8] = 0xaf;
		rom[0][0x66a9] = 0x18;
		rom[0][0x66aa] = 0x07;
		rom[0][0x66ab] = 0x3a;
		rom[0][0x66ac] = 0xb6;
		rom[0][0x66ad] = 0xc0;
		rom[0][0x66ae] = 0x0f;
		rom[0][0x66af] = 0x0f;
		rom[0][0x66b0] = 0xe6;
		rom[0][0x66b1] = 0x3f;
		rom[0][0x66b2] = 0x32;
		rom[0][0x66b3] = 0xb6;
		rom[0][0x66b4] = 0xc0;
		rom[0][0x66b5] = 0x83;
		rom[0][0x66b6] = 0x77;
		rom[0][0x66b7] = 0x3a;
		rom[0][0x66b8] = 0xb0;
		rom[0][0x66b9] = 0xc0;
		rom[0][0x66ba] = 0x32;
		rom[0][0x66bb] = 0x91;
		rom[0][0x66bc] = 0xc0;
		rom[0][0x66bd] = 0x00;
		rom[0][0x66be] = 0x00;
		rom[0][0x66bf] = 0x00;
		rom[0][0x66c0] = 0x00;
		rom[0][0x66c1] = 0x00;
		rom[0][0x66c2] = 0x00;
		rom[0][0x66c3] = 0xcb;
		rom[0][0x66c4] = 0xfe;
		rom[0][0x66c5] = 0x3e;
		rom[0][0x66c6] = 0x10;
		rom[0][0x66c7] = 0x32;
		rom[0][0x66c8] = 0xa6;
		rom[0][0x66c9] = 0xc0;
		rom[0][0x66ca] = 0xcd;
		rom[0][0x66cb] = 0x73;
		rom[0][0x66cc] = 0x6a;
		rom[0][0x66cd] = 0x3e;
		rom[0][0x66ce] = 0x82;
		rom[0][0x66cf] = 0x32;
		rom[0][0x66d0] = 0xff;
		rom[0][0x66d1] = 0xff;
		rom[0][0x66d2] = 0xc9;
		rom[0][0x66d3] = 0x34;
		rom[0][0x66d4] = 0x18;
		rom[0][0x66d5] = 0xed;

		// The respawn bytes are written along with these every time.
		applyRespawnHacks();
		// </editor-fold>
	}

	/**
	 * Writes constant bytes in the 0x6C88–0x6EDA range of bank-0 code; also run from setMetaTile
	 * on each edit.
	 */
	private void applyRespawnHacks() {
		// <editor-fold defaultstate="collapsed" desc="applyRespawnHacks">
		rom[0][0x6d11] = 0xa0;
		rom[0][0x6eda] = 0xa0;
		rom[0][0x6c88] = 0xcb;
		rom[0][0x6c89] = 0x57;
		rom[0][0x6c8a] = 0xc2;
		rom[0][0x6c8b] = 0x26;
		rom[0][0x6c8c] = 0x6d;
		rom[0][0x6c8d] = 0x00;
		rom[0][0x6c8e] = 0x00;
		rom[0][0x6c8f] = 0x00;
		rom[0][0x6c90] = 0xfe;
		rom[0][0x6c91] = 0x80;
		rom[0][0x6c92] = 0xc2;
		rom[0][0x6cbd] = 0x3a;
		rom[0][0x6cbe] = 0x80;
		rom[0][0x6cbf] = 0xc0;
		rom[0][0x6cc0] = 0xe6;
		rom[0][0x6cc1] = 0x60;
		rom[0][0x6cc2] = 0xc2;
		rom[0][0x6cc3] = 0xd4;
		rom[0][0x6cc4] = 0x6c;
		rom[0][0x6cc5] = 0x3a;
		rom[0][0x6cc6] = 0x23;
		rom[0][0x6cc7] = 0xc0;
		rom[0][0x6cc8] = 0x21;
		rom[0][0x6cc9] = 0x1e;
		rom[0][0x6cca] = 0x0e;
		rom[0][0x6ccb] = 0x4f;
		rom[0][0x6ccc] = 0x06;
		rom[0][0x6ccd] = 0x00;
		rom[0][0x6cce] = 0x09;
		rom[0][0x6ccf] = 0x7e;
		rom[0][0x6cd0] = 0xb7;
		rom[0][0x6cd1] = 0xc2;
		rom[0][0x6cd2] = 0x26;
		rom[0][0x6cd3] = 0x6d;
		// </editor-fold>
	}

	/**
	 * Writes one constant byte; run from setMetaTile together with the respawn bytes.
	 */
	private void applyFallIntoWaterHack() {
		rom[0][0x3900] = 0xc3;
	}

	/**
	 * Reshapes the level's screen grid for a new scrollability value while keeping its screens in
	 * order, then rewrites the pointer tables and the per-level code words that depend on the
	 * mode.
	 */
	public void convertToScrollability(int scrollability, int width) {
		if (!canConvertToScrollability(scrollability)) return;

		applyScrollabilityHacks();

		// Exactly one of old and new mode is 0x04, so the entity pointers are reversed here and
		// the screen addresses are reversed below; getScrollability still returns the old value at
		// both checks because setScrollability runs later.
		if ((scrollability == 4) ^ (getScrollability() == 4)) {
			invertEntityScreens();
		}

		// The lowest screen address marks where screen records start, so layoutLength is the size
		// of the pointer tables that fixPointers will rewrite.
		final int[] addresses = getScreenAddresses();
		int nearestPointer = rom[0].length;
		for (int pointer : addresses) {
			if (pointer < nearestPointer) nearestPointer = pointer;
		}
		final int layoutLength = nearestPointer - getLayoutPointer();
		final int[] offsets = new int[13 + layoutLength];
		// Descriptor bytes address+2 to address+9 are recorded: every byte from the layout
		// pointer's high byte to the scrollability byte.
		for (int i = 0; i < 8; i++) {
			offsets[i] = address + 2 + i;
		}
		// The two per-level words and the per-level byte written at the end of this method are
		// recorded too, so the Change covers every byte this method touches.
		offsets[8] = 0x3f3a + level * 2 + 1;
		offsets[9] = 0x3f3a + level * 2;
		offsets[10] = 0x0d0a + level * 2 + 1;
		offsets[11] = 0x0d0a + level * 2;
		offsets[12] = 0x3904 + level;
		for (int i = 0; i < layoutLength; i++) {
			offsets[13 + i] = RESOLVE_ADDRESS(getLayoutPointer() + i);
		}
		fireChangeOccurring(new Change(this, rom[0], offsets, -3));

		// New dimensions keep calcScreenCount equal to the number of screens n: e.g. 0x48 with n =
		// 7 gets max horizontal 2, width 3, and 3 + 4 = 7; 0x81 with width w gets (n - w) columns
		// plus (w + 1) rows minus the shared corner.
		if (scrollability == 0x81) {
			setStartVerticalScreenNumber(1);
			setMaxVerticalScreenNumber(width);
			setMaxHorizontalScreenNumber(addresses.length - 1 - width);
		} else if (scrollability == 0x48) {
			setMaxVerticalScreenNumber(1);
			setMaxHorizontalScreenNumber(addresses.length - 5);
			setStartVerticalScreenNumber(0);
		} else if (scrollability == 0x28) {
			setMaxVerticalScreenNumber(1);
			setMaxHorizontalScreenNumber(addresses.length - 3);
			setStartVerticalScreenNumber(0);
		} else if (scrollability == 0x08) {
			setMaxVerticalScreenNumber(0);
			setMaxHorizontalScreenNumber(addresses.length - 1);
			setStartVerticalScreenNumber(0);
		} else if (scrollability == 0x04) {
			setMaxVerticalScreenNumber(0);
			setMaxHorizontalScreenNumber(0xFF);
			setStartVerticalScreenNumber(0);
		} else if (scrollability == 0x01) {
			setMaxVerticalScreenNumber(addresses.length - 1);
			setMaxHorizontalScreenNumber(0);
			setStartVerticalScreenNumber(0);
		}

		// Reversing the order mirrors the start column: with 5 screens and start column 2 the new
		// start column is 5 - 2 + 1 = 4.
		if ((scrollability == 4) ^ (getScrollability() == 4)) {
			setStartHorizontalScreenNumber(addresses.length - getStartHorizontalScreenNumber() + 1);
			for (int i = 0; i < addresses.length - 1 - i; i++) {
				int tmp = addresses[i];
				addresses[i] = addresses[addresses.length - 1 - i];
				addresses[addresses.length - 1 - i] = tmp;
			}
		}

		// With a single column, bit 3 is cleared, e.g. 0x08 becomes 0x00.
		if (getMaxHorizontalScreenNumber() == 0) scrollability &= 0xF7;

		setScrollability(scrollability);
		// Rebuilds the pointer tables for the new dimensions from the (possibly reversed) address
		// list.
		fixPointers(addresses);

		// Branch order matters: 0x81 has bit 0 set and takes the first branch, so the 0x80 branch
		// matches only the exact value 0x80.
		if ((scrollability & 0x01) != 0) {
			rom[0][0x3f3a + level * 2 + 1] = 0x3f;
			rom[0][0x3f3a + level * 2] = 0x5c;
		} else if (scrollability == 0x04) {
			rom[0][0x3f3a + level * 2 + 1] = 0x3f;
			rom[0][0x3f3a + level * 2] = 0x6d;
		} else if ((scrollability & 0x40) != 0) {
			rom[0][0x3f3a + level * 2 + 1] = 0x3f;
			rom[0][0x3f3a + level * 2] = 0xd1;
		} else if (scrollability == 0x80) {
			rom[0][0x3f3a + level * 2 + 1] = 0x40;
			rom[0][0x3f3a + level * 2] = 0x25;
		} else {
			rom[0][0x3f3a + level * 2 + 1] = 0x3f;
			rom[0][0x3f3a + level * 2] = 0x75;
		}
		// Second per-level word, chosen by bit 5, then bit 6, then the exact value 0x80.
		if ((scrollability & 0x20) != 0) {
			rom[0][0x0d0a + level * 2 + 1] = 0x65;
			rom[0][0x0d0a + level * 2] = 0x7b;
		} else if ((scrollability & 0x40) != 0) {
			rom[0][0x0d0a + level * 2 + 1] = 0x65;
			rom[0][0x0d0a + level * 2] = 0x39;
		} else if (scrollability == 0x80) {
			rom[0][0x0d0a + level * 2 + 1] = 0x64;
			rom[0][0x0d0a + level * 2] = 0x7d;
		} else {
			rom[0][0x0d0a + level * 2 + 1] = 0x64;
			rom[0][0x0d0a + level * 2] = 0x62;
		}

		// Stores 1 when bit 6 of the new mode is set, otherwise 0.
		rom[0][0x3904 + level] = (scrollability & 0x40) >> 6;

		fireChangeOccurred(-3);
	}

	/**
	 * Refuses level 0x10, mode 0x80, rows other than 0 in modes with bit 5 or 6, and the start
	 * screen; otherwise needs more than 2 screens, except in mode 0x81.
	 */
	public boolean canRemoveScreen(int x, int y) {
		if (level == 0x10) return false;
		if (getScrollability() == 0x80) return false;
		if ((getScrollability() & 0x60) != 0) {
			if (y != 0) return false;
		}
		if (isStartScreen(x, y)) return false;

		if (getScrollability() == 0x81) {
			// In mode 0x81 a cell in column 0 above the last row can go, or any cell while there
			// are more than two columns.
			if ((x == 0 && y < getMaxVerticalScreenNumber()) || getMaxHorizontalScreenNumber() > 1) return true;
			return false;
		}
		if (calcScreenCount() > 2) return true;

		return false;
	}

	/**
	 * Removes the screen at (x, y): frees its record unless another pointer shares it, drops its
	 * entity pointer, shrinks the grid and rebuilds the pointer tables; returns false without
	 * writing when the removal isn't allowed.
	 */
	public boolean removeScreen(int x, int y) {
		if (!canRemoveScreen(x, y)) return false;

		// Collected before anything changes, because removeEntityScreen later shifts the entries
		// these offsets describe.
		final int[] removedEntityScreenAddresses = getRemoveEntityScreenAddresses(x, y);

		int[] addresses = getScreenAddresses();
		// Uncompressed levels with a bonus level store its screen pointers after their own, so the
		// list covers both.
		if (bonusLevel != null && !isCompressed()) {
			final int[] tmp = bonusLevel.getScreenAddresses();
			addresses = new int[addresses.length + tmp.length];
			System.arraycopy(getScreenAddresses(), 0, addresses, 0, getScreenAddresses().length);
			for (int i = 0; i < tmp.length; i++) {
				addresses[getScreenAddresses().length + i] = tmp[i];
			}
		}
		// Counts how many entries point to the same record; a record shared by several cells is
		// only unlinked, not erased.
		final int screenAddress = READ_WORD(getScreenPointer(x, y));
		int count = 0;
		for (int i = 0; i < addresses.length; i++) {
			if (screenAddress == addresses[i]) {
				count++;
			}
		}
		int[] newAddresses = new int[addresses.length - 1];
		boolean removed = false;
		// A unique record is removed wherever it appears; a shared one only at index x + y, and a
		// second matching entry ends the method with false before any write.
		for (int i = 0, j = 0; i < addresses.length; i++) {
			if (screenAddress == addresses[i] && (count == 1 || i == x + y)) {
				if (removed) return false;
				removed = true;
			} else {
				newAddresses[j++] = addresses[i];
			}
		}

		// Bonus screens add one 2-byte pointer each to the table area that is cleared below.
		int layoutSize = calcPointersSize();
		if (bonusLevel != null && !isCompressed()) {
			layoutSize += bonusLevel.calcScreenCount() * 2;
		}
		final int screenSize = getScreenSize(screenAddress);
		// The Change covers the screen record, the whole pointer table, the 12 descriptor bytes
		// and the entity pointer and record bytes.
		final int[] offsets = new int[screenSize + layoutSize + SIZE_DESCRIPTOR + removedEntityScreenAddresses.length];
		int pos = 0;
		for (int i = 0; i < screenSize; i++) {
			offsets[pos++] = RESOLVE_ADDRESS(screenAddress) + i;
		}
		for (int i = 0; i < layoutSize; i++) {
			offsets[pos++] = RESOLVE_ADDRESS(getLayoutPointer()) + i;
		}
		for (int i = 0; i < SIZE_DESCRIPTOR; i++) {
			offsets[pos++] = address + i;
		}
		for (int i = 0; i < removedEntityScreenAddresses.length; i++) {
			offsets[pos++] = removedEntityScreenAddresses[i];
		}
		fireChangeOccurring(new Change(this, rom[0], offsets, -1));

		// 0xFF marks free bytes for the free-space searches, so only an unshared record is
		// released.
		if (count == 1) {
			Arrays.fill(rom[0], RESOLVE_ADDRESS(screenAddress), RESOLVE_ADDRESS(screenAddress + screenSize), 0xFF);
		}
		int layoutAddress = RESOLVE_ADDRESS(getLayoutPointer());
		// The pointer tables are released as well; fixPointers writes them again from
		// newAddresses.
		Arrays.fill(rom[0], layoutAddress, layoutAddress + layoutSize, 0xFF);

		removeEntityScreen(x, y);

		// In column-scrolling modes a cell in column 0 shortens the column; mode 0x04 keeps its
		// width in the start column byte; otherwise the row loses a column and bit 3 goes when one
		// column is left.
		if ((getScrollability() & 0x01) != 0 && x == 0 && y < getMaxVerticalScreenNumber()) {
			setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() - 1);
		} else if (getScrollability() == 0x04) {
			setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() - 1);
		} else {
			setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() - 1);

			if (getMaxHorizontalScreenNumber() == 0) {
				setScrollability(getScrollability() & 0xF7);
			}
		}

		// Rebuilding after the dimension update lets fixPointers size the tables for the smaller
		// grid.
		fixPointers(newAddresses);

		// Rewrites the constant code bytes after each removal.
		applyScrollabilityHacks();

		fireChangeOccurred(-1);

		return true;
	}

	/**
	 * Adding is refused for level 0x10, mode 0x80 and rows other than 0 in modes with bit 5 or 6;
	 * modes with bit 6 allow up to 16 columns, and mode 0x04 allows the start screen too.
	 */
	public boolean canAddScreen(int x, int y) {
		if (level == 0x10) return false;
		if (getScrollability() == 0x80) return false;
		if ((getScrollability() & 0x60) != 0) {
			if (y != 0) return false;
		}
		if ((getScrollability() & 0x40) != 0) {
			if (getMaxHorizontalScreenNumber() < 15) return true;
			return false;
		}
		if (getScrollability() == 0x04) return true;
		if (isStartScreen(x, y)) return false;

		return true;
	}

	/**
	 * Starts the retry counter at 1.
	 */
	public boolean ensureEntityScreens(int n) {
		return ensureEntityScreens(n, 1);
	}

	/**
	 * Makes the entity pointer table hold entries up to n + 1, filling new entries with a copy of
	 * the last existing one; returns false after three failed attempts or when no space can be
	 * made.
	 */
	public boolean ensureEntityScreens(int n, int repeat) {
		// Each retry follows a relocation, and the counter stops after the third attempt.
		if (repeat >= 4) return false;

		// Run for its side effect of setting entitiesBank before any entity address is resolved.
		getSAT(getStartHorizontalScreenNumber(), getStartVerticalScreenNumber(), false);

		n++;

		// Starts at the entry count kept in byte 0x17E2 and extends over entries whose record
		// starts with a zero count and lies within one byte of the previous record.
		int i = rom[0][0x17e2] & 0x7F;
		for (int j = i; j <= n && rom[0][resolveEntityScreenAddress(j)] == 0 && Math.abs(resolveEntityScreenAddress(j) - resolveEntityScreenAddress(j - 1)) <= 1; j++) {
			i = j;
		}

		// Nothing to add when the scan already reaches n.
		if (i >= n) {
			return true;
		}
		i++;

		// When any entry from i to n resolves to something other than 0xFFFF, the table can't grow
		// in place and is moved to a new block of n * 2 bytes.
		int requiredSize = 0;
		for (int j = i; j <= n; j++) {
			if (resolveEntityScreenAddress(j) != 0xFFFF) {
				requiredSize = n * 2;
				break;
			}
		}

		int newAddress,
		oldAddress = KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank());
		// No free block: try moving the entity data inside the level's bank; failing that, move
		// other entity data out when the banks differ and relocate the whole level, then try
		// again.
		if (requiredSize > 0) {
			newAddress = KiddEd.findFreeBlock(requiredSize, getEntitiesBank());
			if (newAddress < 0) {
				if (!relocateEntityData()) {
					if (getEntitiesBank() != getBank() && !KiddEd.moveEntityData(-1)) return false;
					if (!relocate()) return false;
				}
				return ensureEntityScreens(n, repeat + 1);
			}

			// Only the first i entries are copied; the old table area is then released with 0xFF.
			System.arraycopy(rom[0], oldAddress, rom[0], newAddress, i * 2);

			setEntityDataAddress(0x8000 | (newAddress & 0x3FFF));

			Arrays.fill(rom[0], oldAddress, oldAddress + i * 2, 0xFF);
		} else {
			newAddress = oldAddress;
		}

		// Each new entry points to the same record as entry i - 1.
		for (int j = i; j <= n; j++) {
			rom[0][newAddress + j * 2] = rom[0][newAddress + (i - 1) * 2];
			rom[0][newAddress + j * 2 + 1] = rom[0][newAddress + (i - 1) * 2 + 1];
		}
		return true;
	}

	/**
	 * Adds an empty screen: 192 zero metatiles and an entity record whose single byte is a count
	 * of 0.
	 */
	public boolean addScreen(int x, int y) {
		return addScreen(x, y, new int[192], new int[] {0x00});
	}

	public boolean addScreen(int x, int y, int[] screenData, int[] entityData) {
		return addScreen(x, y, screenData, entityData, 1);
	}

	/**
	 * Inserts a new screen record before the cell (x, y), moving whatever would collide with the
	 * growing pointer table, appending an entity pointer, and relocating the level and retrying
	 * when space runs out.
	 */
	private boolean addScreen(int x, int y, int[] screenData, int[] entityData, int repeat) {
		if (repeat >= 4 || screenData.length != 192 || !canAddScreen(x, y)) return false;

		// nearestPointer becomes the lowest screen record at or after the table, i.e. the one the
		// 2 extra table bytes may run into.
		int layoutSize = calcPointersSize();
		int nearestPointer = 0x10000;
		int[] addresses = getScreenAddresses();
		if (bonusLevel != null) {
			final int[] tmp = bonusLevel.getScreenAddresses();
			addresses = new int[addresses.length + tmp.length];
			System.arraycopy(getScreenAddresses(), 0, addresses, 0, getScreenAddresses().length);
			for (int i = 0; i < tmp.length; i++) {
				addresses[getScreenAddresses().length + i] = tmp[i];
			}
		}
		Set<Integer> editedEntityScreenHeaders = new HashSet<Integer>();
		for (int pointer : addresses) {
			if (pointer >= getLayoutPointer() && pointer < nearestPointer) nearestPointer = pointer;

			// A screen record preceded by 0xFF gets that byte set to 0 while free blocks are
			// searched, so the search can't claim it; the loop after the search writes 0xFF back.
			if (READ_BYTE(pointer - 1) == 0xFF) {
				rom[0][KiddEd.RESOLVE_ADDRESS(pointer - 1, getBank())] = 0;
				editedEntityScreenHeaders.add(pointer);
			}
		}

		// The first record must be moved when it starts right at the table's end or when the word
		// after the table is in use.
		boolean addLinkScreenLayouts = getLayoutPointer() + layoutSize == nearestPointer || READ_WORD(getLayoutPointer() + layoutSize) != 0;
		final int[] entityScreenAddresses = getEntityScreenAddresses();
		// Entity records lying in the range the table will grow into (its end plus 2 bytes) are
		// moved to free space and their pointers rewritten.
		for (int k = 0; k < entityScreenAddresses.length; k++) {
			int pointer = entityScreenAddresses[k];
			if (pointer < RESOLVE_ADDRESS(getLayoutPointer()) || pointer >= RESOLVE_ADDRESS(getLayoutPointer() + layoutSize + 2)) continue;

			int size = calcEntityScreenSize(pointer);
			int newAddress = KiddEd.findFreeBlock(size, getEntitiesBank());
			if (newAddress < 0) return false;

			System.arraycopy(rom[0], pointer, rom[0], newAddress, size);
			Arrays.fill(rom[0], pointer, pointer + size, 0xFF);

			int lo = resolveEntityScreenAddressPointer(k);
			rom[0][lo] = newAddress & 0xFF;
			rom[0][lo + 1] = (newAddress >> 8 & 0x3F) | 0x80;
		}

		// Entity pointer count: this level's screens, 8 more for a bonus level object, plus the
		// attached bonus level's screens.
		int requiredEntityScreenPointers = calcScreenCount();
		if (this instanceof BonusLevel) requiredEntityScreenPointers += 0x08;
		if (bonusLevel != null) requiredEntityScreenPointers += bonusLevel.calcScreenCount();
		// When the entry after the last is 0xFFFF the table grows in place (size 0); otherwise a
		// new table of count + 1 entries is needed.
		int entityScreenHeaderSize = resolveEntityScreenAddress(requiredEntityScreenPointers) == 0xFFFF ? 0 : (requiredEntityScreenPointers + 1) * 2;
		// The in-place slot and, below, the table terminator are set to 0 during the search so
		// they aren't taken as free, and restored right after.
		if (entityScreenHeaderSize == 0) {
			rom[0][resolveEntityScreenAddressPointer(requiredEntityScreenPointers)] = 0;
			rom[0][resolveEntityScreenAddressPointer(requiredEntityScreenPointers) + 1] = 0;
		}

		boolean addLinkLayouts = READ_WORD(getLayoutPointer() + layoutSize) == 0xFFFF;
		if (addLinkLayouts) {
			rom[0][RESOLVE_ADDRESS(getLayoutPointer() + layoutSize)] = 0;
			rom[0][RESOLVE_ADDRESS(getLayoutPointer() + layoutSize) + 1] = 0;
		}

		// Four blocks: 195 bytes for the new screen, the entity record, 195 bytes for a moved
		// screen (or 0) and the new entity table (or 0).
		int[] newAddresses = (getEntitiesBank() == getBank()) ? KiddEd.findFreeBlocks(new int[] {0xC3, entityData.length, addLinkScreenLayouts ? 0xC3 : 0, entityScreenHeaderSize}, getBank()) : null;
		// With entity data in another bank, the screen blocks are searched in the level's bank and
		// the entity blocks in the entity bank.
		if (getEntitiesBank() != getBank()) {
			newAddresses = new int[4];
			newAddresses[0] = 0xC3;
			newAddresses[2] = addLinkScreenLayouts ? 0xC3 : 0;
			newAddresses = KiddEd.findFreeBlocks(newAddresses, getBank());
			if (newAddresses != null) {
				int[] tmp = KiddEd.findFreeBlocks(new int[] {entityData.length, entityScreenHeaderSize}, getEntitiesBank());
				if (tmp != null) {
					newAddresses[1] = tmp[0];
					newAddresses[3] = tmp[1];
				} else {
					newAddresses = null;
				}
			}
		}

		if (addLinkLayouts) {
			rom[0][RESOLVE_ADDRESS(getLayoutPointer() + layoutSize)] = 0xFF;
			rom[0][RESOLVE_ADDRESS(getLayoutPointer() + layoutSize) + 1] = 0xFF;
		}
		if (entityScreenHeaderSize == 0) {
			rom[0][resolveEntityScreenAddressPointer(requiredEntityScreenPointers)] = 0xFF;
			rom[0][resolveEntityScreenAddressPointer(requiredEntityScreenPointers) + 1] = 0xFF;
		}
		// Restores the 0xFF bytes changed before the search.
		for (int pointer : addresses) {
			if (editedEntityScreenHeaders.contains(pointer)) {
				rom[0][KiddEd.RESOLVE_ADDRESS(pointer - 1, getBank())] = 0xFF;
			}
		}

		// No space: the whole level is relocated and the insert retried, up to the repeat limit.
		if (newAddresses == null) {
			if (relocate()) {
				return addScreen(x, y, screenData, entityData, repeat + 1);
			} else {
				return false;
			}
		}

		// The table now holds one more 2-byte pointer.
		layoutSize += 2;
		int relocatedScreenSize = getScreenSize(nearestPointer);
		// The Change covers the moved record, the grown table, the descriptor, the entity table,
		// all new blocks and the entity data address word.
		final int[] offsets = new int[relocatedScreenSize + layoutSize + SIZE_DESCRIPTOR + (requiredEntityScreenPointers + 1) * 2 + 195 + entityData.length + (addLinkScreenLayouts ? 0xC3 : 0) + entityScreenHeaderSize + 2];
		int pos = relocatedScreenSize;
		if (nearestPointer < 0xC000) {
			for (int i = 0; i < relocatedScreenSize; i++) {
				offsets[i] = RESOLVE_ADDRESS(nearestPointer) + i;
			}
		}
		for (int i = 0; i < layoutSize; i++) {
			offsets[pos++] = RESOLVE_ADDRESS(getLayoutPointer()) + i;
		}
		for (int i = 0; i < SIZE_DESCRIPTOR; i++) {
			offsets[pos++] = address + i;
		}
		for (int i = 0; i < (requiredEntityScreenPointers + 1) * 2; i++) {
			offsets[pos++] = KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + i;
		}
		for (int i = 0; i < 195; i++) {
			offsets[pos++] = newAddresses[0] + i;
		}
		for (int i = 0; i < entityData.length; i++) {
			offsets[pos++] = newAddresses[1] + i;
		}
		for (int i = 0; i < (addLinkScreenLayouts ? 0xC3 : 0); i++) {
			offsets[pos++] = newAddresses[2] + i;
		}
		for (int i = 0; i < entityScreenHeaderSize; i++) {
			offsets[pos++] = newAddresses[3] + i;
		}
		// The per-level entity data address word is recorded because setEntityDataAddress may
		// rewrite it.
		offsets[pos++] = 0xB505 + level * 2;
		offsets[pos++] = 0xB505 + level * 2 + 1;

		fireChangeOccurring(new Change(this, rom[0], offsets, -1));

		// The record blocking the table is moved into the 195-byte block and all pointers to it
		// updated before the new list is built.
		if (addLinkScreenLayouts) {
			if (nearestPointer >= 0xC000) return false;
			moveScreenLayout(nearestPointer, newAddresses[2]);
		}

		int[] addresses2 = getScreenAddresses();
		if (bonusLevel != null) {
			final int[] tmp = bonusLevel.getScreenAddresses();
			addresses2 = new int[addresses2.length + tmp.length];
			System.arraycopy(getScreenAddresses(), 0, addresses2, 0, getScreenAddresses().length);
			for (int i = 0; i < tmp.length; i++) {
				addresses2[getScreenAddresses().length + i] = tmp[i];
			}
		}
		final int screenAddress = READ_WORD(getScreenPointer(x, y));
		int count = 0;
		for (int i = 0; i < addresses2.length; i++) {
			if (screenAddress == addresses2[i]) {
				count++;
			}
		}
		// The new record's pointer goes right before the matching entry (the unique match, or
		// index x + y when shared), so the new screen takes that cell and the rest shift by one.
		int[] newAddresses2 = new int[addresses2.length + 1];
		for (int i = 0, j = 0; i < addresses2.length; i++) {
			if (screenAddress == addresses2[i] && (count == 1 || i == x + y)) {
				if (i != j) return false;
				newAddresses2[j++] = 0x8000 | (newAddresses[0] & 0x3FFF);
			}
			newAddresses2[j++] = addresses2[i];
		}

		// Record layout: 0xFF, the first 127 metatiles, the byte 0x80 | 65, the remaining 65
		// metatiles, then 0, giving 1 + 127 + 1 + 65 + 1 = 195 bytes.
		rom[0][newAddresses[0]++] = 0xff;
		System.arraycopy(screenData, 0, rom[0], newAddresses[0], 127);
		newAddresses[0] += 127;
		rom[0][newAddresses[0]++] = (0x80 | 65);
		System.arraycopy(screenData, 127, rom[0], newAddresses[0], 192 - 127);
		newAddresses[0] += 192 - 127;
		rom[0][newAddresses[0]++] = 0;

		System.arraycopy(entityData, 0, rom[0], newAddresses[1], entityData.length);

		// A table that couldn't grow in place is copied to its new block and the old area
		// released.
		if (entityScreenHeaderSize > 0) {
			System.arraycopy(rom[0], KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), rom[0], newAddresses[3], requiredEntityScreenPointers * 2);
			Arrays.fill(rom[0], KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + requiredEntityScreenPointers * 2, 0xFF);

			setEntityDataAddress(0x8000 | (newAddresses[3] & 0x3FFF));
		}

		// shift the entity screen pointers behind the new screen up by one entry
		int lo = resolveEntityScreenAddressPointer(requiredEntityScreenPointers), hi = lo + 2;
		for (int i = requiredEntityScreenPointers - 1; i >= calcEntityIndex(x, y); i--) {
			rom[0][--hi] = rom[0][--lo];
			rom[0][--hi] = rom[0][--lo];
		}
		// New entry for the inserted screen: low byte, then 0x80 | bits 8–13, a window address in
		// 0x8000–0xBFFF.
		rom[0][--hi] = 0x80 | (newAddresses[1] >> 8 & 0x3F);
		rom[0][--hi] = newAddresses[1] & 0xFF;

		// Dimension update mirrors removeScreen, growing the column, the mode 0x04 width or the
		// row.
		if ((getScrollability() & 0x01) != 0 && x == 0 && y < getMaxVerticalScreenNumber()) {
			setMaxVerticalScreenNumber(getMaxVerticalScreenNumber() + 1);
		} else if (getScrollability() == 0x04) {
			setStartHorizontalScreenNumber(getStartHorizontalScreenNumber() + 1);
		} else {
			setMaxHorizontalScreenNumber(getMaxHorizontalScreenNumber() + 1);

			// Bit 3 is set once a second column exists, unless bit 7 or bit 3 is already set.
			if (getMaxHorizontalScreenNumber() > 0 && (getScrollability() & 0x88) == 0) {
				setScrollability(getScrollability() | 8);
			}
		}

		// fixPointers writes the tables from the new list and the grown dimensions.
		fixPointers(newAddresses2);

		fireChangeOccurred(-1);

		return true;
	}

	/**
	 * The size comes from the decoder run in getLayout; the decoded data is dropped.
	 */
	public int getScreenSize(int screenAddress) {
		int[] size = new int[1];
		getLayout(screenAddress, size);
		return size[0];
	}

	public int[] getLayout(int screenAddress) {
		return getLayout(screenAddress, new int[1]);
	}

	/**
	 * Decodes a screen record by running the game's routine at 0x6BEF with HL at the record and DE
	 * at 0xD700, and returns the 192 bytes written from 0xD700; size[0] receives the number of
	 * source bytes read.
	 */
	public int[] getLayout(int screenAddress, final int[] size) {
		// A 64 KB memory image: the first 32 KB of ROM, plus the level's bank loaded by
		// KiddEd.loadBank.
		int[] result = new int[0x10000];
		System.arraycopy(rom[0], 0, result, 0, 0x8000);
		KiddEd.loadBank(result, getBank());
		Z80 cpu = new Z80(result);
		final int sb[] = new int[1]; // start of the screen data
		// Output at 0xD700 (first byte) and 0xD7BF (0xD700 + 191, the last of 192) brackets the
		// source bytes read via HL; output at 0xD7C0 resets the CPU to stop the run, and output at
		// 0xFFFF loads the selected bank.
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int cycles) {
				if (address == 0xD700) {
					sb[0] = cpu.getHL() - 1;
				} else if (address == 0xD7BF) {
					size[0] = cpu.getHL() + 1 - sb[0] + 1;
				} else if (address == 0xD7C0) {
					cpu.reset();
				} else if (address == 0xFFFF) {
					KiddEd.loadBank(result, value);
				}
			}
		});
		// HL holds the record's window address, DE the destination buffer.
		cpu.setHL(screenAddress);
		cpu.setDE(0xD700);
		cpu.execute(0x6BEF);
		int[] data = new int[192];
		System.arraycopy(result, 0xD700, data, 0, data.length);
		return data;
	}

	public int getScreenSize(int x, int y) {
		int[] size = new int[1];
		getLayout(x, y, size);
		return size[0];
	}

	public int[] getLayout(int x, int y) {
		return getLayout(x, y, new int[1]);
	}

	/**
	 * Decodes the screen at grid cell (x, y): either the cell's own record through 0x6BEF, or the
	 * game's routine at 0x6B21 after seeding RAM with the cell and the second layout pointer.
	 */
	public int[] getLayout(int x, int y, final int[] size) {
		int[] result = new int[0x10000];
		System.arraycopy(rom[0], 0, result, 0, 0x8000);
		KiddEd.loadBank(result, getBank());
		Z80 cpu = new Z80(result);
		final int sb[] = new int[1]; // start of the screen data
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int cycles) {
				if (address == 0xD700) {
					sb[0] = cpu.getHL() - 1;
				} else if (address == 0xD7BF) {
					size[0] = cpu.getHL() + 1 - sb[0] + 1;
				} else if (address == 0xD7C0) {
					cpu.reset();
				} else if (address == 0xFFFF) {
					KiddEd.loadBank(result, value);
				}
			}
		});
		// The record is decoded directly for the cell below the start, for modes without bit 0, or
		// for row 0 off column 0, provided bit 6 with row > 0 and mode 0x80 don't apply.
		if (((y - 1 == getStartVerticalScreenNumber() && x == getStartHorizontalScreenNumber()) || (getScrollability() & 0x01) == 0 || (y <= 0 && x != 0)) && ((getScrollability() & 0x40) == 0 || y <= 0) && getScrollability() != 0x80) {
			cpu.setHL(getScreenAddress(x, y));
			cpu.setDE(0xD700);
			cpu.execute(0x6BEF);
		} else {
			// Seeds RAM with row - 1, column, bank and the second layout pointer bytes (descriptor
			// +3 and +4) before running the routine.
			result[0xC0C4] = y - 1;
			result[0xC0B6] = x;
			result[0xC081] = getBank();
			result[0xC0A8] = rom[0][address + 3];
			result[0xC0A9] = rom[0][address + 4];
			try {
				cpu.execute(0x6B21);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		int[] data = new int[192];
		System.arraycopy(result, 0xD700, data, 0, data.length);
		return data;
	}

	/**
	 *
	 * @param x The horizontal screen number
	 * @param y The vertical screen number
	 * @return The first sub array holds the sprite attribute table, the second holds pairs of name table position and value
	 */
	public int[][] getSAT(int x, int y, boolean forNames) {
		// Runs the game's entity routines three times on a fresh memory image to collect the
		// sprite table, the name table entries and, as side effects, entityData, entitySources,
		// entityPointers and entitiesBank; forNames sets 0xC06F to 1 first.
		int[] result = new int[0x10000];
		System.arraycopy(rom[0], 0, result, 0, 0x8000);
		KiddEd.loadBank(result, 2);
		// Reset so the first bank seen during this run sets it.
		entitiesBank = 0;
		result[0xC023] = level + 1; // Level
		result[0xC061] = getEntityDataAddress() & 0xFF; // Entity Data Address
		result[0xC062] = getEntityDataAddress() >> 8;
		// Both indices come from the descriptor, so the run reflects the current grid.
		result[0xC065] = calcEntityDataIndex(x, y); // Screen
		if (forNames) result[0xC06F] = 1;
		result[0xC081] = getBank(); // Bank

		result[0xC089] = getAddressUpdateLevelEntities() & 0xFF;
		result[0xC08A] = getAddressUpdateLevelEntities() >> 8;
		result[0xC08D] = calcScreenNumber(x, y);

		Z80 cpu = new Z80(result);
		entitySources = new int[30];
		// Outputs at 0xFFFD and 0xFFFF load banks; an output at the start of a 32-byte slot
		// (0xC300 + 30 * 32 = 0xC6C0 is the end) records the slot's first source address in the
		// banked window.
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int cycles) {
				if (address == 0xFFFD) {
					KiddEd.loadBank0(result, value);
				} else if (address == 0xFFFF) {
					KiddEd.loadBank(result, value);
					if (entitiesBank == 0) {
						entitiesBank = result[0xFFFF];
					}
				} else if (address >= 0xC300 && address < 0xC6C0 && (address & 0x1F) == 0) { // Entity Data
					// Only the first source of each slot is kept, and entitiesBank follows the
					// bank active when it was read.
					if (entitySources[(cpu.getIX() - 0xC300) / 0x20] == 0 && cpu.getHL() >= 0x8000 && cpu.getHL() < 0xC000) {
						entitiesBank = result[0xFFFF];
						entitySources[(cpu.getIX() - 0xC300) / 0x20] = KiddEd.RESOLVE_ADDRESS(cpu.getHL(), entitiesBank);
					}
				}
			}
		});
		// The entry point is the word stored at 0x0A92 in bank 0.
		cpu.execute(KiddEd.READ_WORD(0x0A92, 0));

		// Defaults to bank 2 when no entity was loaded from banked ROM.
		if (entitiesBank == 0) entitiesBank = 2;

		// Sets 0xC0F8 to 30 and the word at 0xC0F9 to 0xC300 before the sprite runs.
		result[0xC0F9] = 0;
		result[0xC0FA] = 0xC3;
		result[0xC0F8] = 30;

		entityPointers = new int[0x40];
		// Added to the first listener, so during the 0x2694 runs a bank output also resets the
		// CPU; sprite writes other than 0xD0 record which slot wrote each entry.
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int cycles) {
				if (address == 0xFFFF) {
					System.err.println("getSAT tried to change bank!");
					cpu.reset();
				} else if (address >= 0xC700 && address < 0xC740 && value != 0xD0) {
					entityPointers[address & 0x3F] = cpu.getIX() - 0xC300;
				}
			}
		});
		// Run at 0x2694, then run again with 0x04CE patched to 0xC9 in the copy.
		cpu.execute(0x2694);

		// The patch changes only the memory copy, not rom[0].
		result[0x04CE] = 0xC9;
		cpu.execute(0x2694);

		// Erase Entity Data
		for (int i = 0; i < 30; i++) {
			result[0xC300 + i * 0x20 + 0x9] = 0;
			result[0xC300 + i * 0x20 + 0xA] = 0;
		}

		// On the start screen, RAM at 0x29BA–0x29C0 is zeroed, vehicle flags are set from the
		// per-level vehicle byte, 0x296F is patched, and slot 0 gets the player at the stored
		// start position.
		if (isStartScreen(x, y)) {
			Arrays.fill(result, 0x29BA, 0x29C1, 0);
			if (getAddressStartVehicle() > 0x00) {
				if (rom[0][getAddressStartVehicle()] == 1) {
					result[0xC051] = 1;
				} else if (rom[0][getAddressStartVehicle()] != 0) {
					result[0xC054] = 9;
				}
			}
			result[0x296F] = 0xC9;
			// Start Player
			result[0xC300] = 1; // Type
			result[0xC300 + 0xC] = rom[0][getAddressStartPositionHpos()]; // X
			result[0xC300 + 0xE] = rom[0][getAddressStartPositionVpos()]; // Y
		}

		cpu.execute(0x2694);

		// Captures all 30 slots for setEntityPosition and startMovingEntity.
		System.arraycopy(result, 0xC300, entityData, 0, entityData.length);

		int[] sat = new int[256];
		System.arraycopy(result, 0xC700, sat, 0, sat.length);

		// At most 31 name table entries, 3 bytes each: a little-endian address and a value.
		int tileCount = Math.min(result[0xD8A0], 31);
		int[] nt = new int[tileCount * 2];
		for (int i = 0; i < tileCount; i++) {
			// Converts the address back to a cell index, the inverse of addHiddenTile's formula:
			// 0xC884 gives (0xC884 - 0xC800) / 4 = 33, row 1, column 1 of 32.
			nt[i * 2] = ((((result[0xD8A1 + i * 3 + 1] << 8) | result[0xD8A1 + i * 3]) - 0xC800) / 4);
			nt[i * 2 + 1] = result[0xD8A1 + i * 3 + 2];
		}

		return new int[][] {sat, nt};
	}

	/**
	 * Writes metatile i of an uncompressed screen in place; returns false for compressed levels
	 * and true without writing when the record doesn't start with 0xFF.
	 */
	public boolean setMetaTile(int x, int y, int i, int value) {
		if (isCompressed()) return false;

		int addr = RESOLVE_ADDRESS(getScreenAddress(x, y));
		// Only records with a leading 0xFF, as addScreen and decompressLayout write them, store
		// metatiles one byte each.
		if (rom[0][addr] != 0xFF) return true;
		addr++;
		addr += i;
		// Metatiles from 127 on sit one byte further, behind the separator byte.
		if (i >= 127) addr++;
		if (rom[0][addr] != value) {
			fireChangeOccurring(new Change(this, rom[0], addr, 1, i));
			rom[0][addr] = value;
			fireChangeOccurred(i);
		}

		// Runs on every call, even when the value was unchanged.
		applyRespawnHacks();
		applyFallIntoWaterHack();
		return true;
	}

	/**
	 * Returns the ROM offset of the hidden-tile count byte of screen (x, y), or -1 when the record
	 * has no length-prefixed header or a header has bits outside 0x8F.
	 */
	private int findHiddenTiles(int x, int y) {
		int addr = resolveEntityScreenAddress(x, y);
		int value = rom[0][addr++];
		while ((value & 0x80) != 0) {
			// Only bit 7 and bits 0–3 may be set in a header.
			if ((value & ~0x8F) != 0) return -1;
			if ((value & 0x05) != 0) {
				addr += 4;
			} else if ((value & 0x02) != 0) {
				addr += 1;
			} else {
				// The first length-prefixed header holds the hidden tiles: length byte, count
				// byte, then 3 bytes per tile, so length = 1 + 3 * count.
				return addr + 1;
			}
			value = rom[0][addr++];
		}
		return -1;
	}

	/**
	 * Refuses the start screen and a screen already holding 30 tiles: a count of 29 gives 30 < 31
	 * and is allowed, 30 gives 31 and is refused.
	 */
	public boolean canAddHiddenTile(int x, int y) {
		if (isStartScreen(x, y)) return false;

		int addr = findHiddenTiles(x, y);
		// A screen without a hidden-tile section can always take its first tile.
		if (addr >= 0 && rom[0][addr] + 1 >= 0x1F) return false;

		return true;
	}

	public int addHiddenTile(int x, int y, int tx, int ty, int nt) {
		return addHiddenTile(x, y, tx, ty, nt, 1);
	}

	/**
	 * Appends hidden tile (tx, ty, nt) to screen (x, y) and returns its index (the old count); the
	 * record grows by 3 bytes, or by 6 when the section is new.
	 */
	private int addHiddenTile(int x, int y, int tx, int ty, int nt, int repeat) {
		if (repeat >= 4) return -1;
		if (!canAddHiddenTile(x, y)) return -1;

		boolean exists = false;
		int addr = findHiddenTiles(x, y);
		if (addr >= 0) {
			exists = true;
		}

		int newAddr = resolveEntityScreenAddress(x, y);
		int size = calcEntityScreenSize(newAddr);
		int end = newAddr + size;

		int amount = (exists ? rom[0][addr] : 0);

		// A new section needs header, length and count bytes plus the 3-byte entry.
		int extra = (exists) ? 3 : 6;

		int oldAddr = newAddr;
		boolean unshared = false;
		// When any of the bytes after the record is in use, the record is moved to a free block of
		// size + extra in the same bank.
		for (int i = 0; i < extra; i++) {
			if (rom[0][end + i] != 0xFF) {
				int freeAddr = KiddEd.findFreeBlock(size + extra, newAddr / 0x4000);
				if (freeAddr < 0) {
					if (!relocateEntityData()) {
						if (getEntitiesBank() != getBank() && !KiddEd.moveEntityData(-1)) return -1;
						if (!relocate()) return -1;
					}
					return addHiddenTile(x, y, tx, ty, nt, repeat + 1);
				}
				int[] addresses = getEntityScreenAddresses();
				int count = 0;
				for (int address : addresses) {
					if (newAddr == address) {
						count++;
					}
				}
				// A record referenced once is erased after the move; a shared record stays for its
				// other screens.
				if (count == 0) {
					System.err.println("Invalid screen address!: " + Integer.toHexString(newAddr).toUpperCase());
					return -1;
				} else if (count == 1) {
					unshared = true;
				}
				end = freeAddr + size;
				newAddr = freeAddr;
				break;
			}
		}

		// Writes only when the bytes after the record (moved or not) are all free; otherwise the
		// count is returned without any change.
		if (rom[0][end] == 0xFF && rom[0][end + 1] == 0xFF && rom[0][end + 2] == 0xFF && (exists || (rom[0][end + 3] == 0xFF && rom[0][end + 4] == 0xFF && rom[0][end + 5] == 0xFF))) {

			int[] offsets = null;
			// The Change lists the entity pointer, the grown bytes, the new record bytes and, for
			// an unshared moved record, the old bytes that get erased.
			if (unshared) {
				offsets = new int[2 + extra + 2 * size];
				for (int i = 0; i < size; i++) {
					offsets[2 + extra + size + i] = oldAddr + i;
				}
			} else {
				offsets = new int[2 + extra + size];
			}
			for (int i = 0; i < size; i++) {
				offsets[2 + extra + i] = newAddr + i;
			}
			int addr2 = resolveEntityScreenAddressPointer(x, y);
			offsets[0] = addr2;
			offsets[1] = addr2 + 1;
			for (int i = 0; i < extra; i++) {
				offsets[2 + i] = end + i;
			}

			fireChangeOccurring(new Change(this, rom[0], offsets, amount));

			if (newAddr != oldAddr) {
				System.arraycopy(rom[0], oldAddr, rom[0], newAddr, size);

				if (unshared) {
					Arrays.fill(rom[0], oldAddr, oldAddr + size, 0xFF);
				}
			}

			// The screen's entity pointer is rewritten even when the record stayed, as a window
			// address in 0x8000–0xBFFF.
			rom[0][addr2] = (newAddr & 0xFF);
			rom[0][addr2 + 1] = (0x80 | (newAddr >> 8) & 0x3F);

			// A new section is put in front of the record: the record shifts 6 bytes, then header
			// 0x88, length 4 and count 1 come first.
			if (!exists) {
				System.arraycopy(rom[0], newAddr, rom[0], newAddr + 6, size);
				addr = newAddr;
				rom[0][addr++] = 0x88;
				rom[0][addr++] = 4;
				rom[0][addr++] = 1;
			} else {
				// Found again because the record may have moved; length grows by 3 and the gap for
				// the new entry opens after the last entry.
				addr = findHiddenTiles(x, y);

				rom[0][addr - 1] += 3; // Entity+Size

				rom[0][addr]++; // Amount

				addr += 1 + 3 * amount;

				System.arraycopy(rom[0], addr, rom[0], addr + 3, end - addr);
			}

			// Negative rows wrap by 14: tx = 3, ty = -1 gives row 13 and address 0xC800 + (13 * 32
			// + 3) * 4 = 0xCE8C.
			if (ty < 0) ty += 14;
			int vramAddr = 0xC800 + (((ty % 14) * 32 + tx) * 4);

			rom[0][addr++] = (vramAddr & 0xFF);
			rom[0][addr++] = (vramAddr >> 8);
			rom[0][addr++] = (nt);

			fireChangeOccurred(amount);
		}
		// The old count is the new tile's index.
		return amount;
	}

	/**
	 * Deletes hidden tile tile from screen (x, y); the last tile takes the whole 6-byte section
	 * with it, and the freed bytes at the record's end become 0xFF.
	 */
	public boolean removeHiddenTile(int x, int y, int tile) {
		if (isStartScreen(x, y)) return false;

		int addr = findHiddenTiles(x, y);
		if (addr < 0 || tile >= rom[0][addr]) return false;

		int start = resolveEntityScreenAddress(x, y);
		int end = start + calcEntityScreenSize(start);

		fireChangeOccurring(new Change(this, rom[0], start, end - start, tile));

		int amount = rom[0][addr];
		// With more tiles left, length drops by 3, count by 1, and the following bytes shift left
		// over the entry.
		if (amount > 1) {
			rom[0][addr - 1] -= 3; // Entity+Size

			rom[0][addr]--; // Amount

			addr += 1 + tile * 3;

			System.arraycopy(rom[0], addr + 3, rom[0], addr, end - (addr + 3));
			Arrays.fill(rom[0], end - 3, end, 0xFF);
		} else {
			// addr - 2 is the section header; header, length, count and the single entry are 6
			// bytes.
			addr -= 2;

			System.arraycopy(rom[0], addr + 6, rom[0], addr, end - (addr + 6));
			Arrays.fill(rom[0], end - 6, end, 0xFF);
		}

		fireChangeOccurred(tile);

		return true;
	}

	/**
	 * Moves an existing hidden tile; no row wrapping is applied, and no Change event is raised.
	 */
	public boolean setHiddenTilePosition(int x, int y, int tile, int tx, int ty) {
		if (isStartScreen(x, y)) return false;

		int addr = findHiddenTiles(x, y);
		if (addr < 0 || tile >= rom[0][addr++]) return false;

		addr += tile * 3;

		// Address formula matches addHiddenTile: 0xC800 + (row * 32 + column) * 4.
		int vramAddr = 0xC800 + ((ty * 32 + tx) * 4);
		rom[0][addr++] = (vramAddr & 0xFF);
		rom[0][addr++] = (vramAddr >> 8);

		return true;
	}

	/**
	 * Replaces the third byte of an existing hidden tile entry; no Change event is raised.
	 */
	public boolean setHiddenTileMetaTile(int x, int y, int tile, int nt) {
		if (isStartScreen(x, y)) return false;

		int addr = findHiddenTiles(x, y);
		if (addr < 0 || tile >= rom[0][addr++]) return false;

		addr += tile * 3;
		addr++;
		addr++;

		rom[0][addr] = nt;

		return true;
	}

	/**
	 * Only kind 6 is accepted; each 1-byte-payload header (bit 1) counts as 8, and header weight
	 * plus entity count must stay below 10, so a screen with one such header takes at most two
	 * entities.
	 */
	public boolean canAddEntity(int x, int y, int kind) {
		if (kind != 6) return false;
		if (isStartScreen(x, y)) return false;

		int addr = resolveEntityScreenAddress(x, y);
		int value = rom[0][addr++];
		int doors = 0;
		while ((value & 0x80) != 0) {
			if ((value & ~0x8F) != 0) return false;
			if ((value & 0x05) != 0) {
				addr += 4;
			} else if ((value & 0x02) != 0) {
				// Each bit-1 header adds 8 to the limit count.
				doors += 8;
				addr += 1;
			} else {
				addr += rom[0][addr] + 1;
			}
			value = rom[0][addr++];
		}
		// e.g. one bit-1 header and one entity give 8 + 1 = 9 < 10, so one more fits.
		if (doors + value < 0x0A) return true;

		return false;
	}

	public int addEntity(int x, int y, int kind, int type, int vpos, int hpos, int extra) {
		return addEntity(x, y, kind, type, vpos, hpos, extra, 1);
	}

	/**
	 * Appends a 4-byte entity (type, vpos, hpos, extra) to screen (x, y), moving the record when
	 * the 4 bytes after it are in use; returns 6 plus the weighted count before the insert, or -1.
	 */
	private int addEntity(int x, int y, int kind, int type, int vpos, int hpos, int extra, int repeat) {
		if (repeat >= 4) return -1;
		if (kind != 6) return -1;
		if (isStartScreen(x, y)) return -1;

		int oldAddr = resolveEntityScreenAddress(x, y);
		int addr = oldAddr;
		int value = rom[0][addr++];
		int doors = 0;
		while ((value & 0x80) != 0) {
			if ((value & ~0x8F) != 0) return -1;
			if ((value & 0x05) != 0) {
				addr += 4;
			} else if ((value & 0x02) != 0) {
				doors += 8;
				addr += 1;
			} else {
				addr += rom[0][addr] + 1;
			}
			value = rom[0][addr++];
		}
		int amount = doors + value;
		if (amount >= 0x0A) return -1;

		// The count byte just read, and the end of the record after its 4-byte entities.
		int amountAddr = addr - 1;
		int newAddr = addr + 4 * value;

		int size = newAddr - oldAddr;

		int screenAddr = oldAddr;
		boolean unshared = false;

		// Any used byte among the next 4 forces a move to a free block of size + 4 in the same
		// bank.
		if (rom[0][newAddr] != 0xFF || rom[0][newAddr + 0x0001] != 0xFF || rom[0][newAddr + 0x0002] != 0xFF || rom[0][newAddr + 0x0003] != 0xFF) {
			int freeAddr = KiddEd.findFreeBlock(size + 4, oldAddr / 0x4000);

			if (freeAddr < 0) {
				if (!relocateEntityData()) {
					if (getEntitiesBank() != getBank() && !KiddEd.moveEntityData(-1)) return -1;
					if (!relocate()) return -1;
				}
				return addEntity(x, y, kind, type, vpos, hpos, extra, repeat + 1);
			}
			int[] addresses = getEntityScreenAddresses();
			int count = 0;
			for (int address : addresses) {
				if (oldAddr == address) {
					count++;
				}
			}
			if (count == 0) {
				System.err.println("Invalid screen address!: " + Integer.toHexString(oldAddr).toUpperCase());
				return -1;
			} else if (count == 1) {
				unshared = true;
			}
			// The count byte keeps its distance from the record start when the record moves.
			amountAddr += freeAddr - oldAddr;
			newAddr = freeAddr + size;
			screenAddr = freeAddr;
		}

		// Writes only when the 4 target bytes are free; otherwise the value is returned without
		// any change.
		if (rom[0][newAddr] == 0xFF && rom[0][newAddr + 0x0001] == 0xFF && rom[0][newAddr + 0x0002] == 0xFF && rom[0][newAddr + 0x0003] == 0xFF) {

			int[] offsets = null;
			if (screenAddr != oldAddr) {
				if (unshared) {
					offsets = new int[7 + 2 * size];
					for (int i = 0; i < size; i++) {
						offsets[7 + size + i] = oldAddr + i;
					}
				} else {
					offsets = new int[7 + size];
				}
				for (int i = 0; i < size; i++) {
					offsets[7 + i] = screenAddr + i;
				}
			} else {
				offsets = new int[7];
			}
			int addr2 = resolveEntityScreenAddressPointer(x, y);
			offsets[0] = addr2;
			offsets[1] = addr2 + 1;
			offsets[2] = amountAddr;
			offsets[3] = newAddr;
			offsets[4] = newAddr + 1;
			offsets[5] = newAddr + 2;
			offsets[6] = newAddr + 3;

			fireChangeOccurring(new Change(this, rom[0], offsets, value));

			if (screenAddr != oldAddr) {
				System.arraycopy(rom[0], oldAddr, rom[0], screenAddr, size);

				if (unshared) {
					Arrays.fill(rom[0], oldAddr, oldAddr + size, 0xFF);
				}
			}

			rom[0][addr2] = (screenAddr & 0xFF);
			rom[0][addr2 + 1] = (0x80 | (screenAddr >> 8) & 0x3F);

			rom[0][amountAddr]++;

			// Field order of an entity: type, vertical position, horizontal position, extra byte.
			rom[0][newAddr] = (type);
			rom[0][newAddr + 0x0001] = (vpos);
			rom[0][newAddr + 0x0002] = (hpos);
			rom[0][newAddr + 0x0003] = (extra);
			fireChangeOccurred(value);
		}
		// 6 plus the weighted count before the insert.
		return 6 + amount;
	}

	/**
	 * Slot 0 counts as valid; other slots need a source recorded by getSAT, which must have run
	 * first.
	 */
	public boolean isEntityValid(int index) {
		if (index != 0 && entitySources[index] <= 0) return false;
		return true;
	}

	/**
	 * e.g. entityPointers[5] = 0x60 gives slot 0x60 / 0x20 = 3.
	 */
	public int getEntityIndex(int address) {
		return entityPointers[address & 0x3F] / 0x20;
	}

	/**
	 * Slot 0 is built from the per-level start position and vehicle bytes; other slots read 4
	 * bytes from their recorded source.
	 */
	public int[] getEntityData(int index) {
		int[] data = new int[4];
		if (index == 0) {
			data[0] = 1;
			data[1] = rom[0][getAddressStartPositionVpos()];
			data[2] = rom[0][getAddressStartPositionHpos()];
			if (getAddressStartVehicle() > 0x00) {
				data[3] = rom[0][getAddressStartVehicle()];
			}
		} else {
			System.arraycopy(rom[0], entitySources[index], data, 0, data.length);
		}
		return data;
	}

	/**
	 * Raw bytes of the screen's entity record, sized by calcEntityScreenSize.
	 */
	public int[] getEntityData(int x, int y) {
		int addr = resolveEntityScreenAddress(x, y);
		int[] data = new int[calcEntityScreenSize(addr)];
		System.arraycopy(rom[0], addr, data, 0, data.length);
		return data;
	}

	/**
	 * values follows getEntityData's layout: [1] vertical, [2] horizontal, [3] vehicle for slot 0
	 * or the extra byte for entities.
	 */
	public void setEntityData(int index, int[] values) {
		if (index == 0) {
			if (rom[0][getAddressStartPositionHpos()] != values[2] || rom[0][getAddressStartPositionVpos()] != values[1] || (getAddressStartVehicle() > 0 && rom[0][getAddressStartVehicle()] != values[3])) {
				int[] offsets;
				if (getAddressStartVehicle() > 0) {
					offsets = new int[] {getAddressStartPositionHpos(), getAddressStartPositionVpos(), getAddressStartVehicle()};
				} else {
					offsets = new int[] {getAddressStartPositionHpos(), getAddressStartPositionVpos()};
				}
				fireChangeOccurring(new Change(this, rom[0], offsets, index));
				rom[0][getAddressStartPositionHpos()] = values[2];
				rom[0][getAddressStartPositionVpos()] = values[1];
				if (getAddressStartVehicle() > 0) {
					rom[0][getAddressStartVehicle()] = values[3];
				}
				fireChangeOccurred(index);
			}
		} else if (entitySources[index] > 0) {
			boolean modified = false;
			for (int i = 0; !modified && i < values.length; i++) {
				if (rom[0][entitySources[index] + i] != values[i]) {
					modified = true;
				}
			}
			if (modified) {
				fireChangeOccurring(new Change(this, rom[0], entitySources[index], values.length, index));
				System.arraycopy(values, 0, rom[0], entitySources[index], values.length);
				fireChangeOccurred(index);
			}
		}
	}

	/**
	 * Swaps the 4 bytes of two slots in ROM; the entitySources entries stay as they are.
	 */
	public void setEntitySlot(int index, int targetIndex) {
		if (entitySources[index] == 0) return;
		if (index == targetIndex) return;

		int[] offsets = new int[8];
		for (int i = 0; i < 4; i++) {
			offsets[i] = entitySources[index] + i;
			offsets[4 + i] = entitySources[targetIndex] + i;
		}
		fireChangeOccurring(new Change(this, rom[0], offsets, targetIndex));
		int[] value = new int[4];
		System.arraycopy(rom[0], entitySources[targetIndex], value, 0, value.length);
		System.arraycopy(rom[0], entitySources[index], rom[0], entitySources[targetIndex], value.length);
		System.arraycopy(value, 0, rom[0], entitySources[index], value.length);

		fireChangeOccurred(targetIndex);
	}

	/**
	 * Deletes the entity behind slot index, with three layouts: slot 5 after a 0x84 header, slots
	 * from the threshold read at 0x7010, and entries in a counted list.
	 */
	public void removeEntity(int index) {
		if (entitySources[index] == 0) return;

		// Slot 5 behind a 0x84 header: header and 4 payload bytes go, and the count byte and its
		// entities shift back over them.
		if (index == 0x05) {
			if (rom[0][entitySources[5] - 1] == 0x84) {
				int count = rom[0][entitySources[5] + 4];
				int[] offsets = new int[6 + 4 * count];
				for (int i = 0; i < offsets.length; i++) {
					offsets[i] = entitySources[5] - 1 + i;
				}
				fireChangeOccurring(new Change(this, rom[0], offsets, index));
				System.arraycopy(rom[0], entitySources[5] + 4, rom[0], entitySources[5] - 1, 1 + 4 * count);
				Arrays.fill(rom[0], entitySources[5] + count * 4, entitySources[5] + (count + 1) * 4 + 1, 0xFF);
				fireChangeOccurred(index);
				return;
			}
		} else if (index >= (READ_WORD(0x7010) - 0xC300) / 0x20) {
			int start = entitySources[index] - 1;
			int size = calcEntityScreenSize(start);
			int end = start + size;
			fireChangeOccurring(new Change(this, rom[0], start, size, index));
			System.arraycopy(rom[0], start + 5, rom[0], start, size - 5);
			Arrays.fill(rom[0], end - 5, end, 0xFF);
			fireChangeOccurred(index);
		} else {
			// Finds the count byte in front of the first slot from 6 on with a recorded source in
			// the banked range.
			int start = entitySources[6] - 1;
			for (int i = 7; start < 0x8000 && i <= index; i++) {
				start = entitySources[i] - 1;
			}
			int count = rom[0][start];
			// Position in the list: an entity at start + 1 + 4k gives (4k + 2) / 4 = k.
			int amount = (entitySources[index] - start + 1) / 4;
			if (entitySources[index] > start) {
				int[] offsets = new int[1 + (count - amount) * 4];
				offsets[0] = start;
				for (int i = 0; i < offsets.length - 1; i++) {
					offsets[1 + i] = entitySources[index] + i;
				}
				fireChangeOccurring(new Change(this, rom[0], offsets, index));
				if (amount < count - 1) System.arraycopy(rom[0], entitySources[index] + 4, rom[0], entitySources[index], (count - 1 - amount) * 4);
				Arrays.fill(rom[0], entitySources[index] + (count - 1 - amount) * 4, entitySources[index] + (count - amount) * 4, 0xFF);
				rom[0][start]--;
				fireChangeOccurred(index);
				return;
			}
		}
	}

	/**
	 * Offsets removeEntityScreen will change for cell (x, y): the pointer entries from its index
	 * to the end and, when unshared, its record; empty for levels whose word at 0x0D4E + level * 2
	 * isn't 0x6F48.
	 */
	private int[] getRemoveEntityScreenAddresses(int x, int y) {

		int entityIndex = calcEntityIndex(x, y);
		int screenCount = calcScreenCount();
		if (this instanceof BonusLevel) screenCount += 8;
		if (bonusLevel != null) screenCount += bonusLevel.calcScreenCount();

		// Only levels with 0x6F48 there keep one entity pointer per screen, as
		// getEntityScreenAddresses counts them.
		if (getAddressUpdateLevelEntities() != 0x6F48) return new int[0];

		final int[] addresses = getEntityScreenAddresses();
		int addr = resolveEntityScreenAddress(x, y);
		int count = 0;
		for (int i = 0; i < addresses.length; i++) {
			if (addr == addresses[i]) {
				count++;
			}
		}
		int[] result;
		if (count == 0) {
			System.err.println("Invalid screen address!: " + Integer.toHexString(addr).toUpperCase());
			return new int[0];
		} else if (count == 1) {
			int size = calcEntityScreenSize(addr);
			result = new int[size + (screenCount - entityIndex) * 2];
			for (int i = 0; i < size; i++) {
				result[(screenCount - entityIndex) * 2 + i] = addr + 1 * i;
			}
		} else {
			result = new int[(screenCount - entityIndex) * 2];
		}
		// Two offsets per entry, from the removed index to the last.
		int offset = resolveEntityScreenAddressPointer(entityIndex), i = 0;
		for (int j = entityIndex; j < screenCount; j++) {
			result[i++] = offset++;
			result[i++] = offset++;
		}
		return result;
	}

	/**
	 * Removes the entity pointer of cell (x, y), shifting later entries down and writing 0xFFFF
	 * after the last; the record is erased only when no other entry shares it.
	 */
	private void removeEntityScreen(int x, int y) {
		int entityIndex = calcEntityIndex(x, y);
		int screenCount = calcScreenCount();
		if (this instanceof BonusLevel) screenCount += 8;
		if (bonusLevel != null) screenCount += bonusLevel.calcScreenCount();

		if (getAddressUpdateLevelEntities() != 0x6F48) return;

		final int[] addresses = getEntityScreenAddresses();
		int addr = resolveEntityScreenAddress(x, y);
		int count = 0;
		for (int i = 0; i < addresses.length; i++) {
			if (addr == addresses[i]) {
				count++;
			}
		}
		if (count == 0) {
			System.err.println("Invalid screen address!: " + Integer.toHexString(addr).toUpperCase());
			return;
		} else if (count == 1) {
			// A shared record stays for the other screens.
			Arrays.fill(rom[0], addr, addr + calcEntityScreenSize(addr), 0xFF);
		}
		// offset2 runs one entry ahead, so each entry takes the next one's value.
		int offset = resolveEntityScreenAddressPointer(entityIndex), offset2 = offset + 2;
		for (int j = entityIndex; j < screenCount - 1; j++) {
			rom[0][offset++] = rom[0][offset2++];
			rom[0][offset++] = rom[0][offset2++];
		}
		// The freed last slot becomes the 0xFFFF terminator that addScreen checks for.
		rom[0][offset++] = 0xFF;
		rom[0][offset++] = 0xFF;
	}

	/**
	 * Reverses the first calcScreenCount entity pointers; with 5 screens it swaps 0 and 4, then 1
	 * and 3.
	 */
	private void invertEntityScreens() {
		if (getAddressUpdateLevelEntities() != 0x6F48) return;

		final int screenCount = calcScreenCount();

		for (int i = 0; i < screenCount - 1 - i; i++) {
			swapEntityScreens(i, screenCount - 1 - i);
		}
	}

	/**
	 * Swaps two 2-byte table entries; records stay in place.
	 */
	private void swapEntityScreens(int index1, int index2) {
		if (getAddressUpdateLevelEntities() != 0x6F48) return;

		int pointer1 = resolveEntityScreenAddressPointer(index1), pointer2 = resolveEntityScreenAddressPointer(index2);
		int tmp = rom[0][pointer1];
		rom[0][pointer1] = rom[0][pointer2];
		rom[0][pointer2] = tmp;
		tmp = rom[0][pointer1 + 1];
		rom[0][pointer1 + 1] = rom[0][pointer2 + 1];
		rom[0][pointer2 + 1] = tmp;
	}

	/**
	 * Size of the entity record at a ROM offset: headers with bit 7 carry 4, 1 or length-prefixed
	 * bytes, then a count byte and 4 bytes per entity; e.g. 0x82, one byte, count 2 gives 1 + 1 +
	 * 1 + 8 = 11; a header with bits outside 0x8F gives 0.
	 */
	private int calcEntityScreenSize(int address) {
		int addr = address;
		int value = rom[0][addr++];
		while ((value & 0x80) != 0) {
			if ((value & ~0x8F) != 0) return 0;
			if ((value & 0x05) != 0) {
				addr += 4;
			} else if ((value & 0x02) != 0) {
				addr += 1;
			} else {
				addr += rom[0][addr] + 1;
			}
			value = rom[0][addr++];
		}
		return (addr + 4 * value) - address;
	}

	/**
	 * One resolved record offset per table entry: the screen count for 0x6F48 levels, else the
	 * highest valid data index + 2, plus bonus screens.
	 */
	private int[] getEntityScreenAddresses() {
		int count = 0;
		if (getAddressUpdateLevelEntities() == 0x6F48) {
			count = calcScreenCount();
		} else {
			count = findMaxValidEntityDataIndex() + 2;
		}
		if (bonusLevel != null) count += bonusLevel.calcScreenCount();
		// Level 0x10 takes the entry count from byte 0x17E2 (low 7 bits) + 2 instead.
		if (level == 0x10) count = (rom[0][0x17e2] & 0x7F) + 2;
		int[] result = new int[count];
		for (int i = 0; i < result.length; i++) {
			result[i] = resolveEntityScreenAddress(i);
		}
		return result;
	}

	/**
	 * Releases every screen record and pointer table entry of the level by writing 0xFF; moveTo
	 * calls it after decompressLayout has read the records.
	 */
	public void clearLayout() {
		Set<Integer> addresses = new HashSet<Integer>();
		int[] pointers = getScreenPointers();
		for (int i = 0; i < pointers.length; i++) {
			int addr = READ_WORD(pointers[i]);
			if (addr < 0x8000 || addr >= 0xC000) continue;

			addresses.add(addr);
			int size = getScreenSize(addr);
			// A single byte between this record and the next cell's record is released too.
			if (i + 1 < pointers.length && READ_WORD(pointers[i + 1]) == addr + size + 1) {
				size += 1;
			}
			Arrays.fill(rom[0], RESOLVE_ADDRESS(addr), RESOLVE_ADDRESS(addr) + size, 0xFF);
			// Every later pointer to the same record is cleared, so a shared record reads as
			// 0xFFFF afterwards and isn't filled twice.
			for (int j = i; j < pointers.length; j++) {
				if (READ_WORD(pointers[j]) == addr) {
					rom[0][RESOLVE_ADDRESS(pointers[j])] = 0xFF;
					rom[0][RESOLVE_ADDRESS(pointers[j]) + 1] = 0xFF;
				}
			}
		}

		// Walks the first-level pointers while they stay in the window and clears strip entries
		// that pointed to released records.
		for (int i = getLayoutPointer(); READ_WORD(i) >= 0x8000 && READ_WORD(i) < 0xC000; i += 2) {
			boolean free = true;
			for (int j = 0; j < pointers.length * 2; j++) {
				int addr = READ_WORD(i) + j * 2;
				if (addresses.contains(READ_WORD(addr))) {
					rom[0][RESOLVE_ADDRESS(addr)] = 0xFF;
					rom[0][RESOLVE_ADDRESS(addr) + 1] = 0xFF;
				} else if (READ_WORD(addr) != 0xFFFF) {
					// A run of 0x0000 words ends the strip; the run and one following zero byte
					// are released.
					if (READ_WORD(addr) == 0x0000) {
						while (READ_WORD(addr) == 0x0000) {
							rom[0][RESOLVE_ADDRESS(addr)] = 0xFF;
							rom[0][RESOLVE_ADDRESS(addr) + 1] = 0xFF;
							addr += 2;
						}
						if (READ_BYTE(addr) == 0) {
							rom[0][RESOLVE_ADDRESS(addr)] = 0xFF;
						}
						break;
					} else {
						// An in-window entry to a record not released keeps the strip and its
						// first-level pointer in use.
						free = false;
						if (READ_WORD(addr) >= 0x8000 && READ_WORD(addr) < 0xC000) {
							continue;
						} else {
							break;
						}
					}
				}
			}
			// A strip with nothing left in use releases its first-level pointer as well.
			if (free) {
				rom[0][RESOLVE_ADDRESS(i)] = 0xFF;
				rom[0][RESOLVE_ADDRESS(i) + 1] = 0xFF;
			}
		}
	}

	/**
	 * Finds a free block for the whole level anywhere in ROM and moves it there.
	 */
	public boolean relocate() {
		int addr = KiddEd.findFreeBlock(calcRequiredSize());
		if (addr < 0) return false;

		return moveTo(addr);
	}

	/**
	 * Rewrites the level as uncompressed records in one block at toAddr: pointer tables, records,
	 * then entity data at the block's end.
	 */
	public boolean moveTo(int toAddr) {
		int requiredSize = calcRequiredSize();
		// The block must fit in one 16 KB bank: at bank offset 0x3F00 with 0x200 bytes, 0x3F00 +
		// 0x200 = 0x4100 is refused.
		if (requiredSize <= 0 || (toAddr & 0x3FFF) + requiredSize >= 0x4000) return false;

		for (int i = 0; i < requiredSize; i++) {
			if (rom[0][toAddr + i] != 0xFF) {
				System.err.println("moveTo: " + Integer.toHexString(toAddr + i) + " isn't free: " + Integer.toHexString(rom[0][toAddr + i]));
				return false;
			}
		}

		// Decoding must precede clearLayout, which overwrites the records with 0xFF.
		int[][] data = decompressLayout();
		clearLayout();
		int[] layout = data[0];
		int[] pointers = data[1];

		// Window address of toAddr, as stored in the descriptor.
		int layoutPointer = 0x8000 | (toAddr & 0x3FFF);
		int layoutAddr = toAddr + calcPointersSize();
		// The bonus pointers are written after the table area, and the bonus records after this
		// level's records.
		if (bonusLevel != null) {
			final int[][] data2 = bonusLevel.decompressLayout();
			bonusLevel.clearLayout();
			int[] layout2 = data2[0];
			int[] pointers2 = data2[1];
			for (int i = 0; i < pointers2.length; i++) {
				pointers2[i] += (layout.length + pointers2.length * 2) + (layoutAddr & 0x3FFF);
			}
			for (int i = 0; i < pointers2.length; i++) {
				rom[0][layoutAddr++] = pointers2[i] & 0xFF;
				rom[0][layoutAddr++] = pointers2[i] >> 8;
			}
			System.arraycopy(layout2, 0, rom[0], layoutAddr + layout.length, layout2.length);
		}
		// decompressLayout pointers are offsets in its buffer (0x8000 | offset), so adding the
		// bank offset of the copy gives final addresses.
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] += layoutAddr & 0x3FFF;
		}
		System.arraycopy(layout, 0, rom[0], layoutAddr, layout.length);

		setLayoutPointer(layoutPointer);
		setBank(toAddr / 0x4000);
		fixPointers(pointers);

		// Entity data takes the last calcEntityDataSize bytes of the block.
		moveEntityData(toAddr + requiredSize - calcEntityDataSize());

		return true;
	}

	/**
	 * Packs the entity pointer table (2 bytes per entry) at toAddr followed by each record in
	 * turn, then releases the old ones and points the level at the new table.
	 */
	protected boolean moveEntityData(int toAddr) {
		int screenCount = 0;
		if (getAddressUpdateLevelEntities() == 0x6F48) {
			screenCount = calcScreenCount();
		} else {
			screenCount = findMaxValidEntityDataIndex() + 2;
		}
		if (bonusLevel != null) screenCount += bonusLevel.calcScreenCount();
		if (level == 0x10) screenCount = (rom[0][0x17e2] & 0x7F) + 2;
		// Records start right after the table; a record shared by several entries is copied once
		// per entry.
		int entityDataAddress = toAddr + screenCount * 2;
		int size;
		for (int i = 0; i < screenCount; i++) {
			int addr = resolveEntityScreenAddress(i);
			size = calcEntityScreenSize(addr);
			for (int j = 0; j < size; j++) {
				if (rom[0][entityDataAddress + j] != 0xFF) {
					System.err.println("moveEntityData: " + Integer.toHexString(entityDataAddress + j) + " isn't free: " + Integer.toHexString(rom[0][entityDataAddress + j]));
					return false;
				}
			}
			System.arraycopy(rom[0], addr, rom[0], entityDataAddress, size);
			rom[0][toAddr + 2 * i] = entityDataAddress & 0xFF;
			rom[0][toAddr + 2 * i + 1] = (0x80 | (entityDataAddress >> 8 & 0x3F));
			entityDataAddress += size;
		}
		// The old table is still active here, since setEntityDataAddress comes later, so these
		// lookups find the old records to release.
		for (int i = 0; i < screenCount; i++) {
			int addr = resolveEntityScreenAddress(i);
			size = calcEntityScreenSize(addr);
			if (size > 0) Arrays.fill(rom[0], addr, addr + size, 0xFF);
		}
		Arrays.fill(rom[0], KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()), KiddEd.RESOLVE_ADDRESS(getEntityDataAddress(), getEntitiesBank()) + screenCount * 2, 0xFF);
		// Stored as a window address; entitiesBank follows the block's bank.
		setEntityDataAddress(0x8000 | (toAddr & 0x3FFF));
		entitiesBank = (toAddr / 0x4000);

		return KiddEd.moveEntityData(level);
	}

	/**
	 * Moves entity data into free space in the level's own bank; returns false only when no block
	 * was found.
	 */
	public boolean relocateEntityData() {
		int addr = KiddEd.findFreeBlock(calcEntityDataSize(), getBank());
		if (addr < 0) return false;

		moveEntityData(addr);
		return true;
	}

	/**
	 * Writes a new position for slot index while dragging; pairs with startMovingEntity, which
	 * raised the Change for these same two bytes.
	 */
	public void setEntityPosition(int index, int y, int x) {
		if (entityData[index * 32] == 1) {
			if (rom[0][getAddressStartPositionHpos()] != (x & 0xFF) || rom[0][getAddressStartPositionVpos()] != (y & 0xFF)) {
				rom[0][getAddressStartPositionHpos()] = x & 0xFF;
				rom[0][getAddressStartPositionVpos()] = y & 0xFF;
				fireChangeOccurred(index);
			}
		} else {
			if (entitySources[index] > 0) {
				if (rom[0][entitySources[index] + 1] != (y & 0xFF) || rom[0][entitySources[index] + 2] != (x & 0xFF)) {
					rom[0][entitySources[index] + 1] = y & 0xFF;
					rom[0][entitySources[index] + 2] = x & 0xFF;
					fireChangeOccurred(index);
				}
			}
		}
	}

	/**
	 * Raises the Change for the 2 position bytes setEntityPosition later writes: the start
	 * position for the player slot (type 1), or bytes +1 and +2 of the entity's source.
	 */
	public void startMovingEntity(int index) {
		if (entityData[index * 32] == 1) {
			fireChangeOccurring(new Change(this, rom[0], getAddressStartPositionHpos(), 2, index));
		} else {
			if (entitySources[index] > 0) {
				fireChangeOccurring(new Change(this, rom[0], entitySources[index] + 1, 2, index));
			}
		}
	}

	/**
	 * ROM offset of table entry index in the entity bank.
	 */
	private int resolveEntityScreenAddressPointer(int index) {
		return KiddEd.RESOLVE_ADDRESS(getEntityDataAddress() + index * 2, getEntitiesBank());
	}

	private int resolveEntityScreenAddressPointer(int x, int y) {
		return resolveEntityScreenAddressPointer(calcEntityIndex(x, y));
	}

	/**
	 * Follows the table entry to the record's ROM offset in the entity bank.
	 */
	private int resolveEntityScreenAddress(int index) {
		return KiddEd.RESOLVE_ADDRESS(KiddEd.READ_WORD(getEntityDataAddress() + index * 2, getEntitiesBank()), getEntitiesBank());
	}

	private int resolveEntityScreenAddress(int x, int y) {
		return resolveEntityScreenAddress(calcEntityIndex(x, y));
	}

	/**
	 * e.g. max vertical 0, start row 0, max horizontal 3, start column 1: cell (2, 0) gives 0 + 0
	 * + 2 - 1 = 1.
	 */
	private int calcEntityDataIndex(int x, int y) {
		return getMaxVerticalScreenNumber() +
				   (y - getStartVerticalScreenNumber()) * getMaxHorizontalScreenNumber() + x -
				   getStartHorizontalScreenNumber();
	}

	/**
	 * Start numbers are stored one higher than the cell: start column 2 and start row 0 mark cell
	 * (1, 0); mode 0x81 also lowers the row by one.
	 */
	private boolean isStartScreen(int x, int y) {
		// Check Y
		if (getScrollability() == 0x81) {
			if (y != getStartVerticalScreenNumber() - 1) return false;
		} else if (y != getStartVerticalScreenNumber()) return false;

		// Check X
		if (x == getStartHorizontalScreenNumber() - 1) return true;

		return false;
	}

	/**
	 * 0x6F48 levels index by screen number without bit 7; others by data index + 1.
	 */
	public int calcEntityIndex(int x, int y) {
		if (getAddressUpdateLevelEntities() == 0x6F48) {
			return calcScreenNumber(x, y) & 0x7F;
		} else {
			return calcEntityDataIndex(x, y) + 1;
		}
	}

	/**
	 * Base x + y; mode 0x81 with x > 0 adds max vertical, so cell (2, 0) with max vertical 3 gives
	 * 5, and 0x85 when not the start screen.
	 */
	protected int calcScreenNumber(int x, int y) {
		int sn = x + y;
		if (level == 0x10 && y > getMaxVerticalScreenNumber()) {
			sn = rom[0][0x17e2];
		}
		if (getScrollability() == 0x81 && x > 0) {
			sn += getMaxVerticalScreenNumber();
		}
		if ((getScrollability() & 0x40) != 0 && y > 0) {
			sn += getMaxHorizontalScreenNumber();
		}
		if ((getScrollability() & 0x20) != 0 && y > 0) {
			sn = getMaxHorizontalScreenNumber() + 1 + x;
		}
		if (!isStartScreen(x, y)) sn |= 0x80;
		return sn;
	}

	/**
	 * Size of the pointer tables for the current mode and dimensions.
	 */
	protected int calcPointersSize() {
		return calcPointersSize(getScrollability(), getMaxHorizontalScreenNumber() + 1, getMaxVerticalScreenNumber() + 1);
	}

	/**
	 * Formulas match what fixPointers writes; e.g. mode 0x81 needs two first-level words, a row
	 * strip of width entries and a column strip of height entries: (w + h) * 2 + 4.
	 */
	protected int calcPointersSize(int scrollability, int width, int height) {
		if (scrollability == 0x80) {
			int maxX = 0, maxY = 1;
			for (int x = 0; x < getValidScreens().length; x++) {
				for (int y = 0; y < getValidScreens()[x].length; y++) {
					if (!isValidScreen(y, x)) continue;

					if (x + 1 > maxX) maxX = x + 1;
					if (y + 1 > maxY) maxY = y + 1;
				}
			}
			// Mode 0x80 keeps a column-major and a row-major strip for each cell plus both
			// first-level tables.
			return maxX * maxY * 2 * 2 + (maxX + maxY) * 2;
		} else if (scrollability == 0x81) {
			return (width + height) * 2 + 4;
		} else if ((scrollability & 0x40) != 0) {
			return (width + 4) * 2 + (height + 4) * 2;
		} else if ((scrollability & 0x20) != 0) {
			return (width + 2) * 2 + (height + 1) * 2;
		} else {
			return calcScreenCount(scrollability, width, height) * 2 + 2;
		}
	}

	/**
	 * Moves a record from window address fromAddr to ROM offset toAddr and repoints all entries;
	 * destination bytes must be 0xFF unless they overlap the source.
	 */
	private boolean moveScreenLayout(int fromAddr, int toAddr) {
		int size = getScreenSize(fromAddr);
		for (int i = 0; i < size; i++) {
			if (rom[0][toAddr + i] != 0xFF && (toAddr + i < RESOLVE_ADDRESS(fromAddr) || toAddr + i >= RESOLVE_ADDRESS(fromAddr) + size)) {
				System.err.println("moveScreenLayout: " + Integer.toHexString(toAddr + i) + " isn't free: " + Integer.toHexString(rom[0][toAddr + i]));
				return false;
			}
		}
		int screenLayout[] = new int[size];
		System.arraycopy(rom[0], RESOLVE_ADDRESS(fromAddr), screenLayout, 0, screenLayout.length);
		// The old bytes are set to 0, not 0xFF, so they aren't taken as free space afterwards.
		Arrays.fill(rom[0], RESOLVE_ADDRESS(fromAddr), RESOLVE_ADDRESS(fromAddr) + size, 0);
		System.arraycopy(screenLayout, 0, rom[0], toAddr, screenLayout.length);
		int[] addresses = getScreenPointers();
		// The new pointer is the window address: low byte, then 0x80 | bits 8–13.
		for (int i = 0; i < addresses.length; i++) {
			if (READ_WORD(addresses[i]) == fromAddr) {
				rom[0][RESOLVE_ADDRESS(addresses[i])] = toAddr & 0xFF;
				rom[0][RESOLVE_ADDRESS(addresses[i] + 1)] = 0x80 | (toAddr >> 8 & 0x3F);
			}
		}
		return true;
	}

	/**
	 * Rebuilds the pointer tables at the layout pointer from a list of record addresses in
	 * getScreenPointers order, moving records that lie in the table area first and setting the
	 * second layout pointer.
	 */
	private void fixPointers(int[] addresses) {
		int i = 0, j = 0;
		int width = getMaxHorizontalScreenNumber() + 1, height = getMaxVerticalScreenNumber() + 1;
		int pointerTableAddress = getLayoutPointer() & 0x3FFF;

		// Mode 0x04 keeps its width in the start column byte; level 0x10 stores all screens in one
		// column.
		if ((getScrollability() & 0x04) != 0) width = getStartHorizontalScreenNumber();
		if (level == 0x10) {
			height *= width;
			width = 1;
		}

		int space = calcPointersSize(getScrollability(), width, height);

		// When the table would end in 0x8AE3–0x8AE8 and the bonus level is compressed, the bonus
		// level must be moved first or the rebuild stops.
		if (getLayoutPointer() + space > 0x8AE2 && getLayoutPointer() + space <= 0x8AE8 && KiddEd.isBonusLevelCompressed() && !KiddEd.relocateBonusLevel()) {
			System.err.println("fixPointers failed because Bonus Level couldn't be relocated");
			return;
		}

		if (bonusLevel != null && !isCompressed()) {
			space += bonusLevel.calcScreenCount() * 2;
		}

		int data[] = new int[space];
		int pointer2;
		int layoutPointer;

		// Records inside the table area would be overwritten, so each is moved to free space and
		// the list updated.
		for (int oldAddr : addresses) {
			if (oldAddr < getLayoutPointer() || oldAddr >= getLayoutPointer() + space) continue;

			int size = getScreenSize(oldAddr);
			int newAddr = KiddEd.findFreeBlock(size, getBank());
			if (newAddr < 0) {
				System.err.println("fixPointers failed because a screen couldn't be relocated");
				return;
			}
			if (moveScreenLayout(oldAddr, newAddr)) {
				for (int k = 0; k < addresses.length; k++) {
					if (addresses[k] == oldAddr) {
						addresses[k] = newAddr;
					}
				}
			} else {
				System.err.println("fixPointers failed because a screen couldn't be relocated");
				return;
			}
		}

		// Mode 0x80: column pointers at 0, row pointers after them, column strips from (maxX +
		// maxY) * 2, then row strips copied from the column strips.
		if (getScrollability() == 0x80) {
			int maxX = 0, maxY = 1;
			for (int x = 0; x < getValidScreens().length; x++) {
				for (int y = maxY - 1; y < getValidScreens()[x].length; y++) {
					if (!isValidScreen(y, x)) continue;

					if (x + 1 > maxX) maxX = x + 1;
					if (y + 1 > maxY) maxY = y + 1;
				}
			}
			pointer2 = maxX * 2;
			int pointer3 = (maxY + maxX) * 2;
			layoutPointer = 0x8000 | pointer2 + pointerTableAddress;

			for (int x = 0; x < maxX; x++) {
				// First level pointers point to second level, i.e. strips
				data[j++] = (pointer3 + pointerTableAddress & 0xFF);
				data[j++] = (0x80 | ((pointer3 + pointerTableAddress & 0x3FFF) >> 8));

				for (int y = 0; y < maxY; y++) {
					// Second level pointers point to individual screens
					int screenAddress = addresses[i];
					data[pointer3++] = (screenAddress & 0xFF);
					data[pointer3++] = (0x80 | ((screenAddress & 0x3FFF) >> 8));

					// An invalid cell still gets an entry, the next valid record's address, since
					// i only advances on valid cells.
					if (!isValidScreen(y, x)) continue;

					i++;
				}
			}

			// Each row strip entry reads column x's strip at entry y.
			for (int y = 0; y < maxY; y++) {
				// First level pointers point to second level, i.e. strips
				data[pointer2++] = (pointer3 + pointerTableAddress & 0xFF);
				data[pointer2++] = (0x80 | ((pointer3 + pointerTableAddress & 0x3FFF) >> 8));

				for (int x = 0; x < maxX; x++) {
					// Second level pointers point to individual screens
					final int target = ((data[x * 2] | data[x * 2 + 1] << 8) + 2 * y & 0x3fff) - pointerTableAddress;
					data[pointer3++] = data[target];
					data[pointer3++] = (0x80 | data[target + 1]);
				}
			}
		} else if ((getScrollability() & 0x01) != 0) {
			// Column modes: with 0x81, width 3 and height 2 the list is [c0r0, c0r1, c1, c2]; the
			// row strip gets c0r0, c1, c2, the column strip a copy of c0r0 then c0r1.
			pointer2 = 2;
			if ((getScrollability() & 0x80) != 0) pointer2 += 2;
			layoutPointer = 0x8000 | j + pointerTableAddress;

			data[j++] = (pointer2 + pointerTableAddress & 0xFF);
			data[j++] = (0x80 | ((pointer2 + pointerTableAddress & 0x3FFF) >> 8));

			if ((getScrollability() & 0x80) != 0) {
				for (int x = 0; x < width; x++) {
					// Entry 0 of the list is the corner; columns 1 onward are at the end of the
					// list, after the column-0 screens.
					int screenAddress = addresses[(x > 0 ? height + x - 1 : i++)];
					data[pointer2++] = (screenAddress & 0xFF);
					data[pointer2++] = (0x80 | ((screenAddress & 0x3FFF) >> 8));
				}

				layoutPointer = 0x8000 | j + pointerTableAddress;
				data[j++] = (pointer2 + pointerTableAddress & 0xFF);
				data[j++] = (0x80 | ((pointer2 + pointerTableAddress & 0x3FFF) >> 8));

				// The column strip starts with the corner copied from the row strip's first entry
				// at bytes 4–5.
				data[pointer2++] = data[4];
				data[pointer2++] = data[5];
			}

			for (int y = 0; y < height; y++) {
				if ((getScrollability() & 0x80) != 0 && y == 0) continue;
				int screenAddress = addresses[i++];
				data[pointer2++] = (screenAddress & 0xFF);
				data[pointer2++] = (0x80 | ((screenAddress & 0x3FFF) >> 8));
			}
		} else {
			// Row modes: row pointers first, then strips; e.g. 0x08 with 3 columns and 1 row gives
			// one pointer to offset 2 and entries at 2, 4, 6.
			pointer2 = height * 2;
			if ((getScrollability() & 0x40) != 0) {
				pointer2 += 8;
			} else if ((getScrollability() & 0x20) != 0) {
				pointer2 += 2;
			}
			layoutPointer = 0x8000 | j + pointerTableAddress;

			for (int y = 0; y < height; y++) {
				data[j++] = (pointer2 + pointerTableAddress & 0xFF);
				data[j++] = (0x80 | ((pointer2 + pointerTableAddress & 0x3FFF) >> 8));
				int amount = width;
				// Bit 6 rows after the first get four extra first-level words aimed 2 bytes
				// before, at, and 2 and 4 bytes after their strip, and hold 4 screens.
				if ((getScrollability() & 0x40) != 0 && y > 0) {
					amount = 4;
					layoutPointer = 0x8000 | j + pointerTableAddress;
					data[j++] = (pointer2 + pointerTableAddress - 2 & 0xFF);
					data[j++] = (0x80 | ((pointer2 + pointerTableAddress - 2 & 0x3FFF) >> 8));

					data[j++] = (pointer2 + pointerTableAddress & 0xFF);
					data[j++] = (0x80 | ((pointer2 + pointerTableAddress & 0x3FFF) >> 8));

					data[j++] = (pointer2 + pointerTableAddress + 2 & 0xFF);
					data[j++] = (0x80 | ((pointer2 + pointerTableAddress + 2 & 0x3FFF) >> 8));

					data[j++] = (pointer2 + pointerTableAddress + 4 & 0xFF);
					data[j++] = (0x80 | ((pointer2 + pointerTableAddress + 4 & 0x3FFF) >> 8));
				} else if ((getScrollability() & 0x20) != 0 && y > 0) {
					amount = 2;
					layoutPointer = 0x8000 | j + pointerTableAddress;
					data[j++] = (pointer2 + pointerTableAddress - 2 & 0xFF);
					data[j++] = (0x80 | ((pointer2 + pointerTableAddress - 2 & 0x3FFF) >> 8));
				}
				for (int x = 0; x < amount; x++) {
					int screenAddress = addresses[i++];
					data[pointer2++] = (screenAddress & 0xFF);
					data[pointer2++] = (0x80 | ((screenAddress & 0x3FFF) >> 8));
				}
			}
		}

		setLayoutPointer2(layoutPointer);

		// level index 16 keeps two more copies of the layout pointer
		if (level == 0x10) {
			rom[0][0x1793] = rom[0][0x1790] = getLayoutPointer() & 0xFF;
			rom[0][0x1794] = rom[0][0x1791] = getLayoutPointer() >> 8;
		}

		// Update Bonus Level map
		if (bonusLevel != null && !isCompressed()) {
			// The bonus screens continue the last strip, so its start column is the entry count
			// from the strip start.
			int startHorzScr = (pointer2 - j) / 2;
			for (int x = 0; x < bonusLevel.calcScreenCount() && i < addresses.length; x++) {
				int screenAddress = addresses[i++];
				data[pointer2++] = (screenAddress & 0xFF);
				data[pointer2++] = (0x80 | ((screenAddress & 0x3FFF) >> 8));
			}
			bonusLevel.setMaxHorizontalScreenNumber(startHorzScr + bonusLevel.calcScreenCount() - 1);
			bonusLevel.setStartHorizontalScreenNumber(startHorzScr + 1);

			bonusLevel.setLayoutPointer(getLayoutPointer());
		}

		// Every written pair has bit 7 in its high byte, so the copy stops at the first pair left
		// at 0.
		int length = 0;
		while (length * 2 < data.length && (data[length * 2] != 0 || data[length * 2 + 1] != 0)) {
			length++;
		}
		System.arraycopy(data, 0, rom[0], RESOLVE_ADDRESS(getLayoutPointer()), length * 2);
	}

	/**
	 * Block size moveTo needs: uncompressed records and tables plus entity data.
	 */
	public int calcRequiredSize() {
		return calcDecompressedSize() + calcEntityDataSize();
	}

	/**
	 * 195 bytes per record (1 + 127 + 1 + 65 + 1), the tables, and 195 + 2 per bonus screen.
	 */
	private int calcDecompressedSize() {
		int size = calcScreenCount() * 195 + calcPointersSize();
		if (bonusLevel != null) {
			size += bonusLevel.calcScreenCount() * (195 + 2);
		}
		return size;
	}

	/**
	 * Sum of all records sizes plus 2 bytes per table entry, counted like
	 * getEntityScreenAddresses.
	 */
	private int calcEntityDataSize() {
		int screenCount = 0;
		if (getAddressUpdateLevelEntities() == 0x6F48) {
			screenCount = calcScreenCount();
		} else {
			screenCount = findMaxValidEntityDataIndex() + 2;
		}
		if (bonusLevel != null) screenCount += bonusLevel.calcScreenCount();
		if (level == 0x10) screenCount = (rom[0][0x17e2] & 0x7F) + 2;
		int size = 0;
		for (int i = 0; i < screenCount; i++) {
			size += calcEntityScreenSize(resolveEntityScreenAddress(i)) + 2;
		}
		return size;
	}

	/**
	 * Window address of the pointer entry for cell (x, y), or -1; column modes use the second
	 * table for column 0 and rows other than 0.
	 */
	protected int getScreenPointer(int x, int y) {
		if ((getScrollability() & 0x01) != 0 && (y != 0 || x == 0)) {
			int pointer2 = getLayoutPointer2();
			if (pointer2 < 0x8000 || pointer2 >= 0xC000) return -1;
			pointer2 = READ_WORD(pointer2 + x * 2);
			if (pointer2 < 0x8000 || pointer2 >= 0xC000) return -1;

			return pointer2 + y * 2;
		} else {
			int pointer1 = getLayoutPointer();
			if (pointer1 < 0x8000 || pointer1 >= 0xC000) return -1;
			pointer1 = READ_WORD(pointer1 + y * 2);
			if (pointer1 < 0x8000 || pointer1 >= 0xC000) return -1;

			return pointer1 + x * 2;
		}
	}

	/**
	 * READ_WORD(-1) reads 0, so a cell without a pointer gives 0.
	 */
	protected int getScreenAddress(int x, int y) {
		return READ_WORD(getScreenPointer(x, y));
	}

	/**
	 * getScreenPointers' entries are replaced in place with the words they hold.
	 */
	public int[] getScreenAddresses() {
		int[] addresses = getScreenPointers();
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = READ_WORD(addresses[i]);
		}
		return addresses;
	}

	/**
	 * Order: mode 0x80 by column over valid cells; column modes column 0 top to bottom, then row 0
	 * from column 1; others row by row.
	 */
	protected int[] getScreenPointers() {
		int[] addresses = new int[calcScreenCount()];
		int width = getMaxHorizontalScreenNumber() + 1, height = getMaxVerticalScreenNumber() + 1;

		if ((getScrollability() & 0x04) != 0) width = getStartHorizontalScreenNumber();
		// Mode 0x01 lists all screens down column 0.
		if (getScrollability() == 0x01) {
			height *= width;
			width = 0;
		}

		int i = 0;

		// Calls pass (y, x) because getValidScreens indexes rows first.
		if (getScrollability() == 0x80) {
			for (int x = 0; x < getValidScreens().length; x++) {
				for (int y = 0; y < getValidScreens()[x].length; y++) {
					if (!isValidScreen(y, x)) continue;

					addresses[i++] = getScreenPointer(y, x);
				}
			}
			return addresses;
		}

		// Matches the order fixPointers and decompressLayout use for column modes.
		if ((getScrollability() & 0x01) != 0) {
			for (int y = 0; y < height; y++) {
				addresses[i++] = getScreenPointer(0, y);
			}
			for (int x = 1; x < width; x++) {
				addresses[i++] = getScreenPointer(x, 0);
			}
			return addresses;
		}

		for (int y = 0; y < height; y++) {
			int amount = width;
			if ((getScrollability() & 0x40) != 0 && y > 0) {
				amount = 4;
			} else if ((getScrollability() & 0x20) != 0 && y > 0) {
				amount = 2;
			}
			for (int x = 0; x < amount; x++) {
				addresses[i++] = getScreenPointer(x, y);
			}
		}
		return addresses;
	}

	public int calcScreenCount() {
		return calcScreenCount(getScrollability(), getMaxHorizontalScreenNumber() + 1, getMaxVerticalScreenNumber() + 1);
	}

	/**
	 * e.g. mode 0x48 with max horizontal 2: 3 + 4 = 7 screens; mode 0x81 with 3 columns and 2
	 * rows: 3 + 2 - 1 = 4.
	 */
	protected int calcScreenCount(int scrollability, int width, int height) {
		if ((scrollability & 0x04) != 0) width = getStartHorizontalScreenNumber();
		if (scrollability == 0x80) {
			int counter = 0;
			for (int x = 0; x < getValidScreens().length; x++) {
				for (int y = 0; y < getValidScreens()[x].length; y++) {
					if (!isValidScreen(y, x)) continue;

					counter++;
				}
			}
			return counter;
		} else if (scrollability == 0x81) {
			return width + height - 1;
		} else if ((scrollability & 0x40) != 0) {
			return width + 4;
		} else if ((scrollability & 0x20) != 0) {
			return width + 2;
		} else {
			return width * height;
		}
	}

	/**
	 * Links a bonus level whose screens share this level's pointer tables.
	 */
	public void setBonusLevel(BonusLevel bonusLevel) {
		this.bonusLevel = bonusLevel;
	}

	/**
	 * Only bank 6 levels are tested: a start screen whose record decodes from fewer than 192 bytes
	 * counts as compressed.
	 */
	public boolean isCompressed() {
		if (getBank() != 0x06) return false;
		int x = getStartHorizontalScreenNumber() - 1, y = getStartVerticalScreenNumber();
		if (getScrollability() == 0x81) y--;
		if (getScreenSize(x, y) < 192) return true;
		return false;
	}

	/**
	 *
	 * @return The first sub array holds the decompressed layout, the second holds the screen pointers
	 */
	protected int[][] decompressLayout() {
		// Decodes every screen into 195-byte uncompressed records in getScreenPointers order; each
		// pointer is 0x8000 plus its offset in the buffer, e.g. the second is 0x80C3.
		int width = getMaxHorizontalScreenNumber() + 1, height = getMaxVerticalScreenNumber() + 1;

		if ((getScrollability() & 0x04) != 0) width = getStartHorizontalScreenNumber();
		if (level == 0x10) {
			height *= width;
			width = 1;
		}

		int screenCount = calcScreenCount(getScrollability(), width, height);

		// Each screen takes 195 bytes, matching calcDecompressedSize.
		int size = screenCount * 195;
		int[] data = new int[size];
		int[] pointers = new int[screenCount];

		int i = 0, j = 0;
		if (getScrollability() == 0x80) {
			int maxX = 0, maxY = 1;
			for (int x = 0; x < getValidScreens().length; x++) {
				for (int y = maxY - 1; y < getValidScreens()[x].length; y++) {
					if (!isValidScreen(y, x)) continue;

					if (x + 1 > maxX) maxX = x + 1;
					if (y + 1 > maxY) maxY = y + 1;
				}
			}
			for (int x = 0; x < maxX; x++) {
				for (int y = 0; y < maxY; y++) {
					if (!isValidScreen(y, x)) continue;

					// Record layout matches what addScreen writes.
					pointers[i++] = 0x8000 | (j & 0x3FFF);
					int[] screen = getLayout(y, x);
					data[j++] = 0xFF;
					System.arraycopy(screen, 0, data, j, 0x7F);
					j += 0x7F;
					data[j++] = 0x80 | (65);
					System.arraycopy(screen, 0x7F, data, j, screen.length - 0x7F);
					j += screen.length - 0x7F;
					data[j++] = 0;
				}
			}
		} else if ((getScrollability() & 0x01) != 0) {
			if ((getScrollability() & 0x80) != 0) {
				for (int x = 0; x < width; x++) {
					// Column modes with bit 7 put column 0's row 0 first and columns 1 onward
					// after the column-0 screens.
					int index = (x > 0 ? height + x - 1 : i++);
					pointers[index] = 0x8000 | (j & 0x3FFF);
					int[] screen = getLayout(x, 0);
					data[j++] = 0xFF;
					System.arraycopy(screen, 0, data, j, 0x7F);
					j += 0x7F;
					data[j++] = 0x80 | (65);
					System.arraycopy(screen, 0x7F, data, j, screen.length - 0x7F);
					j += screen.length - 0x7F;
					data[j++] = 0;
				}
			}
			for (int y = 0; y < height; y++) {
				if ((getScrollability() & 0x80) != 0 && y == 0) continue;
				pointers[i++] = 0x8000 | (j & 0x3FFF);
				int[] screen = getLayout(0, y);
				data[j++] = 0xFF;
				System.arraycopy(screen, 0, data, j, 0x7F);
				j += 0x7F;
				data[j++] = 0x80 | (65);
				System.arraycopy(screen, 0x7F, data, j, screen.length - 0x7F);
				j += screen.length - 0x7F;
				data[j++] = 0;
			}
		} else {
			for (int y = 0; y < height; y++) {
				int amount = width;
				if ((getScrollability() & 0x40) != 0 && y > 0) {
					amount = 4;
				} else if ((getScrollability() & 0x20) != 0 && y > 0) {
					amount = 2;
				}
				for (int x = 0; x < amount; x++) {
					pointers[i++] = 0x8000 | (j & 0x3FFF);
					int[] screen = getLayout(x, y);
					data[j++] = 0xFF;
					System.arraycopy(screen, 0, data, j, 0x7F);
					j += 0x7F;
					data[j++] = 0x80 | (65);
					System.arraycopy(screen, 0x7F, data, j, screen.length - 0x7F);
					j += screen.length - 0x7F;
					data[j++] = 0;
				}
			}
		}
		return new int[][] {data, pointers};
	}

	/**
	 * Runs getSAT from the start screen when the bank isn't known yet.
	 */
	private int getEntitiesBank() {
		if (entitiesBank == 0) {
			getSAT(getStartHorizontalScreenNumber(), getStartVerticalScreenNumber(), false);
		}
		if (entitiesBank == 0) {
			System.err.println("entitiesBank = 0");
		}
		return entitiesBank;
	}

	/**
	 * Bit 7 is set on write by setBank and masked off here.
	 */
	public int getBank() {
		return rom[0][address] & 0x7F;
	}

	/**
	 * Little-endian word at descriptor +1.
	 */
	public int getLayoutPointer() {
		return rom[0][address + 1] | (rom[0][address + 2] << 8);
	}

	/**
	 * Little-endian word at descriptor +3.
	 */
	public int getLayoutPointer2() {
		return rom[0][address + 3] | (rom[0][address + 4] << 8);
	}

	public int getStartHorizontalScreenNumber() {
		return rom[0][address + 5];
	}

	public int getStartVerticalScreenNumber() {
		return rom[0][address + 6];
	}

	public int getMaxHorizontalScreenNumber() {
		return rom[0][address + 7];
	}

	public int getMaxVerticalScreenNumber() {
		return rom[0][address + 8];
	}

	public int getScrollability() {
		return rom[0][address + 9];
	}

	public int getMetaTilesetPointer() {
		return (rom[0][address + 11] << 8) | rom[0][address + 10];
	}

	/**
	 * Per-level 3-byte entries at 0x0D70: horizontal position, then a little-endian address word.
	 */
	public int getShopEntranceHpos() {
		return rom[0][0x0D70 + level * 3];
	}

	/**
	 * Offset from 0xC800, the same base used by the hidden-tile and name table formulas.
	 */
	public int getShopEntranceNameTablePos() {
		return (rom[0][0x0D70 + level * 3 + 2] << 8 | rom[0][0x0D70 + level * 3 + 1]) - 0xC800;
	}

	public int getUpdateColorsCodeAddress() {
		return rom[0][0x0d2c + level * 2 + 1] << 8 | rom[0][0x0d2c + level * 2];
	}

	public int getUpdateLevelTilesCodeAddress() {
		return rom[0][0x156d + level * 2 + 1] << 8 | rom[0][0x156d + level * 2];
	}

	public int getShopDataAddress() {
		return rom[0][0x1fab + level * 2 + 1] << 8 | rom[0][0x1fab + level * 2];
	}

	public int getSoundControlValue() {
		return rom[0][0x0dc5 + level];
	}

	/**
	 * Word at 0x0D4E + level * 2 read in bank 2; 0x6F48 selects one entity pointer per screen.
	 */
	private final int getAddressUpdateLevelEntities() {
		return KiddEd.READ_WORD(0x0d4e + level * 2, 2);
	}

	protected int getAddressStartVehicle() {
		return 0x0e1f + level;
	}

	protected int getAddressStartPositionHpos() {
		return 0x0da3 + level * 2;
	}

	protected int getAddressStartPositionVpos() {
		return 0x0da3 + level * 2 + 1;
	}

	/**
	 * Per-level entity table address at 0xB505 + level * 2, read in bank 2.
	 */
	private final int getEntityDataAddress() {
		return KiddEd.READ_WORD(0xb505 + level * 2, 2);
	}

	private void setEntityDataAddress(int addr) {
		rom[0][0xb505 + level * 2] = addr & 0xFF;
		rom[0][0xb505 + level * 2 + 1] = addr >> 8;
	}

	/**
	 * Needs hpos >= 24 and rounds it down to 8: vpos 16, hpos 40 gives 0xC800 + 2 * 64 + (5 - 2) *
	 * 2 = 0xC886; no Change is raised.
	 */
	public void setShopEntrancePos(int vpos, int hpos) {
		if (hpos >= 24) {
			int addr = 0x0D70 + level * 3;
			int data = 0xC800 + ((vpos / 8) * 64 + (hpos / 8 - 2) * 2);
			if (rom[0][addr] != (hpos & 0xF8) || rom[0][addr + 1] != (data & 0xFF) || rom[0][addr + 2] != data >> 8) {
				rom[0][addr] = hpos & 0xF8;
				rom[0][addr + 1] = data & 0xFF;
				rom[0][addr + 2] = data >> 8;
			}
		}
	}

	/**
	 * Same table as the shop entrance, without the column shift, minimum or rounding; no Change is
	 * raised.
	 */
	public void setJarEntrancePos(int vpos, int hpos) {
		int addr = 0x0D70 + level * 3;
		int data = 0xC800 + ((vpos / 8) * 64 + (hpos / 8) * 2);
		if (rom[0][addr] != (hpos & 0xFF) || rom[0][addr + 1] != (data & 0xFF) || rom[0][addr + 2] != data >> 8) {
			rom[0][addr] = hpos & 0xFF;
			rom[0][addr + 1] = data & 0xFF;
			rom[0][addr + 2] = data >> 8;
		}
	}

	/**
	 * Change type -4 marks per-level settings edits.
	 */
	public void setUpdateColorsCodeAddress(int pc) {
		int addr = 0x0d2c + level * 2;
		if (rom[0][addr] != (pc & 0xFF) || rom[0][addr + 1] != pc >> 8) {
			fireChangeOccurring(new Change(this, rom[0], addr, 2, -4));
			rom[0][addr] = pc & 0xFF;
			rom[0][addr + 1] = pc >> 8;
			fireChangeOccurred(-4);
		}
	}

	public void setUpdateLevelTilesCodeAddress(int pc) {
		int addr = 0x156d + level * 2;
		if (rom[0][addr] != (pc & 0xFF) || rom[0][addr + 1] != pc >> 8) {
			fireChangeOccurring(new Change(this, rom[0], addr, 2, -4));
			rom[0][addr] = pc & 0xFF;
			rom[0][addr + 1] = pc >> 8;
			fireChangeOccurred(-4);
		}
	}

	/**
	 * The second word lies 34 bytes (17 words) before the first.
	 */
	public void setShopDataAddresses(int pc1, int pc2) {
		int addr = 0x1fab + level * 2;
		if (rom[0][addr] != (pc1 & 0xFF) || rom[0][addr + 1] != pc1 >> 8 || rom[0][addr - 34] != (pc2 & 0xFF) || rom[0][addr - 34 + 1] != pc2 >> 8) {
			fireChangeOccurring(new Change(this, rom[0], new int[] {addr, addr + 1, addr - 34, addr - 34 + 1}, -4));
			rom[0][addr] = pc1 & 0xFF;
			rom[0][addr + 1] = pc1 >> 8;
			rom[0][addr - 34] = pc2 & 0xFF;
			rom[0][addr - 34 + 1] = pc2 >> 8;
			fireChangeOccurred(-4);
		}
	}

	/**
	 * Stored with bit 7 set, and getSoundControlValue returns the byte with that bit.
	 */
	public void setSoundControlValue(int soundControl) {
		if (rom[0][0x0dc5 + level] != (0x80 | soundControl)) {
			fireChangeOccurring(new Change(this, rom[0], 0x0dc5 + level, 1, -4));
			rom[0][0x0dc5 + level] = 0x80 | soundControl;
			fireChangeOccurred(-4);
		}
	}

	/**
	 * Descriptor setters write without events; callers raise the Change around them.
	 */
	protected void setBank(int bank) {
		rom[0][address] = (0x80 | bank);
	}

	protected void setLayoutPointer(int pointer) {
		rom[0][address + 1] = pointer & 0xFF;
		rom[0][address + 2] = pointer >> 8;
	}

	protected void setLayoutPointer2(int pointer) {
		rom[0][address + 3] = pointer & 0xFF;
		rom[0][address + 4] = pointer >> 8;
	}

	protected void setStartHorizontalScreenNumber(int x) {
		rom[0][address + 5] = x;
	}

	protected void setStartVerticalScreenNumber(int y) {
		rom[0][address + 6] = y;
	}

	protected void setMaxHorizontalScreenNumber(int x) {
		rom[0][address + 7] = x;
	}

	protected void setMaxVerticalScreenNumber(int y) {
		rom[0][address + 8] = y;
	}

	protected void setScrollability(int scrollability) {
		rom[0][address + 9] = scrollability;
	}

	public void setMetaTilesetPointer(int pointer) {
		if (rom[0][address + 11] != pointer >> 8 || rom[0][address + 10] != (pointer & 0xFF)) {
			fireChangeOccurring(new Change(this, rom[0], address + 10, 2, -1));
			rom[0][address + 10] = pointer & 0xFF;
			rom[0][address + 11] = pointer >> 8;
			fireChangeOccurred(-1);
		}
	}

	/**
	 * Maps a 0x8000–0xBFFF window address to a ROM offset in this level's bank.
	 */
	protected final int RESOLVE_ADDRESS(int address) {
		return KiddEd.RESOLVE_ADDRESS(address, getBank());
	}

	/**
	 * Addresses at or below 0, past the ROM or at 0xC000 and above read as 0, so a bad pointer
	 * gives word 0x0000.
	 */
	private final int READ_BYTE(int address) {
		if (address > 0 && address < rom[0].length && address < 0xC000) {
			return rom[0][RESOLVE_ADDRESS(address)];
		}
		return 0;
	}

	protected final int READ_WORD(int address) {
		return READ_BYTE(address) | (READ_BYTE(address + 1) << 8);
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeLevel");
	}

	/**
	 * Sent before a write so listeners can take the affected bytes as they are.
	 */
	@Override
	public final void fireChangeOccurring(Change change) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurring(change);
		}
	}

	/**
	 * Iterates a copy, so listeners may add or remove themselves during the call; types seen here
	 * are -1 structure, -3 mode change, -4 settings, and nonnegative entity or tile indices.
	 */
	@Override
	public final void fireChangeOccurred(int type) {
		for (ChangeListener listener : new LinkedList<ChangeListener>(listeners)) {
			listener.changeOccurred(type);
		}
	}

	/**
	 * A listener already present is ignored; new ones go to the front.
	 */
	@Override
	public final void addChangeListener(ChangeListener listener) {
		if (!listeners.contains(listener)) listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Debug text of the descriptor fields in hex and decimal.
	 */
	@Override
	public String toString() {
		return "Address: " + Integer.toHexString(address).toUpperCase() + "\n"
					   + "Bank: " + Integer.toHexString(getBank()).toUpperCase() + "\n"
					   + "Layout Pointer: " + Integer.toHexString(getLayoutPointer()).toUpperCase() + "\n"
					   + "Layout Pointer2: " + Integer.toHexString(getLayoutPointer2()).toUpperCase() + "\n"
					   + "Start Horizontal Screen Number: " + getStartHorizontalScreenNumber() + "\n"
					   + "Start Vertical Screen Number: " + getStartVerticalScreenNumber() + "\n"
					   + "Max Horizontal Screen Number: " + getMaxHorizontalScreenNumber() + "\n"
					   + "Max Vertical Screen Number: " + getMaxVerticalScreenNumber() + "\n"
					   + "Scrollability: " + Integer.toHexString(getScrollability()).toUpperCase() + "\n"
					   + "Metatiles: " + Integer.toHexString(getMetaTilesetPointer()).toUpperCase();
	}
}
