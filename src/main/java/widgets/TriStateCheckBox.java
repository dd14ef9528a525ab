package widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * Check box with a third, mixed state: set by setSemiChecked, shown as a square over the unchecked
 * box, and left by setSelected or a click.
 */
public class TriStateCheckBox extends JCheckBox
{
	private boolean semiChecked;

	public TriStateCheckBox(String text)
	{
		super(text);
		// The look-and-feel icon is read once here, and the wrapper takes its size and painting
		// from it, so the mixed square scales with whatever box the platform draws.
		final Icon checkIcon = UIManager.getIcon("CheckBox.icon");
		setIcon(new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				checkIcon.paintIcon(c, g, x, y);
				if (semiChecked) {
					g.setColor(Color.BLACK);
					// The square sits a quarter in from each edge and is half the icon's size; for
					// a 13 by 13 icon, integer division puts it 3 pixels in and makes it 6 across.
					g.fillRect(x + getIconWidth() / 4, y + getIconHeight() / 4, getIconWidth() / 2, getIconHeight() / 2);
				}
			}

			@Override
			public int getIconWidth()
			{
				return checkIcon.getIconWidth();
			}

			@Override
			public int getIconHeight()
			{
				return checkIcon.getIconHeight();
			}
		});
	}

	/**
	 * Shows the mixed state; no action event is fired, so no listener writes it back.
	 */
	public void setSemiChecked()
	{
		// This calls super.setSelected because the override below clears semiChecked, which would
		// undo the next line's effect.
		super.setSelected(false);
		semiChecked = true;
		repaint();
	}

	@Override
	public void setSelected(boolean selected)
	{
		// The flag is cleared before the selection changes, so anything reacting to the change
		// already sees a two-state box.
		semiChecked = false;
		super.setSelected(selected);
		repaint();
	}

	@Override
	protected void fireActionPerformed(ActionEvent event)
	{
		// A click leaves the mixed state before the listeners read the new value.
		semiChecked = false;
		super.fireActionPerformed(event);
	}
}
