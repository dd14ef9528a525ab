/*
 * Provides a single non-modal editor window for a set of name tables, each drawn with the tileset
 * and palette that TILESETS assigns to its index. The combo box picks the table and the
 * TilesetPanel supplies tiles. The flip, palette, foreground and flag controls send edits to the
 * NameTablePanel, and selecting a tile there pushes its attribute bits back into those controls.
 * open builds the window once and later reuses it with new arrays; close only hides it. The Edit
 * menu routes undo, redo and clipboard actions to whichever table the combo selects.
 */
package editors;

import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.NameTablePanel;
import panels.TilesetPanel;

public class NameTableEditor extends JDialog {
    /**
     * The one instance that open reuses; close hides it rather than disposing it.
     */
    private static NameTableEditor editor;
    private NameTable[] nameTables;
    private Tileset[] tilesets;
    private Palette[] palettes;
    private NameTablePanel nameTable;
    private JPanel panel;
    private JComboBox<String> nameTableSelection;
    /** The index of the table shown */
    private int shown;
    /**
     * Maps a name table index to a tileset and palette index: tables 0 to 7 use 0, 8 and 9 use 1,
     * 10 uses 2 and 11 uses 3, one entry per combo name.
     */
    private final int[] TILESETS = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3
    };
    
    private NameTableEditor(JFrame owner, NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes) {
        // false makes the window non-modal, so it stays open beside the owner.
        super(owner, TextProvider.get("TitleNameTable"), false);
        this.nameTables = nameTables;
        this.tilesets = tilesets;
        this.palettes = palettes;
        setLayout(new BorderLayout());
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        // makeMenuEdit runs before nameTableSelection is created; this works because its listeners
        // read that field only when they fire.
        menuBar.add(makeMenuEdit());
        add(makeToolbar(), BorderLayout.PAGE_START);
        String[] nameTableNames = {TextProvider.get("NameTableTitleScreen0"), TextProvider.get("NameTableTitleScreen1"),
            TextProvider.get("NameTableTitleScreen2"),
            TextProvider.get("NameTableTitleScreen3"), TextProvider.get("NameTableTitleScreen4"), TextProvider.get("NameTableTitleScreen5"),
            TextProvider.get("NameTableTitleScreen6"), TextProvider.get("NameTableTitleScreen7"), TextProvider.get("NameTableShop"),
            TextProvider.get("NameTableShopExit"), TextProvider.get("NameTableMap"), TextProvider.get("NameTableHirotta")};
        nameTableSelection = new JComboBox<>(nameTableNames);
        // Starts on table 0 with tileset and palette 0, matching TILESETS[0].
        nameTable = new NameTablePanel(nameTables[0], tilesets[0], palettes[0]);
        nameTable.setBorder(BorderFactory.createLoweredBevelBorder());
        final TilesetPanel tileset = new TilesetPanel(tilesets[0], palettes[0]);
        tileset.setSelectionEnabled(true);
        
        final ActionListener selectionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The combo always lists twelve names, but fewer name tables may be passed in.
                // Indexes without a table go back to the table shown.
                if (nameTableSelection.getSelectedIndex() >= NameTableEditor.this.nameTables.length) {
                    nameTableSelection.setSelectedIndex(shown);
                } else {
                    shown = nameTableSelection.getSelectedIndex();
                    // Table, tileset and palette are swapped together, and the tile selection
                    // resets to 0 rather than keeping a position from the previous table.
                    NameTableEditor.this.nameTable.setNameTable(NameTableEditor.this.nameTables[nameTableSelection.getSelectedIndex()],
                            NameTableEditor.this.tilesets[TILESETS[nameTableSelection.getSelectedIndex()]],
                            NameTableEditor.this.palettes[TILESETS[nameTableSelection.getSelectedIndex()]]);
                    NameTableEditor.this.nameTable.setSelectedTile(0);
                    tileset.setTileset(NameTableEditor.this.tilesets[TILESETS[nameTableSelection.getSelectedIndex()]],
                            NameTableEditor.this.palettes[TILESETS[nameTableSelection.getSelectedIndex()]]);
                    pack();
                }
            }
        };
        
        // Picking a tile in the tileset panel writes it into the name table's selected entry.
        tileset.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setTile(tileset.getSelectedTile());
            }
        });
        
        nameTableSelection.addActionListener(selectionListener);
        
        panel = new JPanel(new BorderLayout());
        
        add(panel, BorderLayout.CENTER);
        
        // The selector appears only when there is more than one table; open applies the same rule
        // when the window is reused.
        if (nameTables.length > 1) {
            panel.add(nameTableSelection, BorderLayout.NORTH);
        }
        
        JPanel palette = new JPanel(new BorderLayout());
        // Four rows: flip buttons, palette choice, foreground box and flag combo.
        JPanel options = new JPanel(new GridLayout(4, 1));
        palette.add(options, BorderLayout.CENTER);
        
        final JButton flipHButton = new JButton(TextProvider.get("FlipH"));
        flipHButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.flipH();
            }

        });
        final JButton flipVButton = new JButton(TextProvider.get("FlipV"));
        flipVButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.flipV();
            }

        });

        JPanel flipPanel = new JPanel(new FlowLayout());
        flipPanel.add(flipHButton);
        flipPanel.add(flipVButton);
        options.add(flipPanel);
        
        JPanel palettePanel = new JPanel(new GridLayout(1, 2));
        options.add(palettePanel);
        
        final JRadioButton palette0 = new JRadioButton(TextProvider.get("Palette") + " 0");
        final JRadioButton palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
        ButtonGroup paletteGroup = new ButtonGroup();
        paletteGroup.add(palette0);
        paletteGroup.add(palette1);
        palettePanel.add(palette0);
        palettePanel.add(palette1);
        
        palette0.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPalette(0);
            }

        });
        
        palette1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPalette(1);
            }

        });
        
        // Sends the checkbox state straight to the panel; the listener below reads the same
        // setting back as bit 0x10.
        final JCheckBox priority = new JCheckBox(TextProvider.get("Foreground"));
        options.add(priority);
        
        priority.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setPriority(priority.isSelected());
            }

        });
        
        JPanel extraPanel = new JPanel();
        String[] flagNames = new String[8];
        for (int i = 0; i < flagNames.length; i++) {
            flagNames[i] = TextProvider.get("Attribute" + i);
        }
        
        // Eight entries give indexes 0 to 7, which fit in three bits once shifted.
        final JComboBox flags = new JComboBox<>(flagNames);
        extraPanel.add(flags);
        options.add(extraPanel);
        
        flags.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Shifting by 5 places the index in bits 5 to 7, e.g. index 3 gives 0x60.
                nameTable.setFlags(flags.getSelectedIndex() << 5);
            }

        });
        
        JPanel tilePanel = new JPanel(new FlowLayout());
        palette.add(tilePanel, BorderLayout.NORTH);
        tilePanel.add(nameTable);
        palette.add(tileset, BorderLayout.SOUTH);
        panel.add(palette, BorderLayout.CENTER);

        // Syncs the controls to the selected tile: tile[0] is the tile number and tile[1] holds
        // attributes. Bit 0x08 selects palette 1, bit 0x10 sets the foreground box and bits 5 and
        // up give the flag index, so 0x68 shows palette 1, background and flag 3.
        nameTable.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] tile = NameTableEditor.this.nameTable.getSelectedTile();
                
                if ((tile[1] & 0x08) != 0) {
                    palette1.setSelected(true);
                } else {
                    palette0.setSelected(true);
                }
                
                priority.setSelected((tile[1] & 0x10) != 0);
                flags.setSelectedIndex(tile[1] >> 5);
                tileset.setSelectedTile(tile[0]);
            }

        });

        nameTable.setSelectedTile(0);
        
        // With resizing off, the pack calls after zoom or table changes are the only way the
        // window changes size.
        setResizable(false);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Builds a fixed, non-floating toolbar holding the zoom toggle.
     */
    private JToolBar makeToolbar() {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);        
        
        final JToggleButton zoomButton = new JToggleButton(KiddEd.ICON_ZOOM, false);
        // Not focusable, so clicking it leaves keyboard focus where it was.
        zoomButton.setFocusable(false);
        zoomButton.setMargin(new Insets(0, 0, 0, 0));
        zoomButton.setToolTipText(TextProvider.get("ToolbarZoom"));
        
        zoomButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.setZoomed(zoomButton.isSelected());
                // pack refits the dialog to the zoomed or unzoomed panel.
                pack();
            }
            
        });
        
        toolbar.add(zoomButton);
        
        return toolbar;
    }
    
    private JMenu makeMenuEdit() {
        JMenu menuEdit = new JMenu(TextProvider.get("MenuEdit"));
        
        final JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
        
        menuEdit.add(menuItemUndo);
        
        menuItemUndo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Undo and redo act on the table picked in the combo; when the combo is hidden its
                // index stays 0.
                KiddEd.undo(nameTables[nameTableSelection.getSelectedIndex()]);
            }
            
        });
        
        menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
        
        final JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
        
        menuEdit.add(menuItemRedo);
        
        menuItemRedo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                KiddEd.redo(nameTables[nameTableSelection.getSelectedIndex()]);
            }
            
        });
        
        menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
        
        menuEdit.addSeparator();
        
        final JMenuItem copyItem = new JMenuItem(TextProvider.get("CopyNameTable"));
        
        menuEdit.add(copyItem);
        
        copyItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.copyToClipboard();
            }
            
        });
        
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        
        final JMenuItem menuItemPaste = new JMenuItem(TextProvider.get("PasteNameTable"));
        
        menuEdit.add(menuItemPaste);
        
        menuItemPaste.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                nameTable.pasteFromClipboard();
            }
            
        });
        
        menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        
        // When the menu opens, each item is enabled only if its action can run for the current
        // table.
        menuEdit.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                menuItemUndo.setEnabled(KiddEd.canUndo(nameTables[nameTableSelection.getSelectedIndex()]));
                menuItemRedo.setEnabled(KiddEd.canRedo(nameTables[nameTableSelection.getSelectedIndex()]));
                menuItemPaste.setEnabled(nameTable.canPasteFromClipboard());
            }

            @Override
            public void menuDeselected(MenuEvent e) {
                // After the menu closes, every item is enabled again because Swing ignores the
                // accelerator of a disabled item; this lets Ctrl+Z, Ctrl+Y and Ctrl+V always reach
                // their handlers.
                menuItemUndo.setEnabled(true);
                menuItemRedo.setEnabled(true);
                menuItemPaste.setEnabled(true);
            }

            @Override
            public void menuCanceled(MenuEvent e) {
                //nothing to do
            }
            
        });
        
        return menuEdit;
    }
    
    /**
     * Reuses the existing window when there is one: the arrays are replaced first, then selecting
     * index 0 fires the combo's listener even if 0 was already selected. That reloads table 0 with
     * the new tileset and palette.
     */
    public static void open(JFrame owner, NameTable[] nameTables, Tileset[] tilesets, Palette[] palettes) {
        if (editor == null) {
            editor = new NameTableEditor(owner, nameTables, tilesets, palettes);
        } else {
            editor.tilesets = tilesets;
            editor.palettes = palettes;
            editor.nameTables = nameTables;
            editor.nameTableSelection.setSelectedIndex(0);
            // Adds or removes the selector to match the new table count, then repacks.
            if (nameTables.length > 1) {
                editor.panel.add(editor.nameTableSelection, BorderLayout.NORTH);
                editor.pack();
            } else {
                editor.panel.remove(editor.nameTableSelection);
                editor.pack();
            }
        }
        editor.setVisible(true);
    }
    
    /**
     * Hides without disposing, so the next open reuses the same window and its state.
     */
    public static void close() {
        if (editor != null) {
            editor.setVisible(false);
        }
    }
}
