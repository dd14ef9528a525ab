/*
 * Edits a level's sprite tileset list, a chain of 3-byte ROM entries reached through a per-level
 * word table at 0x1142, where each entry holds a marker byte and a 16-bit tileset address. All
 * four list methods walk the same chain, stopping at an entry whose marker is 0xc3 or 0xc9 or at
 * an unknown marker. Edits write the ROM, mirror the bytes into the emulated memory and re-run the
 * loader at this tileset's address, bracketed by change events keyed on the sub-tileset's first
 * tile. An attached frame can take over the reported destination and owns its own span of VRAM.
 */
package data;

import changes.Change;

import java.util.Arrays;

public class SpriteTileset extends Tileset {

	/**
	 * Frame whose tiles are copied into this tileset's VRAM; null until setAlexFrame is called.
	 */
	private AlexFrame alexFrame;
	
	public SpriteTileset(final int[][] rom, final int address, final int destination) {
		super(rom, address, destination);
	}

	public SpriteTileset(final int[][] rom, final int address, final int destination, final int length) {
		super(rom, address, destination, length);
	}
	
	public boolean isSubTileset(final Tileset tileset) {
		// Start of this level's entry chain, read from the word table indexed by level (two bytes
		// per level).
		int address = READ_WORD(0x1142 + level*2, 0);
		boolean done = false;
		while (!done) {
			if (rom[0][address] == 0xc3 || rom[0][address] == 0xc9 || rom[0][address] == 0xcd || rom[0][address] == 0xc9 || rom[0][address] == 0x00) {
				// An entry marked 0xc3 or 0xc9 is the last one, so the loop ends after checking
				// it.
				done = rom[0][address] == 0xc3 || rom[0][address] == 0xc9;
			} else
				return false;
			// Each entry's address word is at marker + 1, so a match here means the tileset is
			// already listed.
			if (READ_WORD(address + 1, 0) == tileset.getAddress())
				return true;
			address += 3;
		}
		return false;
	}
	
	public void addSubTileset(final Tileset tileset) {
		int address = READ_WORD(0x1142 + level*2, 0);
		boolean done = false;
		while (!done) {
			if (rom[0][address] == 0xc3 || rom[0][address] == 0xc9 || rom[0][address] == 0xcd || rom[0][address] == 0xc9 || rom[0][address] == 0x00) {
				done = rom[0][address] == 0xc3 || rom[0][address] == 0xc9;
			} else
				return;
			// A zero address word is a free slot; the first one found is used.
			if (READ_WORD(address + 1, 0) == 0) {
				// The dependent page is the tile index, 32 bytes per tile: destination 0x2000
				// gives tile 256.
				fireChangeOccurring(new Change(this, rom[0], address, 3, tileset.getDestination()/32));
				// A slot whose marker is 0xc9 becomes 0xc3, any other becomes 0xcd.
				rom[0][address] = rom[0][address] == 0xc9 ? 0xc3 : 0xcd;
				rom[0][address + 1] = tileset.getAddress() & 0xff;
				rom[0][address + 2] = tileset.getAddress() >> 8;
				// The loader runs on the emulated memory, not on rom, so the new bytes must be
				// copied there before it is re-executed.
				memory[address] = rom[0][address];
				memory[address + 1] = rom[0][address + 1];
				memory[address + 2] = rom[0][address + 2];
				cpu.execute(this.address);
				fireChangeOccurred(tileset.getDestination()/32);
				return;
			}
			address += 3;
		}
	}

	public void removeSubTileset(final Tileset tileset) {
		int address = READ_WORD(0x1142 + level*2, 0);
		boolean done = false;
		while (!done) {
			if (rom[0][address] == 0xc3 || rom[0][address] == 0xc9 || rom[0][address] == 0xcd || rom[0][address] == 0xc9 || rom[0][address] == 0x00) {
				done = rom[0][address] == 0xc3 || rom[0][address] == 0xc9;
			} else
				return;
			if (READ_WORD(address + 1, 0) == tileset.getAddress()) {
				fireChangeOccurring(new Change(this, rom[0], address, 3, tileset.getDestination()/32));
				// The last entry keeps its 0xc9 end marker, while other slots are cleared to 0x00
				// so later walks still pass over them.
				rom[0][address] = done ? 0xc9 : 0x00;
				rom[0][address + 1] = rom[0][address + 2] = 0;
				memory[address] = rom[0][address];
				memory[address + 1] = rom[0][address + 1];
				memory[address + 2] = rom[0][address + 2];
				// The old tiles are erased and their sources set to Integer.MAX_VALUE before
				// re-running, so nothing the removed tileset loaded stays visible.
				Arrays.fill(vram, tileset.getDestination(), tileset.getDestination() + tileset.getLength(), 0);
				Arrays.fill(tileSources, tileset.getDestination()/32, (tileset.getDestination() + tileset.getLength())/32, Integer.MAX_VALUE);
				cpu.execute(this.address);
				fireChangeOccurred(tileset.getDestination()/32);
				return;
			}
			address += 3;
		}
	}

	/**
	 * True only if a zero-address slot exists at or before the end entry.
	 */
	public boolean canAddMoreTilesets() {
		int address = READ_WORD(0x1142 + level*2, 0);
		boolean done = false;
		while (!done) {
			if (rom[0][address] == 0xc3 || rom[0][address] == 0xc9 || rom[0][address] == 0xcd || rom[0][address] == 0xc9 || rom[0][address] == 0x00) {
				done = rom[0][address] == 0xc3 || rom[0][address] == 0xc9;
			} else
				return false;
			if (READ_WORD(address + 1, 0) == 0)
				return true;
			address += 3;
		}
		return false;
	}
	
	@Override
	public int getDestination() {
		// The frame's destination masked with 0x3fe0 is compared: frame at 0x1020 with destination
		// 0x2000 returns 0x1020.
		if (alexFrame != null && (alexFrame.getDestination() & 0x3fe0) < destination) 
			return alexFrame.getDestination();
		return super.getDestination();
	}
	
	/**
	 * The argument must be non-null, since its VRAM is read; the previous frame's span is cleared
	 * first so its tiles do not linger.
	 */
	public void setAlexFrame(final AlexFrame alexFrame) {
		if (this.alexFrame != null) {
			Arrays.fill(vram, this.alexFrame.getDestination(), this.alexFrame.getDestination() + this.alexFrame.getLength(), 0);
			Arrays.fill(tileSources, this.alexFrame.getDestination()/32, (this.alexFrame.getDestination() + this.alexFrame.getLength())/32, Integer.MAX_VALUE);
		}
		this.alexFrame = alexFrame;
		System.arraycopy(alexFrame.getVRAM(), alexFrame.getDestination(), vram, alexFrame.getDestination(), alexFrame.getLength());
		// Source 0 marks these tiles as supplied by the frame.
		Arrays.fill(tileSources, alexFrame.getDestination()/32, (alexFrame.getDestination() + alexFrame.getLength())/32, 0);
	}
}
