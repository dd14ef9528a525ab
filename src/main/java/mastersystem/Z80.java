package mastersystem;

/**
 * Zilog Z80, the Master System's CPU. It runs the ROM's routines for the editor: every output,
 * input and write to RAM (0xC000-0xFFFF) is handed to the output listeners while the instruction
 * runs, with the registers live. No interrupts are ever raised.
 */
public class Z80 extends CPU {
	private static final int FLAG_C = 0x01;
	private static final int FLAG_N = 0x02;
	private static final int FLAG_PV = 0x04;
	private static final int FLAG_H = 0x10;
	private static final int FLAG_Z = 0x40;
	private static final int FLAG_S = 0x80;

	/** Sign, zero and the two unused bits of each byte value */
	private static final int[] SZ = new int[256];
	/** The same with the parity flag */
	private static final int[] SZP = new int[256];

	static {
		for(int i = 0; i < 256; i++) {
			// 0xA8 keeps the sign bit and bits 5 and 3 of the value.
			SZ[i] = (i & 0xA8) | (i == 0 ? FLAG_Z : 0);
			// Parity is set on an even count of one bits. Example: 0x03 sets it, 0x07 does not.
			SZP[i] = SZ[i] | ((Integer.bitCount(i) & 1) == 0 ? FLAG_PV : 0);
		}
	}

	private int regA, regF, regB, regC, regD, regE, regH, regL;
	private int regA2, regF2, regB2, regC2, regD2, regE2, regH2, regL2;
	private int regIX, regIY, regI, regR;
	private boolean iff1, iff2;
	private int interruptMode;

	/** 0 while HL is used, 1 after a DD prefix (IX), 2 after an FD prefix (IY) */
	private int index;
	/** The byte that an IN instruction reads, set by a listener through setInput */
	private int input;
	private boolean log;

	public Z80(int[] memory) {
		super(memory);
		// Cartridge ROM ignores writes; RAM and the mapper registers are stored and reported.
		setMemoryFlags(0x0000, 0xC000, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0xC000, 0x4000, MEMORY_FLAG_OVERRIDE_WRITE);
		reset();
	}

	@Override
	public void reset() {
		regPC = regSP = 0;
		regA = regF = regB = regC = regD = regE = regH = regL = 0;
		regA2 = regF2 = regB2 = regC2 = regD2 = regE2 = regH2 = regL2 = 0;
		regIX = regIY = regI = regR = 0;
		iff1 = iff2 = false;
		interruptMode = 0;
		cycleCount = 0;
	}

	/**
	 * Nothing raises interrupts: the editor patches out the routines that wait for them.
	 */
	@Override
	public void setInterruptLine(int line, boolean value) {
	}

	@Override
	protected void handleInterrupts() {
	}

	/**
	 * Reports undefined instructions on the error stream.
	 */
	public void setLog(boolean log) {
		this.log = log;
	}

	@Override
	protected void writeByte(int address, int value) {
		// The byte is already stored: the listeners see it in memory.
		fireOutputAvailable(address, value);
	}

	public int getHL() {
		return regH << 8 | regL;
	}

	public int getIX() {
		return regIX;
	}

	public int getPC() {
		return regPC;
	}

	public void setHL(int value) {
		regH = value >> 8 & 0xFF;
		regL = value & 0xFF;
	}

	public void setDE(int value) {
		regD = value >> 8 & 0xFF;
		regE = value & 0xFF;
	}

	public void setBC(int value) {
		regB = value >> 8 & 0xFF;
		regC = value & 0xFF;
	}

	public void setAF(int value) {
		regA = value >> 8 & 0xFF;
		regF = value & 0xFF;
	}

	public void setIX(int value) {
		regIX = value & 0xFFFF;
	}

	/**
	 * Answers the IN instruction that is running
	 */
	public void setInput(int value) {
		input = value & 0xFF;
	}

	/**
	 * Returns from the current routine, also in the middle of an instruction
	 */
	public void ret() {
		// The rest of the running instruction still carries out its remaining steps after this
		// returns.
		regPC = pop();
	}

	private int fetch() {
		int value = READ_BYTE(regPC);
		regPC = (regPC + 1) & 0xFFFF;
		return value;
	}

