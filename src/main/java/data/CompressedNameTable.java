package data;

import changes.Change;

import mastersystem.OutputListener;
import mastersystem.Z80;

/**
 * Class for information with regards to a compressed nametable.
 */
public class CompressedNameTable extends NameTable
{
	private NameTableDecompressor decompressor;
	private int[] vram;

	/**
	 * Creates a new compressed nametable.
	 * 
	 * @param rom The ROM for this nametable.
	 * @param source The address in the ROM where the nametable is located.
	 * @param length The length numbered in bytes of the nametable.
	 * @param decompressor A way to decompress the nametable, when receiving changes that require decompression.
	 */
	public CompressedNameTable(int[][] rom, int source, int length, NameTableDecompressor decompressor)
	{
		super(rom, source, length);
		vram = new int[0x4000];
		this.decompressor = decompressor;
	}

	private void decompress()
	{
		if (decompressor != null && isCompressed())
			decompressor.decompress(this);
	}

	/**
	 * Returns whether the underlying datasource is compressed.
	 * 
	 * @return Whether it is compressed.
	 */
	public boolean isCompressed()
	{
		// Uncompressed data is runs of 0x80 | n followed by n bytes, each byte covering two
		// nametable bytes; any other stop point means compressed.
		int pos = 0, position = getSource();
		while (pos < getLength() && (rom[0][position] & 0x80) != 0)
		{
			int byteCount = rom[0][position] & 0x7F;
			pos += byteCount * 2;
			position += byteCount + 1;
		}
		if (pos != getLength())
			return true;
		else
			return false;
	}

	private int getTileAddress(int tile)
	{
		// One header byte precedes every 0x7F tiles; tile 0x80 is at source + 0x80 + 1 + 1.
		return getSource() + tile + tile / 0x7F + 1;
	}

	private int getFlagsAddress(int tile)
	{
		// Flags follow all tile bytes, their run headers and the 0 that ends them; a length of
		// 0x300 gives 0x180 tiles, so 4 headers and the end byte.
		return getTileAddress(tile) + getLength() / 2 + (getLength() / 2 / 0x7F + (getLength() / 2 % 0x7F > 0 ? 1 : 0) + 1);
	}

	@Override
	public int[] getTile(int tile)
	{
		return new int[]
		{ vram[getDestination() + tile * 2], vram[getDestination() + tile * 2 + 1] };
	}

	@Override
	public void setTile(int tile, int value)
	{
		// Compares against the last VRAM image so unchanged values record no undo step.
		if (vram[getDestination() + tile * 2] != value)
		{
			decompress();
			if (isCompressed())
				return;
			fireChangeOccurring(new Change(this, rom[0], getTileAddress(tile), 1, tile));
			rom[0][getTileAddress(tile)] = value;
			fireChangeOccurred(tile);
		}
	}

	@Override
	public void setTiles(int[][] tiles)
	{
		decompress();
		if (isCompressed())
			return;
		// Snapshots the whole region once so the batch undoes as one step.
		fireChangeOccurring(new Change(this, rom[0], getSource(), getLength(), 0));
		for (int i = 0; i < tiles.length; i++)
			for (int j = 0; j < tiles[i].length; j++)
			{
				// Low byte is the tile number, the high byte holds flags.
				rom[0][getTileAddress(i * getWidth() + j)] = tiles[i][j] & 0xFF;
				rom[0][getFlagsAddress(i * getWidth() + j)] = tiles[i][j] >> 8;
			}
		fireChangeOccurred(0);
	}

	@Override
	public void setFlags(int tile, int value)
	{
		if ((vram[getDestination() + tile * 2 + 1] & 0xE0) != value)
		{
			decompress();
			if (isCompressed())
				return;
			fireChangeOccurring(new Change(this, rom[0], getFlagsAddress(tile), 1, tile));
			// Only bits 0xE0 are replaced; value must already be in that range.
			rom[0][getFlagsAddress(tile)] = (rom[0][getFlagsAddress(tile)] & ~0xE0) | value;
			fireChangeOccurred(tile);
		}
	}

	@Override
	public void setPalette(int tile, int palette)
	{
		if ((vram[getDestination() + tile * 2 + 1] & 8) != palette * 8)
		{
			decompress();
			if (isCompressed())
				return;
			fireChangeOccurring(new Change(this, rom[0], getFlagsAddress(tile), 1, tile));
			rom[0][getFlagsAddress(tile)] = (rom[0][getFlagsAddress(tile)] & ~8) | palette * 8;
			fireChangeOccurred(tile);
		}
	}

	@Override
	public void setPriority(int tile, boolean priority)
	{
		int priorityBit = 0;
		if (priority)
			priorityBit = 0x10;
		if ((vram[getDestination() + tile * 2 + 1] & 0x10) != priorityBit)
		{
			decompress();
			if (isCompressed())
				return;
			fireChangeOccurring(new Change(this, rom[0], getFlagsAddress(tile), 1, tile));
			rom[0][getFlagsAddress(tile)] = (rom[0][getFlagsAddress(tile)] & ~0x10) | priorityBit;
			fireChangeOccurred(tile);
		}
	}

	@Override
	public void flipH(int tile)
	{
		decompress();
		if (isCompressed())
			return;
		fireChangeOccurring(new Change(this, rom[0], getFlagsAddress(tile), 1, tile));
		rom[0][getFlagsAddress(tile)] ^= 2;
		fireChangeOccurred(tile);
	}

	@Override
	public void flipV(int tile)
	{
		decompress();
		if (isCompressed())
			return;
		fireChangeOccurring(new Change(this, rom[0], getFlagsAddress(tile), 1, tile));
		rom[0][getFlagsAddress(tile)] ^= 4;
		fireChangeOccurred(tile);
	}

	@Override
	public int[] getVRAM()
	{
		// Runs the game's loader with HL at the banked source and DE at 0xC800.
		final int[] memory = new int[0x10000];
		System.arraycopy(rom[0], 0, memory, 0, 0x8000);
		loadBank(rom[0], memory, getBank());
		final Z80 cpu = new Z80(memory);
		int dataSource = getSource();
		if (dataSource >= 0x8000)
			dataSource = 0x8000 | (dataSource & 0x3FFF);
		cpu.setHL(dataSource);
		cpu.setDE(0xC800);
		cpu.addOutputListener(new OutputListener()
		{
			@Override
			public void outputAvailable(int port, int value, int cycles)
			{
				// Writes within 0xC800 plus the length land in vram at port - 0x9000, which is
				// 0x3800 at 0xC800.
				if (port == 0xffff)
					loadBank(rom[0], memory, value);
				else if (port >= 0xC800 && port < 0xC800 + getLength())
					vram[port - 0x9000] = value;
			}
		});
		cpu.execute(addressLoadNameTable);
		return vram;
	}

	@Override
	public int getDestination()
	{
		return 0x3800;
	}

	@Override
	public int getWidth()
	{
		return 0x20;
	}

	@Override
	public int getHeight()
	{
		return 0x18;
	}

	@Override
	public void moveTo(int location)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Interface to define what a nametabledecompressor does.
	 */
	public interface NameTableDecompressor
	{
		/**
		 * Decompresses the given nametable.
		 * 
		 * @param table The nametable to decompress.
		 */
		public void decompress(CompressedNameTable table);
	}
}
