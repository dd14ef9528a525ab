/*
 * Level for a bonus stage that borrows most of its data from a parent level. Tileset, shop, color
 * and sound lookups, moveTo and calcRequiredSize all go to the parent, and the constructor
 * registers this instance with the parent. The stage is a single row of screens from
 * getStartHorizontalScreenNumber() - 1 to getMaxHorizontalScreenNumber(). Its bounds and bank are
 * read straight from the bytes after address, or through a word stored at address + 7 when
 * isInjected() holds. Screen editing, scrollability and most setters throw
 * UnsupportedOperationException.
 */
package data;

import changes.Change;

import editors.KiddEd;

/**
 * Special class for Bonus Levels in Alex Kidd in Miracle World.<br><br>
 * 
 * Most of the data of this level is taken from the level it belongs to.
 */
public class BonusLevel extends Level
{
	private final Level parent;

	public BonusLevel(Level parent, int[][] rom, int address)
	{
		super(rom, address, 2);
		this.parent = parent;
		parent.setBonusLevel(this);
	}

	@Override
	public boolean isValidScreen(int horizontal, int vertical)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canConvertToScrollability(int scrollability)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void convertToScrollability(int scrollability, int vertical)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returning false lets callers that check first avoid the throwing removeScreen; canAddScreen
	 * does the same for addScreen.
	 */
	@Override
	public boolean canRemoveScreen(int horizontal, int vertical)
	{
		return false;
	}

	@Override
	public boolean removeScreen(int horizontal, int vertical)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean canAddScreen(int horizontal, int vertical)
	{
		return false;
	}

	@Override
	public boolean addScreen(int horizontal, int vertical, int[] tiles, int[] flags)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean moveTo(int location)
	{
		return parent.moveTo(location);
	}

	@Override
	protected boolean moveEntityData(int location)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean relocateEntityData()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int calcRequiredSize()
	{
		return parent.calcRequiredSize();
	}

	@Override
	protected int calcScreenNumber(int horizontal, int vertical)
	{
		// Adds the byte at 6114 to the offset of horizontal from start - 1. With that byte 10 and
		// a start of 3, horizontal 4 gives 10 + 4 - 2 = 12.
		return rom[0][6114] + horizontal - (getStartHorizontalScreenNumber() - 1);
	}

	@Override
	protected int calcPointersSize(int horizontal, int vertical, int pointersSize)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int calcScreenCount()
	{
		// Counts screens from start - 1 to max inclusive. A start of 3 and a max of 5 give 5 - 2 +
		// 1 = 4, matching the loops in decompressLayout and getScreenPointers.
		return getMaxHorizontalScreenNumber() - (getStartHorizontalScreenNumber() - 1) + 1;
	}

	@Override
	protected int calcScreenCount(int horizontal, int vertical, int pointers)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setBonusLevel(BonusLevel bonusLevel)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected int[][] decompressLayout()
	{
		// Each screen takes its length + 3 bytes, so 195 per screen holds screens of up to 192
		// entries.
		int[] result = new int[calcScreenCount() * 195];
		int[] screenAddresses = new int[calcScreenCount()];
		int pos = 0, ptrPos = 0;
		for (int i = getStartHorizontalScreenNumber() - 1; i <= getMaxHorizontalScreenNumber(); i++)
		{
			// Records where this screen's data begins, as an offset inside a 16 KB window based at
			// 0x8000.
			screenAddresses[ptrPos++] = 0x8000 | (pos & 0x3FFF);
			int[] screen = getLayout(i, 0);
			// Each screen is written as 0xFF, its first 127 entries, 0x80 or-ed with the remaining
			// count, those remaining entries, and then 0x00. A screen needs at least 127 entries
			// for the copies to succeed.
			result[pos++] = 0xFF;
			System.arraycopy(screen, 0, result, pos, 127);
			pos += 127;
			result[pos++] = 0x80 | (screen.length - 127);
			System.arraycopy(screen, 127, result, pos, screen.length - 127);
			pos += screen.length - 127;
			result[pos++] = 0x00;
		}
		// Index 0 holds the encoded data and index 1 holds the start address of each screen, in
		// order.
		return new int[][]
		{ result, screenAddresses };
	}

	@Override
	protected int[] getScreenPointers()
	{
		int[] result = new int[calcScreenCount()];
		int pos = 0;
		for (int i = getStartHorizontalScreenNumber() - 1; i <= getMaxHorizontalScreenNumber(); i++)
			result[pos++] = getScreenPointer(i, 0);
		return result;
	}

