package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.TextData;
import data.Tiles;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JPanel;

import mastersystem.Renderer;

/**
 * Shows one text message as a 32x24 grid of 8x8 characters, with a movable character selection
 * that typing edits.
 */
public class TextPanel extends JPanel {
	/** Stores the text image. */
	private BufferedImage	textImage		= new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	/** Stores the palette. */
	private Color[]			colors			= new Color[32];
	
	/** Stores the tileset data. */
	private Tileset			tileset;
	/** Stores the text data. */
	private TextData		textData;
	/** Stores the palette. */
	private Palette			palette;
	/** Stores the tiles. */
	private Tiles			fontTiles;
	
	/** Stores the message which shows. */
	private TextData.TextHandle	messageToShow;
	
	/** Stores the selected character. */
	private int				selectedCharacter	= -1;
	
	/** Stores the action listeners. */
	private final LinkedList<ActionListener>	listeners					= new LinkedList<ActionListener>();
	
	/** Stores the tileset change listener. */
	private final ChangeAdapter					tilesetChangeListener		= new ChangeAdapter() {
																				@Override
																				public void changeOccurred(int index) {
																					// Only tileset changes with an index from 1 to 255
																					// cause a redraw.
																					if (index <= 0 || index >= 0x100)
																						return;
																					update();
																				}
																			};
	
	/** Stores the palette change listener. */
	private final ChangeAdapter					paletteChangeListener		= new ChangeAdapter() {
																				@Override
																				public void changeOccurred(int index) {
																					if (index < 0) {
																						// For a whole-palette change (number -index - 1),
																						// number 1 is ignored; otherwise only the entries
																						// the font's bit depth can address are reconverted,
																						// for example 4 for 2 bpp.
																						if (-index - 1 == 1)
																							return;
																						for (int i = 0; i < (1 << fontTiles
																								.getBPP()); i++) {
																							int col = palette.getColors()[i];
																							colors[i] = new Color(
																									(col & 0x03) * 255 / 3,
																									((col & 0x0C) >> 2) * 255 / 3,
																									((col & 0x30) >> 4) * 255 / 3);
																						}
																						update();
																					} else {
																						// Entries the font cannot use are skipped.
																						if (index >= (1 << fontTiles.getBPP()))
																							return;
																						int col = palette.getColors()[index];
																						colors[index] = new Color(
																								(col & 0x03) * 255 / 3,
																								((col & 0x0C) >> 2) * 255 / 3,
																								((col & 0x30) >> 4) * 255 / 3);
																						
																						// Update same time
																						update();
																					}
																				}
																			};
	
	/** Stores the text data change listener. */
	private final ChangeListener				textDataChangeListener		= new ChangeAdapter() {
																				@Override
																				public void changeOccurred(int index) {
																					selectedCharacter = index;
																					update();
																				}
																			};
	
	/** Stores the tiles change listener. */
	private final ChangeListener				tilesChangeListener		= new ChangeAdapter() {
																				@Override
																				public void changeOccurred(int index) {
																					update();
																				}
																			};
	
