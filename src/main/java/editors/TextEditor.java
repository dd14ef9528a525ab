/*
 * A modeless, single-instance dialog for browsing and editing the text messages of a TextData. A
 * combo box of text handles at the top chooses which message the central TextPanel shows, and
 * arrow keys and typed characters caught by the dialog go to that panel. Edit-menu items run undo
 * and redo against the shared TextData and copy and paste through the panel. A change listener
 * registered on the current TextData refreshes the selected handle's name after each edit. The
 * static open method builds the dialog once and afterwards re-points that instance at new data.
 */
package editors;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.TextPanel;

public class TextEditor extends JDialog {

	/**
	 * The single shared instance, created on the first call to open and then reused and re-pointed
	 * by later calls.
	 */
	private static TextEditor editor;

	private JComboBox<TextData.TextHandle> textSelection;
	private TextPanel textPanel;

	private TextData textData;

	/**
	 * The vector backing the combo box. open clears and refills it in place, so the combo box
	 * shows the new handles without a new model being built.
	 */
	private Vector<TextData.TextHandle> textHandles;

	/**
	 * Refreshes only the currently selected handle's name after any change to the data, then
	 * repaints the combo box so the new name appears.
	 */
	private final ChangeListener textDataChangeListener = new ChangeAdapter() {

		@Override
		public void changeOccurred(int file) {
			TextData.TextHandle textHandle = (TextData.TextHandle) textSelection.getSelectedItem();
			textHandle.updateName();
			textSelection.repaint();
		}
	};

	private TextEditor(JFrame owner, final TextData textData, Tileset mainTileset, Palette palette, Tiles menuTiles) {
		super(owner, TextProvider.get("TitleText"), false);

		this.textData = textData;
		// Only one TextData carries this listener at a time; open moves it to the new data before
		// switching.
		textData.addChangeListener(textDataChangeListener);

		setLayout(new BorderLayout());
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		textHandles = textData.getTextHandles();
		textSelection = new JComboBox<>(textHandles);
		// Keeping the combo box out of focus leaves keyboard focus with the dialog, so its key
		// listener receives the arrow and typing keys.
		textSelection.setFocusable(false);
		textSelection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.setMessageToShow((TextData.TextHandle) textSelection.getSelectedItem());
			}
		});
		add(textSelection, BorderLayout.NORTH);

		textPanel = new TextPanel(textData, mainTileset, palette, menuTiles);
		add(textPanel, BorderLayout.CENTER);

		// Arrow keys move within the panel. Other keys are ignored here and reach the panel only
		// through keyTyped.
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent event) {
				switch (event.getKeyCode()) {

				case KeyEvent.VK_LEFT:
					textPanel.moveLeft();
					break;
				case KeyEvent.VK_UP:
					textPanel.moveUp();
					break;
				case KeyEvent.VK_RIGHT:
					textPanel.moveRight();
					break;
				case KeyEvent.VK_DOWN:
					textPanel.moveDown();
					break;
				}
			}

			@Override
			public void keyTyped(KeyEvent event) {
				// The typed character is always passed on first. Backspace (0x08) and DEL (0x7f)
				// also trigger their own panel handlers afterwards.
				textPanel.characterTyped(event.getKeyChar());
				if (event.getKeyChar() == 0x08)
					textPanel.backspaceTyped();
				else if (event.getKeyChar() == 0x7f) // 0x7f = DEL
					textPanel.deleteTyped();
			}
		});

		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));

		JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
		menu.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				KiddEd.undo(textData);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));

		JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
		menu.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				KiddEd.redo(textData);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));

		menu.addSeparator();

		JMenuItem menuItemCopy = new JMenuItem(TextProvider.get("Copy"));
		menu.add(menuItemCopy);
		menuItemCopy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.copyToClipboard();
			}
		});
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

		JMenuItem menuItemPaste = new JMenuItem(TextProvider.get("Paste"));
		menu.add(menuItemPaste);
		menuItemPaste.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				textPanel.pasteFromClipboard();
			}
		});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

		// Enabled states are worked out each time the menu opens, from the undo and redo history
		// and from whether the panel can paste.
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent event) {
				menuItemUndo.setEnabled(KiddEd.canUndo(textData));
				menuItemRedo.setEnabled(KiddEd.canRedo(textData));
				menuItemPaste.setEnabled(textPanel.canPasteFromClipboard());
			}

			@Override
			public void menuDeselected(MenuEvent event) {
				// Closing the menu re-enables all three items, because a disabled item would not
				// respond to its accelerator key while the menu is shut.
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPaste.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent event) {
			}
		});

		return menu;
	}

	/**
	 * The first call builds the dialog. Later calls keep the window and swap its data, tileset,
	 * palette and menu tiles.
	 */
	public static void open(JFrame owner, TextData textData, Tileset tileset, Palette palette, Tiles menuTiles) {
		if (editor == null)
			editor = new TextEditor(owner, textData, tileset, palette, menuTiles);
		else {
			// Detaching from the old data first stops its edits from renaming entries in the new
			// list.
			if (editor.textData != null)
				editor.textData.removeChangeListener(editor.textDataChangeListener);
			editor.textData = textData;
			textData.addChangeListener(editor.textDataChangeListener);

			editor.textHandles.clear();
			editor.textHandles.addAll(textData.getTextHandles());
			// Selecting index 0 needs the new data to have at least one text handle, and it makes
			// the panel show the first message.
			editor.textSelection.setSelectedIndex(0);
			editor.textPanel.setTextData(textData, tileset, palette, menuTiles);
		}
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}
}
