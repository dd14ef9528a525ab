/*
 * A single, non-modal dialog for editing meta-tilesets. It combines a meta-tileset grid, a preview
 * of one 2x2 meta-tile, a tile picker, and controls for flips, palette, priority and attribute
 * flags. Two combo boxes choose the meta-tileset and the level whose tileset and palette are
 * drawn, and one shared listener pushes that choice into all three panels. Selecting a whole
 * meta-tile or one of its sub-tiles reads the attribute bytes back into the controls, which show a
 * mixed state when the four sub-tiles disagree. The static open method builds the dialog once and
 * later only swaps the data arrays and selections.
 */
package editors;

import data.MetaTileset;
import data.Palette;
import data.Tiles;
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
import javax.swing.JCheckBoxMenuItem;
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

import panels.MetaTilePanel;
import panels.MetaTilesetPanel;
import panels.TilesetPanel;

import widgets.TriStateCheckBox;

public class MetaTilesetEditor extends JDialog {
	
	/**
	 * Shared instance kept between calls to open; close only hides it, so the dialog and its
	 * listeners are built once.
	 */
	private static MetaTilesetEditor editor;
	
	/**
	 * These three arrays are replaced by open on reuse, so every listener reads them through
	 * MetaTilesetEditor.this rather than capturing constructor arguments.
	 */
	private MetaTileset[] metaTilesets;
	private Tileset[] tilesets;
	private Palette[] palettes;
	
	private MetaTilesetPanel metaTileset;
	private JComboBox<MetaTileset> metaTilesetSelection;
	private JComboBox<String> tilesetSelection;
	
