/*
 * Exercises the TMS9918A video chip through its two ports: data on port 0 and control on port 1,
 * where two control bytes, low first, set an address and a mode. The tests check VRAM writes with
 * auto-increment and wrap at 0x4000, reads, register and colour RAM writes, the output listener,
 * and how reading the status byte resets the control latch and reports the frame flag. The last
 * test builds a Tileset that runs a Z80 routine writing through the chip's ports and records the
 * VRAM it fills.
 */
package mastersystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import data.Tileset;

class TMS9918ATest {
	/**
	 * The same 262 bounds the status-polling loop below.
	 */
	private final TMS9918A vdp = new TMS9918A(262);
	private final List<int[]> events = new ArrayList<>();

	private void control(int low, int high) {
		vdp.processInput(1, low, 0);
		vdp.processInput(1, high, 0);
	}

	@Test
	void dataWritesLandInVramWithAutoIncrementAndWrap() {
		int[] vram = vdp.getVRAM();
		vdp.addOutputListener((kind, address, value) -> events.add(new int[] {kind, address, value, vram[address]}));
		// 0x60 & 0x3F gives the high address byte 0x20, and the top bits 01 select a write.
		control(0x00, 0x60); // write from 0x2000
		vdp.processInput(0, 0x12, 0);
		vdp.processInput(0, 0x34, 0);
		// This sets address 0x3FFF, so the second byte wraps to address 0.
		control(0xFF, 0x7F);
		vdp.processInput(0, 1, 0);
		vdp.processInput(0, 2, 0);
		assertSame(vram, vdp.getVRAM());
		assertEquals(0x4000, vram.length);
		assertEquals(0x12, vram[0x2000]);
		assertEquals(0x34, vram[0x2001]);
		assertEquals(1, vram[0x3FFF]);
		assertEquals(2, vram[0]);
		// the byte is stored when the listener hears of it
		assertArrayEquals(new int[] {3, 0x2000, 0x12, 0x12}, events.get(0));
		assertArrayEquals(new int[] {3, 0x2001, 0x34, 0x34}, events.get(1));
		assertArrayEquals(new int[] {3, 0x3FFF, 1, 1}, events.get(2));
		assertArrayEquals(new int[] {3, 0x0000, 2, 2}, events.get(3));
		assertEquals(4, events.size());
	}

	@Test
	void readsRegistersAndColourRam() {
		vdp.addOutputListener((kind, address, value) -> events.add(new int[] {kind, address, value}));
		vdp.getVRAM()[0x2000] = 0xAB;
		vdp.getVRAM()[0x2001] = 0xCD;
		// The top bits 00 select a read, and the two reads return consecutive bytes, so the
		// address increments.
		control(0x00, 0x20); // read from 0x2000
		assertEquals(0xAB, vdp.readByte(0, 0));
		assertEquals(0xCD, vdp.readByte(0, 0));

		// The top bits 10 write 0x50 to register 9, which getVerticalScroll reports.
		control(0x50, 0x89);
		assertEquals(0x50, vdp.getVerticalScroll());

		// The top bits 11 select colour RAM at address 5; the write reaches the listener as kind 2
		// and leaves VRAM untouched.
		control(0x05, 0xC0); // colour RAM
		vdp.processInput(0, 0x3F, 0);
		assertArrayEquals(new int[] {2, 5, 0x3F}, events.get(0));
		assertEquals(1, events.size());
		assertEquals(0xAB, vdp.getVRAM()[0x2000]);
	}

	@Test
	void statusReadResetsTheLatchAndFrameFlagComes() {
		vdp.processInput(1, 0x34, 0); // a first byte, then the status is read
		// Reading the status drops the waiting first byte, so 0x10 and 0x40 below form a fresh
		// pair that writes at address 0x0010.
		vdp.readByte(1, 0);
		control(0x10, 0x40);
		vdp.processInput(0, 0x77, 0);
		assertEquals(0x77, vdp.getVRAM()[0x0010]);

		boolean frame = false;
		// Bit 7 of the status byte must appear within 262 reads, and reading it clears it again.
		for(int i = 0; i < 262 && !frame; i++)
			frame = (vdp.readByte(1, 0) & 0x80) != 0;
		assertTrue(frame);
		assertEquals(0, vdp.readByte(1, 0) & 0x80);
	}

	@Test
	void tilesetRecordsWhatTheRomRoutineWritesThroughTheCpu() {
		// The ROM is two banks of 0x8000 bytes each; the routine and the data both sit in bank 0.
		int[][] rom = new int[2][0x8000];
		// LD A,E; OUT (BF),A; LD A,D; OUT (BF),A; LD BC,40BE; OTIR; RET
		int[] routine = {0x7B, 0xD3, 0xBF, 0x7A, 0xD3, 0xBF, 0x01, 0xBE, 0x40, 0xED, 0xB3, 0xC9};
		System.arraycopy(routine, 0, rom[0], 0x100, routine.length);
		for(int i = 0; i < 0x40; i++)
			rom[0][0x4200 + i] = i * 3 & 0xFF;

		// The routine is at 0x100, HL is 0x4200 and DE is 0x4040, so E and D give the control pair
		// 0x40, 0x40: a write at address 0x0040 of B = 0x40 bytes.
		Tileset tileset = new Tileset(rom, 0x100, 0x4200, 0x4040);
		assertEquals(0x40, tileset.getDestination());
		assertEquals(0x40, tileset.getLength());
		assertEquals(0x4200, tileset.getSource());
		assertArrayEquals(Arrays.copyOfRange(rom[0], 0x4200, 0x4240), Arrays.copyOfRange(tileset.getVRAM(), 0x40, 0x80));
	}
}
