/*
 * Shows one shared, non-modal dialog for editing palettes. A combo box picks one of 21 palettes
 * from the array passed to open, and a PalettePanel shows and edits the chosen one. Clicking a
 * color in the panel opens a modal ColorChooser grid of 64 colors, and the pick is written back
 * through the panel. An Edit menu sends undo and redo for the selected palette to KiddEd, and copy
 * and paste to the panel. open builds the dialog on first use and afterwards only swaps the array
 * and the selection.
 */
package editors;

import data.Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import panels.PalettePanel;

public class PaletteEditor extends JDialog {
	/**
	 * Single instance shared by open and close; it is created on the first open and afterwards
	 * only hidden, never discarded.
	 */
	private static PaletteEditor editor;

	private Palette[] palettes;
	private JComboBox<String> paletteSelection;
	private PalettePanel palettePanel;


	/**
	 * idxLevel indexes both the combo box and palettes, so it must lie in 0..20, and the array
	 * needs an element for each of the 21 entries that can be chosen.
	 */
	private PaletteEditor(JFrame frame, Palette[] palettes, int idxLevel) {
		super(frame, TextProvider.get("TitlePalette"), false);

		this.palettes = palettes;

		setLayout(new BorderLayout());

		// Entries 0 to 16 are level palettes numbered in hex from one, so i = 9 gives "0A" and i =
		// 16 gives "11"; entries 17 to 20 are the four named screens.
		String[] levelNames = new String[17+4];
		for (int i = 0; i < 17; i++) {
			levelNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i+1, TextProvider.get("Palette"));
		}
		levelNames[17] = TextProvider.get("PaletteTitleScreen");
		levelNames[18] = TextProvider.get("PaletteShop");
		levelNames[19] = TextProvider.get("PaletteMap");
		levelNames[20] = TextProvider.get("PaletteHirotta");
		paletteSelection = new JComboBox<String>(levelNames);
		// Selecting here fires nothing because the listener is added later, which is why the panel
		// is built directly from palettes[idxLevel].
		paletteSelection.setSelectedIndex(idxLevel);

		palettePanel = new PalettePanel(palettes[idxLevel]);
		
		
		// Menu bar
		JMenuBar menu = new JMenuBar();
		setJMenuBar(menu);
		menu.add(makeMenuEdit());
		
