package mastersystem;

import java.util.Arrays;
import java.util.LinkedList;

public abstract class CPU {
	/** Prohibit writing to this section of memory */
	protected static final int MEMORY_FLAG_READ_ONLY =      1;
	/** Use the readByte method to read from this section of memory */
	protected static final int MEMORY_FLAG_OVERRIDE_READ =  2;
	/** Use the writeByte method to write to this section of memory */
	protected static final int MEMORY_FLAG_OVERRIDE_WRITE = 4;

	private LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	private int[] memoryFlags;
	protected int[] memory;

	/** Program counter register - points to where we are in the program's execution */
	protected int regPC;
	/** Stack pointer - points to where we are in the stack */
	protected int regSP;

	private int cyclesToExecute;
	protected int[] cycles;
	protected int cycleCount;

	public CPU(int[] memory) {
		this.memory = memory;
		memoryFlags = new int[memory.length];
	}

	/**
	 * A stack pointer of 0 means an empty stack at the top of memory, so the first push wraps to
	 * the last addresses.
	 */
	protected final void PUSH(int word) {
		if(regSP == 0)
			regSP = memory.length;
		// High byte first at the higher address, so POP reads the low byte then the high byte
		// back.
		WRITE_BYTE(--regSP, word >> 8);
		WRITE_BYTE(--regSP, word & 0xFF);
	}

	protected final int POP() {
		return READ_BYTE(regSP++) | (READ_BYTE(regSP++) << 8);
	}

	/**
	 * Read from the next address in memory, incrementing the program counter register
	 * @return next byte in memory
	 */
	protected final int READ_BYTE() {
		return READ_BYTE(regPC++);
	}

	protected final int READ_BYTE(int pointer) {
		// Areas flagged for read override go through readByte(), which subclasses can replace for
		// mapped hardware.
		if((memoryFlags[pointer] & MEMORY_FLAG_OVERRIDE_READ) != 0)
			return readByte(pointer);
		return memory[pointer];
	}

	protected int readByte(int pointer) {
		return memory[pointer];
	}

	protected final int READ_WORD() {
		return READ_BYTE() | (READ_BYTE() << 8);
	}

	protected final int READ_WORD(int pointer) {
		// The high-byte address wraps, so a word read at the last address takes its high byte from
		// address 0.
		return READ_BYTE(pointer) | (READ_BYTE((pointer + 1) % memory.length) << 8);
	}

	protected final void WRITE_WORD(int address, int word) {
		// Wraps like READ_WORD
		WRITE_BYTE(address, word & 0xFF);
		WRITE_BYTE((address + 1) % memory.length, word >> 8);
	}

	protected final void WRITE_BYTE(int address, int value) {
		// Read-only areas keep their contents, yet writeByte() still sees the write when override
		// is also set.
		if((memoryFlags[address] & MEMORY_FLAG_READ_ONLY) == 0)
			memory[address] = value;
		if((memoryFlags[address] & MEMORY_FLAG_OVERRIDE_WRITE) != 0)
			writeByte(address, value);
	}

	protected void writeByte(int address, int value) {
		memory[address] = value;
	}

	protected final void setCycles(int[] cycles) {
		this.cycles = cycles;
	}

	public abstract void reset();

	public abstract void setInterruptLine(int line, boolean value);

	protected abstract void executeInstruction(int opcode);

	protected abstract void handleInterrupts();

	public final boolean execute(int pc) {
		// The stack starts just below 0xDFF0; any net pop above that is read as a return from the
		// called code.
		regSP = 0xDFF0;
		// Code starting in RAM may keep running in RAM
		int topOfStack = pc >= 0xC000 ? 2 : 0;
		regPC = pc;

		// Execute instruction until we return or the program counter exits the
		//  closest used memory area.
		while(regPC > 0 &&
			  regPC < 0x1_0000 &&
			  (
			   topOfStack != 0 ||
			   regPC < 0xC000
			  )
			 )
			executeInstruction(READ_BYTE());

		// If stack is higher than expected, then RET has been executed
		if(regSP > 0xDFF0) // (0xDFFF - 0xF)
			return true;
		return false;
	}

	protected final void setMemoryFlags(int startAddress, int length, int flag) {
		Arrays.fill(memoryFlags, startAddress, startAddress + length, flag);
	}

	protected final void fireOutputAvailable(int port, int value) {
		for(OutputListener listener : listeners) {
			// The third argument is the number of cycles of the current batch already used.
			listener.outputAvailable(port, value, cyclesToExecute - cycleCount);
		}
	}

	public final void addOutputListener(OutputListener listener) {
		// Listeners go into an array copy, so firing never iterates the list while it is being
		// changed.
		listenerList.addFirst(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public final void removeOutputListener(OutputListener listener) {
		listenerList.remove(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
}
