/*
 * Reads and writes riddle piece values stored one per entry from a fixed address in rom[0].
 * getPieces copies ten entries. setPieces writes only when at least one entry differs, between
 * changeOccurring and changeOccurred events with index 0.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

/*
 * This class contains the data for the riddles
 */
public class Riddle implements Changable {
	private final int[][]rom;
	private final int address;
	
	private final LinkedList<ChangeListener>listeners=new LinkedList<ChangeListener>();
	
	public Riddle(int[][]rom,int address){
		this.rom=rom;
		this.address=address;
	}
	
	/*
	 * Returns the 10 riddle piece values
	 */
	public int[]getPieces(){
		final int[]pieces=new int[10];
		
		System.arraycopy(rom[0],address,pieces,0,pieces.length);
		return pieces;
	}

	/*
	 * Writes the pieces if any of them differ
	 */
	public void setPieces(int[]pieces){
		boolean changed=false;
		// The loop stops at the first difference. The event and the copy both use pieces.length,
		// so a shorter array updates only that many entries.
		for(int index=0;index<pieces.length && !changed;index++)
			if(rom[0][address+index]!=pieces[index]){
				changed=true;
			}
		
		if(!changed)return;
		
		this.fireChangeOccurring(new Change(this,rom[0],address,pieces.length,0));
		System.arraycopy(pieces,0,rom[0],address,pieces.length);
		this.fireChangeOccurred(0);
	}
	
	@Override
	public final String getChangeName(){
		return TextProvider.get("ChangeRiddle");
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
		// Newest listeners are notified first, and duplicates are ignored.
		if(!listeners.contains(listener))listeners.addFirst(listener);
	}
	
	@Override
	public final void removeChangeListener(ChangeListener listener){
		listeners.remove(listener);
	}
}
