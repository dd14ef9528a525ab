/*
 * Text field that holds a value of a given byte count as uppercase hex digits, two per byte. Its
 * document filters typed or pasted text and reports each edit that leaves text to an optional
 * listener, and losing focus rewrites the text zero-padded.
 */
package widgets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field which allows the user to enter hexadecimal values only
 *
 */
public class HexTextField extends JTextField {
	/**
	 * Value width in bytes.
	 */
	private final int size;
	private final ActionListener actionListener;

	public HexTextField(int size, int value) {
		this(size, value, null);
	}

	public HexTextField(int size, int value, ActionListener actionListener) {
		super(size * 2);
		this.size = size;
		setDocument(new PlainDocument() {
			@Override
			public void insertString(int off, String str, AttributeSet attrSet) throws BadLocationException {
				// Input is ignored once the field holds the maximum digit count; a longer paste
				// is cut to the room left.
				if (getLength() >= getMaxLength())
					return;
				// Characters outside the allowed class are dropped and the rest are uppercased,
				// e.g. "1g-f" becomes "1F".
				String digits = str.replaceAll("[^" + getAllowedCharClass() + "]", "").toUpperCase();
				super.insertString(off, digits.substring(0, Math.min(digits.length(), getMaxLength() - getLength())), attrSet);
				if (HexTextField.this.actionListener != null && getLength() > 0)
					HexTextField.this.actionListener.actionPerformed(new ActionEvent(HexTextField.this, ActionEvent.ACTION_PERFORMED, null));
			};

			@Override
			public void remove(int offs, int len) throws BadLocationException {
				super.remove(offs, len);
				// An edit that empties the field fires no event.
				if (HexTextField.this.actionListener != null && getLength() > 0)
					HexTextField.this.actionListener.actionPerformed(new ActionEvent(HexTextField.this, ActionEvent.ACTION_PERFORMED, null));
			};
		});
		// actionListener is still null here, so setting the initial value fires no event.
		setValue(value);
		// On focus loss the text is rebuilt from the parsed value, e.g. with size 1 the text "A"
		// becomes "0A".
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				((JTextField) e.getComponent()).setText(getValueString());
			};
		});
		this.actionListener = actionListener;
	}

	protected String getAllowedCharClass() {
		return "a-fA-F0-9";
	}

	protected int getMaxLength() {
		return size * 2;
	}

	/** The value's digits, two a byte; a subclass may show more than these */
	protected String getValueString() {
		return String.format("%0" + size * 2 + "X", getValue());
	}

	public void setValue(int value) {
		setText(String.format("%0" + getMaxLength() + "X", value));
	}

	public int getValue() {
		try {
			// Empty text, or digits beyond int range such as FFFFFFFF, give 0.
			return Integer.parseInt(getText(), 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