		// Color selection
		palettePanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// A negative index means no color is picked, so panel events without a selection
				// are ignored.
				if (palettePanel.getSelectedColorIndex() >= 0) {
					// The chooser is modal and shows itself in its constructor, so this call
					// returns only after a grid click or after the window is closed; closing it
					// without a click leaves the color it was given.
					ColorChooser chooser = new ColorChooser(PaletteEditor.this, palettePanel.getSelectedColor());
					int newColor = chooser.getColor();
					chooser.dispose();
					if (newColor >= 0) {
						palettePanel.setColor(palettePanel.getSelectedColorIndex(), newColor);
					}
					// The selection is cleared after every pick or cancel.
					palettePanel.setSelectedColorIndex(-1);
				}
			}
		});
		
		// Palette selection
		paletteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				@SuppressWarnings("unchecked")
				JComboBox<String> source = (JComboBox<String>)evt.getSource();
				// Reads the field rather than a captured array, so after open swaps in a new array
				// the panel loads the palette from that array.
				palettePanel.setPalette(PaletteEditor.this.palettes[source.getSelectedIndex()]);
			}
		});

		add(paletteSelection, BorderLayout.NORTH);
		add(palettePanel, BorderLayout.SOUTH);

		setResizable(false);
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Every action works on the palette currently chosen in the combo box. The copy and paste
	 * items pass 0, 1 or 2 to the panel, bound to C or V with Ctrl, Ctrl+Alt and Ctrl+Shift
	 * respectively.
	 */
	private JMenu makeMenuEdit() {
		JMenu m = new JMenu(TextProvider.get("MenuEdit"));

		final JMenuItem menuItemUndo = new JMenuItem(TextProvider.get("MenuUndo"));
		m.add(menuItemUndo);
		menuItemUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				KiddEd.undo(palettes[paletteSelection.getSelectedIndex()]);
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));

		final JMenuItem menuItemRedo = new JMenuItem(TextProvider.get("MenuRedo"));
		m.add(menuItemRedo);
		menuItemRedo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				KiddEd.redo(palettes[paletteSelection.getSelectedIndex()]);
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK));

		m.addSeparator();

		JMenuItem menuItemCopy0 = new JMenuItem(TextProvider.get("CopyPalette0"));
		m.add(menuItemCopy0);
		menuItemCopy0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.copyToClipboard(0);
			}
		});
		menuItemCopy0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));

		JMenuItem menuItemCopy1 = new JMenuItem(TextProvider.get("CopyPalette1"));
		m.add(menuItemCopy1);
		menuItemCopy1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.copyToClipboard(1);
			}
		});
		menuItemCopy1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));

		JMenuItem menuItemCopyBoth = new JMenuItem(TextProvider.get("CopyBothPalettes"));
		m.add(menuItemCopyBoth);
		menuItemCopyBoth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.copyToClipboard(2);
			}
		});
		menuItemCopyBoth.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
		
		final JMenuItem menuItemPaste0 = new JMenuItem(TextProvider.get("PastePalette0"));
		m.add(menuItemPaste0);
		menuItemPaste0.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.pasteFromClipboard(0);
			}
		});
		menuItemPaste0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));

		final JMenuItem menuItemPaste1 = new JMenuItem(TextProvider.get("PastePalette1"));
		m.add(menuItemPaste1);
		menuItemPaste1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.pasteFromClipboard(1);
			}
		});
		menuItemPaste1.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));

		final JMenuItem menuItemPasteBoth = new JMenuItem(TextProvider.get("PasteBothPalettes"));
		m.add(menuItemPasteBoth);
		menuItemPasteBoth.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				palettePanel.pasteFromClipboard(2);
			}
		});
		menuItemPasteBoth.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));

		m.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent evt) {
				// Availability is checked only when the menu opens, because undo, redo and
				// clipboard state can change while it is closed.
				menuItemUndo.setEnabled(KiddEd.canUndo(palettes[paletteSelection.getSelectedIndex()]));
				menuItemRedo.setEnabled(KiddEd.canRedo(palettes[paletteSelection.getSelectedIndex()]));
				menuItemPaste0.setEnabled(palettePanel.canPasteFromClipboard());
				menuItemPaste1.setEnabled(palettePanel.canPasteFromClipboard());
				menuItemPasteBoth.setEnabled(palettePanel.canPasteFromClipboard());
			}

			@Override
			public void menuDeselected(MenuEvent evt) {
				// Items are re-enabled on close because Swing ignores the accelerator of a
				// disabled item; without this, Ctrl+Z and the other shortcuts would stay dead
				// after the menu had shown them disabled.
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemPaste0.setEnabled(true);
				menuItemPaste1.setEnabled(true);
				menuItemPasteBoth.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent evt) {
			}
		});

		return m;
	}

	public static void open(JFrame frmMain, Palette[] palettes, int idxLevel) {
		if (editor == null) {
			editor = new PaletteEditor(frmMain, palettes, idxLevel);
		}
		else {
			// The array must be replaced before the index is set: setSelectedIndex fires the combo
			// listener even when the index is unchanged, and that listener loads the panel from
			// this field.
			editor.palettes = palettes;
			editor.paletteSelection.setSelectedIndex(idxLevel);
		}
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}


	/**
	 * Modal picker laid out as a 16 by 4 grid; color holds the index of the current choice as row
	 * * 16 + column and is replaced by the clicked cell.
	 */
	private class ColorChooser extends JDialog {
		private int color;

		private ColorChooser(JDialog parent, int color) {
			// Modal to the palette dialog, so the setVisible(true) at the end of this constructor
			// blocks the caller until a click hides the chooser.
			super(parent, true);

			this.color = color;

			setTitle(TextProvider.get("TitleColorChooser"));

			setLayout(new BorderLayout());

			JPanel colorChooser = new JPanel() {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					int cx = getWidth() / 16;
					int cy = getHeight() / 4;
					for (int y = 0; y < 4; y++) {
						for (int x = 0; x < 16; x++) {
							int i = y * 16 + x;
							// Each index packs two bits per channel: red in bits 0-1, green in
							// bits 2-3 and blue in bits 4-5. Each level 0..3 is scaled to 0, 85,
							// 170 or 255. For example, index 45 is 101101 in binary, giving red
							// 85, green 255 and blue 170, drawn at row 2, column 13.
							int red = (i & 0x3) * 0xFF / 3;
							int green = ((i & 0xC) >> 2) * 0xFF / 3;
							int blue = ((i & 0x30) >> 4) * 0xFF / 3;
							g.setColor(new Color(red, green, blue));
							g.fillRect(x * cx, y * cy, cx, cy);
						}
					}
					g.setColor(Color.WHITE);
					// Outlines the current choice; at the preferred 256 by 64 size each cell is 16
					// by 16, so index 45 is framed at x 208, y 32.
					g.drawRect((color % 16) * cx, (color / 16) * cy, cx, cy);
				}
			};
			colorChooser.setPreferredSize(new Dimension(16 * 16, 16 * 4));
			colorChooser.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					int cx = Math.max(1, colorChooser.getWidth() / 16);
					int cy = Math.max(1, colorChooser.getHeight() / 4);
					// Maps the click to row*16+column using the same integer cell size as
					// painting; clicks in the leftover pixels past the last full cell take the
					// last column or row.
					ColorChooser.this.color = Math.min(3, evt.getY() / cy) * 16 + Math.min(15, evt.getX() / cx);
					ColorChooser.this.setVisible(false);
				}
			});

			add(colorChooser, BorderLayout.NORTH);

			pack();
			setLocation(parent.getLocation().x, parent.getLocation().y + parent.getHeight());
			setVisible(true);
		}
		
		/**
		 * Read after the modal constructor returns: this is the clicked index, or the initial
		 * color if the window was closed without a click.
		 */
		public int getColor() {
			return color;
		}
	}
}
