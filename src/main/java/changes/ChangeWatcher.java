/*
 * Keeps bounded undo and redo stacks of Change snapshots over the working copy rom[0].
 * changeOccurring records each edit and clears redo, and changeOccurred then checks the written
 * cells and reverts bad ones. undo and redo move an entry between the stacks, snapshotting the
 * same addresses before restoring them, and then notify the edited object. savedStackSize is the
 * undo depth at the last clearChangesFlag, or -1 once that point is unreachable, and it drives
 * hasChanges.
 */
package changes;

import java.util.LinkedList;

public class ChangeWatcher implements ChangeListener
{
	private LinkedList<Change> undoStack, redoStack;
	private int[][] rom;
	private int size, savedStackSize;
	private boolean hasChanges;

	public ChangeWatcher(int[][] rom, int size)
	{
		undoStack = new LinkedList<Change>();
		redoStack = new LinkedList<Change>();
		this.rom = rom;
		this.size = size;
	}

	public void undo(Changable object)
	{
		if (canUndo(object))
			undo();
	}

	public void undo()
	{
		if (canUndo())
		{
			Change change = undoStack.pop();
			int[][] oldData = change.getOldData();
			int[] locations = new int[oldData.length];
			for (int i = 0; i < oldData.length; i++)
			{
				locations[i] = oldData[i][0];
			}
			// The current values at the same addresses become the redo entry, so redo restores
			// exactly what this undo overwrites.
			redoStack.push(new Change(change.getChangableObject(), rom[0], locations, change.getData()));
			for (int[] data : oldData)
			{
				rom[0][data[0]] = data[1];
			}
			change.getChangableObject().fireChangeOccurred(change.getData());
			int size = undoStack.size();
			// Reaching the saved depth means the data matches the last save; going below it means
			// undo has moved past the save.
			if (size == savedStackSize)
				hasChanges = false;
			else if (size < savedStackSize)
				hasChanges = true;
		}
	}

	public void redo(Changable object)
	{
		if (canRedo(object))
			redo();
	}

	public void redo()
	{
		if (canRedo())
		{
			Change change = redoStack.pop();
			int[][] oldData = change.getOldData();
			int[] locations = new int[oldData.length];
			for (int i = 0; i < oldData.length; i++)
			{
				locations[i] = oldData[i][0];
			}
			undoStack.push(new Change(change.getChangableObject(), rom[0], locations, change.getData()));
			for (int[] data : oldData)
			{
				rom[0][data[0]] = data[1];
			}
			change.getChangableObject().fireChangeOccurred(change.getData());
			int size = undoStack.size();
			if (size == savedStackSize)
				hasChanges = false;
			else if (size > savedStackSize)
				hasChanges = true;
		}
	}

	public boolean canUndo(Changable object)
	{
		if (!canUndo())
			return false;
		// Matches by runtime class, not by instance, so any object of the same class can undo the
		// top entry.
		return undoStack.peek().getChangableObject().getClass().equals(object.getClass());
	}

	public boolean canRedo(Changable object)
	{
		if (!canRedo())
			return false;
		return redoStack.peek().getChangableObject().getClass().equals(object.getClass());
	}

	public boolean canUndo()
	{
		return !undoStack.isEmpty();
	}

	public boolean canRedo()
	{
		return !redoStack.isEmpty();
	}

	public boolean hasChanges()
	{
		return hasChanges;
	}

	public String getUndoChangeName()
	{
		// Call only when canUndo() is true, because peek gives null on an empty stack.
		return undoStack.peek().getChangableObject().getChangeName();
	}

	public String getRedoChangeName()
	{
		return redoStack.peek().getChangableObject().getChangeName();
	}

	public void clearChangesFlag()
	{
		hasChanges = false;
		savedStackSize = undoStack.size();
	}

	public void hideChanges()
	{
		undoStack.clear();
		redoStack.clear();
		savedStackSize = -1;
		hasChanges = true;
	}

	@Override
	public void changeOccurring(Change change)
	{
		// After undoing below the saved depth, a new edit discards the redo path back to the save,
		// so that state can never come back.
		if (undoStack.size() < savedStackSize)
			savedStackSize = -1;
		undoStack.push(change);
		redoStack.clear();
		// push adds at the front, so removeLast drops the oldest entry; depths then shift by one
		// and the saved depth is dropped.
		if (undoStack.size() > size)
		{
			undoStack.removeLast();
			savedStackSize = -1;
		}
		hasChanges = true;
	}

	@Override
	public void changeOccurred(int data)
	{
		if (undoStack.isEmpty())
			return;
		Change change = undoStack.peek();
		if (change != null && data == change.getData())
		{
			int[][] oldData = change.getOldData();
			for (int i = 0; i < oldData.length; i++)
			{
				int address = oldData[i][0], value = rom[0][oldData[i][0]];
				// Cells hold bytes, so a value outside 0 to 255 is reverted. When no redo entries
				// were left before, removeLast drops the one that undo just pushed, so the bad
				// edit can't be redone.
				if (value >= 0x100 || value < 0)
				{
					System.err.println("Value out of range in " + change.getChangableObject().getChangeName() + ": " + (value < 0 ? value : Integer.toHexString(value)));
					undo();
					redoStack.removeLast();
					return;
				}
				else if (address >= 0x10329 && address < 0x10341)
					System.err.println("Climb sprite has been corrupted.");
				// Below 0x168 the edit only warns, unless the byte now differs from the reference
				// copy rom[1].
				if (address < 0x168)
				{
					System.err.println("Address " + Integer.toHexString(address) + " is write protected.");
					if (rom[0][address] != rom[1][address])
					{
						undo();
						redoStack.removeLast();
						return;
					}
				}
			}
		}
	}
}
