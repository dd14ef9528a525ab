/*
 * A single, non-modal dialog for viewing and editing sprites. Sprite containers are split into
 * Alex frames and the other sprites that have at least one matching tileset. The top combo chooses
 * between the Alex entry (index 0) and those sprites, and a second combo then picks either an Alex
 * frame or, when several match, a tileset. The chosen container, palette and tileset feed both the
 * sprite panel and the frame list; the list's selection drives the panel's frame and the hitbox
 * combo, whose changes are written back to that frame. Activating a frame turns it into a tile
 * grid and opens a tile editor.
 */
package editors;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.SpritePanel;

import widgets.SpriteList;
import widgets.TilesetComboBox;

/**
 * Dialog for the sprite editor.
 */
@SuppressWarnings("serial")
public class SpriteEditor extends JDialog {
	/**
	 * Shared instance that open creates on first use and refills on later calls; close only hides
	 * it.
	 */
	private static SpriteEditor editor;
	
	private JFrame owner;
	
	private JPanel north;
	private JComboBox<String> spriteSelection, alexSpriteSelection;
	private TilesetComboBox tilesetSelection;
	private JComboBox<String> hitboxSelection;
	
	private SpritePanel spritePanel;
	private SpriteList frameList;
	
	private SpriteContainer[] alexSprites, sprites;
	private Palette palette;
	/**
	 * matchingTilesets holds the tilesets found for the selected non-Alex sprite; the sprite combo
	 * listener sets it, and the tileset combo and frame activation both index into it.
	 */
	private Tileset[] tilesets, matchingTilesets;
	private Tileset alexTiles;

	/**
	 * Create a new sprite editor.
	 */
	private SpriteEditor(JFrame owner, SpriteContainer[] sprites, Palette newPalette, Tileset[] tilesets, Tiles tiles) {
		super(owner, TextProvider.get("TitleSprite"), false);
		this.owner = owner;
		
		setLayout(new BorderLayout());
		
		JMenuBar menuBar = new JMenuBar();
		this.setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());
		
		add(makeToolbar(), BorderLayout.PAGE_START);
		
		JPanel container = new JPanel(new BorderLayout());
		add(container, BorderLayout.CENTER);
		
		north = new JPanel(new BorderLayout());
		container.add(north, BorderLayout.PAGE_START);

		ArrayList<SpriteContainer> alexSpritesList = new ArrayList<SpriteContainer>();
		ArrayList<SpriteContainer> spritesList = new ArrayList<SpriteContainer>();
		// Alex sprites are always kept, while any other container is dropped unless at least one
		// given tileset matches it, so later matchingTilesets[0] lookups have an element.
		for (SpriteContainer sc : sprites) {
			if (sc.isAlexSprite()) {
				alexSpritesList.add(sc);
			}
			else if (sc.findMatchingTilesets(tilesets).length > 0) {
				spritesList.add(sc);
			}
		}
		this.alexSprites = alexSpritesList.toArray(new SpriteContainer[alexSpritesList.size()]);
		this.sprites = spritesList.toArray(new SpriteContainer[spritesList.size()]);
		// The listeners read the field, which open replaces
		this.palette = newPalette;
		this.tilesets = tilesets;
		this.alexTiles = new Tileset(tiles);
		
		// Option 0 is the Alex entry, so option i maps to this.sprites[i - 1]; a sprite name with
		// a TextProvider entry is shown translated, otherwise as its toString text.
		String[] spriteOptions = new String[this.sprites.length + 1];
		spriteOptions[0] = TextProvider.get("AlexKidd");
		for (int i = 1; i < spriteOptions.length; i++) {
			String spriteName = spritesList.get(i - 1).toString();
			if (TextProvider.get(spriteName) != null) {
				spriteName = TextProvider.get(spriteName);
			}
			spriteOptions[i] = spriteName;
		}
		spriteSelection = new JComboBox<String>(spriteOptions);
		spriteSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both secondary widgets are first taken out of the CENTER slot, so only the one
				// that fits the new choice is added back below.
				if (tilesetSelection != null) {
					north.remove(tilesetSelection);
				}
				north.remove(alexSpriteSelection);
				
