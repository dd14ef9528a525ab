/*
 * Emulates a ROM routine on a Z80 with a TMS9918A video chip to find out which 32-byte tiles it
 * writes to VRAM and from which ROM offset each tile came. The emulated-routine constructors map
 * banks through output port 0xFFFF, pass ports 0x80–0xBF to the video chip, and record every
 * kind-3 video output into tileSources and a destination/length range. The Tiles-based constructor
 * runs nothing and only merges tiles. Added Tiles extend the range and are copied over the
 * emulated VRAM. A change in a Tiles marks memory dirty so that the next getVRAM call runs the
 * routine again.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeAdapter;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class Tileset implements Changable {
	
	protected final int[][] rom;
	protected final int[] vram;
	
	protected final int address;
	protected int level;
	protected boolean memoryDirty;
	private boolean dirty;
	
	protected final int destination;
	private final int length;
	/**
	 * One entry per 32-byte tile slot of the 0x4000-byte VRAM (0x4000 / 32 = 512). It holds the
	 * lowest ROM offset seen for that slot, and Integer.MAX_VALUE means no tile was written there.
	 */
	protected int[] tileSources = new int[512];
	
	private LinkedList<Tiles> tilesList;
	protected final int[] memory = new int[0x10000];
	protected final Z80 cpu;
	
	protected Tileset(final int[][] rom, final int address, final int bank) {
		this.rom = rom;
		this.address = address;
		this.level = bank - 1;
		System.arraycopy(rom[0], 0, memory, 0, 0x8000);
		// Bank 3 is mapped into 0x8000–0xBFFF before the routine starts; the routine can switch
		// banks through port 0xFFFF.
		loadBank(rom[0], memory, 3);
		memory[0xC023] = bank;
		cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		vram = vdp.getVRAM();
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int port, final int value, final int cycles) {
				if (port == 0xFFFF) {
					loadBank(rom[0], memory, value);
				}
				else if (port >> 6 == 2) {
					// A negative value is a read request, so the video chip's byte is fed back as
					// the CPU's input.
					if (value < 0) {
						cpu.setInput(vdp.readByte(port & 1, cycles));
					}
					else {
						vdp.processInput(port & 1, value, cycles);
					}
				}
			}
		});
		Arrays.fill(tileSources, Integer.MAX_VALUE);
		final int[] tmpDestination = {0x4000};
		final int[] tmpEnd = new int[1];
		vdp.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int kind, final int vramAddress, final int data) {
				if (kind == 3) {
					// The ROM offset is the bank in the upper bits and the HL window offset in the
					// lower 14 bits: bank 5 with HL 0x8123 gives (5 << 14) | 0x0123 = 0x14123, and
					// VRAM address 0x2045 falls in slot 0x2045 >> 5 = 258.
					if ((((memory[0xFFFF] & 0x3F) << 14) | (cpu.getHL() & 0x3FFF)) < tileSources[(vramAddress & 0x3FFF) >> 5]) {
						tileSources[(vramAddress & 0x3FFF) >> 5] = ((memory[0xFFFF] & 0x3F) << 14) | (cpu.getHL() & 0x3FFF);
					}
					// The range is widened to whole tiles: writes anywhere in 0x0020–0x005F give
					// destination 0x20 and end 0x60, so length is 0x40, two tiles.
					if ((vramAddress & 0x3FE0) < tmpDestination[0]) {
						tmpDestination[0] = vramAddress & 0x3FE0;
					}
					if ((vramAddress & 0x3FE0) + 32 > tmpEnd[0]) {
						tmpEnd[0] = (vramAddress & 0x3FE0) + 32;
					}
				}
			}
		});
		cpu.execute(address);
		// If the routine wrote no tile, end stays 0 below the start value, and this clamps length
		// to 0.
		if (tmpEnd[0] < tmpDestination[0]) {
			tmpEnd[0] = tmpDestination[0];
		}
		destination = tmpDestination[0];
		length = tmpEnd[0] - destination;
	}
	
	public Tileset(final int[][] rom, final int address, final int hl, final int de) {
		this.rom = rom;
		this.address = address;
		System.arraycopy(rom[0], 0, memory, 0, 0x8000);
		// hl is a flat ROM offset: 0x1A345 maps bank 6 (0x1A345 / 0x4000) and becomes HL 0x8000 |
		// 0x2345 = 0xA345 in the bank window, while offsets below 0x8000 are used unchanged.
		memory[0xFFFF] = hl / 0x4000;
		loadBank(rom[0], memory, memory[0xFFFF]);
		cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		cpu.setHL(hl < 0x8000 ? hl : 0x8000 | hl & 0x3FFF);
		cpu.setDE(de);
		vram = vdp.getVRAM();
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int port, final int value, final int cycles) {
				if (port == 0xFFFF) {
					loadBank(rom[0], memory, value);
				}
				else if (port >> 6 == 2) {
					if (value < 0) {
						cpu.setInput(vdp.readByte(port & 1, cycles));
					}
					else {
						vdp.processInput(port & 1, value, cycles);
					}
				}
			}
		});
		Arrays.fill(tileSources, Integer.MAX_VALUE);
		// Starting at vram.length lets any written tile lower the destination.
		final int[] tmpDestination = {vram.length};
		final int[] tmpEnd = new int[1];
		vdp.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int kind, final int vramAddress, final int data) {
				if (kind == 3) {
					if ((((memory[0xFFFF] & 0x3F) << 14) | (cpu.getHL() & 0x3FFF)) < tileSources[(vramAddress & 0x3FFF) >> 5]) {
						tileSources[(vramAddress & 0x3FFF) >> 5] = ((memory[0xFFFF] & 0x3F) << 14) | (cpu.getHL() & 0x3FFF);
					}
					if ((vramAddress & 0x3FE0) < tmpDestination[0]) {
						tmpDestination[0] = vramAddress & 0x3FE0;
					}
					if ((vramAddress & 0x3FE0) + 32 > tmpEnd[0]) {
						tmpEnd[0] = (vramAddress & 0x3FE0) + 32;
					}
				}
			}
		});
		cpu.execute(address);
		if (tmpEnd[0] < tmpDestination[0]) {
			tmpEnd[0] = tmpDestination[0];
		}
		destination = tmpDestination[0];
		length = tmpEnd[0] - destination;
	}
	
	/**
	 * Runs no routine: rom and cpu stay null, so getVRAM and the tiles listener skip emulation and
	 * only copy the Tiles bytes.
	 */
	public Tileset(final Tiles tiles) {
		address = 0; rom = null; cpu = null;
		vram = new int[0x4000];
		Arrays.fill(tileSources, Integer.MAX_VALUE);
		destination = tiles.getDestination();
		length = tiles.getLength();
		addTiles(tiles);
		addTilesListener(tiles);
	}
	
	/**
	 * The bank number is stored at 0xFFFF because the listeners read it back there to build ROM
	 * offsets.
	 */
	protected void loadBank(final int[] rom, final int[] memory, final int bank) {
		memory[0xFFFF] = bank;
		System.arraycopy(rom, (bank & 0x3F) * 0x4000, memory, 0x8000, 0x4000);
	}
	
	public int getAddress() {
		return address;
	}
	
	public int getSource() {
		return tileSources[(getDestination() & 0x3FFF) >> 5];
	}
	
	/**
	 * The lowest tile-aligned start over the emulated range and every added Tiles.
	 */
	public int getDestination() {
		int destination = this.destination;
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				if ((tiles.getDestination() & 0x3FE0) < destination) {
					destination = tiles.getDestination() & 0x3FE0;
				}
			}
		}
		return destination;
	}
	
	/**
	 * The sum of all ranges, so overlapping ranges are counted twice.
	 */
	public int getLength() {
		int length = this.length;
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				length += tiles.getLength();
			}
		}
		return length;
	}
	
	public int getCount() {
		int count = length / 32;
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				count += tiles.getLength() / 32;
			}
		}
		return count;
	}
	
	/**
	 * Lists tile numbers range by range, emulated range first; the array is sized by getCount, so
	 * each range length must be a multiple of 32 for the counts to match.
	 */
	public int[] getCharCodes() {
		final int[] codes = new int[getCount()];
		int index = 0;
		for (int charCode = destination / 32; charCode < (destination + length) / 32; charCode++) {
			codes[index++] = charCode;
		}
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				for (int charCode = tiles.getDestination() / 32; charCode < (tiles.getDestination() + tiles.getLength()) / 32; charCode++) {
					codes[index++] = charCode;
				}
			}
		}
		return codes;
	}
	
	/**
	 * Tile 0 always counts as contained. In the emulated range a tile counts only if a source was
	 * recorded for its slot, while for added Tiles the address range alone decides.
	 */
	public boolean contains(final int tile) {
		if (tile == 0) return true;
		final int vramAddr = tile << 5;
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				if (vramAddr >= tiles.getDestination() && vramAddr < tiles.getDestination() + tiles.getLength()) { return true; }
			}
		}
		if (vramAddr >= destination && vramAddr < destination + length && tileSources[tile] < Integer.MAX_VALUE) { return true; }
		return false;
	}
	
	/**
	 * Only real value changes set the flag, so updateDirty fires at most one event for a batch of
	 * writes.
	 */
	public void setDirty(final int index, final int value) {
		if (vram[index] != value) { vram[index] = value; dirty = true; }
	}
	
	public void updateDirty() {
		if (dirty) { fireChangeOccurred(0); }
		dirty = false;
	}
	
	/**
	 * Reloads only the fixed lower 32 KiB from the ROM; the mapped bank window keeps its contents.
	 */
	public void updateMemory() {
		System.arraycopy(rom[0], 0, memory, 0, 0x8000);
	}
	
	private final ChangeAdapter tilesChangeListener = new ChangeAdapter() {
		private Change change;
		@Override
		public void changeOccurring(final Change change) {
			this.change = change;
		}
		@Override
		public void changeOccurred(final int index) {
			// Every change copies its ROM bytes in; getVRAM runs the routine again once.
			if (cpu != null) {
				// mirror the changed ROM bytes into the emulated memory if they are mapped
				for (final int[] entry : change.getOldData()) {
					int target = entry[0];
					// entry[0] is a flat ROM offset; an offset in the mapped bank is moved into
					// the window, so with bank 6 mapped 0x1A345 is written to 0xA345.
					if (target < 0x8000 || target / 0x4000 == (memory[0xFFFF] & 0x7F)) {
						if (target >= 0x8000) {
							target = 0x8000 | target & 0x3FFF;
						}
						memory[target] = rom[0][entry[0]];
					}
				}
			}
			memoryDirty = true;
			// Listeners get the first tile number of the emulated range rather than the changed
			// index.
			fireChangeOccurred(destination / 32);
		}
	};
	
	/**
	 * The added tile bytes overwrite the emulated VRAM at their destination. Each of their slots
	 * gets the Tiles source plus 32 bytes per tile, replacing any earlier entry.
	 */
	public void addTiles(final Tiles tiles) {
		if (tilesList == null) {
			tilesList = new LinkedList<Tiles>();
		}
		tilesList.add(tiles);
		System.arraycopy(tiles.getVRAM(), tiles.getDestination(), vram, tiles.getDestination(), tiles.getLength());
		for (int i = 0; i < tiles.getLength() / 32; i++) {
			tileSources[i + ((tiles.getDestination() & 0x3FFF) / 32)] = tiles.getSource() + (i * 32);
		}
	}
	
	public void addTilesListener(final Tiles tiles) {
		tiles.addChangeListener(tilesChangeListener);
	}
	
	public void removeTilesListener(final Tiles tiles) {
		tiles.removeChangeListener(tilesChangeListener);
	}
	
	public Tiles getTilesAt(final int vramAddress) {
		if (tilesList != null) {
			for (final Tiles tiles : tilesList) {
				if (vramAddress >= tiles.getDestination() && vramAddress < tiles.getDestination() + tiles.getLength()) { return tiles; }
			}
		}
		return null;
	}
	
	/**
	 * Turns VRAM tile codes into tile indices counted from the source of the given Tiles: a slot
	 * source of 0x14060 with a Tiles source of 0x14000 gives 3. Negative codes stay -1.
	 */
	public int[][] getTiles(final int[][] tileCodes, final Tiles tiles) {
		final int[][] result = new int[tileCodes.length][tileCodes[0].length];
		for (int row = 0; row < tileCodes.length; row++) {
			for (int col = 0; col < tileCodes[row].length; col++) {
				if (tileCodes[row][col] < 0) {
					result[row][col] = -1;
				}
				else {
					result[row][col] = (tileSources[tileCodes[row][col]] - tiles.getSource()) / 32;
				}
			}
		}
		return result;
	}
	
	/**
	 * The routine runs again only when a change was seen, and the Tiles bytes are copied
	 * afterwards so they win over what the routine wrote.
	 */
	public int[] getVRAM() {
		if (memoryDirty) {
			memoryDirty = false;
			if (cpu != null) { cpu.execute(address); }
			if (tilesList != null) {
				for (final Tiles tiles : tilesList) {
					System.arraycopy(tiles.getVRAM(), tiles.getDestination(), vram, tiles.getDestination(), tiles.getLength());
				}
			}
		}
		return vram;
	}
	
	/**
	 * Window addresses in banks above 2 become flat ROM offsets: 0x9234 in bank 5 gives 0x1234 +
	 * 0x14000 = 0x15234.
	 */
	private final int RESOLVE_ADDRESS(final int address, final int bank) {
		if (bank > 0x02 && address >= 0x8000 && address < 0xC000) {
			return (address & 0x3FFF) + (bank * 0x4000);
		}
		return address;
	}
	
	private final int READ_BYTE(final int address, final int bank) {
		// Address 0 and addresses outside the ROM or at 0xC000 and above read as 0.
		if (address > 0 && address < rom[0].length && address < 0xC000) {
			return rom[0][RESOLVE_ADDRESS(address, bank)];
		}
		return 0;
	}
	
	protected final int READ_WORD(final int address, final int bank) {
		// Little-endian: the byte at address + 1 is the high byte.
		return READ_BYTE(address, bank) | READ_BYTE(address + 1, bank) << 8;
	}
	
	
	
	// CHANGES
	
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeTileset");
	}
	@Override
	public final void fireChangeOccurring(final Change change) {
		for (final ChangeListener listener : listeners) { listener.changeOccurring(change); }
	}
	@Override
	public final void fireChangeOccurred(final int index) {
		for (final ChangeListener listener : listeners) { listener.changeOccurred(index); }
	}
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	@Override
	public final void addChangeListener(final ChangeListener listener) {
		// Listeners added later are notified first, and a listener already present is not added a
		// second time.
		if (!listeners.contains(listener)) { listeners.addFirst(listener); }
	}
	@Override
	public final void removeChangeListener(final ChangeListener listener) {
		listeners.remove(listener);
	}
	
}
