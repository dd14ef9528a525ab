package mastersystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Z80Test {
	/**
	 * Flag bit masks. f() masks with 0xD7, which drops bits 5 and 3.
	 */
	private static final int S = 0x80, Z = 0x40, H = 0x10, PV = 0x04, N = 0x02, C = 0x01;

	private final int[] memory = new int[0x10000];
	private final Z80 cpu = new Z80(memory);
	private final List<int[]> events = new ArrayList<>();

	/**
	 * Runs the code at 0x100, then stores BC at 0xC002, DE at 0xC004 and pushes AF, and returns.
	 */
	private void run(int... code) {
		// LD (C002),BC; LD (C004),DE; PUSH AF; POP AF; RET. PUSH leaves F at 0xDFEE and A at
		// 0xDFEF, where f() and a() read them. POP rebalances the stack for the closing RET.
		int[] epilogue = {0xED, 0x43, 0x02, 0xC0, 0xED, 0x53, 0x04, 0xC0, 0xF5, 0xF1, 0xC9};
		// The epilogue follows the code directly, so a jump to 0x100 + code.length ends the run.
		System.arraycopy(code, 0, memory, 0x100, code.length);
		System.arraycopy(epilogue, 0, memory, 0x100 + code.length, epilogue.length);
		assertTrue(cpu.execute(0x100));
	}

	private void put(int address, int... bytes) {
		System.arraycopy(bytes, 0, memory, address, bytes.length);
	}

	private void record() {
		// Records the port, the value, and HL at the moment of output.
		cpu.addOutputListener((port, value, cycles) -> events.add(new int[] {port, value, cpu.getHL()}));
	}

	private int a() {
		return memory[0xDFEF];
	}

	/** The documented flags */
	private int f() {
		return memory[0xDFEE] & 0xD7;
	}

	private int word(int address) {
		return memory[address] | memory[address + 1] << 8;
	}

	@Test
	void arithmeticAndLogicSetTheFlags() {
		run(0x3E, 0x0F, 0xC6, 0x01); // LD A,0F; ADD A,1
		assertEquals(0x10, a());
		assertEquals(H, f());
		run(0x3E, 0x7F, 0xC6, 0x01); // overflow
		assertEquals(0x80, a());
		// 0x7F + 1 turns the sign, which sets overflow.
		assertEquals(S | H | PV, f());
		run(0x3E, 0xFF, 0xC6, 0x01);
		assertEquals(0, a());
		// 0xFF + 1 wraps to 0 with carry.
		assertEquals(Z | H | C, f());
		run(0x37, 0x3E, 0x10, 0xCE, 0x0F); // SCF; LD A,10; ADC A,0F
		assertEquals(0x20, a());
		assertEquals(H, f());
		run(0x3E, 0x80, 0xD6, 0x01); // SUB 1
		assertEquals(0x7F, a());
		// 0x80 - 1 = 0x7F: signed overflow, and a borrow from bit 4.
		assertEquals(H | PV | N, f());
		run(0x37, 0x3E, 0x00, 0xDE, 0x00); // SCF; SBC A,0
		assertEquals(0xFF, a());
		assertEquals(S | H | N | C, f());
		run(0x3E, 0xF0, 0xE6, 0x3C, 0xFE, 0x31); // AND 3C; CP 31
		assertEquals(0x30, a());
		// CP leaves A at 0x30. 0x30 - 0x31 borrows, setting S, H, N and C.
		assertEquals(S | H | N | C, f());
		run(0x3E, 0x0F, 0xEE, 0xFF, 0xF6, 0x01); // XOR FF; OR 1
		assertEquals(0xF1, a());
		assertEquals(S, f());
		run(0x37, 0x06, 0x7F, 0x04, 0x78); // SCF; INC B (7F); LD A,B
		assertEquals(0x80, a());
		// INC keeps the carry set by SCF.
		assertEquals(S | H | PV | C, f());
		run(0xB7, 0x3E, 0x01, 0x3D); // OR A; DEC A
		assertEquals(Z | N, f());
		run(0x3E, 0x01, 0xED, 0x44); // NEG
		assertEquals(0xFF, a());
		assertEquals(S | H | N | C, f());
		run(0x3E, 0x5A, 0x2F); // CPL
		assertEquals(0xA5, a());
		// CPL sets H and N and keeps the other flags, so only those two are checked.
		assertEquals(H | N, f() & (H | N));
	}

	@Test
	void decimalAdjustAfterAdditionAndSubtraction() {
		run(0x3E, 0x15, 0xC6, 0x27, 0x27); // 15 + 27
		assertEquals(0x42, a());
		run(0x3E, 0x99, 0xC6, 0x01, 0x27); // 99 + 1
		assertEquals(0x00, a());
		// 0x9A adjusts to 0x00 with carry. PV is the parity of 0.
		assertEquals(Z | PV | C, f() & (Z | PV | C));
		run(0x3E, 0x42, 0xD6, 0x15, 0x27); // 42 - 15
		assertEquals(0x27, a());
		assertEquals(N, f() & (N | C));
		run(0x3E, 0x10, 0xD6, 0x20, 0x27); // 10 - 20 borrows
		// 0xF0 adjusts to 0x90 with a borrow.
		assertEquals(0x90, a());
		assertEquals(C, f() & C);
	}

	@Test
	void sixteenBitArithmetic() {
		run(0x21, 0xFF, 0x0F, 0x01, 0x01, 0x00, 0x09); // LD HL,0FFF; LD BC,1; ADD HL,BC
		assertEquals(0x1000, cpu.getHL());
		assertEquals(H, f());
		run(0x21, 0x00, 0x80, 0x11, 0x00, 0x80, 0x37, 0xED, 0x5A); // SCF; ADC HL,DE
		assertEquals(0x0001, cpu.getHL());
		// 0x8000 + 0x8000 + 1 = 0x10001: HL is 1, with carry and overflow.
		assertEquals(PV | C, f());
		run(0x21, 0x00, 0x00, 0x01, 0x01, 0x00, 0xB7, 0xED, 0x42); // OR A; SBC HL,BC
		assertEquals(0xFFFF, cpu.getHL());
		assertEquals(S | H | N | C, f());
		run(0x21, 0x34, 0x12, 0x11, 0x34, 0x12, 0xB7, 0xED, 0x52); // SBC HL,DE to 0
		assertEquals(Z | N, f());
		run(0xAF, 0x11, 0xFF, 0xFF, 0x13, 0x01, 0x00, 0x00, 0x0B); // XOR A; INC DE; DEC BC
		assertEquals(0, word(0xC004));
		assertEquals(0xFFFF, word(0xC002));
		// 16-bit INC and DEC keep the flags left by XOR A: Z and parity.
		assertEquals(Z | PV, f());
	}

	@Test
	void rotatesShiftsAndBits() {
		run(0x3E, 0x81, 0x07); // RLCA
		assertEquals(0x03, a());
		assertEquals(C, f());
		run(0x37, 0x3E, 0x80, 0x1F); // SCF; RRA
		assertEquals(0xC0, a());
		assertEquals(0, f());
		run(0x06, 0x81, 0xCB, 0x08); // RRC B
		// B, stored at 0xC003 as the high byte of BC.
		assertEquals(0xC0, memory[0xC003]);
		assertEquals(S | PV | C, f());
		run(0x16, 0x81, 0xCB, 0x2A, 0x1E, 0x81, 0xCB, 0x3B); // SRA D; SRL E
		// SRA keeps the sign: 0x81 gives 0xC0. SRL gives 0x40. Word = E | D << 8.
		assertEquals(0xC040, word(0xC004));
		assertEquals(C, f());
		run(0x0E, 0x40, 0xCB, 0x21, 0xCB, 0x11); // SLA C; RL C
		assertEquals(0x00, memory[0xC002]);
		// 0x40 shifts to 0x80, then RL moves bit 7 into the carry, leaving 0.
		assertEquals(Z | PV | C, f());
		run(0xAF, 0x3E, 0x80, 0xCB, 0x7F); // XOR A; BIT 7,A
		assertEquals(S | H, f());
		run(0xAF, 0x3E, 0x80, 0xCB, 0x47); // BIT 0,A
		assertEquals(Z | H | PV, f());
		// SET 3,(HL); RES 7,(HL) and RLD on RAM
		memory[0xC010] = 0x81;
		run(0x21, 0x10, 0xC0, 0xCB, 0xDE, 0xCB, 0xBE, 0x3E, 0x25, 0xED, 0x6F);
		// SET 3 gives 0x89 and RES 7 gives 0x09. RLD with A = 0x25 gives (HL) = 0x95 and A = 0x20.
		assertEquals(0x95, memory[0xC010]);
		assertEquals(0x20, a());
	}

	@Test
	void indexedAddressingAndPrefixedBitOperations() {
		run(0xDD, 0x21, 0x10, 0xC0, // LD IX,C010
				0xDD, 0x36, 0x05, 0x41, // LD (IX+5),41
				0xDD, 0x34, 0x05, // INC (IX+5)
				0xDD, 0x7E, 0x05, // LD A,(IX+5)
				0xFD, 0x21, 0x20, 0xC0, // LD IY,C020
				0xFD, 0x77, 0xFE, // LD (IY-2),A
				0xDD, 0xCB, 0x05, 0xDE, // SET 3,(IX+5)
				0xFD, 0xCB, 0xFE, 0x06, // RLC (IY-2)
				0xDD, 0x86, 0x05, // ADD A,(IX+5)
				0xDD, 0x66, 0x05, // LD H,(IX+5): H itself, not IXH
				0xDD, 0x2E, 0x33); // LD IXL,33
		// 0x41 + 1 = 0x42, SET 3 gives 0x4A. At C01E, RLC 0x42 gives 0x84. A = 0x42 + 0x4A = 0x8C.
		assertEquals(0x4A, memory[0xC015]);
		assertEquals(0x84, memory[0xC01E]);
		assertEquals(0x8C, a());
		assertEquals(0xC033, cpu.getIX());
		assertEquals(0x4A, cpu.getHL() >> 8);
		// DDCB with a register copy-back, and BIT on (IX+d)
		run(0xDD, 0x21, 0x10, 0xC0, 0xDD, 0xCB, 0x05, 0x38, 0xDD, 0xCB, 0x05, 0x46); // SRL (IX+5),B; BIT 0,(IX+5)
		// SRL 0x4A = 0x25, also copied into B. Bit 0 of 0x25 is set, so Z is clear.
		assertEquals(0x25, memory[0xC015]);
		assertEquals(0x25, memory[0xC003]);
		assertEquals(H, f() & (Z | H));
	}

	@Test
	void jumpsCallsAndLoops() {
		// LD B,5; XOR A; loop: ADD A,3; DJNZ loop
		run(0x06, 0x05, 0xAF, 0xC6, 0x03, 0x10, 0xFC);
		assertEquals(15, a());
		// CP 15; JP Z,skip; LD A,0; skip: CALL NZ,0200 (not taken); CALL Z,0200; RST 08
		put(0x0200, 0x3C, 0xC9); // INC A; RET
		put(0x0008, 0xC6, 0x10, 0xD0, 0x3E, 0x00, 0xC9); // ADD A,10; RET NC; LD A,0; RET
		// After the loop A is 15. JP Z lands on 0x10E. CALL Z makes A 16, and RST 08 adds 0x10 and
		// returns on no carry.
		run(0x06, 0x05, 0xAF, 0xC6, 0x03, 0x10, 0xFC, 0xFE, 15, 0xCA, 0x0E, 0x01, 0x3E, 0x00,
				0xC4, 0x00, 0x02, 0xCC, 0x00, 0x02, 0xCF);
		assertEquals(0x20, a());
		// JR C not taken, JP (HL)
		put(0x0300, 0x3E, 0x77, 0xC3, 0x07, 0x01); // LD A,77; JP 0107 (the end)
		// OR A clears carry, so JR C falls through to JP (HL), which goes to 0x0300. JP 0107 there
		// lands on the epilogue.
		run(0xB7, 0x38, 0x03, 0x21, 0x00, 0x03, 0xE9);
		assertEquals(0x77, a());
	}

	@Test
	void exchanges() {
		run(0x3E, 0x11, 0x08, 0x3E, 0x22, 0x08, // LD A,11; EX AF,AF'; LD A,22; EX AF,AF'
				0x01, 0x34, 0x12, 0xD9, 0x01, 0x78, 0x56, 0xD9, // LD BC,1234; EXX; LD BC,5678; EXX
				0x21, 0xCD, 0xAB, 0x11, 0x00, 0x00, 0xEB, // LD HL,ABCD; LD DE,0; EX DE,HL
				0x21, 0x99, 0x88, 0xE5, 0x21, 0x00, 0x00, 0xE3, 0xDD, 0xE1); // PUSH 8899; LD HL,0; EX (SP),HL; POP IX
		assertEquals(0x11, a());
		assertEquals(0x1234, word(0xC002));
		assertEquals(0xABCD, word(0xC004));
		// EX (SP),HL takes 8899 from the stack. POP IX removes the 0 put there instead.
		assertEquals(0x8899, cpu.getHL());
	}

	@Test
	void blockInstructionsDoOneStepAtATimeWithTheSourceInHL() {
		put(0x0200, 1, 2, 3, 4);
		record();
		run(0x21, 0x00, 0x02, 0x11, 0x00, 0xC1, 0x01, 0x04, 0x00, 0xED, 0xB0); // LDIR 4 bytes to C100
		assertArrayEquals(new int[] {1, 2, 3, 4}, Arrays.copyOfRange(memory, 0xC100, 0xC104));
		// Stores into RAM are reported with the address as the port. HL still holds the source of
		// that byte.
		assertEquals(0xC100, events.get(0)[0]);
		assertEquals(0x0200, events.get(0)[2]);
		assertEquals(0x0203, events.get(3)[2]);
		assertEquals(0x0204, cpu.getHL());
		// BC runs down to 0, which clears PV.
		assertEquals(0, word(0xC002));
		assertEquals(0, f() & PV);

		run(0x21, 0x03, 0x02, 0x11, 0x03, 0xC2, 0x01, 0x04, 0x00, 0xED, 0xB8); // LDDR
		assertArrayEquals(new int[] {1, 2, 3, 4}, Arrays.copyOfRange(memory, 0xC200, 0xC204));

		run(0x21, 0x00, 0x02, 0x01, 0x10, 0x00, 0x3E, 0x03, 0xED, 0xB1); // CPIR for 3
		assertEquals(0x0203, cpu.getHL());
		// 3 is found at 0x0202. HL then points past it, and BC = 16 - 3 = 13. PV stays set while
		// BC is not 0.
		assertEquals(0x000D, word(0xC002));
		assertEquals(Z | PV | N, f() & (Z | PV | N));

		events.clear();
		run(0x21, 0x00, 0x02, 0x06, 0x04, 0x0E, 0xBE, 0xED, 0xB3); // OTIR to port BE
		// The epilogue's stores are reported too, hence the filter.
		int[][] outputs = events.stream().filter(e -> e[0] == 0xBE).toArray(int[][]::new);
		assertEquals(4, outputs.length);
		for(int i = 0; i < 4; i++) {
			assertEquals(i + 1, outputs[i][1]);
			assertEquals(0x0200 + i, outputs[i][2]);
		}
		assertEquals(0x0204, cpu.getHL());
		assertEquals(Z, f() & Z);
	}

	@Test
	void portsAndRamWritesReachTheListeners() {
		cpu.addOutputListener((port, value, cycles) -> {
			events.add(new int[] {port, value, memory[port & 0xFFFF], cycles});
			// A negative value is an input request. setInput gives the byte that IN reads.
			if(value < 0)
				cpu.setInput(port == 0xDC ? 0x5A : 0x80);
		});
		// OUT (7F),A; IN A,(DC); LD C,BF; OUT (C),A; IN B,(C); LD (C000),A; LD (0100),A
		run(0x3E, 0x9F, 0xD3, 0x7F, 0xDB, 0xDC, 0x0E, 0xBF, 0xED, 0x79, 0xED, 0x40, 0x32, 0x00, 0xC0, 0x32, 0x00, 0x01);
		assertArrayEquals(new int[] {0x7F, 0x9F}, Arrays.copyOf(events.get(0), 2));
		assertArrayEquals(new int[] {0xDC, -1}, Arrays.copyOf(events.get(1), 2));
		assertArrayEquals(new int[] {0xBF, 0x5A}, Arrays.copyOf(events.get(2), 2));
		assertArrayEquals(new int[] {0xBF, -1}, Arrays.copyOf(events.get(3), 2));
		// the byte is stored before the listener hears of it
		assertArrayEquals(new int[] {0xC000, 0x5A, 0x5A}, Arrays.copyOf(events.get(4), 3));
		// IN B,(C) read 0x80 into B, setting S.
		assertEquals(0x80, memory[0xC003]);
		assertEquals(S, f() & (S | Z));
		// the ROM area keeps its code and reports nothing
		assertEquals(0x3E, memory[0x100]);
		// A store to 0x0100 is dropped: the code byte stays and no event is sent.
		assertTrue(events.stream().noneMatch(e -> e[0] == 0x0100));
		// Every event here reports 0 cycles.
		assertTrue(events.stream().allMatch(e -> e[3] == 0));
	}

	@Test
	void aListenerReturnsFromTheRunningRoutine() {
		// the routine at 0200 is left as soon as it writes to C000
		put(0x0200, 0x32, 0x00, 0xC0, 0x3E, 0x55, 0xC9);
		cpu.addOutputListener((port, value, cycles) -> {
			if(port == 0xC000)
				cpu.ret();
		});
		run(0x3E, 0x11, 0xCD, 0x00, 0x02, 0x3C); // LD A,11; CALL 0200; INC A
		assertEquals(0x12, a());
		// reset stops the run
		cpu.addOutputListener((port, value, cycles) -> {
			if(port == 0xC001)
				cpu.reset();
		});
		put(0x0100, 0x32, 0x01, 0xC0, 0x3E, 0x66, 0x32, 0x20, 0xC0, 0xC9);
		cpu.execute(0x100);
		assertEquals(0, cpu.getPC());
		assertEquals(0, memory[0xC020]);
	}
}
