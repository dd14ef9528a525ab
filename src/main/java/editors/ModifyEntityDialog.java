/*
 * Shows a modal dialog that edits one entity through in-out arrays: data holds type, vertical
 * position, horizontal position and extra data in slots 0 to 3, and priority[0] holds the slot.
 * The type, extra and priority controls each store their value in a field and call
 * EntityPanel.setEntityType with the current type, extra data and slot. The preview and the OK
 * button's enabled state therefore follow every change. The constructor ends with
 * setVisible(true), which for a modal dialog blocks until dispose, so open returns only after the
 * dialog closes. Only OK writes back into the arrays; Cancel or closing the window leaves them as
 * passed in.
 */
package editors;

import data.Palette;
import data.SpriteTileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import panels.EntityPanel;

import widgets.HexTextField;

public class ModifyEntityDialog extends JDialog {
    /**
     * The current type and extra data as last applied to the preview; the listeners below read
     * these so each setEntityType call combines the newest value of every control.
     */
    private int type;
    private int extraData;
    /**
     * Slot index that OK stores into priority[0]; it starts from priority[0] and is then rewritten
     * by the priority combo's listener.
     */
    private int slot;
    private JButton ok;

    private ModifyEntityDialog(JFrame owner, int[] data, int[] priority, boolean[] usedPriorities, SpriteTileset tileset, Palette palette) {
        super(owner, TextProvider.get("TitleModifyEntity"), true);
        ok = new JButton(TextProvider.get("ButtonOK"));
        setLayout(new BorderLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        type = data[0];
        extraData = data[3];
        slot = priority[0];
        EntityPanel entityPanel = new EntityPanel(type, extraData, slot, KiddEd.getROM(), tileset, palette);
        entityPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        // This local text field shadows the int field type, so inside the listeners the number is
        // reached as ModifyEntityDialog.this.type while plain type means the text field.
        final HexTextField type = new HexTextField(1, data[0], new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int value = ((HexTextField)e.getSource()).getValue();
                ModifyEntityDialog.this.type = value;
                entityPanel.setEntityType(value, extraData, slot, KiddEd.getROM(), tileset, palette);
                // OK is enabled only while the preview accepts the combination; pack re-lays out
                // the dialog around the updated preview.
                ok.setEnabled(entityPanel.isValid());
                pack();
            }
            
        });
        
        type.selectAll();
        