				if (spriteSelection.getSelectedIndex() > 0) {
					final SpriteContainer sprite = SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1];
					matchingTilesets = sprite.findMatchingTilesets(SpriteEditor.this.tilesets);
					// A tileset chooser is offered only when two or more tilesets match; with one,
					// matchingTilesets[0] is used and tilesetSelection stays null, which frame
					// activation checks.
					if (matchingTilesets.length > 1) {
						tilesetSelection = new TilesetComboBox(matchingTilesets, palette);
						tilesetSelection.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								spritePanel.setSprite(sprite, palette, matchingTilesets[tilesetSelection.getSelectedIndex()]);
								frameList.setSprite(sprite, palette, matchingTilesets[tilesetSelection.getSelectedIndex()]);
							}
						});
					}
					else {
						tilesetSelection = null;
					}
					spritePanel.setSprite(sprite, palette, matchingTilesets[0]);
					frameList.setSprite(sprite, palette, matchingTilesets[0]);
					if (frameList.getSelectedIndex() >= 0 && frameList.getSelectedIndex() < sprite.getSprites().length) {
						// The guard covers a list index left over from a sprite with more frames
						// than the new one, or none.
						hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
					}
					
					if (tilesetSelection != null) {
						north.add(tilesetSelection, BorderLayout.CENTER);
					}
					
					// pack is needed because the dialog is not resizable and the swapped widget
					// may change its size.
					SpriteEditor.this.pack();
				}
				else {
					SpriteContainer sprite = SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprite, palette, alexTiles);
					frameList.setSprite(sprite, palette, alexTiles);
					// Alex frames take the same bounds guard as other sprites.
					if (frameList.getSelectedIndex() >= 0 && frameList.getSelectedIndex() < sprite.getSprites().length) {
						hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
					}
					
					north.add(alexSpriteSelection, BorderLayout.CENTER);
					
					SpriteEditor.this.pack();
				}
				// Resetting to the first frame fires the list selection listener, which moves the
				// panel to that frame and updates the hitbox combo.
				frameList.setSelectedIndex(0);
			}
		});
		north.add(spriteSelection, BorderLayout.PAGE_START);

		String[] alexSpriteOptions = new String[this.alexSprites.length];
		for (int i = 0; i < alexSpriteOptions.length; i++) {
			alexSpriteOptions[i] = TextProvider.get("AlexFrame" + i);
		}
		alexSpriteSelection = new JComboBox<String>(alexSpriteOptions);
		alexSpriteSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts only while the Alex entry is chosen; the list is set to frame 0 before the
				// hitbox lookup, so the index is valid for any container with at least one frame.
				if (spriteSelection.getSelectedIndex() == 0) {
					SpriteContainer sprite = SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
					spritePanel.setSprite(sprite, palette, alexTiles);
					frameList.setSprite(sprite, palette, alexTiles);
					frameList.setSelectedIndex(0);
					hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
					SpriteEditor.this.pack();
				}
			}
		});
		north.add(alexSpriteSelection, BorderLayout.CENTER);

		// There are 54 choices: entry 0 means no hitbox, and entries 1 to 53 each read four bytes
		// from the first ROM array starting at 0x91d0 + i * 4, so entry 2 reads 0x91d8 to 0x91db.
		// Labels carry the entry number as two hex digits, and an x byte of 0xF8 prints as -8.
		String[] hitboxOptions = new String[54];
		hitboxOptions[0] = String.format("00: %s", TextProvider.get("NoHitbox"));
		for (int i = 1; i < hitboxOptions.length; i++) {
			// x and y are read as signed bytes; width and height stay unsigned.
			byte x = (byte) KiddEd.getROM()[0][0x91d0 + i * 4];
			int width = KiddEd.getROM()[0][0x91d0 + i * 4 + 1];
			byte y = (byte) KiddEd.getROM()[0][0x91d0 + i * 4 + 2];
			int height = KiddEd.getROM()[0][0x91d0 + i * 4 + 3];
			hitboxOptions[i] = String.format("%02X: %s: [%s, %s, %s, %s]",
					i, TextProvider.get("Hitbox"), x, width, y, height);
		}
		hitboxSelection = new JComboBox<String>(hitboxOptions);
		// Hitbox indices are stored in steps of 4, so the combo entry is index / 4; index 12
		// selects entry 3. This initial selection is set before the listener is added and before
		// frameList exists.
		hitboxSelection.setSelectedIndex(alexSprites[0].getSprites()[0].getHitboxIndex() / 4);
		hitboxSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This also fires on programmatic setSelectedIndex calls, writing the combo entry
				// times 4 back to the frame selected in the list.
				SpriteContainer sprite = spriteSelection.getSelectedIndex() > 0 ?
						SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : 
						SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
				sprite.getSprites()[frameList.getSelectedIndex()].setHitboxIndex(hitboxSelection.getSelectedIndex() * 4);
			}
		});
		north.add(hitboxSelection, BorderLayout.PAGE_END);
		
		// The panel and the list start on the first Alex container, so the constructor needs at
		// least one Alex sprite.
		spritePanel = new SpritePanel(alexSprites[0], palette, alexTiles);
		spritePanel.setBackground(Color.DARK_GRAY);
		container.add(spritePanel, BorderLayout.CENTER);

		frameList = new SpriteList(alexSprites[0], palette, alexTiles);
		frameList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				spritePanel.setFrame(frameList.getSelectedIndex());
				SpriteContainer sprite = spriteSelection.getSelectedIndex() > 0 ?
						SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1] : 
						SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()];
				// The index is -1 when the list selection is cleared, and the hitbox combo is then
				// left as it was.
				if (frameList.getSelectedIndex() >= 0) {
					hitboxSelection.setSelectedIndex(sprite.getSprites()[frameList.getSelectedIndex()].getHitboxIndex() / 4);
				}
			}
		});
		frameList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs when a frame in the list is activated. It measures the frame's bounding box
				// from its parts, each taken as 8 pixels square, lays their character codes into a
				// grid of 8-pixel cells and opens the matching tile editor on it.
				Sprite s = spriteSelection.getSelectedIndex() > 0 ? 
						SpriteEditor.this.sprites[spriteSelection.getSelectedIndex() - 1].getSprites()[frameList.getSelectedIndex()] :
							SpriteEditor.this.alexSprites[alexSpriteSelection.getSelectedIndex()].getSprites()[frameList.getSelectedIndex()];
				
				// Calculate top and bottom
				int top = 256;
				int bottom = 0;
				for (int i = 0; i < s.getSpriteCount(); i++) {
					if (s.getSpriteY(i) < top) {
						top = s.getSpriteY(i);
					}
					if (s.getSpriteY(i) + 8 > bottom) {
						bottom = s.getSpriteY(i) + 8;
					}
				}
				int height = bottom - top;
				
				// Calculate left and right
				int left = 256;
				int right = 0;
				for (int i = 0; i < s.getSpriteCount(); i++) {
					byte position = s.getSpriteX(i);
					if (position < left) {
						left = position;
					}
					if (position + 8 > right) {
						right = position + 8;
					}
				}
				
				// Check tile alignment
				boolean aligned = true;
				// Every part must start a whole number of 8-pixel cells from the leftmost one;
				// with left -8, a part at X 4 gives (4 + 8) & 7 = 4, so the frame counts as
				// unaligned.
				for (int i = 0; i < s.getSpriteCount(); i++) {
					if (((s.getSpriteX(i) - left) & 0x7) != 0) {
						aligned = false;
					}
				}
				
				// Align if needed
				if (!aligned) {
					int selection = JOptionPane.showConfirmDialog(SpriteEditor.this,
							TextProvider.get("MessageSpriteAlign"),
							TextProvider.get("TitleSpriteAlign"),
							JOptionPane.YES_NO_OPTION);
					if (selection == JOptionPane.YES_OPTION) {
						// alignX receives the current left edge, and left and right are measured
						// again afterwards because the grid width below is taken from them.
						s.alignX(left);
						
						// Recalculate left and right
						left = 256;
						right = 0;
						for (int i = 0; i < s.getSpriteCount(); i++) {
							byte position = s.getSpriteX(i);
							if (position < left) {
								left = position;
							}
							if (position + 8 > right) {
								right = position + 8;
							}
						}
					}
				}
				
				// Read sprite to tile array
				int[][] tileList = new int[height / 8][(right - left) / 8];
				for (int row = 0; row < tileList.length; row++) {
					int[] charCodes = new int[tileList[row].length];
					int charCodeCount = 0;
					// This start value lies beyond any sprite position, so the smallest X found in
					// the row always replaces it.
					int firstTilePos = 256;
					for (int sp = 0; sp < s.getSpriteCount() && charCodeCount < charCodes.length; sp++) {
						// A part belongs to a row when its Y is within 4 pixels of that row's top
						// edge; a row collects at most as many codes as the grid has columns.
						if (Math.abs(s.getSpriteY(sp) - top - row * 8) < 4) {
							byte x = s.getSpriteX(sp);
							if (x < firstTilePos) {
								firstTilePos = x;
							}
							// Codes are kept in the order the parts appear, each with bit 8
							// (0x100) set, and are then laid out left to right from the row's
							// leftmost part rather than by each part's own X.
							charCodes[charCodeCount++] = 0x100 | s.getSpriteCharCode(sp);
						}
					}
					// With left -8 and the row's leftmost part at X 0, firstTileColumn is 1, so
					// the first code goes into column 1 and column 0 gets -1. A row with no parts
					// keeps charCodeCount at 0 and is filled with -1.
					int firstTileColumn = (firstTilePos - left) / 8;
					for (int col = 0; col < tileList[row].length; col++) {
						if (col >= firstTileColumn && col < firstTileColumn + charCodeCount) {
							tileList[row][col] = charCodes[col - firstTileColumn];
						}
						else {
							tileList[row][col] = -1;
						}
					}
				}
				
				// Non-Alex sprites open the sprite tile editor on the tileset chosen in the combo,
				// or on the only match when there is no combo; Alex frames go to the Alex tile
				// editor with the frame's Alex frame value.
				if (spriteSelection.getSelectedIndex() > 0) {
					if (tilesetSelection != null) {
						KiddEd.openSpriteTileEditor(matchingTilesets[tilesetSelection.getSelectedIndex()], tileList, palette);
					}
					else {
						KiddEd.openSpriteTileEditor(matchingTilesets[0], tileList, palette);
					}
				}
				else {
					KiddEd.openAlexTileEditor(s.getAlexFrame(), tileList, palette);
				}
			}
		});
		// The list is 72 pixels wide and sits at the east edge beside the panel.
		frameList.setPreferredSize(new Dimension(72, spritePanel.getHeight()));
		frameList.setBackground(Color.LIGHT_GRAY);
		container.add(frameList, BorderLayout.EAST);

		// The dialog has a fixed size: pack fits it to the widgets, and it is centred on the owner
		// frame.
		this.setResizable(false);
		this.pack();
		this.setLocationRelativeTo(owner);
	}
	
	/**
	 * Make the toolbar for the sprite editor.
	 * 
	 * @return						Toolbar
	 */
	private JToolBar makeToolbar() {
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		// Zoom is applied to both the panel and the frame list, and pack then resizes the
		// non-resizable dialog to the new content.
		final JToggleButton buttonZoom = new JToggleButton(KiddEd.ICON_ZOOM, false);
		buttonZoom.setFocusable(false);
		buttonZoom.setMargin(new Insets(0, 0, 0, 0));
		buttonZoom.setToolTipText(TextProvider.get("ToolbarZoom"));
		buttonZoom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spritePanel.setZoomed(buttonZoom.isSelected());
				frameList.setZoomed(buttonZoom.isSelected());
				pack();
			}
		});
		toolbar.add(buttonZoom);
		
		// The hitbox toggle only changes what the panel draws; frame data stay as they are.
		final JToggleButton buttonHitbox = new JToggleButton(KiddEd.ICON_HITBOX, false);
		buttonHitbox.setFocusable(false);
		buttonHitbox.setMargin(new Insets(0, 0, 0, 0));
		buttonHitbox.setToolTipText(TextProvider.get("ToolbarHitbox"));
		buttonHitbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				spritePanel.setHitboxEnabled(buttonHitbox.isSelected());
			}
		});
		toolbar.add(buttonHitbox);
		
		return toolbar;
	}
	
	/**
	 * Create the edit menu.
	 * 
	 * @return						Edit menu
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		
		final JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
		menu.add(menuItemUndo);
		// Undo and redo always pass the first frame of the first non-Alex container to KiddEd,
		// whichever sprite is on screen.
		menuItemUndo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.undo(sprites[0].getSprites()[0]);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
		
		final JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(sprites[0].getSprites()[0]);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));

		menu.addSeparator();
		
		// Opens the separate hitbox editor with this dialog's owner frame as its parent.
		final JMenuItem buttonHitbox = new JMenuItem(TextProvider.get("MenuHitbox"));
		buttonHitbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				HitboxEditor.open(owner);
			}
		});
		menu.add(buttonHitbox);
		
		// When the menu opens, Undo and Redo are enabled only if KiddEd reports history for that
		// frame. On closing, both are enabled again, since Swing does not fire the accelerator of
		// a disabled item, so Ctrl+Z and Ctrl+Y keep reaching KiddEd.
		menu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {}
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(KiddEd.canUndo(sprites[0].getSprites()[0]));
				menuItemRedo.setEnabled(KiddEd.canRedo(sprites[0].getSprites()[0]));
			}
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}
		});
		
		return menu;
	}
	
	/**
	 * Open the sprite editor.
	 * 
	 * @param	owner				Owner frame
	 * @param	sprites				Sprite list
	 * @param	palette				Palette
	 * @param	tilesets			Tileset list
	 * @param	alexTiles			Alex tileset
	 */
	public static void open(JFrame owner, SpriteContainer[] sprites, Palette palette, Tileset[] tilesets, Tiles alexTiles) {
		// The dialog is a single instance: reopening rebuilds the sprite lists, the palette and
		// the combo options. Selecting index 0 then refreshes the views through the listeners.
		if (editor != null) {
			// The constructor's filtering is repeated here because the arrays passed to this call
			// may differ from those of the first one.
			ArrayList<SpriteContainer> alexSpritesList = new ArrayList<SpriteContainer>();
			ArrayList<SpriteContainer> spritesList = new ArrayList<SpriteContainer>();
			for (SpriteContainer sc : sprites) {
				if (sc.isAlexSprite()) {
					alexSpritesList.add(sc);
				}
				else if (sc.findMatchingTilesets(tilesets).length > 0) {
					spritesList.add(sc);
				}
			}
			editor.alexSprites = alexSpritesList.toArray(new SpriteContainer[alexSpritesList.size()]);
			editor.sprites = spritesList.toArray(new SpriteContainer[spritesList.size()]);
			editor.tilesets = tilesets;
			editor.palette = palette;
			editor.alexTiles = new Tileset(alexTiles);
			String[] spriteOptions = new String[editor.sprites.length + 1], alexSpriteOptions = new String[editor.alexSprites.length];
			spriteOptions[0] = TextProvider.get("AlexKidd");
			for (int i = 1; i < spriteOptions.length; i++) {
				String spriteName = editor.sprites[i - 1].toString();
				spriteOptions[i] = TextProvider.get(spriteName) != null ? TextProvider.get(spriteName) : spriteName;
			}
			for (int i = 0; i < alexSpriteOptions.length; i++) {
				alexSpriteOptions[i] = TextProvider.get("AlexFrame" + i);
			}
			editor.spriteSelection.setModel(new DefaultComboBoxModel<String>(spriteOptions));
			editor.alexSpriteSelection.setModel(new DefaultComboBoxModel<String>(alexSpriteOptions));
			// The Alex combo is reset before the sprite combo, so the sprite combo's listener,
			// which reads the Alex index when entry 0 is chosen, finds a valid index in the new
			// model.
			editor.alexSpriteSelection.setSelectedIndex(0);
			editor.spriteSelection.setSelectedIndex(0);
		}
		else {
			editor = new SpriteEditor(owner, sprites, palette, tilesets, alexTiles);
		}
		editor.setVisible(true);
	}
	
	/**
	 * Close the sprite editor.
	 */
	public static void close() {
		// The dialog is hidden, not disposed, so open can show the same instance again; the hitbox
		// editor is closed even if this dialog was never created.
		if (editor != null) {
			editor.setVisible(false);
		}
		HitboxEditor.close();
	}
}