	private int fetchWord() {
		int low = fetch();
		// The low byte comes first in memory.
		return low | fetch() << 8;
	}

	private int read(int address) {
		return READ_BYTE(address & 0xFFFF);
	}

	private int readWord(int address) {
		return read(address) | read(address + 1) << 8;
	}

	private void write(int address, int value) {
		WRITE_BYTE(address & 0xFFFF, value & 0xFF);
	}

	private void writeWord(int address, int value) {
		write(address, value);
		// The high byte's address wraps through write's mask. Example: a word at 0xFFFF puts its
		// high byte at 0x0000.
		write(address + 1, value >> 8);
	}

	/**
	 * As CPU.PUSH: the high byte at SP-1 first
	 */
	private void push(int value) {
		// Each byte is written, and so reported, while SP already points at it.
		regSP = (regSP - 1) & 0xFFFF;
		write(regSP, value >> 8);
		regSP = (regSP - 1) & 0xFFFF;
		write(regSP, value);
	}

	private int pop() {
		int value = readWord(regSP);
		regSP = (regSP + 2) & 0xFFFF;
		return value;
	}

	private int in(int port) {
		// 0xFF unless a listener answers: no button pressed, and the VDP's frame flag set
		input = 0xFF;
		// -1 tells listeners that this is a read. They answer through setInput before it returns.
		fireOutputAvailable(port & 0xFF, -1);
		return input;
	}

	private void out(int port, int value) {
		fireOutputAvailable(port & 0xFF, value & 0xFF);
	}

	private void incrementR() {
		// Only the low seven bits of R count up, and bit 7 keeps what LD R,A last put there.
		regR = (regR & 0x80) | ((regR + 1) & 0x7F);
	}

	private int getBC() {
		return regB << 8 | regC;
	}

	private int getDE() {
		return regD << 8 | regE;
	}

	/** HL, IX or IY, as the prefix says */
	private int getHLX() {
		return index == 0 ? getHL() : index == 1 ? regIX : regIY;
	}

	private void setHLX(int value) {
		value &= 0xFFFF;
		if(index == 0)
			setHL(value);
		else if(index == 1)
			regIX = value;
		else
			regIY = value;
	}

	/** (HL), or (IX+d) / (IY+d) with the displacement fetched */
	private int addressHLX() {
		if(index == 0)
			return getHL();
		// The cast sign-extends the displacement. Example: 0xFE gives IX-2.
		return (getHLX() + (byte) fetch()) & 0xFFFF;
	}

	/** Register r of the opcode (B C D E H L (HL) A) with no prefix */
	private int getRegister(int r) {
		switch(r) {
			case 0: return regB;
			case 1: return regC;
			case 2: return regD;
			case 3: return regE;
			case 4: return regH;
			case 5: return regL;
			// Code 6 reads memory at HL, which passes through READ_BYTE like any other read.
			case 6: return read(getHL());
			default: return regA;
		}
	}

	private void setRegister(int r, int value) {
		value &= 0xFF;
		switch(r) {
			case 0: regB = value; break;
			case 1: regC = value; break;
			case 2: regD = value; break;
			case 3: regE = value; break;
			case 4: regH = value; break;
			case 5: regL = value; break;
			case 6: write(getHL(), value); break;
			default: regA = value;
		}
	}

	/** Register r with H and L standing for IXH and IXL (IYH, IYL) after a prefix */
	private int getRegisterX(int r) {
		// Only codes 4 and 5 are replaced; code 6 stays memory at plain HL.
		if(index == 0 || r < 4 || r > 5)
			return getRegister(r);
		int value = getHLX();
		return r == 4 ? value >> 8 : value & 0xFF;
	}

	private void setRegisterX(int r, int value) {
		if(index == 0 || r < 4 || r > 5)
			setRegister(r, value);
		else if(r == 4)
			setHLX((value & 0xFF) << 8 | (getHLX() & 0xFF));
		else
			setHLX((getHLX() & 0xFF00) | (value & 0xFF));
	}

	/** Register pair BC DE HL SP */
	private int getPair(int p) {
		switch(p) {
			case 0: return getBC();
			case 1: return getDE();
			case 2: return getHLX();
			default: return regSP;
		}
	}

