/*
 * Holds a 32-entry palette at a fixed ROM address, plus an in-memory layer of dirty colors that
 * overrides it in getColors without touching the ROM. ROM writes go through setColor and
 * setColors, each announcing the change before and after; setDirty announces only the result.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

public class Palette implements Changable{
	
	private final int[][]rom;
	private final int address;
	
	/*
	 * Dirty colors that override the ROM colors while set
	 */
	private final int[]colors=new int[32];
	private final LinkedList<ChangeListener>listeners=new LinkedList<ChangeListener>();
	
	public Palette(int[][]rom,int address){
		this.rom=rom;
		this.address=address;
	}

	public void setDirty(int index,int color){
		// Never writes the ROM and fires only changeOccurred. Setting 0 removes the override,
		// since getColors uses only positive entries.
		if(colors[index]==color)return;
		colors[index]=color;
		this.fireChangeOccurred(index);
	}
	
	public void setColor(int index,int color){
		if(rom[0][address+index]!=color){
			this.fireChangeOccurring(new Change(this,rom[0],address+index,1,index));
			rom[0][address+index]=color;
			// Writing the ROM clears that entry's override so the new color is the one returned.
			colors[index]=0;
			this.fireChangeOccurred(index);
		}
	}
	
	/*
	 * Copies the colors into palette group 0 or 1, or into both for group 2
	 */
	public void setColors(int group,Integer[]integers){
		// Event index -1, -2 or -3 stands for group 0, 1 or 2, and the length is capped at 16, or
		// 32 for group 2.
		if(group==2)
			this.fireChangeOccurring(new Change(this,rom[0],address,Math.min(32,integers.length),-group-1));
		else
			this.fireChangeOccurring(new Change(this,rom[0],address+group*16,Math.min(16,integers.length),-group-1));
		int offset=group*16;
		if(group==2)offset=0;
		
		/*
		 * Write the colors and clear the source array
		 */
		for(int i=0;i<Math.min(group==2?32:16,integers.length);i++){
			rom[0][address+offset+i]=integers[i];
			// The caller's array is zeroed as it is copied; dirty overrides are left as they are.
			integers[i]=0;
		}
		this.fireChangeOccurred(-group-1);
	}
	
	public int[]getColors(){
		final int[]result=new int[32];
		
		System.arraycopy(rom[0],address,result,0,result.length);
		
		/*
		 * Dirty colors take priority over the ROM colors
		 */
		for(int i=0;i<result.length;i++)
			if(colors[i]>0)result[i]=colors[i];
		return result;
	}

	@Override
	public final String getChangeName(){
		return TextProvider.get("ChangePalette");
	}

	@Override
	public final void fireChangeOccurring(Change change){
		for(ChangeListener listener:listeners)
			listener.changeOccurring(change);
	}

	@Override
	public final void fireChangeOccurred(int index){
		for(ChangeListener listener:listeners)
			listener.changeOccurred(index);
	}

	@Override
	public final void addChangeListener(ChangeListener listener){
		if(!listeners.contains(listener))listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener){
		listeners.remove(listener);
	}
}
