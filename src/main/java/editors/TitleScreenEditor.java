/*
 * Shows a single non-modal title screen editor window and forwards all user input to a
 * TitleScreenPanel, which holds the actual editing state. The constructor builds the panel, key
 * and mouse-wheel handlers, a toolbar and an edit menu; each of these only calls panel methods or
 * KiddEd undo/redo for the current title screen. The static open method creates the window on its
 * first call and afterwards rebinds the same window and panel to new data. An action fired by the
 * panel opens a NameTableEditor for the selected name table.
 */
package editors;

import data.NameTable;
import data.Palette;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.TitleScreenPanel;

@SuppressWarnings("serial")
public class TitleScreenEditor extends JDialog {
	/**
	 * Sole instance, built by the first open call and reused afterwards; close only hides it, so
	 * mode, zoom and panel state carry over to the next open.
	 */
	private static TitleScreenEditor editor;

	private TitleScreenPanel titleScreenPanel;
	/**
	 * Key used for KiddEd undo/redo; open replaces it, together with tileset and palette, when the
	 * window is reused.
	 */
	private TitleScreen titleScreen;
	private Tileset tileset;
	private Palette palette;

	/**
	 * Kept as a field because both mode buttons toggle its visibility; it is assigned in
	 * makeToolbar before any button can be clicked.
	 */
	private JButton eraseButton;