	private void setPair(int p, int value) {
		value &= 0xFFFF;
		switch(p) {
			case 0: setBC(value); break;
			case 1: setDE(value); break;
			case 2: setHLX(value); break;
			default: regSP = value;
		}
	}

	private boolean condition(int cc) {
		switch(cc) {
			case 0: return (regF & FLAG_Z) == 0;
			case 1: return (regF & FLAG_Z) != 0;
			case 2: return (regF & FLAG_C) == 0;
			case 3: return (regF & FLAG_C) != 0;
			case 4: return (regF & FLAG_PV) == 0;
			case 5: return (regF & FLAG_PV) != 0;
			case 6: return (regF & FLAG_S) == 0;
			default: return (regF & FLAG_S) != 0;
		}
	}

	private void add(int value, int carry) {
		int result = regA + value + carry;
		// Carry is bit 8 of the sum and half carry is bit 4 of A^value^result. Overflow, shifted
		// from bit 7 to bit 2, is set when both operands differ in sign from the result. Example:
		// 0x7F + 0x01 gives 0x80 with S, H and PV set.
		regF = SZ[result & 0xFF] | (result >> 8 & FLAG_C) | ((regA ^ value ^ result) & FLAG_H)
				| (((regA ^ result) & (value ^ result)) >> 5 & FLAG_PV);
		regA = result & 0xFF;
	}

	private int subtract(int value, int carry) {
		// A negative int has bit 8 set, so the borrow lands in C. Example: 0x00 - 0x01 sets C.
		int result = regA - value - carry;
		regF = SZ[result & 0xFF] | FLAG_N | (result >> 8 & FLAG_C) | ((regA ^ value ^ result) & FLAG_H)
				| (((regA ^ value) & (regA ^ result)) >> 5 & FLAG_PV);
		// A is not stored here, so CP can drop the result.
		return result & 0xFF;
	}

	/** ADD ADC SUB SBC AND XOR OR CP */
	private void alu(int operation, int value) {
		switch(operation) {
			case 0: add(value, 0); break;
			case 1: add(value, regF & FLAG_C); break;
			case 2: regA = subtract(value, 0); break;
			case 3: regA = subtract(value, regF & FLAG_C); break;
			case 4: regA &= value; regF = SZP[regA] | FLAG_H; break;
			case 5: regA ^= value; regF = SZP[regA]; break;
			case 6: regA |= value; regF = SZP[regA]; break;
			default: subtract(value, 0);
		}
	}

	private int increment(int value) {
		int result = (value + 1) & 0xFF;
		// Carry is kept. H is set when the low nibble wraps to 0, and PV only on 0x7F to 0x80.
		regF = (regF & FLAG_C) | SZ[result] | ((result & 0x0F) == 0 ? FLAG_H : 0) | (result == 0x80 ? FLAG_PV : 0);
		return result;
	}

	private int decrement(int value) {
		int result = (value - 1) & 0xFF;
		// H is set when the old low nibble was 0 (a borrow from bit 4), and PV only on 0x80 to
		// 0x7F.
		regF = (regF & FLAG_C) | FLAG_N | SZ[result] | ((value & 0x0F) == 0 ? FLAG_H : 0) | (value == 0x80 ? FLAG_PV : 0);
		return result;
	}

	private int add16(int a, int b) {
		int result = a + b;
		// S, Z and PV are kept. H is the carry out of bit 11, moved from bit 12 to bit 4, and bits
		// 5 and 3 come from the high byte.
		regF = (regF & (FLAG_S | FLAG_Z | FLAG_PV)) | ((a ^ b ^ result) >> 8 & FLAG_H) | (result >> 16 & FLAG_C)
				| (result >> 8 & 0x28);
		return result & 0xFFFF;
	}

	private void addWithCarry16(int value) {
		int hl = getHL(), result = hl + value + (regF & FLAG_C);
		// The sign is bit 15 via >> 8, and overflow moves from bit 15 to bit 2 via >> 13.
		regF = (result >> 8 & 0xA8) | ((result & 0xFFFF) == 0 ? FLAG_Z : 0) | ((hl ^ value ^ result) >> 8 & FLAG_H)
				| (((hl ^ result) & (value ^ result)) >> 13 & FLAG_PV) | (result >> 16 & FLAG_C);
		setHL(result & 0xFFFF);
	}

