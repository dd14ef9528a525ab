/*
 * Edits shops in a single, reused, non-modal dialog: a combo box picks a shop by index, and a
 * ShopPanel shows and edits it. Arrow keys and the mouse wheel are passed on to the panel's item
 * stepping and selection methods. The Edit menu runs undo and redo through KiddEd, keyed by the
 * current Shop, and opens the item editor. open either builds the dialog or rebinds it to new
 * data, and close hides it together with the item editor.
 */
package editors;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.ShopPanel;

@SuppressWarnings("serial")
public class ShopEditor extends JDialog {
	/**
	 * Created by the first open call; later calls update it in place.
	 */
	private static ShopEditor editor;

	/**
	 * Kept as the parent for the item editor window.
	 */
	private JFrame owner;

	/**
	 * shop, tileset and palette are read when a menu action runs, so open can replace them on the
	 * live dialog.
	 */
	private Shop shop;
	private Tileset tileset;
	private Palette palette;

	private JComboBox<String> shopSelection;
	private ShopPanel shopPanel;

	private ShopEditor(JFrame owner, Shop shop, Tileset tileset, Palette palette,
			NameTable nameTable, Tiles vram) {
		super(owner, TextProvider.get("TitleShop"), false);
		this.owner = owner;
		this.shop = shop;
		this.tileset = tileset;
		this.palette = palette;

		setLayout(new BorderLayout());

		// One label per shop handle, numbered from 1, so index 0 shows as "Shop 1".
		String[] shopNames = new String[shop.getShopHandles().size()];
		for (int i = 0; i < shopNames.length; i++) {
			shopNames[i] = TextProvider.get("Shop") + " " + (i + 1);
		}
		shopSelection = new JComboBox<String>(shopNames);
		shopSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox<?> source = (JComboBox<?>) e.getSource();
				// The selected index goes straight to the panel as the shop number.
				shopPanel.setShop(source.getSelectedIndex());
			}
		});
		// Keeps focus off the combo box so the arrow keys reach the dialog's key listener.
		shopSelection.setFocusable(false);
		add(shopSelection, BorderLayout.NORTH);

		shopPanel = new ShopPanel(shop, tileset, palette, nameTable, vram);
		add(shopPanel, BorderLayout.CENTER);
		// Up and Down step the selected item's value; Left and Right move the selection between
		// items.
		this.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				switch (e.getKeyCode()) {
				case KeyEvent.VK_UP:
					shopPanel.nextItem();
					break;
				case KeyEvent.VK_DOWN:
					shopPanel.prevItem();
					break;
				case KeyEvent.VK_LEFT:
					shopPanel.selectPrevItem();
					break;
				case KeyEvent.VK_RIGHT:
					shopPanel.selectNextItem();
					break;
				}
			}
		});
		
		// Rolling the wheel up gives a negative unit count and acts like Up; rolling it down acts
		// like Down.
		this.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (e.getUnitsToScroll() < 0) {
					shopPanel.nextItem();
				} else if (e.getUnitsToScroll() > 0) {
					shopPanel.prevItem();
				}
				e.consume();
			}
		});
		
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu menu;

		menu = makeMenuEdit();
		menuBar.add(menu);

		// Closing the shop window also closes the item editor.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				ItemEditor.close();
			}
		});

		setResizable(false);

		pack();
		setLocationRelativeTo(owner);
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		JMenuItem menuItem;
		menuItem = new JMenuItem(TextProvider.get("MenuUndo"));
		menu.add(menuItem);
		final JMenuItem menuItemUndo = menuItem;
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.undo(shop);
			}
		});
		// Ctrl+Z and Ctrl+Y fire through these accelerators even while the menu is closed.
		menuItem
				.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK));
		menuItem = new JMenuItem(TextProvider.get("MenuRedo"));
		menu.add(menuItem);
		final JMenuItem menuItemRedo = menuItem;
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				KiddEd.redo(shop);
			}
		});
		menuItem
				.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK));
		menu.addSeparator();
		menuItem = new JMenuItem(TextProvider.get("MenuItem"));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opens the item editor on the current shop data and the panel's VRAM.
				ItemEditor.open(owner, shop, tileset, palette, shopPanel.getVRAM());
			}
		});
		menu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// The enabled state reflects KiddEd's undo and redo stacks only while the menu is
				// open.
				menuItemUndo.setEnabled(KiddEd.canUndo(shop));
				menuItemRedo.setEnabled(KiddEd.canRedo(shop));
			}

			public void menuDeselected(MenuEvent e) {
				// Re-enabled on close because a disabled menu item ignores its accelerator, and
				// the shortcuts must keep working.
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	public static void open(JFrame parent, Shop shop, Tileset tileset,
			Palette palette, NameTable nameTable, Tiles vram) {
		if (editor == null) {
			editor = new ShopEditor(parent, shop, tileset, palette, nameTable, vram);
		} else {
			// Undo, redo and the item editor act on the new data, and the labels count its shops
			editor.shop = shop;
			editor.tileset = tileset;
			editor.palette = palette;
			DefaultComboBoxModel<String> shopNames = new DefaultComboBoxModel<String>();
			for (int i = 0; i < shop.getShopHandles().size(); i++) {
				shopNames.addElement(TextProvider.get("Shop") + " " + (i + 1));
			}
			// Keeps the previous selection, clamped to the new shop count: if index 4 was selected
			// and the new data has 3 shops, min(4, 2) gives 2, which is "Shop 3".
			shopNames.setSelectedItem(shopNames.getElementAt(Math.max(0, Math.min(editor.shopSelection.getSelectedIndex(), shopNames.getSize() - 1))));
			editor.shopSelection.setModel(shopNames);
			// The panel is rebound to the new data before the shop index is set, so the index
			// applies to the new shops.
			editor.shopPanel.setShop(shop, tileset, palette, nameTable, vram);
			editor.shopPanel.setShop(editor.shopSelection.getSelectedIndex());
		}
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
		// The item editor is closed even if this dialog was never built.
		ItemEditor.close();
	}

}
