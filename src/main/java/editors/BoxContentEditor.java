/*
 * Edits a table of 72 entity codes stored in rom[0] from address onward. It also keeps, for each
 * level, which of those 72 slots is that level's box, stored one value per level at
 * addressBoxIndices. Each slot shows an EntityPanel preview above a hex field, and typing or arrow
 * keys change only the preview until OK copies every field back to the ROM. Clicking a panel
 * writes the level's box index to the ROM at once, and the level combo reads that stored index to
 * move the highlight. One dialog is kept in a static field and refreshed by open rather than
 * rebuilt.
 */
package editors;

import data.Palette;
import data.SpriteTileset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import widgets.HexTextField;

public class BoxContentEditor extends JDialog {
    
    /*
     * *******************************************************************
     * Singleton
     * *******************************************************************
     */
    
    private static BoxContentEditor editor;
    
    /*
     * *******************************************************************
     * Private Members
     * *******************************************************************
     */
    
    private HexTextField[] textFields;
    /**
     * Parallel to textFields: entityPanels[i] previews the code typed in textFields[i].
     */
    private EntityPanel[] entityPanels;
    /**
     * Index into entityPanels of the highlighted slot; listeners clear the old highlight through
     * it before moving it.
     */
    private int selectedBox;
    /**
     * Kept as fields rather than captured by the listeners so open can swap them; the field
     * listeners read them at each edit.
     */
    private SpriteTileset tileset;
    private Palette palette;
    private JComboBox<String> levelSelection;
    
    /*
     * *******************************************************************
     * Public Methods
     * *******************************************************************
     */
    