	private void subtractWithCarry16(int value) {
		int hl = getHL(), result = hl - value - (regF & FLAG_C);
		// A negative result has bit 16 set, which gives the borrow in C.
		regF = FLAG_N | (result >> 8 & 0xA8) | ((result & 0xFFFF) == 0 ? FLAG_Z : 0) | ((hl ^ value ^ result) >> 8 & FLAG_H)
				| (((hl ^ value) & (hl ^ result)) >> 13 & FLAG_PV) | (result >> 16 & FLAG_C);
		setHL(result & 0xFFFF);
	}

	private void decimalAdjust() {
		int low = regA & 0x0F, correction = 0, carry = regF & FLAG_C, halfCarry;
		// Example: an ADD that leaves 0x0F has a low nibble over 9, so 6 is added, giving 0x15
		// with H set.
		if((regF & FLAG_H) != 0 || low > 9)
			correction = 0x06;
		if(carry != 0 || regA > 0x99) {
			correction |= 0x60;
			carry = FLAG_C;
		}
		// After a subtraction (N set) the correction is taken away instead of added.
		if((regF & FLAG_N) != 0) {
			halfCarry = (regF & FLAG_H) != 0 && low < 6 ? FLAG_H : 0;
			regA = (regA - correction) & 0xFF;
		} else {
			halfCarry = low > 9 ? FLAG_H : 0;
			regA = (regA + correction) & 0xFF;
		}
		regF = SZP[regA] | halfCarry | (regF & FLAG_N) | carry;
	}

	/** RLC RRC RL RR SLA SRA SLL SRL */
	private int shift(int operation, int value) {
		int result, carry;
		switch(operation) {
			case 0: carry = value >> 7; result = value << 1 | carry; break;
			case 1: carry = value & 1; result = value >> 1 | carry << 7; break;
			// FLAG_C is bit 0, so the old carry goes straight into bit 0, or into bit 7 after <<
			// 7.
			case 2: carry = value >> 7; result = value << 1 | (regF & FLAG_C); break;
			case 3: carry = value & 1; result = value >> 1 | (regF & FLAG_C) << 7; break;
			case 4: carry = value >> 7; result = value << 1; break;
			case 5: carry = value & 1; result = value >> 1 | (value & 0x80); break;
			// Case 6 shifts left and fills bit 0 with 1.
			case 6: carry = value >> 7; result = value << 1 | 1; break;
			default: carry = value & 1; result = value >> 1;
		}
		result &= 0xFF;
		// carry is 0 or 1, the same bit as FLAG_C.
		regF = SZP[result] | carry;
		return result;
	}

	/** Rotates, BIT, RES and SET of a CB-prefixed opcode on a value; returns what is written back */
	private int bitOperation(int opcode, int value) {
		int bit = 1 << (opcode >> 3 & 7);
		switch(opcode >> 6) {
			case 0:
				return shift(opcode >> 3 & 7, value);
			case 1:
				// BIT sets Z and PV together when the bit is clear, and sets S only when bit 7 is
				// tested and set. Carry is kept and H is always set.
				regF = (regF & FLAG_C) | FLAG_H | ((value & bit) == 0 ? FLAG_Z | FLAG_PV : 0) | (value & bit & FLAG_S);
				return value;
			case 2:
				return value & ~bit;
			default:
				return value | bit;
		}
	}

	private void jumpRelative(boolean jump) {
		// The displacement is always fetched, so PC passes it even with no jump. The jump counts
		// from the next instruction.
		int displacement = (byte) fetch();
		if(jump)
			regPC = (regPC + displacement) & 0xFFFF;
	}

	/**
	 * The target is set before the return address is pushed: a listener that sees the push may
	 * return at once.
	 */
	private void call(int address) {
		int returnAddress = regPC;
		regPC = address;
		push(returnAddress);
	}

