/*
 * Contract for editable data that names its edits and tells listeners before and after each one.
 */
package changes;

public interface Changable
{
	public String getChangeName();
	public void fireChangeOccurred(int data);
	public void fireChangeOccurring(Change change);
	public void addChangeListener(ChangeListener listener);
	public void removeChangeListener(ChangeListener listener);
}
