/*
 * Callbacks for an edit that is about to happen and one that has just finished.
 */
package changes;

public interface ChangeListener
{
	public void changeOccurred(int data);
	public void changeOccurring(Change change);
}