	@Override
	protected void executeInstruction(int opcode) {
		// R counts every opcode fetch, prefixes included.
		incrementR();
		index = 0;
		// Of several index prefixes in a row the last one counts.
		while(opcode == 0xDD || opcode == 0xFD) {
			index = opcode == 0xDD ? 1 : 2;
			opcode = fetch();
			incrementR();
		}
		if(opcode == 0xCB) {
			if(index == 0) {
				// An unprefixed CB counts a second fetch. The DD CB and FD CB forms count no more.
				incrementR();
				int op = fetch();
				setRegister(op & 7, bitOperation(op, getRegister(op & 7)));
			} else {
				// Indexed CB puts the displacement before the opcode byte, so addressHLX must run
				// before fetch.
				int address = addressHLX(), op = fetch();
				int result = bitOperation(op, read(address));
				// BIT (op >> 6 == 1) writes nothing back.
				if(op >> 6 != 1) {
					write(address, result);
					// Undocumented: the result is also copied into a register
					if((op & 7) != 6)
						setRegister(op & 7, result);
				}
			}
		} else if(opcode == 0xED) {
			incrementR();
			executeExtended(fetch());
		} else
			executeMain(opcode);
	}

	private void executeMain(int opcode) {
		// The opcode splits into fields xx yyy zzz, with y split into p (bits 5-4) and q (bit 3).
		int y = opcode >> 3 & 7, z = opcode & 7, p = y >> 1, q = y & 1;
		switch(opcode >> 6) {
			case 0:
				switch(z) {
					case 0:
						if(y == 1) {
							int swap = regA; regA = regA2; regA2 = swap;
							swap = regF; regF = regF2; regF2 = swap;
						} else if(y == 2) {
							// B drops before the test, so B = 1 falls through and B = 0 loops 256
							// times.
							regB = (regB - 1) & 0xFF;
							jumpRelative(regB != 0);
						} else if(y == 3)
							jumpRelative(true);
						else if(y > 3)
							jumpRelative(condition(y - 4));
						// y == 0: NOP
						return;
					case 1:
						if(q == 0)
							setPair(p, fetchWord());
						else
							setHLX(add16(getHLX(), getPair(p)));
						return;
					case 2:
						switch(y) {
							case 0: write(getBC(), regA); break;
							case 1: regA = read(getBC()); break;
							case 2: write(getDE(), regA); break;
							case 3: regA = read(getDE()); break;
							case 4: writeWord(fetchWord(), getHLX()); break;
							case 5: setHLX(readWord(fetchWord())); break;
							case 6: write(fetchWord(), regA); break;
							default: regA = read(fetchWord());
						}
						return;
					case 3:
						// This changes no flags. setPair masks the result, so 0xFFFF + 1 wraps to
						// 0.
						setPair(p, getPair(p) + (q == 0 ? 1 : -1));
						return;
					case 4:
					case 5:
						if(y == 6) {
							// The displacement is fetched here, before the read, because it
							// follows the opcode.
							int address = addressHLX();
							int value = read(address);
							write(address, z == 4 ? increment(value) : decrement(value));
						} else {
							int value = getRegisterX(y);
							setRegisterX(y, z == 4 ? increment(value) : decrement(value));
						}
						return;
					case 6:
						if(y == 6) {
							int address = addressHLX();
							write(address, fetch());
						} else
							setRegisterX(y, fetch());
						return;
					default:
						executeAccumulator(y);
						return;
				}
			case 1:
				if(opcode == 0x76) {
					// HALT: no interrupt ever comes, so it goes on with the next instruction.
				} else if(z == 6)
					setRegister(y, read(addressHLX()));
				else if(y == 6)
					write(addressHLX(), getRegister(z));
				else
					setRegisterX(y, getRegisterX(z));
				return;
			case 2:
				// A memory operand goes through addressHLX so that any displacement is fetched.
				alu(y, z == 6 ? read(addressHLX()) : getRegisterX(z));
				return;
			default:
				executeMisc(opcode, y, z, p, q);
		}
	}

	/** RLCA RRCA RLA RRA DAA CPL SCF CCF */
	private void executeAccumulator(int y) {
		int kept = regF & (FLAG_S | FLAG_Z | FLAG_PV);
		switch(y) {
			case 0:
			case 1:
			case 2:
			case 3:
				regA = shift(y, regA);
				// This replaces the flags set by shift: S, Z and PV are kept, with the new carry
				// and A's bits 5 and 3.
				regF = kept | (regF & FLAG_C) | (regA & 0x28);
				break;
			case 4:
				decimalAdjust();
				break;
			case 5:
				regA ^= 0xFF;
				// CPL keeps carry and sets H and N.
				regF = (regF & (FLAG_S | FLAG_Z | FLAG_PV | FLAG_C)) | FLAG_H | FLAG_N | (regA & 0x28);
				break;
			case 6:
				regF = kept | FLAG_C | (regA & 0x28);
				break;
			default:
				int carry = regF & FLAG_C;
				// The old carry moves into H (bit 0 << 4) and the carry flips.
				regF = kept | carry << 4 | (carry ^ FLAG_C) | (regA & 0x28);
		}
	}

