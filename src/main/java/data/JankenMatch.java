/*
 * Reads and edits a table of 0x10-byte records, one per challenger, stored in rom[0] from the
 * address given at construction. Each getter joins a little-endian byte pair at a fixed record
 * offset, and two of them follow a pointer held in the record. The setters write only when a byte
 * differs: changeOccurring goes out before the write and changeOccurred after it, so listeners
 * first see the old contents.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

public class JankenMatch implements Changable
{
	private final int			rom[][];
	private final int			address;

	private final LinkedList<ChangeListener>	listeners	= new LinkedList<ChangeListener>();



	public JankenMatch(int[][] rom, int address)
	{
		this.rom = rom;
		this.address = address;
	}



	public int getSpriteDescriptor(int challenger)
	{
		// The record base is address + challenger*0x10, and the high byte sits one above the low
		// byte; for challenger 2 the bytes at base+0 and base+1 are read, and 0x34 then 0x12 give
		// 0x1234.
		return rom[0][address+challenger*0x10+1] << 8 | rom[0][address+challenger*0x10];
	}

	public int getTiles(int challenger)
	{
		return rom[0][address+challenger*0x10+3] << 8 | rom[0][address+challenger*0x10+2];
	}

	public int getAnimation(int challenger)
	{
		return rom[0][address+challenger*0x10+7] << 8 | rom[0][address+challenger*0x10+6];
	}

	public int getCountDownAnimation(int challenger)
	{
		return rom[0][address+challenger*0x10+9] << 8 | rom[0][address+challenger*0x10+8];
	}

	public int getShowSpriteDescriptor(int challenger, int index)
	{
		// index is currently unsupported
		int anim = rom[0][address+challenger*0x10+11] << 8 | rom[0][address+challenger*0x10+10];
		// The record word is used directly as an index into rom[0], with no bank translation, and
		// the word stored at that index is returned.
		return rom[0][anim+1] << 8 | rom[0][anim];
	}

	public int[] getDecisions(int challenger)
	{
		int[] decisionBuffer = new int[0x20];
		int decisionAddress = rom[0][address+challenger*0x10+13] << 8 | rom[0][address+challenger*0x10+12];
		// Always copies exactly 0x20 bytes from the pointed-to area, whatever length setDecisions
		// last wrote.
		System.arraycopy(rom[0], decisionAddress, decisionBuffer, 0, decisionBuffer.length);
		return decisionBuffer;
	}

	public int getMessage(int challenger)
	{
		return rom[0][address+challenger*0x10+14];
	}

	public void setDecisions(int challenger, int[] decisions)
	{
		int decisionAddress = rom[0][address+challenger*0x10+13] << 8 | rom[0][address+challenger*0x10+12];
		boolean change = false;
		// The scan stops at the first byte that differs; if every byte matches, nothing is written
		// and no notice is sent.
		for(int i = 0; i < decisions.length && !change; i++)
			if(rom[0][decisionAddress+i] != decisions[i])
				change = true;
		if(change)
		{
			fireChangeOccurring(new Change(this, rom[0], decisionAddress, decisions.length, challenger));
			System.arraycopy(decisions, 0, rom[0], decisionAddress, decisions.length);
			fireChangeOccurred(challenger);
		}
	}

	public void setMessage(int challenger, int msgId)
	{
		if(rom[0][address+challenger*0x10+14] != (msgId & 0xFF))
		{
			// The id -challenger-1 maps challenger 0 to -1 and challenger 1 to -2, so message
			// edits carry negative ids while setDecisions uses the non-negative challenger number.
			fireChangeOccurring(new Change(this, rom[0], address+challenger*0x10+14, 1, -challenger-1));
			rom[0][address+challenger*0x10+14] = (msgId & 0xFF);
			fireChangeOccurred(-challenger-1);
		}
	}

	public final String getChangeName()
	{
		return TextProvider.get("ChangeJankenMatch");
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
		// A listener already present is not added again, and addFirst makes the listener added
		// most recently the first one notified.
		if(!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	public final void removeChangeListener(ChangeListener listener)
	{
		listeners.remove(listener);
	}
}