	public boolean isInjected()
	{
		// The byte at address + 6 decides which form the following bytes take. In one form address
		// + 7 is the maximum screen number, and in the other it holds a pointer.
		if (rom[0][address + 6] == 0xCD)
			return true;
		return false;
	}

	@Override
	public int getBank()
	{
		if (isInjected())
			return KiddEd.READ_BYTE(KiddEd.READ_WORD(address + 7, 1) + 1, 1);
		else
			return parent.getBank();
	}

	@Override
	public int getLayoutPointer()
	{
		// Reads a little-endian word at address + 1; getLayoutPointer2 reads the same form at
		// address + 4.
		return rom[0][address + 1] | rom[0][address + 2] << 8;
	}

	@Override
	public int getLayoutPointer2()
	{
		return rom[0][address + 4] | rom[0][address + 5] << 8;
	}

	@Override
	public int getStartHorizontalScreenNumber()
	{
		if (isInjected())
			return KiddEd.READ_BYTE(KiddEd.READ_WORD(address + 7, 1) + 7, 1);
		else
			return rom[0][address + 8];
	}

	@Override
	public int getStartVerticalScreenNumber()
	{
		return 0;
	}

	@Override
	public int getMaxHorizontalScreenNumber()
	{
		if (isInjected())
			return KiddEd.READ_BYTE(KiddEd.READ_WORD(address + 7, 1) + 6, 1);
		else
			return rom[0][address + 7];
	}

	@Override
	public int getMaxVerticalScreenNumber()
	{
		return 0;
	}

	@Override
	public int getScrollability()
	{
		return rom[0][0x17BE];
	}

	@Override
	public int getMetaTilesetPointer()
	{
		return parent.getMetaTilesetPointer();
	}

	@Override
	public int getShopEntranceHpos()
	{
		return parent.getShopEntranceHpos();
	}

	@Override
	public int getShopEntranceNameTablePos()
	{
		return parent.getShopEntranceNameTablePos();
	}

	@Override
	public int getUpdateColorsCodeAddress()
	{
		return parent.getUpdateColorsCodeAddress();
	}

	@Override
	public int getUpdateLevelTilesCodeAddress()
	{
		return parent.getUpdateLevelTilesCodeAddress();
	}

	@Override
	public int getShopDataAddress()
	{
		return parent.getShopDataAddress();
	}

	@Override
	public int getSoundControlValue()
	{
		return parent.getSoundControlValue();
	}

	@Override
	protected int getAddressStartPositionHpos()
	{
		return 0x181B;
	}

	@Override
	protected int getAddressStartPositionVpos()
	{
		return 0x181F;
	}

	@Override
	protected int getAddressStartVehicle()
	{
		return -1;
	}

	@Override
	public void setShopEntrancePos(int pos, int part)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJarEntrancePos(int pos, int part)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUpdateColorsCodeAddress(int address)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUpdateLevelTilesCodeAddress(int address)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setShopDataAddresses(int data, int data2)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSoundControlValue(int wave)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setBank(int bank)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setLayoutPointer(int address)
	{
		// Writes both pointer copies little-endian, so both getters agree afterwards.
		rom[0][this.address + 1] = address & 0xFF;
		rom[0][this.address + 2] = address >> 8;
		rom[0][this.address + 4] = address & 0xFF;
		rom[0][this.address + 5] = address >> 8;
	}

	@Override
	protected void setLayoutPointer2(int layout)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setStartHorizontalScreenNumber(int screenNumber)
	{
		// The tag is built from the current start, so a start of 3 gives -11.
		// ChangeWatcher.changeOccurred compares this tag with the data of the top Change.
		int data = -8 - getStartHorizontalScreenNumber();
		// Only a different value is recorded, and the comparison reads the byte at address + 8
		// directly.
		if (rom[0][address + 8] != screenNumber)
		{
			// The snapshot is taken before the write so that undo can restore the old byte;
			// fixBonusLevel runs before the after-event fires.
			fireChangeOccurring(new Change(this, rom[0], address + 8, 1, data));
			rom[0][address + 8] = screenNumber;
			KiddEd.fixBonusLevel();
			fireChangeOccurred(data);
		}
	}

	@Override
	protected void setStartVerticalScreenNumber(int screenNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setMaxHorizontalScreenNumber(int maxScreenNumber)
	{
		// Writes without firing change events, so no Change is recorded for this edit.
		rom[0][address + 7] = maxScreenNumber;
	}

	@Override
	protected void setMaxVerticalScreenNumber(int maxScreenNumber)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void setScrollability(int scrollable)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMetaTilesetPointer(int pointer)
	{
		throw new UnsupportedOperationException();
	}
}