	private void executeMisc(int opcode, int y, int z, int p, int q) {
		switch(z) {
			case 0:
				if(condition(y))
					regPC = pop();
				return;
			case 1:
				if(q == 0) {
					int value = pop();
					// Pair 3 is AF here, not SP.
					if(p == 3)
						setAF(value);
					else
						setPair(p, value);
				} else if(p == 0)
					regPC = pop();
				else if(p == 1) {
					// Only BC, DE and HL swap; AF, IX and IY stay.
					int swap = regB; regB = regB2; regB2 = swap;
					swap = regC; regC = regC2; regC2 = swap;
					swap = regD; regD = regD2; regD2 = swap;
					swap = regE; regE = regE2; regE2 = swap;
					swap = regH; regH = regH2; regH2 = swap;
					swap = regL; regL = regL2; regL2 = swap;
				} else if(p == 2)
					regPC = getHLX();
				else
					regSP = getHLX();
				return;
			case 2: {
				// The address is always fetched, so PC passes it even when the condition fails.
				int address = fetchWord();
				if(condition(y))
					regPC = address;
				return;
			}
			case 3:
				switch(y) {
					case 0:
						regPC = fetchWord();
						break;
					case 2:
						out(fetch(), regA);
						break;
					case 3:
						regA = in(fetch());
						break;
					case 4: {
						// The old stack word is read before HL's value overwrites it.
						int value = readWord(regSP);
						writeWord(regSP, getHLX());
						setHLX(value);
						break;
					}
					case 5: {
						// EX DE,HL knows no index registers
						int value = getDE();
						setDE(getHL());
						setHL(value);
						break;
					}
					case 6:
						// Of these flags only iff2 is ever read, by LD A,I, LD A,R and RETN.
						iff1 = iff2 = false;
						break;
					case 7:
						iff1 = iff2 = true;
						break;
					// case 1, the CB prefix, is decoded before
				}
				return;
			case 4: {
				int address = fetchWord();
				if(condition(y))
					call(address);
				return;
			}
			case 5:
				if(q == 0)
					push(p == 3 ? regA << 8 | regF : getPair(p));
				else
					call(fetchWord()); // p == 0; the prefixes are decoded before
				return;
			case 6:
				alu(y, fetch());
				return;
			default:
				// y << 3 gives 0x00 to 0x38. Example: y = 5 calls 0x28.
				call(y << 3);
		}
	}

	private void executeExtended(int opcode) {
		int y = opcode >> 3 & 7, p = y >> 1;
		if(opcode >= 0x40 && opcode < 0x80) {
			switch(opcode & 7) {
				case 0: {
					int value = in(regC);
					regF = (regF & FLAG_C) | SZP[value];
					// y == 6 sets flags only and keeps no register.
					if(y != 6)
						setRegister(y, value);
					return;
				}
				case 1:
					// y == 6 outputs 0.
					out(regC, y == 6 ? 0 : getRegister(y));
					return;
				case 2:
					if((y & 1) == 0)
						subtractWithCarry16(getPair(p));
					else
						addWithCarry16(getPair(p));
					return;
				case 3:
					if((y & 1) == 0)
						writeWord(fetchWord(), getPair(p));
					else
						setPair(p, readWord(fetchWord()));
					return;
				case 4: {
					// NEG: 0 - A
					int value = regA;
					regA = 0;
					// A is cleared first, so subtract computes 0 - old A. Example: 0x01 gives 0xFF
					// with C set.
					regA = subtract(value, 0);
					return;
				}
				case 5:
					// RETN and RETI
					iff1 = iff2;
					regPC = pop();
					return;
				case 6:
					// y & 3 of 0 or 1 gives mode 0, 2 gives mode 1, and 3 gives mode 2.
					interruptMode = (y & 3) == 0 || (y & 3) == 1 ? 0 : (y & 3) - 1;
					return;
				default:
					executeSpecialLoad(y);
					return;
			}
		}
		// Only ED A0-A3, A8-AB, B0-B3 and B8-BB are block instructions.
		if(opcode >= 0xA0 && opcode < 0xC0 && (opcode & 7) < 4)
			executeBlock(opcode);
		else if(log)
			System.err.println(String.format("Undefined instruction ED %02X at %04X", opcode, (regPC - 2) & 0xFFFF));
	}

