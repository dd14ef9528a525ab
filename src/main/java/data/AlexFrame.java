package data;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

/**
 * Class to get information from the animation frames, currently only
 * the nametable data.
 */
public class AlexFrame
{
	/**
	 * Runs the game's frame code in a Z80 emulator to capture what it writes to video memory.
	 */
	private int[][] rom;
	private int dest, length, frame;
	private int[] vram;

	/**
	 * Creates a new AlexFrame.
	 * 
	 * @param rom The ROM to read the data from.
	 * @param address The address to run Alex.
	 * @param frame The frame to run.
	 */
	public AlexFrame(final int[][] rom, int address, int frame)
	{
		this.rom = rom;
		// Only the first 0xC000 bytes are copied; the 0x8000 slot is refilled on each bank switch.
		final int[] memory = new int[0x10000];
		System.arraycopy(rom[0], 0, memory, 0, 0xC000);
		final Z80 cpu = new Z80(memory);
		final TMS9918A tms9918a = new TMS9918A(0x106);
		this.frame = frame;

		vram = tms9918a.getVRAM();
		cpu.addOutputListener(new OutputListener()
		{
			@Override
			public void outputAvailable(int port, int value, int cycles)
			{
				// A write to 0xFFFF selects the bank mapped at 0x8000.
				if (port == 0xffff)
					loadBank(rom[0], memory, value);
				else if (port >> 6 == 0x02)
				{
					if (value < 0)
						cpu.setInput(tms9918a.readByte(port & 1, cycles));
					else
						tms9918a.processInput(port & 1, value, cycles);
				}
			}
		});
		dest = 0x2000;
		length = 0x160;
		// The frame number goes in A, the high byte of AF.
		cpu.setAF(frame << 8);
		cpu.execute(address);
	}

	private void loadBank(int[] banks, int[] memory, int bank)
	{
		memory[0xffff] = bank;
		// Only the low 6 bits select a bank; bank 3 copies ROM 0xC000 to 0xFFFF into 0x8000.
		System.arraycopy(banks, (bank & 0x3F) * 0x4000, memory, 0x8000, 0x4000);
	}

	/**
	 * Returns the address to copy the nametable data to.
	 * 
	 * @return An address in the VRAM.
	 */
	public int getDestination()
	{
		return dest;
	}

	/**
	 * Returns the number of bytes to copy.
	 * 
	 * @return The number of bytes.
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Returns the VRAM as the TMS received it.
	 * 
	 * @return The VRAM.
	 */
	public int[] getVRAM()
	{
		return vram;
	}

	/**
	 * Returns the tiles as they are have to be transformed from their value in the data to the given alex frame.
	 * 
	 * @param tiles The tiles in their raw (block) value.
	 * @return An 2 dimensional array with the given value in rows and numbers in the columns.
	 */
	public int[][] getTiles(int[][] tiles)
	{
		int[][] result = new int[tiles.length][tiles[0].length];
		
		// Frame 3 gives 0x10006, an entry in a 2-byte pointer table at 0x10000.
		final int pointerAddress = 0x10000 | (frame << 1) & 0xFF;
		// Keeps the low 14 bits of the pointer and rebases it at 0x10000.
		int tableStart = 0x10000 | (rom[0][pointerAddress + 1] << 8 | rom[0][pointerAddress]) & 0x3FFF;
		
		int dataStart = tableStart;
		// The first byte is the entry count; two-byte entries follow.
		int length = rom[0][dataStart];
		dataStart++;
		
		for (int row = 0; row < tiles.length; row++)
			for (int col = 0; col < tiles[row].length; col++)
			{
				int value = tiles[row][col] & 0xFF;
				if (value >= 0 && value < length)
				{
					// Maps a pointer to an index in 0x18-byte steps; 0x8371 gives (0x8371 -
					// 0x8341) / 0x18 = 2.
					result[row][col] = ((rom[0][dataStart + 2*value + 1] << 8 | rom[0][dataStart + 2*value]) - 0x8341) / 0x18;
				}
				else
					result[row][col] = -1;
			}
		
		return result;
	}
}
