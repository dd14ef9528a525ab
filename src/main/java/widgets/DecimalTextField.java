/*
 * Edits, as decimal text, an integer that fits in a given number of bytes, either unsigned or
 * signed two's complement. getValue() and setValue() work with the raw bit pattern of that width
 * (signed -2 in one byte is 0xFE), while the text shows the decimal number. The document drops
 * disallowed characters and reports each edit to an optional listener, and losing focus rewrites
 * the text in normalized form. Subclasses can change the allowed characters, the length and the
 * text form through the protected methods.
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

public class DecimalTextField extends JTextField {

    private final int size;
    private final boolean signed;
    private final ActionListener actionListener;
    /**
     * For signed fields this is the top bit of the width; for unsigned fields it is the bit just
     * above the width, and maxValue is one less. For one byte: signed 0x80 and 0x7F, unsigned
     * 0x100 and 0xFF.
     */
    private final int signBit;
    private final int maxValue;

    public DecimalTextField(int byteLength, int initialValue, boolean signed) {
        this(byteLength, initialValue, signed, null);
    }

    public DecimalTextField(final int byteLength, int initialValue, final boolean signed, final ActionListener actionListener) {
        super(byteLength * 3);

        if (signed) {
            signBit = 1 << (byteLength * 8 - 1);
        } else {
            signBit = 1 << (byteLength * 8);
        }
        maxValue = signBit - 1;

        this.size = byteLength;
        this.signed = signed;
        setDocument(new PlainDocument() {
            @Override
            public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
                // Input is refused once the text already holds getMaxLength() characters.
                if (getLength() >= getMaxLength()) {
                    return;
                }
                // A minus sign is kept only in a signed field at the start of the text, and other
                // disallowed characters are removed: pasting "-1a2" at offset 0 inserts "-12".
                if (signed && offs == 0 && str.length() > 0 && str.charAt(0) == '-') {
                    super.insertString(offs, "-" + str.substring(1).replaceAll("[^" + getAllowedCharClass() + "]", ""), a);
                } else {
                    super.insertString(offs, str.replaceAll("[^" + getAllowedCharClass() + "]", ""), a);
                }
                // The listener is told after each insert or removal that leaves the text
                // non-empty.
                if (DecimalTextField.this.actionListener != null && getLength() > 0) {
                    DecimalTextField.this.actionListener.actionPerformed(new ActionEvent(DecimalTextField.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }

            @Override
            public void remove(int offs, int len) throws BadLocationException {
                super.remove(offs, len);
                if (DecimalTextField.this.actionListener != null && getLength() > 0) {
                    DecimalTextField.this.actionListener.actionPerformed(new ActionEvent(DecimalTextField.this, ActionEvent.ACTION_PERFORMED, null));
                }
            }
        });
        setValue(initialValue);
        // On focus loss the text is replaced by getValueString(), so out-of-range or unparsable
        // text shows the value getValue() settled on: "300" in an unsigned one-byte field becomes
        // "255", and empty text becomes "0".
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                ((JTextField) e.getComponent()).setText(getValueString());
            }

        });

        // assigned last so the initial setValue does not notify the listener
        this.actionListener = actionListener;
    }

    protected String getAllowedCharClass() {
        return "0-9";
    }

    /**
     * Each byte needs at most three decimal digits.
     */
    protected int getMaxLength() {
        // a signed field has room for the minus sign too
        return size * 3 + (signed ? 1 : 0);
    }

    protected String getValueString() {
        int value = getValue();
        // Example in a signed one-byte field: 0xFE gives ~0xFE & 0x7F = 1, so the text is "-2".
        if ((value & signBit) != 0) {
            return Integer.toString(-(~value & maxValue) - 1);
        } else {
            return Integer.toString(value);
        }
    }

    public void setValue(int value) {
        // Example: 0x100 in a signed one-byte field has no sign bit in range and is clamped to
        // 127.
        if ((value & signBit) != 0) {
            value = -((~value & maxValue) + 1);
        } else if (value > maxValue) {
            value = maxValue;
        }
        setText(Integer.toString(value));
    }

    public int getValue() {
        try {
            // Maps the text back to the bit pattern: -2 in a signed one-byte field gives (-2 &
            // 0x7F) | 0x80 = 0xFE; anything below -signBit gives signBit (-128 for one byte), and
            // anything above maxValue gives maxValue.
            int value = Integer.parseInt(getText());
            if (value < -signBit) {
                return signBit;
            }
            if (value < 0) {
                return value & maxValue | signBit;
            }
            if (value <= maxValue) {
                return value;
            }
            return maxValue;
        } catch (NumberFormatException e) {
            // Text that is empty or only "-" cannot be parsed and counts as 0.
            return 0;
        }
    }
}