    private BoxContentEditor(final JFrame parent, final int[][] rom, final int address, final int
            addressBoxIndices, SpriteTileset tileset, Palette palette, int selectedLevel) {
        
        // Non-modal, so the main window stays usable while it is open. The listeners below capture
        // rom, address and addressBoxIndices from this first construction; open later refreshes
        // only field values, tileset, palette and level.
        super(parent, TextProvider.get("TitleBoxContent"), false);
        
        this.tileset = tileset;
        this.palette = palette;
        
        textFields = new HexTextField[72];
        entityPanels = new EntityPanel[textFields.length];
        
        setLayout(new BorderLayout());
        
        // 6 rows of 12 matches the 72 slots, filled row by row in index order.
        JPanel mainPanel = new JPanel(new GridLayout(6, 12));
        add(mainPanel, BorderLayout.CENTER);
        
        for (int i = 0; i < textFields.length; i++) {

            JPanel boxSelectPanel = new JPanel(new BorderLayout());
            
            final EntityPanel entityPanel = new EntityPanel(rom[0][address + i], 0, 20, rom, tileset,
                    palette);
            entityPanel.setMaximumSize(new Dimension(32, 32));
            
            final int index = i;
            entityPanels[i] = entityPanel;
            entityPanel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    entityPanels[selectedBox].setSelected(false);
                    // The click is stored straight into the ROM for the level chosen in the combo,
                    // with no OK needed: clicking slot 5 while level index 2 is selected writes 5
                    // to rom[0][addressBoxIndices + 2].
                    rom[0][addressBoxIndices + levelSelection.getSelectedIndex()] = index;
                    selectedBox = index;
                    entityPanels[selectedBox].setSelected(true);
                }
            });
            
            boxSelectPanel.add(entityPanel, BorderLayout.CENTER);
            
            // Enter in the field only refreshes the preview; the ROM is written by OK.
            textFields[i] = createHexTextField(1, rom[0][address + i], new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    HexTextField source = (HexTextField)event.getSource();
                    entityPanel.setEntityType(source.getValue(), 0, 20, rom, BoxContentEditor.this.tileset,
                            BoxContentEditor.this.palette);
                }
            });
            
            boxSelectPanel.add(textFields[i], BorderLayout.SOUTH);
            
            textFields[i].registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    int value = textFields[index].getValue();
                    // Up steps the code by one and keeps stepping while entityPanel.isValid()
                    // reports false, stopping at 0x63; from 0x63 nothing changes.
                    if (value < 0x63) {
                        do {
                            textFields[index].setText(Integer.toHexString(++value));
                        } while (value < 0x63 && !entityPanel.isValid());
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
            
            textFields[i].registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    int value = textFields[index].getValue();
                    // Down mirrors Up but stops at 0x10, so values at or below 0x10 are left as
                    // they are.
                    if (value > 0x10) {
                        do {
                            textFields[index].setText(Integer.toHexString(--value));
                        } while (value > 0x10 && !entityPanel.isValid());
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
            
            boxSelectPanel.setBorder(BorderFactory.createEtchedBorder());
            
            mainPanel.add(boxSelectPanel);
        }
        
        // One entry per level, 17 in all; the "{}" in the text is replaced by the 1-based level
        // number in upper-case hex, so entry 10 shows A and entry 17 shows 11.
        String[] boxNames = new String[17];
        for (int i = 0; i < boxNames.length; i++)
            boxNames[i] = TextProvider.get("BoxIndex").replace("{}", Integer.toHexString(i+1).
                    toUpperCase());
        
        levelSelection = new JComboBox<String>(boxNames);
        levelSelection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                entityPanels[selectedBox].setSelected(false);
                // The stored value is used as an index into entityPanels, so it must lie in 0..71.
                selectedBox = rom[0][addressBoxIndices + levelSelection.getSelectedIndex()];
                entityPanels[selectedBox].setSelected(true);
            }
        });
        
        // Must come after levelSelection is assigned and all panels exist: setSelectedIndex fires
        // the listener above, which highlights the stored box of the starting level.
        levelSelection.setSelectedIndex(selectedLevel);
        
        add(levelSelection, BorderLayout.NORTH);
        
        JPanel okCancel = new JPanel(new FlowLayout());
        JButton ok = new JButton(TextProvider.get("ButtonOK"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Copies all 72 fields back in slot order, then hides the dialog so open can reuse
                // it.
                for (int i = 0; i < textFields.length; i++)
                    rom[0][address + i] = textFields[i].getValue();
                setVisible(false);
            }
        });
        JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setVisible(false);
            }
        });
        okCancel.add(ok);
        okCancel.add(cancel);
        
        add(okCancel, BorderLayout.SOUTH);
        
        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }
    
    /**
     * size counts bytes, giving size*2 hex digits when the field is reformatted.
     */
    private HexTextField createHexTextField(final int size, int value, ActionListener action) {
        HexTextField textField = new HexTextField(size, value, action);
        textField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                HexTextField textField = (HexTextField)event.getComponent();
                int value = textField.getValue();
                // Leaving the field clamps the value to 0x02..0x63 and rewrites it zero-padded in
                // upper case: with size 1, 0x01 becomes "02", 0x7F becomes "63" and 0x2A stays
                // "2A".
                if (value < 0x2)
                    value = 0x2;
                else if (value > 0x63)
                    value = 0x63;
                textField.setText(String.format("%0" + (size * 2) + "X", value));
            }
        });
        return textField;
    }

    public static void open(JFrame parent, int[][] rom, int address, int addressBoxIndices, SpriteTileset tileset, Palette palette,
            int selectedLevel) {
        // On reuse the tileset and palette are swapped in, the level is reselected (which moves
        // the highlight), and each field is reloaded from rom at the given address.
        if (editor != null) {
            editor.tileset = tileset;
            editor.palette = palette;
            editor.levelSelection.setSelectedIndex(selectedLevel);
            for (int i = 0; i < editor.entityPanels.length; i++)
                editor.textFields[i].setValue(rom[0][address + i]);
        } else
            editor = new BoxContentEditor(parent, rom, address, addressBoxIndices, tileset, palette, selectedLevel);
        editor.setVisible(true);
    }
    
    public static void close() {
        if (editor != null)
            editor.setVisible(false);
    }
}
