/*
 * Edits the pixels of tile sets in one shared non-modal Swing dialog, showing each set with a
 * chosen palette. open() skips selections with no tile, builds the dialog on the first call and
 * afterwards swaps in new arrays and resets the choosers. The two combo boxes pick a Tiles and a
 * Palette entry, and tilesPanel shows the whole set and reports selection changes.
 * updateTilePanels turns each selection into a grid of TilePanel cells, and each cell writes
 * pixels back through tilesPanel or, in pipette mode, picks a color index. Sprite sets and the
 * palette 1 button use colors from index 16; other sets use colors from 0.
 */
package editors;

import data.Palette;
import data.Tiles;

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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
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

import panels.PalettePanel;
import panels.TilePanel;
import panels.TilesPanel;

public class TileEditor extends JDialog {
  /**
   * The single dialog reused by every open() call; it is null until the first call, and close()
   * only hides it, so later calls reuse the same components.
   */
  private static TileEditor editor;
  
  /**
   * Replaced by open() when the dialog is reused; the combo box indices index straight into these
   * two arrays.
   */
  private Tiles[] tiles;
  private Palette[] palettes;
  
  /**
   * The name lists have a fixed length, so they can hold more entries than the tiles or palettes
   * arrays, and the shared listener has to check each index against the array length.
   */
  private JComboBox<String> tilesSelection;
  private JComboBox<String> paletteSelection;
  /** The entries shown */
  private int shownTiles, shownPalette;
  private TilesPanel tilesPanel;
  /**
   * Has the same shape as tilesPanel.getSelectedTiles(); a cell may be null when the selection has
   * no tile at that position, and updateTilePanels shows a blank JLabel there.
   */
  private TilePanel[][] tilePanels;
  private PalettePanel palette;
  private JRadioButton palette0, palette1;
  private JPanel tilePanelsPanel;
  private JPanel panel;
  private JPanel north;
  
