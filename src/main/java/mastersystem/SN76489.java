/*
 * Models the state of a four-channel sound chip (three tone channels and one noise channel) and
 * reports timing events to listeners. processInput decodes latch and data bytes into volume, tone,
 * noise and stereo registers. A cycle timer fires one event per UPDATE_CYCLES; listeners then read
 * the state through the getters and calcNextLFSRNumber.
 */
package mastersystem;

import java.util.Arrays;
import java.util.LinkedList;

public class SN76489 {
	/**
	 * Cycles per event period, for example 3,600,000 / 60 = 60,000.
	 */
	private final int UPDATE_CYCLES;
	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND = 60;

	private LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	private int[] regVolume = new int[4];
	private int[] regTone = new int[3];
	private int regNoise;

	private int regStereo = 0xFF;
	private int regLinearFeedbackShift;

	private int latchedRegister;
	private int timer;

	public SN76489(int cyclesPerSecond) {
		CYCLES_PER_SECOND = cyclesPerSecond;
		UPDATE_CYCLES = cyclesPerSecond / FRAMES_PER_SECOND;
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	public int getFramesPerSecond() {
		return FRAMES_PER_SECOND;
	}

	/**
	 * Feedback is the parity of bits 0 and 3 (mask 0x09) when noise bit 2 is set, otherwise bit 0
	 * alone; it is shifted in at bit 15. Starting from 0x8000 the feedback is 0, giving 0x4000 and
	 * output 0.
	 */
	public int calcNextLFSRNumber() {
		boolean result;
		if((regNoise & 4) != 0) {
			result = Integer.bitCount(regLinearFeedbackShift & 0x09) % 2 != 0;
		} else {
			result = (regLinearFeedbackShift & 1) != 0;
		}
		regLinearFeedbackShift = (regLinearFeedbackShift >> 1) | ((result ? 1 : 0) << 15);
		return regLinearFeedbackShift & 1;
	}

	public int getVolume(int port) {
		return regVolume[port];
	}

	/**
	 * For port 3 the low two noise bits pick a divisor, or mode 3 borrows the frequency of channel
	 * 2. A tone of 0x100 at 3,600,000 cycles gives 3,600,000 / 4096 = 878.
	 */
	public int getFrequency(int port) {
		if(port == 3) {
			switch(regNoise & 3) {
			case 0:  return CYCLES_PER_SECOND / 0x100;
			case 1:  return CYCLES_PER_SECOND / 0x200;
			case 2:  return CYCLES_PER_SECOND / 0x400;
			case 3:  return getFrequency(2);
			}
		}
		if(regTone[port] <= 1)
			return 0;
		return CYCLES_PER_SECOND / (0x10 * regTone[port]);
	}

	/**
	 * Send a byte to the sound chip
	 * @param port
	 * @param data
	 * @param cycleCount
	 */
	public void processInput(int port, int data, int cycleCount) {
		// With timer 100 and cycleCount 30, update leaves 70, the event carries UPDATE_CYCLES -
		// 70, and timer is restored to 100.
		update(cycleCount);
		fireOutputAvailable(0x7F, UPDATE_CYCLES - timer);
		timer += cycleCount;
		if(port == 0x06) {
			regStereo = data;
		} else if((data & 0x80) != 0) {
			// Process latch data register
			latchedRegister = (data & 0x70) >> 4;
			// A latch byte 0x9F selects register 1, which sets volume 0 to 0xF; even registers set
			// the low tone nibble, or, for register 6, the noise register.
			if((latchedRegister & 1) != 0) {
				// Process volume data
				regVolume[latchedRegister >> 1] = data & 0x0F;
			} else {
				// Process tone/noise data
				if((latchedRegister >> 1) == 3) {
					regNoise = data & 0x0F;
					regLinearFeedbackShift = 0x8000;
				} else {
					regTone[latchedRegister >> 1] = (regTone[latchedRegister >> 1] & 0x3F0) | (data & 0x0F);
				}
			}
		} else {
			// Process data register
			if((latchedRegister & 1) != 0) {
				// Process volume data
				regVolume[latchedRegister >> 1] = data & 0x0F;
			} else {
				// Process tone/noise data
				if((latchedRegister >> 1) == 3) {
					regNoise = data & 0x0F;
				} else {
					// A data byte supplies the upper six bits of the 10-bit tone: low nibble 0xE
					// followed by data 0x0F gives 0x0FE.
					regTone[latchedRegister >> 1] = ((data & 0x3F) << 4) | (regTone[latchedRegister >> 1] & 0x0F);
				}
			}
		}
	}

	/**
	 * Left uses bits 0–3 and right uses bits 4–7; the initial value 0xFF enables every channel on
	 * both sides.
	 */
	public boolean isChannelEnabled(boolean left, int port) {
		if((regStereo & (1 << (left ? port : (port + 4)))) != 0)
			return true;
		return false;
	}

	public void reset() {
		Arrays.fill(regVolume, 0xF);
		Arrays.fill(regTone, 0);
		regNoise = 0;
	}

	/**
	 * Fires one event per period boundary crossed, with -1 as data. With timer 1,000,
	 * UPDATE_CYCLES 60,000 and 121,000 cycles, three events fire and timer ends at 60,000.
	 */
	public void update(int cycles) {
		timer -= cycles;
		while(timer <= 0) {
			timer += UPDATE_CYCLES;
			fireOutputAvailable(0x7F, -1);
		}
	}

	protected void fireOutputAvailable(int port, int data) {
		for(OutputListener listener : listeners) {
			listener.outputAvailable(port, data, 0);
		}
	}

	/**
	 * The array is rebuilt on every change so that the fire loop iterates a fixed snapshot; the
	 * newest listener comes first.
	 */
	public void addOutputListener(OutputListener listener) {
		listenerList.addFirst(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public void removeOutputListener(OutputListener listener) {
		listenerList.remove(listener);
		listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
}