	/**
	 * Creates a new {@code TextPanel}.
	 * 
	 * @param textData
	 *            the text data
	 * @param tileset
	 *            the tileset
	 * @param palette
	 *            the palette
	 * @param fontTiles
	 *            the font tiles
	 */
	public TextPanel(TextData textData, Tileset tileset, Palette palette, Tiles fontTiles) {
		setPreferredSize(new Dimension(textImage.getWidth(), textImage.getHeight()));
		setTextData(textData, tileset, palette, fontTiles);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Cells are numbered row by row, 32 per row, so (20, 9) gives 1 * 32 + 2 = 34.
				int index = e.getY() / 8 * 32 + e.getX() / 8;
				if (TextPanel.this.textData.isCharacter(index)) {
					selectedCharacter = index;
				}
				repaint();
			}
		});
	}
	
	/**
	 * Sets the text data.
	 * 
	 * @param textData
	 *            the text data
	 * @param tileset
	 *            the tileset
	 * @param palette
	 *            the palette
	 * @param fontTiles
	 *            the font tiles
	 */
	public void setTextData(TextData textData, Tileset tileset, Palette palette, Tiles fontTiles) {
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.textData != null) {
			this.textData.removeChangeListener(textDataChangeListener);
		}
		if (this.fontTiles != null) {
			this.fontTiles.removeChangeListener(tilesChangeListener);
		}
		
		this.tileset = tileset;
		this.textData = textData;
		this.palette = palette;
		this.fontTiles = fontTiles;
		int i = 0;
		// This assumes the palette holds at most 32 entries.
		for (int j : palette.getColors()) {
			colors[i++] = new Color((j & 0x03) * 255 / 3, ((j & 0x0C) >> 2) * 255 / 3, ((j & 0x30) >> 4) * 255 / 3);
		}
		
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		textData.addChangeListener(textDataChangeListener);
		fontTiles.addChangeListener(tilesChangeListener);
		
		// Set the message to show
		setMessageToShow((TextData.TextHandle) textData.getTextHandles().firstElement());
	}
	
	/**
	 * Moves the selection to the left.
	 */
	public void moveLeft() {
		// Steps back to the previous editable cell; reaching cell 0 tries to scroll up.
		if (selectedCharacter > 0) {
			do {
				selectedCharacter--;
			} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			// After scrolling up, the selection moves to the end of the first row, which now shows
			// the earlier line.
			if (selectedCharacter == 0 && textData.scrollUp()) {
				if (!textData.isCharacter(selectedCharacter))
					while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter))
						selectedCharacter++;
				update();
				selectedCharacter += 32;
				do {
					selectedCharacter--;
				} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			}
			// If it still rests on a non-character cell, it moves forward to the next editable
			// one.
			if (!textData.isCharacter(selectedCharacter))
				while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter))
					selectedCharacter++;
		}
		repaint();
	}
	
	/**
	 * Moves the selection to the right.
	 */
	public void moveRight() {
		do {
			selectedCharacter++;
		} while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter));
		// 768 (32 x 24) means no editable cell was left on screen, so it scrolls down until one
		// appears.
		if (selectedCharacter == 768) {
			while (textData.scrollDown()) {
				update();
				// Each scroll shifts the content up one row, so the index is moved back by 32.
				selectedCharacter -= 32;
				do {
					selectedCharacter++;
				} while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter));
				if (selectedCharacter != 768)
					break;
			}
			// When scrolling cannot reach another character, the selection returns to the last
			// one.
			if (selectedCharacter == 768) {
				do {
					selectedCharacter--;
				} while (selectedCharacter > 0 && !textData.isCharacter(selectedCharacter));
			}
		}
		repaint();
	}
	
	/**
	 * Moves the selection up.
	 */
	public void moveUp() {
		// Up and down move by 64 cells, which is two rows.
		if (selectedCharacter - 64 < 0) {
			if (textData.scrollUp()) {
				update();
				// After scrolling, it walks back to the nearest editable cell.
				while (!textData.isCharacter(selectedCharacter)) {
					selectedCharacter--;
				}
			}
		} else {
			selectedCharacter -= 0x40;
			if (!textData.isCharacter(selectedCharacter))
				moveLeft();
		}
		repaint();
	}
	
	/**
	 * Moves the selection down.
	 */
	public void moveDown() {
		if (selectedCharacter + 64 >= 768) {
			if (textData.scrollDown()) {
				update();
				while (!textData.isCharacter(selectedCharacter)) {
					selectedCharacter--;
				}
			}
		} else {
			int pos = selectedCharacter;
			selectedCharacter += 0x40;
			if (!textData.isCharacter(selectedCharacter)) {
				moveLeft();
				// If moving left went back to the starting row or earlier, it moves right instead
				// so the selection still goes down.
				if (selectedCharacter <= pos) {
					moveRight();
				}
			}
		}
		repaint();
	}
	
	/**
	 * Clears the selected character.
	 */
	public void deleteTyped() {
		if (textData.isCharacter(selectedCharacter)) {
			textData.setCharacter(selectedCharacter, ' ');
		}
	}
	
	/**
	 * Deletes the character on the left and moves the selection to the left.
	 */
	public void backspaceTyped() {
		if (selectedCharacter > 0) {
			moveLeft();
			if (textData.isCharacter(selectedCharacter)) {
				textData.setCharacter(selectedCharacter, ' ');
			} else {
				while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter)) {
					selectedCharacter++;
				}
			}
		}
	}
	
	/**
	 * Writes the typed character and moves the selection to the right.
	 * 
	 * @param c
	 *            the character which was typed
	 */
	public void characterTyped(char c) {
		if (selectedCharacter >= 0) {
			// Moves ahead only when the text data accepted the character.
			if (textData.setCharacter(selectedCharacter, c)) {
				moveRight();
			}
		}
	}
	
	/**
	 * Copies the text to the clipboard.
	 * 
	 * @param position
	 *            the selected character position (not used)
	 */
	public void copyToClipboard(int position) {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		clip.setContents(new Transferable() {
			// The text is captured when copying, so later edits do not change what is on the
			// clipboard.
			private final Object	data	= new String(textData.getText());
			
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {
					DataFlavor.stringFlavor
				};
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return data;
			}
		}, null);
	}
	
	/**
	 * Gets if it's able to paste the data from the clipboard.
	 * 
	 * @return {@code true} if this panel is compatible with the clipboard
	 */
	public boolean canPasteFromClipboard() {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		return clip.isDataFlavorAvailable(DataFlavor.stringFlavor);
	}
	
	/**
	 * Pastes the data from the clipboard.
	 * 
	 * @param position
	 *            the character position to paste to
	 */
	public void pasteFromClipboard(int position) {
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		Object text = null;
		try {
			if (clip.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				text = clip.getData(DataFlavor.stringFlavor);
				// The clipboard can change between the flavor check and getData, so the exceptions
				// below are still possible.
				textData.setText((String) text, position);
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the text to the clipboard.
	 */
	public void copyToClipboard() {
		// With no selection (-1), position 0 is used.
		copyToClipboard(Math.max(0, selectedCharacter));
	}
	
	/**
	 * Pastes the data from the clipboard.
	 */
	public void pasteFromClipboard() {
		pasteFromClipboard(Math.max(0, selectedCharacter));
	}
	
	/**
	 * Sets the message to show.
	 * 
	 * @param handle
	 *            the handle to the message
	 */
	public void setMessageToShow(TextData.TextHandle handle) {
		messageToShow = handle;
		update();
		// Selection starts at the first editable cell after 0.
		selectedCharacter = 0;
		do {
			selectedCharacter++;
		} while (selectedCharacter < 768 && !textData.isCharacter(selectedCharacter));
	}
	
	/**
	 * Updates the screen.
	 */
	private void update() {
		int[] vram = textData.getVRAM(messageToShow);
		int[] tiles = tileset.getVRAM();
		Color black = colors[0];
		Color background = colors[0x10];
		// Black-background messages draw palette entries 0 and 16 as black; both are restored
		// after rendering.
		if (textData.hasBlackBackground(messageToShow)) {
			colors[0] = Color.BLACK;
			colors[0x10] = Color.BLACK;
		}
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				// Rows are 64 bytes (32 two-byte entries) from 0x3800, offset by the vertical
				// scroll in rows and wrapped over 28 rows.
				int offset = 0x3800 + (((y + textData.getVerticalScroll() / 8) % 28) << 6 | x << 1);
				// Each entry is little-endian: low byte first, then high byte.
				int chr = vram[offset] | vram[offset + 1] << 8;
				Renderer.renderCharacter(tiles, chr, x * 8, y * 8, colors, textImage);
			}
		}
		colors[0] = black;
		colors[0x10] = background;
		repaint();
	}
	
	/**
	 * Notifies action performed to all the listeners.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}
	
	/**
	 * Adds an action listener.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removes an action listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(textImage, 0, 0, textImage.getWidth(), textImage.getHeight(), null);
		if (selectedCharacter >= 0) {
			g.setColor(Color.WHITE);
			g.drawRect(selectedCharacter % 32 * 8, selectedCharacter / 32 * 8, 8, 8);
		}
	}
}