  /**
   * palSelect must be a valid index into palettes, and tiles needs at least one element, because
   * tiles[0] is the set shown first.
   */
  private TileEditor(JFrame parent, Tiles[] tiles, Palette[] palettes, int palSelect, int[][] tileSelect) {
    super(parent, TextProvider.get("TitleTile"), false);
    
    this.tiles = tiles;
    this.palettes = palettes;
    
    setLayout(new BorderLayout());
    
    // Seven fixed entries, then the main and additional level tilesets, then eight and five more
    // fixed entries; with 3 main and 2 additional sets the size is 7+3+2+8+5 = 25, "AlexEating"
    // sits at index 12 and "PaperHead" at index 24.
    String[] tilesNames = new String[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 5];
    tilesNames[0] = TextProvider.get("AlexKidd");
    tilesNames[1] = TextProvider.get("Sprites");
    tilesNames[2] = TextProvider.get("Items");
    tilesNames[3] = TextProvider.get("Boxes");
    tilesNames[4] = TextProvider.get("Liquids");
    tilesNames[5] = TextProvider.get("Digits");
    tilesNames[6] = TextProvider.get("CloudAndCoinBag");
    for (int i = 0; i < KiddEd.getNumLevelMainTilesets(); i++) tilesNames[7 + i] = TextProvider.get("LevelMainTileset") +" "+ (i + 1);
    for (int i = 0; i < KiddEd.getNumLevelAdditionalTilesets(); i++) tilesNames[7 + KiddEd.getNumLevelMainTilesets() + i] = TextProvider.get("LevelAdditionalTileset") +" "+ (i + 1);
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets()] = TextProvider.get("AlexEating");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 1] = TextProvider.get("TilesScore");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 2] = TextProvider.get("HirottaStone");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 3] = TextProvider.get("Shop");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 4] = TextProvider.get("ShopExit");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 5] = TextProvider.get("Map");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 6] = TextProvider.get("Font");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 7] = TextProvider.get("TitleScreen");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8] = TextProvider.get("JankenMatch");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 1] = TextProvider.get("Janken");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 2] = TextProvider.get("StoneHead");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 3] = TextProvider.get("ScissorsHead");
    tilesNames[7 + KiddEd.getNumLevelMainTilesets() + KiddEd.getNumLevelAdditionalTilesets() + 8 + 4] = TextProvider.get("PaperHead");
    tilesSelection = new JComboBox<>(tilesNames);
    
    // There are 17 level palettes followed by 4 named ones; "%02X" prints the level number as two
    // hex digits, so i = 9 shows as "0A".
    String[] paletteNames = new String[17 + 4];
    for (int i = 0; i < paletteNames.length - 4; i++) {
      paletteNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("Palette"));
    }
    paletteNames[paletteNames.length - 4] = TextProvider.get("PaletteTitleScreen");
    paletteNames[paletteNames.length - 3] = TextProvider.get("PaletteShop");
    paletteNames[paletteNames.length - 2] = TextProvider.get("PaletteMap");
    paletteNames[paletteNames.length - 1] = TextProvider.get("PaletteHirotta");
    paletteSelection = new JComboBox<>(paletteNames);
    // Runs before the combo listeners are registered near the end of the constructor, so this
    // preset does not trigger a redraw.
    paletteSelection.setSelectedIndex(palSelect);
    shownPalette = palSelect;
    
    // The dialog starts on tiles[0], with a one-cell grid built from the first entry of the
    // panel's current selection; updateTilePanels later resizes the grid to match the selection.
    tilesPanel = new TilesPanel(tiles[0], palettes[palSelect]);
    tilePanels = new TilePanel[][] { {new TilePanel(tilesPanel.getSelectedTiles()[0][0], palettes[palSelect])} };
    palette = new PalettePanel(palettes[palSelect]);
    final JPanel centerSouth = new JPanel();
    final JPanel palettePanel = new JPanel(new GridLayout(1, 2));
    
    palette0 = new JRadioButton(TextProvider.get("Palette") + " 0", true);
    palette1 = new JRadioButton(TextProvider.get("Palette") + " 1");
    
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);
    menuBar.add(makeMenuEdit());
    add(makeToolbar(), BorderLayout.PAGE_START);
    
    // A one-pixel border in the background color spaces the cells without drawing a visible line;
    // new cells in updateTilePanels get the same border.
    tilePanels[0][0].setBorder(BorderFactory.createLineBorder(getBackground()));
    
    // Shared by both combo boxes, so it re-reads both selected indices no matter which chooser
    // fired.
    ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The combo lists more names than the arrays may hold. Picking an entry with no matching
        // Tiles or Palette leaves the view unchanged, and the chooser goes back to the entry shown.
        if (tilesSelection.getSelectedIndex() >= TileEditor.this.tiles.length) {
          tilesSelection.setSelectedIndex(shownTiles);
        } else if (paletteSelection.getSelectedIndex() >= TileEditor.this.palettes.length) {
          paletteSelection.setSelectedIndex(shownPalette);
        } else {
          // The shown indices change only on this valid path, so a later out-of-range pick falls
          // back to the last valid pair.
          shownTiles = tilesSelection.getSelectedIndex();
          shownPalette = paletteSelection.getSelectedIndex();
          Tiles tiles = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
          tilesPanel.setTiles(tiles, TileEditor.this.palettes[paletteSelection.getSelectedIndex()]);
          updateTilePanels();
          palette.setPalette(TileEditor.this.palettes[paletteSelection.getSelectedIndex()]);
          
          // Sprite sets always use palette 1: the radio buttons are taken out, and the color range
          // starts at 16 and spans 2^bpp colors, e.g. 16 to 32 for a 4 bpp set.
          if (tiles.isSprite()) {
            centerSouth.remove(palettePanel);
            centerSouth.setLayout(new FlowLayout());
            palette.setRange(16, 16 + (1 << tiles.getBPP()));
            tilesPanel.setPal(1);
            for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
              for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
                if (tilePanels[tp_y][tp_x] != null) {
                  tilePanels[tp_y][tp_x].setPal(1);
                }
              }
            }
          } else {
            // A non-sprite set puts the radio row back under the flip buttons, and the palette
            // half follows whichever radio button is selected.
            centerSouth.setLayout(new GridLayout(2, 1));
            centerSouth.add(palettePanel);
            
            if (palette0.isSelected()) {
              palette.setRange(0, 0 + (1 << tiles.getBPP()));
              tilesPanel.setPal(0);
              for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
                for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
                  if (tilePanels[tp_y][tp_x] != null) {
                    tilePanels[tp_y][tp_x].setPal(0);
                  }
                }
              }
            } else if (palette1.isSelected()) {
              palette.setRange(16, 16 + (1 << tiles.getBPP()));
              tilesPanel.setPal(1);
              for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
                for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
                  if (tilePanels[tp_y][tp_x] != null) {
                    tilePanels[tp_y][tp_x].setPal(1);
                  }
                }
              }
            }
          }
          
          // The selected color index is reset to 0 after every change of set or palette.
          palette.setSelectedColorIndex(0);
          
          // Resizes the dialog, because the new set or layout can change the preferred size.
          pack();
        }
      }
    };
    // Any change of the tile selection in the large panel rebuilds or refreshes the cell grid.
    tilesPanel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateTilePanels();
      }
    });
    // Wires the initial cells. A click in pipette mode copies the pixel's color index into the
    // palette panel; otherwise it writes the palette's selected index to that pixel through
    // tilesPanel, at grid position (y, x).
    for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
      for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
        final int y = tp_y;
        final int x = tp_x;
        tilePanels[tp_y][tp_x].addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (tilePanels[y][x].isPipette()) {
              palette.setSelectedColorIndex(tilesPanel.getPixel(y, x, tilePanels[y][x].getSelectedPixel()));
            } else {
              tilesPanel.setPixel(y, x, tilePanels[y][x].getSelectedPixel(), palette.getSelectedColorIndex());
            }
          }
        });
      }
    }
    // Registered only after the preset indices above, so building the dialog does not run the
    // listener.
    tilesSelection.addActionListener(listener);
    paletteSelection.addActionListener(listener);
    
    panel = new JPanel(new BorderLayout());
    add(panel, BorderLayout.CENTER);
    
    north = new JPanel(new GridLayout(2, 1));
    north.add(tilesSelection);
    north.add(paletteSelection);
    // The choosers are shown only when there is more than one Tiles set; open() adds or removes
    // them again when it reuses the dialog.
    if (tiles.length > 1) panel.add(north, BorderLayout.NORTH);
    
    JPanel cen = new JPanel(new BorderLayout());
    JPanel a = new JPanel();
     a.add(tilesPanel);
    cen.add(a, BorderLayout.NORTH);
    panel.add(cen, BorderLayout.CENTER);
    JPanel b = new JPanel();
      // Sized from the initial 1x1 grid; updateTilePanels resets the layout whenever the
      // selection's shape changes.
      tilePanelsPanel = new JPanel(new GridLayout(tilePanels.length, tilePanels[0].length));
       b.add(tilePanelsPanel);
      tilePanelsPanel.setBorder(BorderFactory.createLoweredBevelBorder());
       for (int y = 0; y < tilePanels.length; y++) {
         for (int x = 0; x < tilePanels[y].length; x++) {
           tilePanelsPanel.add(tilePanels[y][x]);
         }
       }
     cen.add(b, BorderLayout.CENTER);
     JButton buttonFlipH = new JButton(TextProvider.get("FlipH"));
      buttonFlipH.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          tilesPanel.flipH();
        }
      });
     JButton buttonFlipV = new JButton(TextProvider.get("FlipV"));
      buttonFlipV.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          tilesPanel.flipV();
        }
      });
     JPanel c = new JPanel(new FlowLayout());
     c.add(buttonFlipH);
     c.add(buttonFlipV);
     // centerSouth always holds the flip buttons, and the radio panel is added only for non-sprite
     // sets.
     cen.add(centerSouth, BorderLayout.SOUTH);
     centerSouth.add(c);
     ButtonGroup g = new ButtonGroup();
     g.add(palette0);
     g.add(palette1);
     palettePanel.add(palette0);
     palettePanel.add(palette1);
      // Uses the bpp of the currently selected set, so a 2 bpp set limits the palette panel to
      // colors 0 to 4.
      palette0.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Tiles tiles = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
          palette.setRange(0, 0 + (1 << tiles.getBPP()));
          tilesPanel.setPal(0);
          for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
            for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
              if (tilePanels[tp_y][tp_x] != null) {
                tilePanels[tp_y][tp_x].setPal(0);
              }
            }
          }
        }
      });
      // Like palette0 but offset by 16: a 2 bpp set gives colors 16 to 20.
      palette1.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Tiles tiles = TileEditor.this.tiles[tilesSelection.getSelectedIndex()];
          palette.setRange(16, 16 + (1 << tiles.getBPP()));
          tilesPanel.setPal(1);
          for (int tp_y = 0; tp_y < tilePanels.length; tp_y++) {
            for (int tp_x = 0; tp_x < tilePanels[tp_y].length; tp_x++) {
              if (tilePanels[tp_y][tp_x] != null) {
                tilePanels[tp_y][tp_x].setPal(1);
              }
            }
          }
        }
      });

    // Sets the same palette half and color range as the combo listener, applied here to tiles[0];
    // palette0 starts selected, so a non-sprite set starts on colors from 0.
    if (tiles[0].isSprite()) {
      tilesPanel.setPal(1);
      tilePanels[0][0].setPal(1);
      palette.setRange(16, 16 + (1 << tiles[0].getBPP()));
    } else {
      centerSouth.setLayout(new GridLayout(2, 1));
      centerSouth.add(palettePanel);
      palette.setRange(0, 0 + (1 << tiles[0].getBPP()));
    }
    palette.setSelectedColorIndex(0);
    JPanel sp = new JPanel();
    sp.add(palette);
    panel.add(sp, BorderLayout.SOUTH);
    
    // Applied last, once tilePanelsPanel and the palette panel exist.
    tilesPanel.setSelectedTiles(tileSelect);
    
    setResizable(false);
    
    pack();
    
    setLocationRelativeTo(parent);
  }
  /**
   * The zoom toggle changes the size of tilesPanel, so the dialog is packed again; it is not
   * focusable, so clicking it does not take keyboard focus.
   */
  private JToolBar makeToolbar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    final JToggleButton buttonZoom = new JToggleButton(KiddEd.ICON_ZOOM, false);
    buttonZoom.setFocusable(false);
    buttonZoom.setMargin(new Insets(0, 0, 0, 0));
    buttonZoom.setToolTipText(TextProvider.get("ToolbarZoom"));
    buttonZoom.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tilesPanel.setZoomed(buttonZoom.isSelected());
        pack();
      }
    });
    toolbar.add(buttonZoom);
    return toolbar;
  }
  /**
   * Undo and redo go to KiddEd for the Tiles set currently selected. Copy and paste work on the
   * selected tiles (Ctrl+C, Ctrl+V) or on the whole set (Ctrl+Shift+C, Ctrl+Shift+V).
   */
  private JMenu makeMenuEdit() {
    JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
    
    final JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
    menu.add(menuItemUndo);
    menuItemUndo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        KiddEd.undo(tiles[tilesSelection.getSelectedIndex()]);
      }
    });
    menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
    final JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
    menu.add(menuItemRedo);
    menuItemRedo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        KiddEd.redo(tiles[tilesSelection.getSelectedIndex()]);
      }
    });
    menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
    menu.addSeparator();
    final JMenuItem menuItemCopy = new JMenuItem(TextProvider.get("CopyTile"));
    menu.add(menuItemCopy);
    menuItemCopy.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tilesPanel.copyTilesToClipboard();
      }
    });
    menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
    final JMenuItem menuItemCopyAll = new JMenuItem(TextProvider.get("CopyAllTiles"));
    menu.add(menuItemCopyAll);
    menuItemCopyAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tilesPanel.copyToClipboard();
      }
    });
    menuItemCopyAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    final JMenuItem menuItemPaste = new JMenuItem(TextProvider.get("PasteTile"));
    menu.add(menuItemPaste);
    menuItemPaste.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tilesPanel.pasteTileFromClipboard();
      }
    });
    menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
    final JMenuItem menuItemPasteAll = new JMenuItem(TextProvider.get("PasteAllTiles"));
    menu.add(menuItemPasteAll);
    menuItemPasteAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tilesPanel.pasteFromClipboard();
      }
    });
    menuItemPasteAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
    
    // Item states are worked out only when the menu opens. Swing ignores accelerators of disabled
    // items, so re-enabling every item on close keeps the shortcuts working while the menu is
    // shut.
    menu.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        menuItemUndo.setEnabled(KiddEd.canUndo(tiles[tilesSelection.getSelectedIndex()]));
        menuItemRedo.setEnabled(KiddEd.canRedo(tiles[tilesSelection.getSelectedIndex()]));
        menuItemPaste.setEnabled(tilesPanel.canPasteFromClipboard());
        menuItemPasteAll.setEnabled(tilesPanel.canPasteFromClipboard());
      }
      public void menuDeselected(MenuEvent e) {
        menuItemUndo.setEnabled(true);
        menuItemRedo.setEnabled(true);
        menuItemPaste.setEnabled(true);
        menuItemPasteAll.setEnabled(true);
      }
      public void menuCanceled(MenuEvent e) {
      }
    });
    
    return menu;
  }
  
  /**
   * Brings the cell grid in line with tilesPanel's selection: it resizes the grid when the shape
   * changes, reuses existing cells, and swaps TilePanels and blank labels so each container slot
   * fits its cell.
   */
  private void updateTilePanels() {
    boolean add = false;
    int[][][] selectedTiles = tilesPanel.getSelectedTiles();
    tilePanelsPanel.setLayout(new GridLayout(selectedTiles.length, selectedTiles[0].length));
    // On a shape change the overlapping top-left cells carry over, e.g. going from 1x1 to 2x3
    // keeps cell (0,0) and creates the other five. The container is cleared, so add forces every
    // cell to be inserted again.
    if (tilePanels.length != selectedTiles.length || tilePanels[0].length != selectedTiles[0].length) {
      tilePanelsPanel.removeAll();
      add = true;
      TilePanel[][] tp = new TilePanel[selectedTiles.length][selectedTiles[0].length];
      for (int y = 0; y < tilePanels.length && y < tp.length; y++) {
        for (int x = 0; x < tilePanels[y].length && x < tp[y].length; x++) {
          tp[y][x] = tilePanels[y][x];
        }
      }
      tilePanels = tp;
    }
    for (int y = 0; y < tilePanels.length; y++) {
      for (int x = 0; x < tilePanels[y].length; x++) {
        // A null entry means no tile at this grid position; it is shown as an empty JLabel rather
        // than a TilePanel.
        if (selectedTiles[y][x] != null) {
          // A new cell gets the same border and click handling as the constructor's cells, and
          // takes palette half 1 for sprites or when palette1 is selected.
          if (tilePanels[y][x] == null) {
            tilePanels[y][x] = new TilePanel(selectedTiles[y][x], palettes[paletteSelection.getSelectedIndex()]);
            tilePanels[y][x].setBorder(BorderFactory.createLineBorder(getBackground()));
            final int yy = y;
            final int xx = x;
            tilePanels[y][x].addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                if (tilePanels[yy][xx].isPipette()) {
                  palette.setSelectedColorIndex(tilesPanel.getPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel()));
                } else {
                  tilesPanel.setPixel(yy, xx, tilePanels[yy][xx].getSelectedPixel(), palette.getSelectedColorIndex());
                }
              }
            });
            if (tiles[tilesSelection.getSelectedIndex()].isSprite() || palette1.isSelected()) {
              tilePanels[y][x].setPal(1);
            } else if (palette0.isSelected()) {
              tilePanels[y][x].setPal(0);
            }
          } else {
            // An existing cell is only pointed at its new tile data and the current palette.
            tilePanels[y][x].setTile(selectedTiles[y][x], palettes[paletteSelection.getSelectedIndex()]);
          }
          // The component at index y * width + x is the cell in row-major order. A placeholder
          // there is replaced by the panel; after a shape change every cell is inserted.
          boolean replace = y * tilePanels[y].length + x < tilePanelsPanel.getComponentCount() && !(tilePanelsPanel.getComponent(y * tilePanels[y].length + x) instanceof TilePanel);
          if (replace) {
            tilePanelsPanel.remove(y * tilePanels[y].length + x);
          }
          if (add || replace) {
            tilePanelsPanel.add(tilePanels[y][x], y * tilePanels[y].length + x);
          }
        } else {
          // The reverse case: a TilePanel left in the slot of an empty cell is replaced by a blank
          // label.
          boolean replace = y * tilePanels[y].length + x < tilePanelsPanel.getComponentCount() && !(tilePanelsPanel.getComponent(y * tilePanels[y].length + x) instanceof JLabel);
          if (replace) {
            tilePanelsPanel.remove(y * tilePanels[y].length + x);
          }
          if (add || replace) {
            tilePanelsPanel.add(new JLabel(), y * tilePanels[y].length + x);
          }
        }
      }
    }
    // The container's children changed, so it needs a new layout and repaint, and the dialog is
    // packed to fit the new grid.
    tilePanelsPanel.revalidate();
    tilePanelsPanel.repaint();
    pack();
  }
  
  /**
   * A non-null selection made only of negative entries means no tile is selected, and open()
   * returns without showing anything: {{-1,-1}} returns, while {{-1,4}} goes on. A null selection
   * always goes on.
   */
  public static void open(JFrame parent, Tiles[] tiles, Palette[] palettes, int palSelect, int[][] tileSelect) {
    if (tileSelect != null) {
      boolean onlyNegative = true;
      for (int y = 0; y < tileSelect.length && onlyNegative; y++) {
        for (int x = 0; x < tileSelect[y].length && onlyNegative; x++) {
          if (tileSelect[y][x] >= 0) {
            onlyNegative = false;
          }
        }
      }
      if (onlyNegative) {
        return;
      }
    }
    
    // On reuse, the arrays are assigned before the combo indices change, so any listener that runs
    // reads the new arrays; tileSelect is applied before the grid is rebuilt.
    if (editor == null) {
      editor = new TileEditor(parent, tiles, palettes, palSelect, tileSelect);
    } else {
      editor.tiles = tiles;
      editor.palettes = palettes;
      editor.tilesSelection.setSelectedIndex(0);
      editor.paletteSelection.setSelectedIndex(palSelect);
      editor.tilesPanel.setSelectedTiles(tileSelect);
      editor.updateTilePanels();
      // The choosers are added back or removed to match the new array length, then the dialog is
      // packed to fit.
      if (tiles.length > 1) {
        editor.panel.add(editor.north, BorderLayout.NORTH);
        editor.pack();
      } else {
        editor.panel.remove(editor.north);
        editor.pack();
      }
    }
    editor.setVisible(true);
  }
  /**
   * Only hides the dialog; the instance stays for the next open() call.
   */
  public static void close() {
    if (editor != null) {
      editor.setVisible(false);
    }
  }
}
