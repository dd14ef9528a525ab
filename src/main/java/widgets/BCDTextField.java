package widgets;

import java.awt.event.ActionListener;

/**
 * A hex field limited to decimal digits, so each nibble holds one BCD digit.
 */
public class BCDTextField extends HexTextField {

    private final boolean trailingZero;

    public BCDTextField(int bcdLength, int bcdValue, boolean trailingZero) {
        // With trailingZero the value is shifted one nibble up, showing one more digit that always
        // ends in "0". The text is set again once trailingZero is known, with room for that digit.
        super(bcdLength, trailingZero ? bcdValue * 16 : bcdValue);
        this.trailingZero = trailingZero;
        setValue(bcdValue);
    }

    public BCDTextField(int bcdLength, int bcdValue, boolean trailingZero, ActionListener actionListener) {
        super(bcdLength, trailingZero ? bcdValue * 16 : bcdValue, actionListener);
        this.trailingZero = trailingZero;
        setValue(bcdValue);
    }

    @Override
    protected String getAllowedCharClass() {
        return "0-9";
    }

    @Override
    protected int getMaxLength() {
        if (trailingZero) {
            return super.getMaxLength() + 1;
        }
        return super.getMaxLength();
    }

    @Override
    protected String getValueString() {
        if (trailingZero) {
            return super.getValueString() + "0";
        }
        return super.getValueString();
    }

    @Override
    public void setValue(int bcdValue) {
        if (trailingZero) {
            super.setValue(bcdValue * 16);
        } else {
            super.setValue(bcdValue);
        }
    }

    @Override
    public int getValue() {
        if (trailingZero) {
            // Dividing by 16 drops the shown trailing zero nibble again.
            return super.getValue() / 16;
        }
        return super.getValue();
    }
}