	/**
	 * The index picks a level: its palette is palettes[index], its tileset is tilesets[index*2],
	 * and it is the initial row of the level combo. With 17 levels this needs index from 0 to 16,
	 * at least 33 tilesets and at least 17 palettes.
	 */
	private MetaTilesetEditor(final JFrame owner, MetaTileset[] metaTilesets, MetaTileset initialMetaTileset, Tileset[] tilesets, Palette[] palettes, final int index) {
		super(owner, TextProvider.get("TitleMetaTileset"), false);
		
		this.metaTilesets = metaTilesets;
		this.tilesets = tilesets;
		this.palettes = palettes;
		
		// set layout
		setLayout(new BorderLayout());
		
		// create meta-tileset selection box
		metaTilesetSelection = new JComboBox<>(metaTilesets);
		
		// create tileset list
		String[] levels = new String[0x11];
		for (int i = 0; i < levels.length; i++) {
			// Labels the levels in two-digit hex starting at 1, so i = 16 gives "11".
			levels[i] = String.format("%s %02X %s", TextProvider.get("Level"), i + 1, TextProvider.get("LevelTileset"));
		}
		tilesetSelection = new JComboBox<>(levels);
		
		// set up displays
		metaTileset = new MetaTilesetPanel(initialMetaTileset, tilesets[index*2], palettes[index]);
		metaTileset.setSelectUnusableEnabled(true);
		final MetaTilePanel metaTile = new MetaTilePanel(0, initialMetaTileset, tilesets[index*2], palettes[index]);
		metaTileset.setBorder(BorderFactory.createLoweredBevelBorder());
		metaTile.setBorder(BorderFactory.createLoweredBevelBorder());
		final TilesetPanel tilesetPanel = new TilesetPanel(tilesets[index*2], palettes[index]);
		
		// listeners read the fields, which open() may replace later
		ActionListener selectionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each level owns two tileset entries and this editor always draws the even one,
				// so level 3 uses tilesets[6] with palettes[3].
				metaTileset.setTileset(
						(data.MetaTileset)metaTilesetSelection.getSelectedItem(),
						MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()],
						MetaTilesetEditor.this.palettes[tilesetSelection.getSelectedIndex()]);
				metaTile.setMetaTileset(
						MetaTilesetEditor.this.metaTilesets[metaTilesetSelection.getSelectedIndex()],
						MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()],
						MetaTilesetEditor.this.palettes[tilesetSelection.getSelectedIndex()]);
				tilesetPanel.setTileset(MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()],
						MetaTilesetEditor.this.palettes[tilesetSelection.getSelectedIndex()]);
			}
		};
		
		
		// Choosing a tile in the picker writes that tile number into the selected sub-tile of the
		// meta-tileset.
		tilesetPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				metaTileset.setSubTile(tilesetPanel.getSelectedTile());
			}
		});
		
		// select initial items
		metaTilesetSelection.setSelectedItem(initialMetaTileset);
		// The listener is attached only after the initial item is selected, because the panels
		// were already built with the initial data.
		metaTilesetSelection.addActionListener(selectionListener);
		
		tilesetSelection.setSelectedIndex(index);
		tilesetSelection.addActionListener(selectionListener);
		
		JPanel comboboxes = new JPanel(new GridLayout(2, 1));
		comboboxes.add(metaTilesetSelection);
		comboboxes.add(tilesetSelection);
		
		JPanel center = new JPanel(new BorderLayout());
		add(center, "Center");
		
		center.add(comboboxes, "North");
		center.add(metaTileset, "Center");
		
		JPanel east = new JPanel(new BorderLayout());
			// Four rows: flip buttons, palette choice, foreground priority, and attribute flag.
			JPanel options = new JPanel(new GridLayout(4, 1));
			east.add(options, "Center");
		
				JButton flipH = new JButton(TextProvider.get("FlipH"));
				flipH.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						metaTileset.flipH();
					}
				});
				JButton flipV = new JButton(TextProvider.get("FlipV"));
				flipV.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						metaTileset.flipV();
					}
				});
				
				JPanel flips = new JPanel(new FlowLayout());
				flips.add(flipH);
				flips.add(flipV);
				options.add(flips);
		
				JPanel palette = new JPanel(new GridLayout(1, 2));
				options.add(palette);
		
					final JRadioButton p0 = new JRadioButton(TextProvider.get("Palette") + " 0");
					final JRadioButton p1 = new JRadioButton(TextProvider.get("Palette") + " 1");

					final ButtonGroup pGroup = new ButtonGroup();
					pGroup.add(p0);
					pGroup.add(p1);
					palette.add(p0);
					palette.add(p1);

					p0.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							metaTileset.setPalette(0);
						};
					});
					p1.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							metaTileset.setPalette(1);
						};
					});
				
				// Three states let it show a mixed state when the four sub-tiles disagree on
				// priority.
				final TriStateCheckBox priority = new TriStateCheckBox(TextProvider.get("Foreground"));
				options.add(priority);
				
				priority.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						metaTileset.setPriority(priority.isSelected());
					}
				});
				
				JPanel flagPanel = new JPanel();
					
					// Eight names, one for each value of the three attribute bits (0xE0) that the
					// flag combo edits.
					String[] attrs = new String[8];
					for (int i = 0; i < attrs.length; i++) {
						attrs[i] = TextProvider.get("Attribute" + i);
					}
					
					final JComboBox<String> flag = new JComboBox<>(attrs);
					flagPanel.add(flag);
					options.add(flagPanel);
					
					flag.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							// The combo is set to -1 when sub-tiles disagree, and this check keeps
							// that empty selection from being written as flags.
							if (flag.getSelectedIndex() >= 0)
								metaTileset.setFlags(flag.getSelectedIndex() << 5);
						}
					});
		
				JPanel pnlMetaTile = new JPanel(new FlowLayout());
				east.add(pnlMetaTile, "North");
					pnlMetaTile.add(metaTile, "Center");
				east.add(tilesetPanel, "South");
			
			center.add(east, "East");
		
		metaTileset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Even entries hold tile numbers and odd entries hold attribute bytes. For each
				// sub-tile, 0x08 chooses palette 1, 0x10 sets foreground priority, and 0xE0 holds
				// the flag.
				int[] selectedMetaTile = metaTileset.getSelectedMetaTile();
				
				// known values
				if ((selectedMetaTile[1] & 0x08) == (selectedMetaTile[3] & 0x08) &&
					(selectedMetaTile[3] & 0x08) == (selectedMetaTile[5] & 0x08) &&
					(selectedMetaTile[5] & 0x08) == (selectedMetaTile[7] & 0x08)) {
					if ((selectedMetaTile[1] & 0x08) != 0)
						p1.setSelected(true);
					else
						p0.setSelected(true);
				} else {
					pGroup.clearSelection();
				}
				
				if ((selectedMetaTile[1] & 0x10) == (selectedMetaTile[3] & 0x10) &&
					(selectedMetaTile[3] & 0x10) == (selectedMetaTile[5] & 0x10) &&
					(selectedMetaTile[5] & 0x10) == (selectedMetaTile[7] & 0x10)) {
					priority.setSelected((selectedMetaTile[1] & 0x10) != 0);
				} else {
					priority.setSemiChecked();
				}
				
				if ((selectedMetaTile[1] & 0xE0) == (selectedMetaTile[3] & 0xE0) &&
					(selectedMetaTile[3] & 0xE0) == (selectedMetaTile[5] & 0xE0) &&
					(selectedMetaTile[5] & 0xE0) == (selectedMetaTile[7] & 0xE0))
				{
					// An attribute byte of 0xA8 gives flag index 5; a byte up to 0xFF always
					// yields 0 to 7.
					flag.setSelectedIndex(selectedMetaTile[1] >> 5);
				} else {
					flag.setSelectedIndex(-1);
				}
				
				metaTile.setMetaTile(metaTileset.getSelectedMetaTileIndex());
				
				// With a whole meta-tile selected, the picker shows no tile and ignores clicks
				// until a single sub-tile is chosen.
				tilesetPanel.setSelectedTile(-1); // neutral colour
				tilesetPanel.setSelectionEnabled(false); // don't allow selection
				
				if (metaTileset.isEditRequested()) {
					// Each tile takes 0x20 bytes, so the tile number times 0x20 is its graphics
					// offset; getTilesAt returns the block that holds it.
					Tiles tiles00 = MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()].getTilesAt(selectedMetaTile[0] * 0x20);
					Tiles tiles01 = MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()].getTilesAt(selectedMetaTile[2] * 0x20);
					Tiles tiles10 = MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()].getTilesAt(selectedMetaTile[4] * 0x20);
					Tiles tiles11 = MetaTilesetEditor.this.tilesets[2*tilesetSelection.getSelectedIndex()].getTilesAt(selectedMetaTile[6] * 0x20);
					
					// The tile editor opens only if all four sub-tiles lie in the same block
					// object, compared by identity.
					if (tiles00 != null && tiles00 == tiles01 && tiles01 == tiles10 && tiles10 == tiles11) {
						int[][] selection = new int[2][2];
						
						for (int x = 0; x < selection.length; x++) {
							for (int y = 0; y < selection[x].length; y++) {
								// Stores each tile relative to the block's first tile. With
								// destination 0x400 (tile 32), tile 34 becomes 2. For x = 1, y = 0
								// the source is entry (1*2+0)*2 = 4, the third sub-tile.
								selection[x][y] = selectedMetaTile[(x * selection[x].length + y) * 2] - tiles00.getDestination() / 0x20;
							}
						}
						
						TileEditor.open(owner, new Tiles[] {tiles00}, new Palette[] {MetaTilesetEditor.this.palettes[tilesetSelection.getSelectedIndex()]}, 0, selection);
					}
				}
			}
		});
		
		metaTile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int tile = metaTile.getSelectedTile();
				// From this line on, metaTile names the entry's data array, not the preview panel
				// that it shadows.
				int[] metaTile = metaTileset.getSelectedMetaTile();
				
				// A sub-tile index from 0 to 3 uses that sub-tile's own bytes; a negative value
				// falls back to the agreement checks over all four sub-tiles.
				if (tile >= 0) {
					metaTileset.setSelectedMetaSubTile(tile);
					
					// For sub-tile 2 this reads attribute byte [5], and the tile number at [4] is
					// highlighted in the picker.
					if ((metaTile[2 * tile + 1] & 0x08) != 0)
						p1.setSelected(true);
					else
						p0.setSelected(true);
					
					priority.setSelected((metaTile[2 * tile + 1] & 0x10) != 0);
					flag.setSelectedIndex(metaTile[2*tile + 1] >> 5);
					tilesetPanel.setSelectedTile(metaTile[2 * tile]);
					tilesetPanel.setSelectionEnabled(true);
				} else {
					
					// known values
					if ((metaTile[1] & 0x08) == (metaTile[3] & 0x08) &&
						(metaTile[3] & 0x08) == (metaTile[5] & 0x08) &&
						(metaTile[5] & 0x08) == (metaTile[7] & 0x08)) {
						if ((metaTile[1] & 0x08) != 0)
							p1.setSelected(true);
						else
							p0.setSelected(true);
					} else {
						pGroup.clearSelection();
					}
					
					if ((metaTile[1] & 0x10) == (metaTile[3] & 0x10) &&
						(metaTile[3] & 0x10) == (metaTile[5] & 0x10) &&
						(metaTile[5] & 0x10) == (metaTile[7] & 0x10)) {
						priority.setSelected((metaTile[1] & 0x10) != 0);
					} else {
						priority.setSemiChecked();
					}
					
					if ((metaTile[1] & 0xE0) == (metaTile[3] & 0xE0) &&
						(metaTile[3] & 0xE0) == (metaTile[5] & 0xE0) &&
						(metaTile[5] & 0xE0) == (metaTile[7] & 0xE0))
					{
						flag.setSelectedIndex(metaTile[1] >> 5);
					} else {
						flag.setSelectedIndex(-1);
					}
				}
			}
		});
		
		// Runs after every listener is registered, so any event raised by selecting the first
		// meta-tile reaches them.
		metaTileset.setSelectedMetaTile(0);
		
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		
		menu.add(makeMenuEdit());
		menu.add(makeMenuView());
		
		add(makeToolbar(), "First");
		
		setResizable(false);
		
		pack();
		
		setLocationRelativeTo(owner);
	}
	
	private JToolBar makeToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		final JToggleButton zoom = new JToggleButton(KiddEd.ICON_ZOOM, false);
		zoom.setFocusable(false);
		zoom.setMargin(new Insets(0, 0, 0, 0));
		zoom.setToolTipText(TextProvider.get("ToolbarZoom"));
		zoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.setZoomed(zoom.isSelected());
				// Zooming resizes the grid, and because the dialog cannot be resized by the user,
				// pack is needed to refit it.
				pack();
			}
		});
		toolbar.add(zoom);
		
		return toolbar;
	}
	
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		
		JMenuItem undo = new JMenuItem(TextProvider.get("MenuUndo"));
		menu.add(undo);
		undo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Undo history is kept per meta-tileset object, so the target is the one currently
				// chosen in the combo.
				KiddEd.undo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
			}
		});
		undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		
		JMenuItem redo = new JMenuItem(TextProvider.get("MenuRedo"));
		menu.add(redo);
		redo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(metaTilesets[metaTilesetSelection.getSelectedIndex()]);
			}
		});
		redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));
		
		menu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {}
			// Re-enabled when the menu closes so that the Ctrl+Z and Ctrl+Y shortcuts, which Swing
			// ignores on disabled items, keep working while the menu is shut.
			public void menuDeselected(MenuEvent e) {
				undo.setEnabled(true);
				redo.setEnabled(true);
			}
			public void menuSelected(MenuEvent e) {
				// Enabled state is computed only while the menu is open, from the history of the
				// current meta-tileset.
				undo.setEnabled(KiddEd.canUndo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
				redo.setEnabled(KiddEd.canRedo(metaTilesets[metaTilesetSelection.getSelectedIndex()]));
			}
		});
		
		return menu;
	}
	
	private JMenu makeMenuView() {
		JMenu menu = new JMenu(TextProvider.get("MenuView"));
		
		final JCheckBoxMenuItem showTileAttributes = new JCheckBoxMenuItem(TextProvider.get("MenuShowTileAttributes"));
		menu.add(showTileAttributes);
		showTileAttributes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				metaTileset.setShowTileAttributes(showTileAttributes.isSelected());
			}
		});
		
		return menu;
	}
	
	public static void open(JFrame frame, MetaTileset[] metaTilesets, MetaTileset tileset, Tileset[] tilesets, Palette[] palettes, int i) {
		if (editor == null) {
			editor = new MetaTilesetEditor(frame, metaTilesets, tileset, tilesets, palettes, i);
		} else {
			// The fields are assigned before the selections change, so the shared selection
			// listener refreshes the panels from the new arrays. The owner frame stays the one
			// given on the first call.
			editor.metaTilesets = metaTilesets;
			editor.tilesets = tilesets;
			editor.palettes = palettes;
			// Replaces the whole combo model because the meta-tileset array itself may differ from
			// the one the dialog was built with.
			editor.metaTilesetSelection.setModel(new JComboBox<>(metaTilesets).getModel());
			editor.metaTilesetSelection.setSelectedItem(tileset);
			editor.tilesetSelection.setSelectedIndex(i);
		}
		editor.setVisible(true);
	}
	
	public static void close() {
		// Hides the dialog without disposing it, so a later open reuses the same instance and its
		// state.
		if (editor != null)
			editor.setVisible(false);
	}
}