        // Up steps the type by one and keeps stepping while the preview reports invalid, stopping
        // at 99, which is 0x63, the top of the range the OK button accepts; from 0x62 one press
        // gives 0x63 whether valid or not, and at 0x63 nothing happens.
        type.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int index = type.getValue();
                if (index < 99) {
                    index++;
                    type.setText(Integer.toHexString(index));
                    while (index < 99 && !entityPanel.isValid()) {
                        index++;
                        type.setText(Integer.toHexString(index));
                    }
                }
            }
            
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
        
        // Down mirrors Up with a floor of 16, which is 0x10, the bottom of the range OK accepts.
        type.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int index = type.getValue();
                if (index > 16) {
                    index--;
                    type.setText(Integer.toHexString(index));
                    while (index > 16 && !entityPanel.isValid()) {
                        index--;
                        type.setText(Integer.toHexString(index));
                    }
                }
            }
            
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
        
        // The position fields get no listener, so they never touch the preview and are read only
        // when OK is pressed.
        final HexTextField vPos = new HexTextField(1, data[1], null);
        final HexTextField hPos = new HexTextField(1, data[2], null);
        final HexTextField extra = new HexTextField(1, data[3], new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int value = ((HexTextField)e.getSource()).getValue();
                ModifyEntityDialog.this.extraData = value;
                // Uses the stored int field, since type in this scope is the text field.
                entityPanel.setEntityType(ModifyEntityDialog.this.type, value, slot, KiddEd.getROM(), tileset, palette);
                ok.setEnabled(entityPanel.isValid());
                pack();
            }
            
        });
        
        // Same stepping as for the type, over the byte range 0 to 255 (0x00 to 0xFF).
        extra.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int index = extra.getValue();
                if (index < 255) {
                    index++;
                    extra.setText(Integer.toHexString(index));
                    while (index < 255 && !entityPanel.isValid()) {
                        index++;
                        extra.setText(Integer.toHexString(index));
                    }
                }
            }
            
        }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
        
        extra.registerKeyboardAction(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int index = extra.getValue();
                if (index > 0) {
                    index--;
                    extra.setText(Integer.toHexString(index));
                    while (index > 0 && !entityPanel.isValid()) {
                        index--;
                        extra.setText(Integer.toHexString(index));
                    }
                }
            }
            
        }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);        
        
        // Counts the used slots so the label array holds exactly one entry per used slot.
        int count = 0;
        for (int i = 0; i < usedPriorities.length; i++) {
            if (usedPriorities[i]) {
                count++;
            }
        }
        
        String[] priorities = new String[count];
        
        int index = 0;
        
        int selected = -1;
        
        // Each selected check runs before its label is added, so selected takes the position that
        // label is about to get.
        if (priority[0] == 5) {
            selected = index;
        }
        
        // Entries are listed in this order: slot 5, then the slot at length - 2, then the one at
        // length - 1, then the numbered slots 6 to length - 3.
        if (usedPriorities[5]) {
            priorities[index++] = TextProvider.get("PriorityTop");
        }
        
        if (priority[0] == usedPriorities.length - 2) {
            selected = index;
        }
        
        if (usedPriorities[usedPriorities.length - 2]) {
            priorities[index++] = TextProvider.get("PriorityTopA");
        }
        
        if (priority[0] == usedPriorities.length - 1) {
            selected = index;
        }
        
        if (usedPriorities[usedPriorities.length - 1]) {
            priorities[index++] = TextProvider.get("PriorityTopB");
        }
        
        // offset is the number of top entries, so combo positions at or after it are numbered
        // slots.
        int offset = index;
        
        for (int i = 6; i < usedPriorities.length - 2; i++) {
            if (usedPriorities[i]) {
                if (i == priority[0]) {
                    selected = index;
                }
                
                // Java evaluates index++ on the left before the right side, so the label uses the
                // incremented index: the first numbered entry gets 10 - 1 = "9", the next "8", and
                // so on.
                priorities[index++] = Integer.toString(10 - (index - offset));
            }
        }
        
        final JComboBox priorityBox = new JComboBox<>(priorities);
        priorityBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Positions before offset are top entries and give a negative result; positions
                // from offset on map to slot 6, 7 and so on, e.g. with two top entries position 3
                // gives 3 - 2 + 6 = 7.
                slot = priorityBox.getSelectedIndex() - offset;
                if (slot < 0) {
                    slot = 0;
                    // Position 0 means slot 5 only when slot 5 is used, because it is then always
                    // listed first.
                    if (usedPriorities[5] && priorityBox.getSelectedIndex() == slot) {
                        slot = 5;
                    } else {
                        // the slot of the top priorities is derived from a pointer in the ROM
                        slot = (KiddEd.READ_WORD(0x7010, 1) - 0xC300) / 32;
                        // Position offset - 1 is the last top entry; when the length - 1 slot is
                        // used it is that entry and takes the slot after the ROM-derived one.
                        if (usedPriorities[usedPriorities.length - 1] && priorityBox.getSelectedIndex() == (offset - 1)) {
                            slot++;
                        }
                    }
                    
                } else {
                    slot = slot + 6;
                }
                
                entityPanel.setEntityType(ModifyEntityDialog.this.type, extraData, slot, KiddEd.getROM(), tileset, palette);
                ok.setEnabled(entityPanel.isValid());
                pack();
                
            }
            
        });
        
        // Set after the listener is attached; JComboBox fires an action event on this call, so
        // slot and the preview are recomputed from the chosen entry.
        priorityBox.setSelectedIndex(selected);
        
        // Type 1 locks the type field; OK then skips the range test, and the priority row below is
        // left out.
        if (data[0] == 1) {
            type.setEnabled(false);
        }
        
        JPanel entityPanelPanel = new JPanel(new FlowLayout());
        entityPanelPanel.add(entityPanel);
        JPanel center = new JPanel(new BorderLayout());
        add(entityPanelPanel, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        if (data[0] != 1) {
            JPanel priorityPanel = new JPanel();
            center.add(priorityPanel, BorderLayout.NORTH);
            priorityPanel.add(new JLabel(TextProvider.get("Priority")));
            priorityPanel.add(priorityBox);
        }
        JPanel fieldsPanel = new JPanel(new GridLayout(2, 4));
        center.add(fieldsPanel, BorderLayout.CENTER);
        fieldsPanel.add(new JLabel(TextProvider.get("Type")));
        fieldsPanel.add(type);
        fieldsPanel.add(new JLabel(TextProvider.get("ExtraData")));
        fieldsPanel.add(extra);
        fieldsPanel.add(new JLabel(TextProvider.get("HorizontalPosition")));
        fieldsPanel.add(hPos);
        fieldsPanel.add(new JLabel(TextProvider.get("VerticalPosition")));
        fieldsPanel.add(vPos);
        JPanel buttons = new JPanel(new FlowLayout());
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The type is accepted when its field is disabled or when it lies in 0x10..0x63.
                // Otherwise nothing is written and the dialog stays open.
                if (!type.isEnabled() || (!(type.getValue() < 0x10) && !(type.getValue() > 0x63))) {
                    // Writes back in place, so the caller sees the edit in the same arrays once
                    // open returns.
                    priority[0] = slot;
                    data[0] = type.getValue();
                    data[1] = vPos.getValue();
                    data[2] = hPos.getValue();
                    data[3] = extra.getValue();
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(ModifyEntityDialog.this, TextProvider.get("MessageInvalidType"), TextProvider.get("TitleInvalidType"), JOptionPane.ERROR_MESSAGE);
                }
            }
            
        });
        final JButton cancel = new JButton(TextProvider.get("ButtonCancel"));
        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Closing without writing leaves data and priority exactly as the caller passed
                // them.
                dispose();
            }
            
        });
        buttons.add(ok);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        // Enter triggers OK, which has no effect while OK is disabled.
        getRootPane().setDefaultButton(ok);
        setVisible(true);
    }
    
    /**
     * Blocks until the dialog closes, because the constructor shows it modally; the caller reads
     * data and priority afterwards.
     */
    public static void open(JFrame owner, int[] data, int[] priority, boolean[] usedPriorities, SpriteTileset tileset, Palette palette) {
        new ModifyEntityDialog(owner, data, priority, usedPriorities, tileset, palette);
    }
    
}
