/*
 * Renders a name table as a grid of 8x8 characters drawn from a tileset and palette, and keeps the
 * picture current through change listeners on all three. A click selects one cell; the editing
 * methods apply to that cell through the NameTable, and selection changes go to ActionListeners.
 * The picture can be copied to the system clipboard. An image can be pasted back, and setTiles
 * turns each 8x8 block into the closest character. setNameTable must run first; the constructor
 * does this.
 */
package panels;

import changes.ChangeAdapter;

import data.NameTable;
import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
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
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

@SuppressWarnings("serial")
public class NameTablePanel extends JPanel {

	/**
	 * Sized to the name table at 8 pixels per cell and replaced whenever a new name table is
	 * installed.
	 */
	private BufferedImage image;
	private Color[] colors = new Color[32];
	
	private Tileset tileset;
	private NameTable nameTable;
	private Palette palette;
	
	private int selectedTile;
	
	private boolean zoomed;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	
	/**
	 * Changes at tileset addresses 256 and up leave the picture unchanged.
	 */
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			if (addr < 256) update();
		}
	};
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			// -1 and -2 refresh the 16-entry blocks 0..15 and 16..31, -3 refreshes all 32, and a
			// non-negative address refreshes one entry.
			if (addr < 0) {
				int index = -addr - 1;
				int start = index*16, end = start + 16;
				if (index == 2) {
					start = 0;
					end = 32;
				}
				for (int i = start; i < end; ++i) {
					int c = palette.getColors()[i];
					colors[i] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
				}
			} else {
				int c = palette.getColors()[addr];
				colors[addr] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
			}
			update();
		}
	};
	
	private final ChangeAdapter nameTableChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			// Only non-negative addresses cause a redraw.
			if (addr >= 0) {
				update();
			}
		}
	};
	
	public NameTablePanel(NameTable nameTable, Tileset tileset, Palette palette) {
		setNameTable(nameTable, tileset, palette);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				Insets ins = getInsets();
				// The image is drawn inside the insets, then zoomed
				int x = (evt.getX() - ins.left)/(zoomed ? 2 : 1), y = (evt.getY() - ins.top)/(zoomed ? 2 : 1);
				// The cell index runs row by row across the name table's width. At width 32, pixel
				// (20, 17) unzoomed with zero insets gives 2*32 + 2 = 66.
				if (SwingUtilities.isLeftMouseButton(evt) && x < image.getWidth() && y < image.getHeight()) setSelectedTile((y/8)*NameTablePanel.this.nameTable.getWidth() + (x/8));
			}
		});
	}
	
	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		if (zoomed) {
			setPreferredSize(new Dimension(image.getWidth()*2+4, image.getHeight()*2+4));
			// Only the zoomed branch resizes at once; unzooming sets just the preferred size.
			setSize(getPreferredSize());
		} else {
			setPreferredSize(new Dimension(image.getWidth()+4, image.getHeight()+4));
		}
	}
	
	public void copyToClipboard() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			
			// A copy of the raster is taken when copying, so later edits to the panel do not
			// change what was placed on the clipboard.
			private BufferedImage data = new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
			
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}
			
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.imageFlavor};
			}
			
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
				return data;
			}
		}, null);
	}
	
	public boolean canPasteFromClipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
	}
	
	public void pasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				Image img = (Image)clipboard.getData(DataFlavor.imageFlavor);
				// The pasted image is redrawn into an RGB buffer of the same size so setTiles can
				// read plain pixel values.
				BufferedImage converted = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
				Graphics2D gfx = converted.createGraphics();
				gfx.drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
				gfx.dispose();
				setTiles(converted);
			}
		} catch (UnsupportedFlavorException ex) {
			// A failed paste only prints its stack trace and leaves the name table unchanged.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	// Matches each 8x8 block of the image to the closest tileset character in any of its 8 flag variants.
	public void setTiles(BufferedImage img) {
		// Only whole 8x8 blocks lying inside both images are matched. A 100x300 paste onto a
		// 256x192 picture gives 12 columns and 24 rows.
		int height = Math.min(image.getHeight(), img.getHeight()) / 8;
		int width = Math.min(image.getWidth(), img.getWidth()) / 8;
		int[][] tiles = new int[height][width];
		int[] vram = tileset.getVRAM();
		BufferedImage buffer = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				int bestTile = 0;
				double bestDiff = Double.MAX_VALUE;
				// Each block tries every character code with each of 8 variants and renders each
				// candidate into an 8x8 buffer, so the cost is codes x 8 x 64 pixel comparisons.
				// The search stops early once a candidate has a difference of exactly 0.
				for (int tile : tileset.getCharCodes()) {
					if (bestDiff == 0) break;
					for (int variant = 0; variant < 8; ++variant) {
						if (bestDiff == 0) break;
						// The variant number sits in bits 9..11 above the character code.
						int code = variant<<9 | tile;
						Renderer.renderCharacter(vram, code, 0, 0, colors, buffer);
						double diff = 0.0;
						for (int sy = 0; sy < 8; ++sy) {
							for (int sx = 0; sx < 8; ++sx) {
								Color c1 = new Color(img.getRGB(x*8 + sx, y*8 + sy), true);
								Color c2 = new Color(buffer.getRGB(sx, sy));
								int dr = c2.getRed() - c1.getRed();
								int dg = c2.getGreen() - c1.getGreen();
								int db = c2.getBlue() - c1.getBlue();
								// Per pixel, the straight-line RGB distance is summed over the 64
								// pixels; lower totals are closer matches.
								diff += Math.sqrt(dr*dr + dg*dg + db*db);
							}
						}
						// The strict comparison keeps the first of equally good candidates. Code 0
						// remains if the tileset lists no character codes.
						if (diff < bestDiff) {
							bestDiff = diff;
							bestTile = code;
						}
					}
				}
				tiles[y][x] = bestTile;
			}
		}
		// The table is passed row by row; the NameTable handles the update.
		nameTable.setTiles(tiles);
	}
	
	public void setNameTable(NameTable nameTable, Tileset tileset, Palette palette) {
		if (this.tileset != null) this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null) this.palette.removeChangeListener(paletteChangeListener);
		if (this.nameTable != null) this.nameTable.removeChangeListener(nameTableChangeListener);
		this.tileset = tileset;
		this.nameTable = nameTable;
		this.palette = palette;
		int addr = 0;
		for (int c : palette.getColors()) colors[addr++] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
		// Built before update() so rendering has a target of the right size.
		image = new BufferedImage(nameTable.getWidth()*8, nameTable.getHeight()*8, BufferedImage.TYPE_INT_RGB);
		setPreferredSize(new Dimension(image.getWidth()+4, image.getHeight()+4));
		setSize(getPreferredSize());
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		nameTable.addChangeListener(nameTableChangeListener);
		update();
	}
	
	/**
	 * Any value is stored without checks, and listeners are notified each time.
	 */
	public void setSelectedTile(int tile) {
		selectedTile = tile;
		repaint();
		fireActionPerformed();
	}
	
	public int getSelectedTileIndex() {
		return selectedTile;
	}
	
	public int[] getSelectedTile() {
		return nameTable.getTile(selectedTile);
	}
	
	public void setTile(int character) {
		nameTable.setTile(selectedTile, character);
	}
	
	public void setFlags(int flags) {
		nameTable.setFlags(selectedTile, flags);
	}
	
	public void setPalette(int palette) {
		nameTable.setPalette(selectedTile, palette);
	}
	
	public void setPriority(boolean priority) {
		nameTable.setPriority(selectedTile, priority);
	}
	
	public void flipH() {
		nameTable.flipH(selectedTile);
	}
	
	public void flipV() {
		nameTable.flipV(selectedTile);
	}
	
	private void update() {
		int[] vram = nameTable.getVRAM();
		int[] tile = tileset.getVRAM();
		for (int y = 0; y < nameTable.getHeight(); ++y) {
			for (int x = 0; x < nameTable.getWidth(); ++x) {
				// Each entry takes 2 bytes and a row 64 bytes, so for x below 32 the OR equals
				// destination + y*64 + x*2. Cell (3, 1) reads from destination + 70.
				int index = nameTable.getDestination() + (y<<6 | x<<1);
				// The entry's low byte is at index and its high byte at index | 1; together they
				// form the 16-bit code that the Renderer draws.
				Renderer.renderCharacter(tile, vram[index | 1]<<8 | vram[index], x*8, y*8, colors, image);
			}
		}
		repaint();
	}
	
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) listener.actionPerformed(null);
	}
	
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets ins = getInsets();
		g.translate(ins.left, ins.top);
		// The image is stretched to fill the space inside the insets whatever its own size.
		g.drawImage(image, 0, 0, getWidth() - ins.left - ins.right, getHeight() - ins.top - ins.bottom, null);
		if (selectedTile >= 0) {
			// The selection box is 16 pixels when zoomed and 8 otherwise, matching the cell size
			// used in the click mapping.
			int size = zoomed ? 16 : 8;
			g.setColor(Color.WHITE);
			g.drawRect((selectedTile % nameTable.getWidth()) * size, (selectedTile / nameTable.getWidth()) * size, size, size);
		}
		g.translate(-ins.left, -ins.top);
	}

}
