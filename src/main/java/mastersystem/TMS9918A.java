package mastersystem;

import java.util.LinkedList;

/**
 * The Master System's video chip, as far as the editor needs it: VRAM, colour RAM and the
 * registers, written through the data port (0) and the control port (1). Each byte stored into
 * VRAM is reported to the output listeners as (3, address, value), each byte stored into colour
 * RAM as (2, index, value). Nothing is drawn.
 */
public class TMS9918A {
	/**
	 * If linesPerFrame is 192 or less, the counter never reaches this line and the frame flag is
	 * never set.
	 */
	private static final int FRAME_LINE = 192;

	private LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	/**
	 * An array copy of listenerList, rebuilt on each add, so firing never walks the list itself.
	 */
	private OutputListener[] listeners = new OutputListener[0];

	private final int[] vram = new int[0x4000];
	private final int[] registers = new int[16];
	private final int linesPerFrame;

	private int address;
	private int code;
	private int latch;
	private boolean secondByte;
	private int readBuffer;

	private int line;
	private int status;

	public TMS9918A(int linesPerFrame) {
		this.linesPerFrame = linesPerFrame;
	}

	/**
	 * The chip's own VRAM, which later writes keep updating
	 */
	public int[] getVRAM() {
		return vram;
	}

	public int getVerticalScroll() {
		return registers[9];
	}

	public void processInput(int port, int value, int cycles) {
		value &= 0xFF;
		// Odd ports reach the control port, which takes two bytes, the low address byte first.
		if((port & 1) == 1) {
			if(!secondByte) {
				latch = value;
				// The first byte already replaces the address's low byte, before the second byte
				// arrives.
				address = (address & 0x3F00) | value;
				secondByte = true;
				return;
			}
			secondByte = false;
			code = value >> 6;
			// The top two bits give the code. Example: bytes 0x00 then 0x7F give code 1 and
			// address 0x3F00.
			address = (value & 0x3F) << 8 | latch;
			if(code == 0) {
				// Reading is set up: the first byte is fetched ahead
				readBuffer = vram[address];
				address = (address + 1) & 0x3FFF;
			} else if(code == 2)
				registers[value & 0x0F] = latch;
			return;
		}
		secondByte = false;
		// A data write also replaces the byte fetched ahead for reading.
		readBuffer = value;
		int written = address;
		// The address moves on before the listeners hear of the byte, which they may answer
		// by leaving the routine that writes it.
		address = (address + 1) & 0x3FFF;
		// Colour RAM is only reported, not stored here, and its index keeps just the low five
		// bits, 0 to 31.
		if(code == 3) {
			fireOutputAvailable(2, written & 0x1F, value);
		} else {
			vram[written] = value;
			fireOutputAvailable(3, written, value);
		}
	}

	/**
	 * The data port gives the byte fetched ahead; the status port the frame flag, which is set
	 * each time the line counter passes the end of the picture. Nothing else keeps time here,
	 * so each status read moves the counter on by one line.
	 */
	public int readByte(int port, int cycles) {
		secondByte = false;
		if((port & 1) == 0) {
			int value = readBuffer;
			readBuffer = vram[address];
			address = (address + 1) & 0x3FFF;
			return value;
		}
		// The counter runs from 0 to linesPerFrame - 1, and each read clears status, so the flag
		// shows once per pass.
		line = (line + 1) % linesPerFrame;
		if(line == FRAME_LINE)
			status |= 0x80;
		int value = status;
		status = 0;
		return value;
	}

	private void fireOutputAvailable(int kind, int address, int value) {
		for(OutputListener listener : listeners)
			listener.outputAvailable(kind, address, value);
	}

	public void addOutputListener(OutputListener listener) {
		// The newest listener goes first, so it hears each output before the older ones.
		listenerList.addFirst(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
}