	/**
	 * Create a title screen editor window
	 * @param owner
	 * @param titleScreen
	 * @param tileset
	 * @param palette
	 * @param nameTables
	 * @param tiles
	 * @param extraTiles
	 */
	private TitleScreenEditor(final JFrame owner, TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles tiles, Tiles extraTiles) {
		// Passing false makes the dialog non-modal, so the owner frame stays usable while it is
		// open.
		super(owner, TextProvider.get("TitleTitleScreen"), false);
		this.titleScreen = titleScreen;
		this.tileset = tileset;
		this.palette = palette;

		setLayout(new BorderLayout());

		titleScreenPanel = new TitleScreenPanel(titleScreen, tileset, palette, nameTables, tiles, extraTiles);
		// The panel's action opens the name table editor for its selected name table, if one is
		// selected. The tileset and palette are read through TitleScreenEditor.this, so values
		// replaced by a later open are used.
		titleScreenPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(titleScreenPanel.getSelectedNameTable() != null)
					NameTableEditor.open(owner, new NameTable[] { titleScreenPanel.getSelectedNameTable() }, new Tileset[] { TitleScreenEditor.this.tileset }, new Palette[] { TitleScreenEditor.this.palette });
			}
		});
		add(titleScreenPanel, BorderLayout.CENTER);

		// Backspace and Delete remove the selected entity; left and right step the screen number,
		// mirroring the up and down menu accelerators.
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch(e.getKeyCode()) {
				case KeyEvent.VK_BACK_SPACE:
				case KeyEvent.VK_DELETE:
					titleScreenPanel.removeSelectedEntity();
					break;
				case KeyEvent.VK_LEFT:
					titleScreenPanel.decreaseScreenNumber();
					break;
				case KeyEvent.VK_RIGHT:
					titleScreenPanel.increaseScreenNumber();
					break;
				}
			}
		});
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Negative units (wheel rolled up) go to the previous screen and positive to the
				// next; zero does nothing.
				if(e.getUnitsToScroll() < 0) {
					titleScreenPanel.decreaseScreenNumber();
				} else if(e.getUnitsToScroll() > 0) {
					titleScreenPanel.increaseScreenNumber();
				}
				e.consume();
			}
		});

		add(makeToolbar(), BorderLayout.PAGE_START);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// The window is sized only by pack, here and again whenever zoom is toggled.
		setResizable(false);

		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Build the edit menu
	 * @return edit menu
	 */
	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));

		final JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.undo(titleScreen);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));

		final JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(titleScreen);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));

		menu.addSeparator();

		final JMenuItem menuItemPrevScreen = new JMenuItem(TextProvider.get("MenuPreviousScreen"));
		menu.add(menuItemPrevScreen);
		menuItemPrevScreen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.decreaseScreenNumber();
			}
		});
		// Plain arrow keys with no modifier act as accelerators, so they work without opening the
		// menu.
		menuItemPrevScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

		final JMenuItem menuItemNextScreen = new JMenuItem(TextProvider.get("MenuNextScreen"));
		menu.add(menuItemNextScreen);
		menuItemNextScreen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.increaseScreenNumber();
			}
		});
		menuItemNextScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));

		// Enabled states are computed only while the menu is shown. On close every item is
		// re-enabled, because Swing does not fire the accelerator of a disabled item and a stale
		// state would otherwise block the shortcut.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(KiddEd.canUndo(titleScreen));
				menuItemRedo.setEnabled(KiddEd.canRedo(titleScreen));
				menuItemPrevScreen.setEnabled(titleScreenPanel.canDecreaseScreenNumber());
				menuItemNextScreen.setEnabled(titleScreenPanel.canIncreaseScreenNumber());
			}
			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPrevScreen.setEnabled(true);
				menuItemNextScreen.setEnabled(true);
			}
			@Override
			public void menuCanceled(MenuEvent e) {}
		});

		return menu;
	}

	/**
	 * Build the toolbar
	 * @return toolbar
	 */
	private JToolBar makeToolbar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		ButtonGroup buttonGroup = new ButtonGroup();

		// Entity mode starts selected, matching the erase button, which starts visible. Mode 0 is
		// entity editing and mode 1 is layout editing.
		final JToggleButton buttonMetaSprites = new JToggleButton(KiddEd.ICON_ENTITY_EDITING, true);
		buttonMetaSprites.setFocusable(false);
		buttonMetaSprites.setMargin(new Insets(0,0,0,0));
		buttonMetaSprites.setToolTipText(TextProvider.get("ToolbarModeEntity"));
		buttonMetaSprites.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Entity editing mode
				titleScreenPanel.setMode(0);
				eraseButton.setVisible(true);
			}
		});
		buttonGroup.add(buttonMetaSprites);
		toolBar.add(buttonMetaSprites);

		final JToggleButton buttonNameTables = new JToggleButton(KiddEd.ICON_LAYOUT_EDITING);
		buttonNameTables.setFocusable(false);
		buttonNameTables.setMargin(new Insets(4,0,4,0));
		buttonNameTables.setToolTipText(TextProvider.get("ToolbarModeLayout"));
		buttonNameTables.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Layout editing mode
				titleScreenPanel.setMode(1);
				eraseButton.setVisible(false);
			}
		});
		buttonGroup.add(buttonNameTables);
		toolBar.add(buttonNameTables);

		toolBar.addSeparator();

		// Zoom is outside the button group, so it toggles independently of the mode buttons; pack
		// resizes the window to the zoomed panel.
		final JToggleButton buttonZoom = new JToggleButton(KiddEd.ICON_ZOOM);
		buttonZoom.setFocusable(false);
		buttonZoom.setMargin(new Insets(0,0,0,0));
		buttonZoom.setToolTipText(TextProvider.get("ToolbarZoom"));
		buttonZoom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.setZoomed(buttonZoom.isSelected());
				TitleScreenEditor.this.pack();
			}
		});
		toolBar.add(buttonZoom);

		eraseButton = new JButton(KiddEd.ICON_ERASE);
		eraseButton.setFocusable(false);
		eraseButton.setMargin(new Insets(0,0,0,0));
		eraseButton.setToolTipText(TextProvider.get("ToolbarDelete"));
		eraseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				titleScreenPanel.removeSelectedEntity();
			}
		});
		toolBar.add(eraseButton);

		return toolBar;
	}

	/**
	 * Open an editor for the given title screen and its associated data
	 * @param frame
	 * @param titleScreen
	 * @param tileset
	 * @param palette
	 * @param nameTables
	 * @param tiles
	 * @param extraTiles
	 */
	public static void open(JFrame frame, TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles tiles, Tiles extraTiles) {
		// After the first call, the frame argument is not used, so the owner stays the first
		// frame. The name tables and tiles go only to the panel and are not stored here.
		if(editor == null) {
			editor = new TitleScreenEditor(frame, titleScreen, tileset, palette, nameTables, tiles, extraTiles);
		} else {
			editor.titleScreen = titleScreen;
			editor.tileset = tileset;
			editor.palette = palette;
			editor.titleScreenPanel.setTitleScreen(titleScreen, tileset, palette, nameTables, tiles, extraTiles);
		}
		editor.setVisible(true);
	}

	/**
	 * Does nothing if open has never been called.
	 */
	public static void close() {
		if(editor != null) {
			editor.setVisible(false);
		}
	}
}
