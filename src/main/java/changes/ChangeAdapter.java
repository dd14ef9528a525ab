/*
 * Empty ChangeListener callbacks, so subclasses override only the one they need.
 */
package changes;

public abstract class ChangeAdapter implements ChangeListener
{
	@Override
	public void changeOccurred(int data)
	{
	}

	@Override
	public void changeOccurring(Change change)
	{
	}
}