	/** LD I,A  LD R,A  LD A,I  LD A,R  RRD  RLD */
	private void executeSpecialLoad(int y) {
		switch(y) {
			case 0: regI = regA; break;
			case 1: regR = regA; break;
			case 2:
			case 3:
				regA = y == 2 ? regI : regR;
				regF = (regF & FLAG_C) | SZ[regA] | (iff2 ? FLAG_PV : 0);
				break;
			case 4: {
				int address = getHL(), value = read(address);
				// write keeps one byte, so A's high nibble drops out. Example: A 0x12 and (HL)
				// 0x34 give (HL) 0x23 and A 0x14.
				write(address, regA << 4 | value >> 4);
				regA = (regA & 0xF0) | (value & 0x0F);
				regF = (regF & FLAG_C) | SZP[regA];
				break;
			}
			case 5: {
				int address = getHL(), value = read(address);
				// Example: A 0x12 and (HL) 0x34 give (HL) 0x42 and A 0x13.
				write(address, value << 4 | (regA & 0x0F));
				regA = (regA & 0xF0) | value >> 4;
				regF = (regF & FLAG_C) | SZP[regA];
				break;
			}
			// 6 and 7 do nothing
		}
	}

	/**
	 * One step of LDI LDD CPI CPD INI IND OUTI OUTD and their repeating forms. HL (and DE) change
	 * only after the byte has been moved, so listeners see the byte's own address. A repeating
	 * form steps back onto itself unless a listener has moved the program counter.
	 */
	private void executeBlock(int opcode) {
		// Bit 3 of the opcode selects the decrementing forms.
		int step = (opcode & 0x08) == 0 ? 1 : -1;
		boolean repeat = opcode >= 0xB0;
		// Any other PC after the step means a listener moved it.
		int pcAfterFetch = regPC, hl = getHL();
		switch(opcode & 3) {
			case 0: {
				write(getDE(), read(hl));
				setDE(getDE() + step);
				// BC wraps from 0 to 0xFFFF, so a repeating copy that starts with BC = 0 moves
				// 65536 bytes.
				setBC(getBC() - 1 & 0xFFFF);
				regF = (regF & (FLAG_S | FLAG_Z | FLAG_C)) | (getBC() != 0 ? FLAG_PV : 0);
				repeat &= getBC() != 0;
				break;
			}
			case 1: {
				int value = read(hl), result = (regA - value) & 0xFF;
				setBC(getBC() - 1 & 0xFFFF);
				regF = (regF & FLAG_C) | FLAG_N | (SZ[result] & (FLAG_S | FLAG_Z)) | ((regA ^ value ^ result) & FLAG_H)
						| (getBC() != 0 ? FLAG_PV : 0);
				// The repeat stops on a match or when BC reaches 0, and A is never changed.
				repeat &= getBC() != 0 && result != 0;
				break;
			}
			case 2: {
				// The byte read through the listeners is stored at HL before HL moves.
				write(hl, in(regC));
				regB = (regB - 1) & 0xFF;
				regF = (regF & FLAG_C) | SZ[regB] | FLAG_N;
				repeat &= regB != 0;
				break;
			}
			default: {
				int value = read(hl);
				// B drops before the output, so listeners already see the lowered B.
				regB = (regB - 1) & 0xFF;
				out(regC, value);
				regF = (regF & FLAG_C) | SZ[regB] | FLAG_N;
				repeat &= regB != 0;
			}
		}
		setHL(hl + step & 0xFFFF);
		if(repeat && regPC == pcAfterFetch)
			regPC = (regPC - 2) & 0xFFFF;
	}
}
