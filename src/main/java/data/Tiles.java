/*
 * Edits and renders a block of bitplane tile graphics kept in rom[0], where a tile starts at
 * source + tile * 8 * bpp and each of its 8 rows takes bpp bytes, one per plane. Each editing
 * method works on a single tile or on a map grid of tile indices in which negative entries are
 * gaps. It fires changeOccurring with a Change covering the bytes it will touch, rewrites them,
 * then fires changeOccurred. Reading goes through getVRAM, which either runs Z80 code at address
 * against a TMS9918A or copies three bytes out of every four. getVRAM also sets end, which getSize
 * depends on.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class Tiles implements Changable {

	/**
	 * Only rom[0] is read or written here; each element must hold a byte value 0..255, because
	 * flips index MIRRORED_BITS with it.
	 */
	protected final int[][] rom;
	protected final int address, destination, length, color, bpp;
	protected final boolean sprite;
	/**
	 * source changes only in moveTo; end is the last ROM byte consumed and is set only by getVRAM.
	 */
	protected int source, end;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<>();
	
	/**
	 * Holds the bit-reversed value of each byte, used to mirror a pixel row horizontally.
	 */
	protected static final int[] MIRRORED_BITS = new int[256];
	
	static {
		for (int i = 0; i < MIRRORED_BITS.length; i++) {
			int j = i, k = 8;
			while (j > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= j & 1;
				j >>= 1;
				k--;
			}
			// Left-aligns the reversed bits when the byte had leading zeros, e.g. 6 (00000110)
			// reverses to 3 with k = 5, and 3 << 5 = 96 (01100000).
			MIRRORED_BITS[i] <<= k;
		}
	}
	
	public Tiles(int[][] rom, int address, int source, int destination, int length, boolean sprite) {
		this(rom, address, source, destination, length, 0, sprite);
	}
	
	public Tiles(int[][] rom, int address, int source, int destination, int length, int color, boolean sprite) {
		// Default bpp: 1 when a colour is given, 4 for a positive address, else the 3 that getVRAM
		// copies.
		this(rom, address, source, destination, length, color, color > 0 ? 1 : address > 0 ? 4 : 3, sprite);
	}
	
	public Tiles(int[][] rom, int address, int source, int destination, int length, int color, int bpp, boolean sprite) {
		this.rom = rom;
		this.address = address;
		this.source = source;
		this.destination = destination;
		this.length = length;
		this.color = color;
		this.bpp = bpp;
		this.sprite = sprite;
	}
	
	/**
	 * Lists every byte address of each non-gap tile in map order, so the Change can hold exactly
	 * the bytes a map edit touches; a repeated tile index is listed again.
	 */
	private int[] getAddresses(int[][] map) {
		int count = 0;
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					count++;
				}
			}
		}
		int[] addresses = new int[count * 8 * bpp];
		int i = 0;
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					for (int z = 0; z < 8 * bpp; z++) {
						addresses[i++] = source + map[y][x] * 8 * bpp + z;
					}
				}
			}
		}
		return addresses;
	}
	
	public void moveLeft(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		for (int y = 0; y < 8; y++) {
			int off = source + tile * 8 * bpp + y * bpp;
			for (int z = 0; z < bpp; z++) {
				// Masking to 0xff drops the pixel pushed off the left edge, and the rightmost
				// column becomes 0.
				rom[0][off + z] = (rom[0][off + z] << 1) & 0xff;
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void moveLeft(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					for (int z = 0; z < 8; z++) {
						int off = source + map[y][x] * 8 * bpp + z * bpp;
						int off2 = 0;
						// Columns run left to right, so the right neighbour is still unshifted
						// when its top bit (leftmost pixel) is pulled into the vacated low bit; an
						// offset of 0 marks no neighbour.
						if (x < map[y].length - 1 && map[y][x + 1] >= 0) {
							off2 = source + map[y][x + 1] * 8 * bpp + z * bpp;
						}
						for (int w = 0; w < bpp; w++) {
							rom[0][off + w] = (rom[0][off + w] << 1) & 0xff;
							if (off2 > 0) {
								rom[0][off + w] |= rom[0][off2 + w] >> 7;
							}
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public void moveUp(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		for (int y = 0; y < 8; y++) {
			int off = source + tile * 8 * bpp + y * bpp;
			int off2 = source + tile * 8 * bpp + (y + 1) * bpp;
			for (int z = 0; z < bpp; z++) {
				// Each row copies the row below, which has not yet been overwritten; row 7 is
				// cleared.
				rom[0][off + z] = y == 7 ? 0 : rom[0][off2 + z];
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void moveUp(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					for (int z = 0; z < 8; z++) {
						int off = source + map[y][x] * 8 * bpp + z * bpp;
						int off2 = source + map[y][x] * 8 * bpp + (z + 1) * bpp;
						// The last row pulls the first row of the tile below, which is still
						// unchanged because map rows run top to bottom.
						if (z == 7) {
							if (y < map.length - 1 && map[y + 1][x] >= 0) {
								off2 = source + map[y + 1][x] * 8 * bpp;
							} else {
								off2 = 0;
							}
						}
						for (int w = 0; w < bpp; w++) {
							rom[0][off + w] = off2 > 0 ? rom[0][off2 + w] : 0;
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public void moveRight(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		for (int y = 0; y < 8; y++) {
			int off = source + tile * 8 * bpp + y * bpp;
			for (int z = 0; z < bpp; z++) {
				rom[0][off + z] = rom[0][off + z] >> 1;
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void moveRight(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		for (int y = 0; y < map.length; y++) {
			// Columns run right to left, so the left neighbour is read before it is shifted
			// itself.
			for (int x = map[y].length - 1; x >= 0; x--) {
				if (map[y][x] >= 0) {
					for (int z = 0; z < 8; z++) {
						int off = source + map[y][x] * 8 * bpp + z * bpp;
						int off2 = 0;
						if (x > 0 && map[y][x - 1] >= 0) {
							off2 = source + map[y][x - 1] * 8 * bpp + z * bpp;
						}
						for (int w = 0; w < bpp; w++) {
							rom[0][off + w] = rom[0][off + w] >> 1;
							if (off2 > 0) {
								// The left neighbour's low bit (its rightmost pixel) becomes this
								// row's top bit.
								rom[0][off + w] |= (rom[0][off2 + w] & 1) << 7;
							}
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public void moveDown(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		// Rows run bottom up so each copies the still-unchanged row above; row 0 is cleared and
		// its off2 is never read.
		for (int y = 7; y >= 0; y--) {
			int off = source + tile * 8 * bpp + y * bpp;
			int off2 = source + tile * 8 * bpp + (y - 1) * bpp;
			for (int z = 0; z < bpp; z++) {
				rom[0][off + z] = y == 0 ? 0 : rom[0][off2 + z];
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void moveDown(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		// Map rows run bottom up so the tile above still holds its original row 7 when it is
		// copied.
		for (int y = map.length - 1; y >= 0; y--) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					for (int z = 7; z >= 0; z--) {
						int off = source + map[y][x] * 8 * bpp + z * bpp;
						int off2 = source + map[y][x] * 8 * bpp + (z - 1) * bpp;
						if (z == 0) {
							if (y > 0 && map[y - 1][x] >= 0) {
								off2 = source + map[y - 1][x] * 8 * bpp + 7 * bpp;
							} else {
								off2 = 0;
							}
						}
						for (int w = 0; w < bpp; w++) {
							rom[0][off + w] = off2 > 0 ? rom[0][off2 + w] : 0;
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public void flipH(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		for (int y = 0; y < 8; y++) {
			int off = source + tile * 8 * bpp + y * bpp;
			for (int z = 0; z < bpp; z++) {
				rom[0][off + z] = MIRRORED_BITS[rom[0][off + z]];
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void flipH(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		for (int y = 0; y < map.length; y++) {
			// Only the left half (plus the middle column) is visited; each tile swaps mirrored
			// rows with its partner at the other end, and a gap on either side mirrors the other
			// tile onto itself.
			for (int x = 0; x < (map[y].length + 1) / 2; x++) {
				if (map[y][x] >= 0 || map[y][map[y].length - 1 - x] >= 0) {
					for (int z = 0; z < 8; z++) {
						int off2 = source + map[y][map[y].length - 1 - x] * 8 * bpp + z * bpp;
						int off = map[y][x] >= 0 ? source + map[y][x] * 8 * bpp + z * bpp : off2;
						if (map[y][map[y].length - 1 - x] < 0) {
							off2 = off;
						}
						for (int w = 0; w < bpp; w++) {
							// Both bytes are mirrored before the swap, so when off and off2 are
							// the same byte (a gap partner or the middle column), it is mirrored
							// exactly once.
							int temp = MIRRORED_BITS[rom[0][off + w]];
							rom[0][off + w] = MIRRORED_BITS[rom[0][off2 + w]];
							rom[0][off2 + w] = temp;
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public void flipV(int tile) {
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, 8 * bpp, tile));
		// Swaps row y with row y ^ 7, which is 7 - y for 0..7, so four swaps reverse all eight
		// rows.
		for (int y = 0; y < 4; y++) {
			int off1 = source + tile * 8 * bpp + y * bpp;
			int off2 = source + tile * 8 * bpp + (y ^ 7) * bpp;
			for (int z = 0; z < bpp; z++) {
				int temp = rom[0][off1 + z];
				rom[0][off1 + z] = rom[0][off2 + z];
				rom[0][off2 + z] = temp;
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void flipV(int[][] map) {
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		// Only the upper half of map rows is visited; each tile's row z is swapped with row 7 - z
		// of the tile in the mirrored map row.
		for (int y = 0; y < (map.length + 1) / 2; y++) {
			for (int x = 0; x < map[y].length; x++) {
				if (map[y][x] >= 0) {
					for (int z = 0; z < 8; z++) {
						int off = source + map[y][x] * 8 * bpp + z * bpp;
						int off2 = source + map[map.length - 1 - y][x] * 8 * bpp + (z ^ 7) * bpp;
						if (map[map.length - 1 - y][x] < 0) {
							off2 = source + map[y][x] * 8 * bpp + (z ^ 7) * bpp;
						}
						// Stops halfway when the tile is paired with itself (gap, middle row or the
						// same tile), which keeps it from swapping twice.
						if (z > 3 && (map[map.length - 1 - y][x] < 0 || map[map.length - 1 - y][x] == map[y][x])) {
							break;
						}
						for (int w = 0; w < bpp; w++) {
							int temp = rom[0][off + w];
							rom[0][off + w] = rom[0][off2 + w];
							rom[0][off2 + w] = temp;
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	// pixel is the index within the tile: row = pixel / 8, column = pixel % 8
	public int getPixel(int tile, int pixel) {
		// Reads the rendered VRAM, 32 bytes per tile and 4 per row regardless of bpp, so the
		// result is a 4-bit index. Pixel 10 is row 1, column 2, bit 5, at destination + tile * 32
		// + 4.
		int[] vram = getVRAM();
		int off = getDestination() + tile * 32 + pixel / 8 * 4;
		int bit = 7 - (pixel % 8);
		int color = 0;
		for (int z = 0; z < 4; z++) {
			color |= ((vram[off + z] >> bit) & 1) << z;
		}
		return color;
	}
	
	// pixel is the index within the tile: row = pixel / 8, column = pixel % 8
	public void setPixel(int tile, int pixel, int color) {
		// Writes straight to the ROM planes. The check loop stops at the first plane whose bit
		// would differ, so an unchanged pixel fires no events. Colour 5 with bpp 4 sets planes 0
		// and 2 and clears planes 1 and 3.
		int off = source + tile * 8 * bpp + (pixel / 8) * bpp;
		int bit = 7 - (pixel % 8);
		int mask = ~(1 << bit);
		boolean changed = false;
		for (int z = 0; z < bpp && !changed; z++) {
			if (rom[0][off + z] != ((rom[0][off + z] & mask) | (((color >> z) & 1) << bit))) {
				changed = true;
			}
		}
		if (changed) {
			fireChangeOccurring(new Change(this, rom[0], off, bpp, tile));
			for (int z = 0; z < bpp; z++) {
				rom[0][off + z] = (rom[0][off + z] & mask) | (((color >> z) & 1) << bit);
			}
			fireChangeOccurred(tile);
		}
	}
	
	public void setPixels(int[][] values) {
		// getLength scaled by bpp / 4 is the byte limit, e.g. length 64 with colour set and bpp 1
		// gives 256 * 1 / 4 = 64.
		int limit = getLength() * bpp / 4;
		fireChangeOccurring(new Change(this, rom[0], source, limit, 0));
		for (int y = 0; y < values.length; y++) {
			for (int x = 0; x < values[y].length; x++) {
				// values is an image whose width / 8 tiles make one tile row. With width 16 and
				// bpp 4, pixel (x 10, y 9) lands at 64 + 32 + 4 = 100, which is row 1 of tile 3.
				int off = source + (y / 8) * values[y].length * bpp + (x / 8) * 8 * bpp + (y % 8) * bpp;
				// Crossing the limit ends only the current image row; later rows are still tried
				// and break at once.
				if (off - source >= limit) {
					break;
				}
				int bit = 7 - (x & 7);
				int mask = ~(1 << bit);
				for (int z = 0; z < bpp; z++) {
					rom[0][off + z] = (rom[0][off + z] & mask) | (((values[y][x] >> z) & 1) << bit);
				}
			}
		}
		fireChangeOccurred(0);
	}
	
	public void setPixels(int tile, int[][] values) {
		// values holds up to 8 rows of up to 8 pixels; the Change covers only values.length rows.
		fireChangeOccurring(new Change(this, rom[0], source + tile * 8 * bpp, values.length * bpp, tile));
		for (int y = 0; y < values.length; y++) {
			int off = source + tile * 8 * bpp + y * bpp;
			for (int x = 0; x < values[y].length; x++) {
				int bit = 7 - x;
				int mask = ~(1 << bit);
				for (int z = 0; z < bpp; z++) {
					rom[0][off + z] = (rom[0][off + z] & mask) | (((values[y][x] >> z) & 1) << bit);
				}
			}
		}
		fireChangeOccurred(tile);
	}
	
	public void setPixels(int[][] map, int[][][][] values) {
		// values is indexed by map row, map column, pixel row and pixel column.
		fireChangeOccurring(new Change(this, rom[0], getAddresses(map), map[0][0]));
		for (int y = 0; y < map.length; y++) {
			for (int x = 0; x < map[y].length; x++) {
				// Gaps are left out
				for (int z = 0; map[y][x] >= 0 && z < values[y][x].length; z++) {
					int off = source + map[y][x] * 8 * bpp + z * bpp;
					for (int w = 0; w < values[y][x][z].length; w++) {
						int bit = 7 - w;
						int mask = ~(1 << bit);
						for (int v = 0; v < bpp; v++) {
							rom[0][off + v] = (rom[0][off + v] & mask) | (((values[y][x][z][w] >> v) & 1) << bit);
						}
					}
				}
			}
		}
		fireChangeOccurred(map[0][0]);
	}
	
	public int[] getTile(int index) {
		// One tile in the VRAM layout is 8 rows of 4 bytes.
		int[] tile = new int[32];
		System.arraycopy(getVRAM(), getDestination() + index * 32, tile, 0, tile.length);
		return tile;
	}
	
	public void moveTo(int index) {
		// System.arraycopy copies overlapping ranges correctly; bytes of the old block that are
		// not overwritten stay in place.
		System.arraycopy(rom[0], source, rom[0], index, length);
		// end moves along with the block
		end += index - source;
		source = index;
	}
	
	public int getSource() {
		return source;
	}
	
	public int getDestination() {
		// Keeps the low 14 bits as the VRAM offset; getVRAM passes the full value to the VDP
		// control port.
		return destination & 0x3fff;
	}
	
	public int getLength() {
		// A nonzero colour scales length by four.
		if (color > 0) {
			return length * 4;
		}
		return length;
	}
	
	public int getSize() {
		// end starts at 0, so when it lies below source getVRAM is run to compute it; the size
		// counts end itself.
		if (end < getSource()) {
			getVRAM();
		}
		return end - getSource() + 1;
	}
	
	public int getBPP() {
		return bpp;
	}
	
	public boolean isSprite() {
		return sprite;
	}
	
	public int[] getVRAM() {
		// Each call renders into a fresh TMS9918A.
		return getVRAM(new TMS9918A(262));
	}
	
	protected int[] getVRAM(final TMS9918A vdp) {
		if (address > 0) {
			final int[] memory = new int[65536];
			// The first 32 KB of ROM sit at 0x0000 and the 16 KB bank holding source sits at
			// 0x8000.
			System.arraycopy(rom[0], 0, memory, 0, 32768);
			loadBank(rom[0], memory, getSource() / 16384);
			final Z80 cpu = new Z80(memory);
			final int[] vram = vdp.getVRAM();
			cpu.addOutputListener(new OutputListener() {
				public void outputAvailable(int port, int value, int cycles) {
					// A write to 0xffff switches the bank at 0x8000. Ports with port >> 6 == 2
					// (0x80 to 0xBF) go to the VDP, with the low bit selecting the VDP port; a
					// negative value is a read, answered through setInput.
					if (port == 0xffff) {
						loadBank(rom[0], memory, value);
					} else if (port >> 6 == 2) {
						if (value < 0) {
							cpu.setInput(vdp.readByte(port & 1, cycles));
						} else {
							vdp.processInput(port & 1, value, cycles);
						}
					}
				}
			});
			// Sets the VDP address, low byte then high byte, before any CPU code runs.
			vdp.processInput(1, destination & 0xff, 0);
			vdp.processInput(1, destination >> 8, 0);
			cpu.setAF(color << 8);
			// Addresses above 0x7fff map into the bank window; source 0x1A123 is bank 6, so HL =
			// 0x8000 | 0x2123 = 0xA123.
			cpu.setHL(getSource() < 0x8000 ? getSource() : 0x8000 | (getSource() & 0x3fff));
			cpu.setDE(destination);
			// The routine at 0x30 takes length in B; other routines take it in BC.
			cpu.setBC(address == 0x30 ? (length << 8) : length);
			cpu.execute(address);
			// Rebuilds a ROM address from the bank bits of source and HL's offset after the run;
			// the last byte read is one before it.
			end = (getSource() & 0xfc000 | cpu.getHL() & 0x3fff) - 1;
			return vram;
		} else {
			final int[] buffer = new int[16384];
			int source = getSource();
			int dest = destination & 0x3fff;
			// i counts output bytes: length 32 runs 8 times, reads 24 ROM bytes and leaves end at
			// source + 23.
			for (int i = 0; i < length; i += 4) {
				buffer[dest++] = rom[0][source++];
				buffer[dest++] = rom[0][source++];
				buffer[dest++] = rom[0][source++];
				buffer[dest++] = 0;
			}
			end = source - 1;
			return buffer;
		}
	}
	
	protected void loadBank(int[] rom, int[] memory, int bank) {
		// memory[0xffff] records the current bank, and the copy takes (bank & 0x3f) * 16384 as its
		// start in rom.
		memory[0xffff] = bank;
		System.arraycopy(rom, (bank & 0x3f) * 16384, memory, 0x8000, 16384);
	}
	
	public final String getChangeName() {
		return TextProvider.get("ChangeTiles");
	}
	
	public final void fireChangeOccurring(Change change) {
		// Listeners are called newest first because addChangeListener inserts at the head.
		for (ChangeListener listener : listeners) {
			listener.changeOccurring(change);
		}
	}
	
	public final void fireChangeOccurred(int addr) {
		for (ChangeListener listener : listeners) {
			listener.changeOccurred(addr);
		}
	}
	
	public final void addChangeListener(ChangeListener l) {
		// A listener already registered is not added again, so it is notified once per change.
		if (!listeners.contains(l)) {
			listeners.addFirst(l);
		}
	}
	
	public final void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
}
