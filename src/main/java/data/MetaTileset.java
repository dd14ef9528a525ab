/*
 * Reads and edits metatiles, which are reached through a table of 256 word pointers at the given
 * address. Each pointer is resolved through bank 5 to 8 bytes in rom[0], holding four subtiles as
 * pairs of a tile byte and an attribute byte. A subtile's tile number takes its ninth bit from bit
 * 0 of the attribute byte, and the flip, palette, priority and flags setters work on attribute
 * bits 0x02/0x04, 0x08, 0x10 and 0xE0. Every setter resolves the metatile address again. Setters
 * that compare skip unchanged bytes, then send changeOccurring before the write and changeOccurred
 * with the metatile number after it.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

public class MetaTileset implements Changable
{
	/**
	 * Offset of the pointer table as passed in; getAddress folds it into 0x8000-0xBFFF, so 0x14123
	 * becomes 0x8123.
	 */
	private final int					address;
	private final int[][]				rom;
	private final LinkedList<ChangeListener>	listeners	= new LinkedList<ChangeListener>();



	public MetaTileset(int[][] rom, int address)
	{
		this.address = address;
		this.rom = rom;
	}



	public int getAddress()
	{
		return 0x8000 | (address & 0x3FFF);
	}

	public int[][] getMetaTiles()
	{
		int[][] sourceMTS = new int[256][8];
		for(int i = 0; i < sourceMTS.length; i++)
			if(isValid(i))
				System.arraycopy(rom[0], RESOLVE_ADDRESS(READ_WORD(address + 2*i, 5), 5), sourceMTS[i], 0, 8);
		return sourceMTS;
	}

	public int[] getMetaTile(int metaTile)
	{
		int[] mtile = new int[8];
		// READ_WORD fetches the little-endian pointer at address + 2*metaTile, and RESOLVE_ADDRESS
		// maps a pointer in 0x8000-0xBFFF into bank 5, so 0x8010 becomes 0x14010.
		System.arraycopy(rom[0], RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5), mtile, 0, 8);
		return mtile;
	}

	public boolean isValid(int metaTile)
	{
		int[] mtile = getMetaTile(metaTile);
		for(int i = 0; i < mtile.length; i += 2)
			if(((mtile[i+1] & 1) << 8 | mtile[i]) >= 256)
				return false;
		return true;
	}

	public boolean isUsable(int metaTile, Tileset tileset)
	{
		int[] mtile = getMetaTile(metaTile);
		for(int i = 0; i < mtile.length; i += 2)
			if(!tileset.contains(((mtile[i+1] & 1) << 8 | mtile[i])))
				return false;
		return true;
	}

	public boolean isShopEntrance(int metaTile)
	{
		int[] mtile = getMetaTile(metaTile);
		for(int i = 0; i < mtile.length; i += 2)
			if((mtile[i+1] >> 5 == 3) && (mtile[i] >= 0x70))
				return true;
		return false;
	}

	public boolean isJarEntrance(int metaTile)
	{
		int[] mtile = getMetaTile(metaTile);
		for(int i = 0; i < mtile.length; i += 2)
			if((mtile[i+1] >> 5 == 5) && (mtile[i] > 0x3F))
				return true;
		return false;
	}

	public void setSubTile(int metaTile, int subTile, int index)
	{
		// A negative index is ignored. Only the low byte is stored, so the ninth tile bit in the
		// attribute byte is left alone; index 0x105 writes 0x05.
		if(index < 0)
			return;

		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);
		if(rom[0][mtileAddr+2*subTile] != (index & 0xFF))
		{
			fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile, 1, metaTile));
			rom[0][mtileAddr+2*subTile] = index & 0xFF;
			fireChangeOccurred(metaTile);
		}
	}

	public void setFlags(int metaTile, int subTile, int newFlags)
	{
		newFlags &= 0xFF;
		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);

		// A subtile is specified
		if(subTile >= 0)
		{
			// Only the top three bits are compared and cleared before newFlags is ORed in;
			// newFlags 0x60 on attribute 0x09 yields 0x69.
			if((rom[0][mtileAddr + 2*subTile + 1] & 0xE0) != newFlags)
			{
				fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile+1, 1, metaTile));
				rom[0][mtileAddr + 2*subTile + 1] = (rom[0][mtileAddr + 2*subTile + 1] & ~0xE0) | newFlags;
				fireChangeOccurred(metaTile);
			}
		}
		else
		{
			// A negative subTile sets all four attribute bytes together, and a single Change
			// listing the four odd offsets covers them.
			if((rom[0][mtileAddr + 1] & 0xE0) != newFlags ||
				(rom[0][mtileAddr + 3] & 0xE0) != newFlags ||
				(rom[0][mtileAddr + 5] & 0xE0) != newFlags ||
				(rom[0][mtileAddr + 7] & 0xE0) != newFlags)
			{
				fireChangeOccurring(new Change(this, rom[0], new int[]{mtileAddr+1, mtileAddr+3, mtileAddr+5, mtileAddr+7}, metaTile));
				rom[0][mtileAddr + 1] =  (rom[0][mtileAddr + 1] & ~0xE0) | newFlags;
				rom[0][mtileAddr + 3] =  (rom[0][mtileAddr + 3] & ~0xE0) | newFlags;
				rom[0][mtileAddr + 5] =  (rom[0][mtileAddr + 5] & ~0xE0) | newFlags;
				rom[0][mtileAddr + 7] =  (rom[0][mtileAddr + 7] & ~0xE0) | newFlags;
				fireChangeOccurred(metaTile);
			}
		}
	}

	public void setPalette(int metaTile, int subTile, int newPalette)
	{
		newPalette &= 0xFF;
		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);

		// A subtile is specified
		if(subTile >= 0)
		{
			// The palette is one bit, so newPalette is multiplied by 8 to reach 0x08; newPalette 1
			// on attribute 0x21 yields 0x29.
			if((rom[0][mtileAddr + 2*subTile + 1] & 0x08) != 8*newPalette)
			{
				fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile+1, 1, metaTile));
				rom[0][mtileAddr + 2*subTile + 1] = (rom[0][mtileAddr + 2*subTile + 1] & ~0x08) | 8*newPalette;
				fireChangeOccurred(metaTile);
			}
		}
		else
		{
			if((rom[0][mtileAddr + 1] & 0x08) != 8*newPalette ||
				(rom[0][mtileAddr + 3] & 0x08) != 8*newPalette ||
				(rom[0][mtileAddr + 5] & 0x08) != 8*newPalette ||
				(rom[0][mtileAddr + 7] & 0x08) != 8*newPalette)
			{
				fireChangeOccurring(new Change(this, rom[0], new int[]{mtileAddr+1, mtileAddr+3, mtileAddr+5, mtileAddr+7}, metaTile));
				rom[0][mtileAddr + 1] =  (rom[0][mtileAddr + 1] & ~0x08) | 8*newPalette;
				rom[0][mtileAddr + 3] =  (rom[0][mtileAddr + 3] & ~0x08) | 8*newPalette;
				rom[0][mtileAddr + 5] =  (rom[0][mtileAddr + 5] & ~0x08) | 8*newPalette;
				rom[0][mtileAddr + 7] =  (rom[0][mtileAddr + 7] & ~0x08) | 8*newPalette;
				fireChangeOccurred(metaTile);
			}
		}
	}

	// Sets or clears the priority bit of the metatile
	public void setPriority(int metaTile, int subTile, boolean priorityHigh)
	{
		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);

		int newFlags = 0;
		if(priorityHigh)
			newFlags = 0x10;

		// A subtile is specified
		if(subTile >= 0)
		{
			if((rom[0][mtileAddr + 2*subTile + 1] & 0x10) != newFlags)
			{
				fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile+1, 1, metaTile));
				rom[0][mtileAddr + 2*subTile + 1] = (rom[0][mtileAddr + 2*subTile + 1] & ~0x10) | newFlags;
				fireChangeOccurred(metaTile);
			}
		}
		else
		{
			if((rom[0][mtileAddr + 1] & 0x10) != newFlags ||
				(rom[0][mtileAddr + 3] & 0x10) != newFlags ||
				(rom[0][mtileAddr + 5] & 0x10) != newFlags ||
				(rom[0][mtileAddr + 7] & 0x10) != newFlags)
			{
				fireChangeOccurring(new Change(this, rom[0], new int[]{mtileAddr+1, mtileAddr+3, mtileAddr+5, mtileAddr+7}, metaTile));
				rom[0][mtileAddr + 1] =  (rom[0][mtileAddr + 1] & ~0x10) | newFlags;
				rom[0][mtileAddr + 3] =  (rom[0][mtileAddr + 3] & ~0x10) | newFlags;
				rom[0][mtileAddr + 5] =  (rom[0][mtileAddr + 5] & ~0x10) | newFlags;
				rom[0][mtileAddr + 7] =  (rom[0][mtileAddr + 7] & ~0x10) | newFlags;
				fireChangeOccurred(metaTile);
			}
		}
	}

	// Flips the metatile in the left-right direction
	public void flipH(int metaTile, int subTile)
	{
		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);

		// A subtile is specified
		if(subTile >= 0)
		{
			// Flips toggle without comparing first, so a Change is always raised, and flipping
			// twice restores the bytes.
			fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile+1, 1, metaTile));
			rom[0][mtileAddr + 2*subTile + 1] ^= 0x02;
		}
		else
		{
			fireChangeOccurring(new Change(this, rom[0], mtileAddr, 8, metaTile));
			// Mirror it
			rom[0][mtileAddr + 1] ^= 0x02;
			rom[0][mtileAddr + 3] ^= 0x02;
			int temp = rom[0][mtileAddr];
			rom[0][mtileAddr] = rom[0][mtileAddr + 2];
			rom[0][mtileAddr + 2] = temp;
			// the flags go with their tiles
			temp = rom[0][mtileAddr + 1];
			rom[0][mtileAddr + 1] = rom[0][mtileAddr + 3];
			rom[0][mtileAddr + 3] = temp;
			rom[0][mtileAddr + 5] ^= 0x02;
			rom[0][mtileAddr + 7] ^= 0x02;
			temp = rom[0][mtileAddr + 4];
			rom[0][mtileAddr + 4] = rom[0][mtileAddr + 6];
			rom[0][mtileAddr + 6] = temp;
			temp = rom[0][mtileAddr + 5];
			rom[0][mtileAddr + 5] = rom[0][mtileAddr + 7];
			rom[0][mtileAddr + 7] = temp;
		}
		fireChangeOccurred(metaTile);
	}

	// Flips the metatile in the up-down direction
	public void flipV(int metaTile, int subTile)
	{
		int mtileAddr = RESOLVE_ADDRESS(READ_WORD(address + 2*metaTile, 5), 5);

		// A subtile is specified
		if(subTile >= 0)
		{
			fireChangeOccurring(new Change(this, rom[0], mtileAddr+2*subTile+1, 1, metaTile));
			rom[0][mtileAddr + 2*subTile + 1] ^= 0x04;
		}
		else
		{
			fireChangeOccurring(new Change(this, rom[0], mtileAddr, 8, metaTile));
			// Mirror it
			rom[0][mtileAddr + 1] ^= 0x04;
			rom[0][mtileAddr + 5] ^= 0x04;
			int temp = rom[0][mtileAddr];
			rom[0][mtileAddr] = rom[0][mtileAddr + 4];
			rom[0][mtileAddr + 4] = temp;
			// the flags go with their tiles
			temp = rom[0][mtileAddr + 1];
			rom[0][mtileAddr + 1] = rom[0][mtileAddr + 5];
			rom[0][mtileAddr + 5] = temp;
			rom[0][mtileAddr + 3] ^= 0x04;
			rom[0][mtileAddr + 7] ^= 0x04;
			temp = rom[0][mtileAddr + 2];
			rom[0][mtileAddr + 2] = rom[0][mtileAddr + 6];
			rom[0][mtileAddr + 6] = temp;
			temp = rom[0][mtileAddr + 3];
			rom[0][mtileAddr + 3] = rom[0][mtileAddr + 7];
			rom[0][mtileAddr + 7] = temp;
		}
		fireChangeOccurred(metaTile);
	}



	private static final int RESOLVE_ADDRESS(int addr, int bank)
	{
		// Banks 3 and above map 0x8000-0xBFFF to their ROM offset
		if(bank > 2 && addr >= 0x8000 && addr < 0xC000)
			return (addr & 0x3FFF) + bank * 0x4000;
		else
			return addr;
	}

	// Memory handling stuff
	private final int READ_BYTE(int addr, int bank)
	{
		// Address 0, addresses at or above 0xC000, and addresses past the ROM length all read as
		// 0.
		if(addr > 0 && addr < rom[0].length && addr < 0xC000)
			return rom[0][RESOLVE_ADDRESS(addr, bank)];
		else // Out of range -> return 0
			return 0;
	}

	private final int READ_WORD(int addr, int bank)
	{
		return ((READ_BYTE(addr, bank)) | (READ_BYTE(addr+1, bank) << 8));
	}

	public final String getChangeName()
	{
		return TextProvider.get("ChangeMetatileset");
	}

	public final void fireChangeOccurring(Change change)
	{
		for(ChangeListener listener : listeners)
			listener.changeOccurring(change);
	}

	public final void fireChangeOccurred(int id)
	{
		for(ChangeListener listener : listeners)
			listener.changeOccurred(id);
	}

	public final void addChangeListener(ChangeListener listener)
	{
		// A listener already present is not added again, and the listener added most recently is
		// notified first.
		if(!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	public final void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}

	public String toString()
	{
		// Shows the table address resolved through bank 5 in upper-case hex, so 0x8000 prints as
		// 14000.
		return "Meta Tileset @"+Integer.toHexString(RESOLVE_ADDRESS(this.address, 0x05)).toUpperCase();
	}
}
