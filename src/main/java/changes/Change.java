/*
 * Snapshots the values at a set of ROM positions before an edit, so that they can be written back
 * later. Each row of oldData pairs an address with the value found there when the Change is built.
 * The snapshot is tagged with the edited object and an integer that the caller chooses.
 */
package changes;

public class Change
{
	private final int[][] oldData;
	private final Changable changableObject;
	private final int data;

	public Change(Changable changableObject, int[] rom, int offset, int length, int data)
	{
		this.changableObject = changableObject;
		this.data = data;
		oldData = new int[length][2];
		for (int i = 0; i < length; i++)
		{
			oldData[i][0] = offset + i;
			oldData[i][1] = rom[offset + i];
		}
	}

	public Change(Changable changableObject, int[] rom, int[] locations, int data)
	{
		this.changableObject = changableObject;
		this.data = data;
		oldData = new int[locations.length][2];
		for (int i = 0; i < locations.length; i++)
		{
			oldData[i][0] = locations[i];
			oldData[i][1] = rom[locations[i]];
		}
	}

	public int[][] getOldData()
	{
		return oldData;
	}

	public Changable getChangableObject()
	{
		return changableObject;
	}

	public int getData()
	{
		return data;
	}
}
