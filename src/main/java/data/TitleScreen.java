/*
 * Runs the title-screen routine on an emulated Z80 to build its VRAM and sprite table, and records
 * where each entity's bytes sit in the ROM so edits can be written back. getVRAM patches a copy of
 * the ROM, runs the start routine and then two fixed routines per screen. Meanwhile CPU outputs
 * fill entityPointers and entitySources, and certain video outputs force a return. The position
 * and removal methods then edit rom[0] at those recorded sources and fire change events. They
 * depend on getVRAM having run first.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class TitleScreen implements Changable {
	
	private final int[][] rom;
	private final int address;
	private int[] vram;
	private int[] sat = new int[64 * 4];
	/**
	 * 30 entity slots of 32 bytes each, copied from 0xC300 of the emulated memory.
	 */
	private final int[] entityData = new int[30 * 32];
	private int[] entityPointers;
	private int[] entitySources;
	
	public TitleScreen(final int[][] rom, final int address) {
		this.rom = rom;
		this.address = address;
	}
	
	public int getNumberOfScreens() {
		return rom[0][0x084c];
	}
	
	public int[] getVRAM(final int screens) {
		// Asking for more screens than the ROM holds returns the previous result, which is null
		// before the first successful call.
		if (screens > getNumberOfScreens()) return vram;
		final int[] memory = new int[0x10000];
		System.arraycopy(rom[0], 0, memory, 0, 0xC000);
		memory[0x02F6] = 0xC9;
		memory[0x0311] = 0xC9;
		memory[0x07F0] = 0;
		memory[0x07EF] = 0;
		memory[0x07EE] = 0;
		memory[0xC0F9] = 0;
		memory[0xC0FA] = 0xC3;
		memory[0xC0F8] = 30;
		entityPointers = new int[0x40];
		entitySources = new int[30];
		final Z80 cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		vram = vdp.getVRAM();
		cpu.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int port, final int value, final int cycles) {
				if (port == 0xFFFF) {
					loadBank(rom[0], memory, value);
				}
				else if (port >= 0xC700 && port < 0xC740 && value != 0xD0) {
					// Stores the entity slot's offset from 0xC300 (IX 0xC340 gives 0x40), which
					// getEntityIndex divides by 32 to give slot 2.
					entityPointers[port & 0x3F] = cpu.getIX() - 0xC300;
				}
				else if (cpu.getIX() == port && port >= 0xC300 && port < 0xC6C0 && (port & 0x1F) == 0) {
					// Records the program counter as the entity's ROM source when the output
					// address equals IX at the start of a 32-byte slot.
					entitySources[(cpu.getIX() - 0xC300) / 32] = cpu.getPC();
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
		vdp.addOutputListener(new OutputListener() {
			@Override
			public void outputAvailable(final int kind, final int vramAddress, final int data) {
				// On these video outputs the current routine is made to return at once, so that
				// part of the drawing is skipped.
				if (kind == 3 && (vramAddress & 0x3FFF) < 0x2000 || kind == 2) {
					cpu.ret();
				}
			}
		});
		cpu.execute(address);
		for (int screen = 0; screen < screens; screen++) {
			// Puts the screen number into A, the high byte of AF, before each screen's routine.
			cpu.setAF(screen << 8);
			cpu.execute(0x0866);
			// Entity data is snapshotted for each screen, so only the last screen's slots remain
			// afterwards.
			System.arraycopy(memory, 0xC300, entityData, 0, entityData.length);
			loadBank(rom[0], memory, 0x02);
			cpu.execute(0x2694);
		}
		// Copies the 256 bytes at 0xC700, 64 entries of 4 bytes, as the sprite table.
		System.arraycopy(memory, 0xC700, sat, 0, sat.length);
		return vram;
	}
	
	public int[] getSAT() {
		return sat;
	}
	
	public void setEntityPosition(final int index, final int x, final int y) {
		// Only an entity whose first data byte is positive is moved, and an event fires only when
		// the stored bytes actually change. The y value goes to source + 9 and x to source + 13,
		// low byte only.
		if (entityData[index * 32] > 0 && (rom[0][entitySources[index] + 9] != (y & 0xFF) || rom[0][entitySources[index] + 13] != (x & 0xFF))) {
			rom[0][entitySources[index] + 9] = y & 0xFF;
			rom[0][entitySources[index] + 13] = x & 0xFF;
			fireChangeOccurred(index);
		}
	}
	
	public void removeEntity(final int index) {
		if (entitySources[index] > 0) {
			// clears the 8 bytes before the entity source and its 14 bytes
			fireChangeOccurring(new Change(this, rom[0], entitySources[index] - 8, 22, index));
			Arrays.fill(rom[0], entitySources[index] - 8, entitySources[index] + 14, 0);
			fireChangeOccurred(index);
		}
	}
	
	public void startMoving(final int index) {
		if (entityData[index * 32] > 0) {
			// Announces the two position bytes before they are edited, so the change can hold
			// their old values.
			fireChangeOccurring(new Change(this, rom[0], new int[] {entitySources[index] + 9, entitySources[index] + 13}, index));
		}
	}
	
	public int getEntityIndex(final int port) {
		return entityPointers[port & 0x3F] / 32;
	}
	
	public int[] getEntityData(final int index) {
		final int[] data = new int[3];
		data[0] = entityData[index * 32];
		data[1] = entityData[index * 32 + 14];
		// Returns the first byte of the slot, then bytes 14 and 12 in that order.
		data[2] = entityData[index * 32 + 12];
		return data;
	}
	
	private void loadBank(final int[] rom, final int[] memory, final int bank) {
		memory[0xFFFF] = bank;
		System.arraycopy(rom, (bank & 0x3F) * 0x4000, memory, 0x8000, 0x4000);
	}
	
	
	// CHANGES
	
	
	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeTitleScreen");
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
		if (!listeners.contains(listener)) { listeners.addFirst(listener); }
	}
	@Override
	public final void removeChangeListener(final ChangeListener listener) {
		listeners.remove(listener);
	}
	
}
