/*
 * Edits a table of 54 hitboxes at 0x91D0 in rom[0], four values per entry in the order x, width,
 * y, height, so entry n starts at 0x91D0 + 4n. The combo lists every entry with its values as read
 * at construction. Picking an entry first saves the four fields back to the previously picked
 * entry, then loads the new one. Closing the window or calling close also saves, so edits are kept
 * without an OK button.
 */
package editors;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import widgets.DecimalTextField;

/**
 * Hitbox editor dialog.
 */

public class HitboxEditor extends JDialog {
    
    /*
     * *******************************************************************
     * Singleton
     * *******************************************************************
     */
    
    private static HitboxEditor editor;
    
    /*
     * *******************************************************************
     * Private Members
     * *******************************************************************
     */
    
    private int prevSelection;
    
    /**
     * textFields[0..3] hold x, width, y and height of entry prevSelection, the entry saveChanges
     * writes to.
     */
    private DecimalTextField[] textFields;
    
    /*
     * *******************************************************************
     * Public Methods
     * *******************************************************************
     */
    
    private HitboxEditor(JFrame parent) {
        super(parent, TextProvider.get("TitleHitbox"), false);
        
        textFields = new DecimalTextField[4];
        
        String[] hitboxes = new String[54];
        
        // Entry 0 is labelled without reading its bytes.
        hitboxes[0] = "00: " + TextProvider.get("NoHitbox");
        for (int i = 1; i < hitboxes.length; i++) {
            // x and y are cast to byte so they show signed, for example a stored 0xF8 shows as -8,
            // while width and height show unsigned.
            byte x = (byte)KiddEd.getROM()[0][0x91D0 + 4 * i];
            int width = KiddEd.getROM()[0][0x91D0 + 4 * i + 1];
            byte y = (byte)KiddEd.getROM()[0][0x91D0 + 4 * i + 2];
            int height = KiddEd.getROM()[0][0x91D0 + 4 * i + 3];
            hitboxes[i] = String.format("%02X: ", i) + TextProvider.get("Hitbox") + ": [" + x + ", " + width +
                    ", " + y + ", " + height + "]";
        }
        
        // JDialog hides on close by default, so this saves the fields before the window goes away.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                saveChanges();
            }
        });
        
        final JComboBox hitboxSelection = new JComboBox(hitboxes);
        hitboxSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Saving must come before loading, or the fields would be overwritten and the
                // edits to the old entry lost. Before any pick prevSelection is 0 and the fields
                // hold 0, so the first change writes zeros to entry 0.
                saveChanges();
                byte x = (byte)KiddEd.getROM()[0][0x91D0 + 
                        4 * hitboxSelection.getSelectedIndex()];
                int width = KiddEd.getROM()[0][0x91D0 + (4 * hitboxSelection.getSelectedIndex() + 1)];
                byte y = (byte)KiddEd.getROM()[0][0x91D0 + 4 * hitboxSelection.getSelectedIndex() + 2];
                int height = KiddEd.getROM()[0][0x91D0 + (4 * hitboxSelection.getSelectedIndex() + 3)];
                textFields[0].setValue(x);
                textFields[1].setValue(width);
                textFields[2].setValue(y);
                textFields[3].setValue(height);
                prevSelection = hitboxSelection.getSelectedIndex();
            }
        });
        
        setLayout(new BorderLayout());
        
        add(hitboxSelection, BorderLayout.NORTH);
        
        JPanel parts = new JPanel(new GridLayout(2, 4));
        
        for (int i = 0; i < textFields.length; i++) {
            // The third argument is true for the X and Y fields (indices 0 and 2), the ones read
            // as signed bytes.
            textFields[i] = new DecimalTextField(1, 0, (i & 1) == 0);
        }
        
        parts.add(new JLabel("X:"));
        parts.add(textFields[0]);
        parts.add(new JLabel("Width:"));
        parts.add(textFields[1]);
        parts.add(new JLabel("Y:"));
        parts.add(textFields[2]);
        parts.add(new JLabel("Height:"));
        parts.add(textFields[3]);
        
        add(parts, BorderLayout.CENTER);
        
        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }
    
    /**
     * Writes back to the last loaded entry; for entry 3 that is 0x91DC through 0x91DF.
     */
    private void saveChanges() {
        KiddEd.getROM()[0][0x91D0 + 4 * prevSelection] = textFields[0].getValue();
        KiddEd.getROM()[0][0x91D0 + 4 * prevSelection + 1] = textFields[1].getValue();
        KiddEd.getROM()[0][0x91D0 + 4 * prevSelection + 2] = textFields[2].getValue();
        KiddEd.getROM()[0][0x91D0 + 4 * prevSelection + 3] = textFields[3].getValue();
    }
    
    public static void open(JFrame parent) {
        if (editor == null)
            editor = new HitboxEditor(parent);
        editor.setVisible(true);
    }
    
    public static void close() {
        if (editor != null) {
            editor.saveChanges();
            editor.setVisible(false);
        }
    }
}
