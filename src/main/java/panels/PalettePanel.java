/*
 * Shows a 32-entry palette of 6-bit colours as a grid of 16-pixel swatches, 16 per row. The user
 * can select a swatch, copy a group to the clipboard and paste a group back. The panel keeps a
 * cache of AWT colours that mirrors the Palette's values: setPalette fills the whole cache, and
 * the change listener refreshes only the entries that the Palette reports as changed. Edits go
 * through the Palette, not into the cache directly. Selection indices are relative to the start of
 * the shown range, and each selection change notifies the action listeners with a null event.
 */
package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JPanel;

public class PalettePanel extends JPanel {
	
	/**
	 * Cached colours for the 32 entries; each 2-bit channel c becomes c*255/3, so 0, 1, 2 and 3
	 * map to 0, 85, 170 and 255.
	 */
	private final Color[] colors = new Color[32];
	private Palette palette;
	
	private int selectedColor = -1;
	/**
	 * Half-open range [start, end) of entries drawn and selectable; by default it covers all 32.
	 */
	private int start = 0, end = colors.length;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<>();
	
	public PalettePanel(Palette palette) {
		setPreferredSize(new Dimension(16*16, 32));
		setPalette(palette);
		addMouseListener(new MouseAdapter() {
			
			public void mousePressed(MouseEvent e) {
				// Row-major index over 16-pixel cells, e.g. a click at (40, 20) gives 1*16 + 2 =
				// 18; setSelectedColorIndex drops indices past the range.
				setSelectedColorIndex((e.getY()/16)*16 + e.getX()/16);
			}
		});
	}
	
	/**
	 * Group 0 is entries 0–15, group 1 is entries 16–31 and group 2 is all 32. The clipboard gets
	 * a swatch image and text of $XX tokens, one line per 16 entries, which pasteFromClipboard can
	 * read back.
	 */
	public void copyToClipboard(int group) {
		final BufferedImage data = new BufferedImage(16*16, group == 2 ? 32 : 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = data.createGraphics();
		int x = 0, y = 0;
		int start = 16*group, end = start + 16;
		String s = "";
		if (group == 2) {
			start = 0;
			end = 32;
		}
		for (int i = start; i < end; i++) {
			if (x > 0) {
				s += " ";
			} else if (!s.isEmpty()) {
				s += '\n';
			}
			// Integer division maps a channel back to 0–3, so only 255 gives 3 and 170 gives 2.
			// Blue goes in bits 4–5, green in bits 2–3 and red in bits 0–1, e.g. (85, 170, 255)
			// becomes $39.
			int r = colors[i].getRed()*3/255;
			int gr = colors[i].getGreen()*3/255;
			int b = colors[i].getBlue()*3/255;
			int rgb = (b <<4)|(gr<<2)|r;
			s += String.format("$%02X", rgb);
			g.setColor(colors[i]);
			g.fillRect(x, y, 16, 16);
			
			x += 16;
			if (x >= 16*16) {
				x = 0;
				y += 16;
			}
		}
		// An effectively final copy, so that the anonymous Transferable can capture the text.
		final String strData = s;
		g.dispose();
		
		Transferable trans = new Transferable() {

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				if (DataFlavor.stringFlavor.equals(flavor) || DataFlavor.imageFlavor.equals(flavor)) {
					return true;
				}
				return false;
			}
			
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.stringFlavor, DataFlavor.imageFlavor};
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				if (DataFlavor.stringFlavor.equals(flavor)) {
					return strData;
				} else {
					return data;
				}
			}
		};
		// A null owner means the panel is not told when other content replaces this.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(trans, null);
	}
	
	public boolean canPasteFromClipboard() {
		if (Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor) ||
			Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor)) {
			return true;
		}
		return false;
	}
	
	public void pasteFromClipboard(int group) {
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			// Text wins when both flavours are present, as with this panel's own copies.
			if (c.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				setPalette(group, (String)c.getData(DataFlavor.stringFlavor));
			} else if (c.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				Image img = (Image)c.getData(DataFlavor.imageFlavor);
				// Other image types are drawn into an RGB buffer first, so that getRGB can read
				// their pixels.
				if (!(img instanceof BufferedImage)) {
					BufferedImage dest = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = dest.createGraphics();
					g.drawImage(img, 0, 0, img.getWidth(null), img.getHeight(null), null);
					g.dispose();
					img = dest;
				}
				setPalette(group, (BufferedImage)img);
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void setPalette(int group, String str) {
		// The first character of each token (the $ in copied text) is dropped and the rest is
		// parsed as hex. Empty or non-hex tokens are skipped. Parsing stops at 16 values, or at 32
		// for group 2, and fewer values are passed on as they are.
		String[] split = str.split(" |\n");
		ArrayList<Integer> rgbColors = new ArrayList<>();
		for (int i = 0; i < split.length && ((group == 2 && rgbColors.size() < 32) || (group < 2 && rgbColors.size() < 16)); i++) {
			try {
				int rgb = Integer.parseInt(split[i].substring(1), 16);
				rgbColors.add(rgb);
			} catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
			}
		}
		palette.setColors(group, rgbColors.toArray(new Integer[rgbColors.size()]));
	}
	
	private void setPalette(int group, BufferedImage img) {
		ArrayList<Integer> rgbColors = new ArrayList<>();
		// Pixels are quantised as in copyToClipboard, row by row, keeping only first occurrences.
		// The scan stops at 16 distinct values, or at 32 for group 2.
		rows:
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				Color c = new Color(img.getRGB(x, y));
				int r = c.getRed()*3/255;
				int g = c.getGreen()*3/255;
				int b = c.getBlue()*3/255;
				int rgb = (b <<4)|(g<<2)|r;
				if (!rgbColors.contains(rgb)) {
					rgbColors.add(rgb);
				}
				if ((group == 2 && rgbColors.size() >= 32) || (group < 2 && rgbColors.size() >= 16)) {
					break rows;
				}
			}
		}
		palette.setColors(group, rgbColors.toArray(new Integer[rgbColors.size()]));
	}
	
	/**
	 * Moves the change listener from the old Palette to the new one, so the old palette's edits
	 * stop reaching the panel; then it rebuilds the whole cache.
	 */
	public void setPalette(Palette palette) {
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.palette = palette;
		palette.addChangeListener(paletteChangeListener);
		int group = 0;
		for (int rgb : palette.getColors()) {
			colors[group++] = new Color((rgb & 0x03)*255/3, (((rgb & 0x0C)>>2)*255)/3, (((rgb & 0x30)>>4)*255)/3);
		}
		repaint();
	}
	
	/**
	 * A range of more than 16 entries gets two rows (256×32); otherwise it gets one row of size*16
	 * pixels, e.g. the range 16..32 gives 256×16.
	 */
	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		int size = end - start;
		if (size > 16) {
			setPreferredSize(new Dimension(256, 32));
		} else {
			setPreferredSize(new Dimension(size*16, 16));
		}
		setSize(getPreferredSize());
		repaint();
	}
	
	public void setColor(int color, int rgb) {
		palette.setColor(color, rgb);
		// Rebuilds every cached colour, not just the one that changed.
		setPalette(palette);
	}
	
	public void setSelectedColorIndex(int index) {
		// Indices at or past the range size are ignored and no listener is notified.
		if (index < (end-start)) {
			selectedColor = index;
			repaint();
			fireActionPerformed();
		}
	}
	
	public int getSelectedColorIndex() {
		return selectedColor;
	}
	
	public int getSelectedColor() {
		// The index is relative to start, as painted; it fails while nothing is selected (-1).
		return palette.getColors()[start + selectedColor];
	}
	
	protected final void fireActionPerformed() {
		for (ActionListener l : listeners) {
			// With a null event, listeners must call getSelectedColorIndex or getSelectedColor to
			// learn the choice.
			l.actionPerformed(null);
		}
	}
	
	public final void addActionListener(ActionListener listener) {
		// Duplicates are ignored, so each listener runs once per selection.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics gr) {
		super.paintComponent(gr);
		int x = 0, y = 0;
		// Cells are drawn relative to start, matching the indices that the mouse handler produces.
		for (int i = start; i < end; i++) {
			gr.setColor(colors[i]);
			gr.fillRect(x, y, 16, 16);
			x += 16;
			if (x >= 16*16) {
				x = 0;
				y += 16;
			}
		}
		if (selectedColor >= 0) {
			gr.setColor(Color.WHITE);
			gr.drawRect((selectedColor % 16)*16, (selectedColor/16)*16, 16, 16);
		}
	}
	
	private ChangeListener paletteChangeListener = new ChangeAdapter() {
		
		@Override
		public void changeOccurred(int location) {
			// A negative location names a group: -1 is entries 0–15, -2 is entries 16–31 and -3 is
			// all 32. A non-negative location is one entry.
			if (location < 0) {
				int start = (-location - 1)*16;
				int end = start + 16;
				if (-location == 3) {
					start = 0;
					end = 32;
				}
				for (int i = start; i < end; i++) {
					int data = palette.getColors()[i];
					colors[i] = new Color((data & 0x03)*255/3, (((data & 0x0C)>>2)*255)/3, (((data & 0x30)>>4)*255)/3);
				}
			} else {
				int data = palette.getColors()[location];
				colors[location] = new Color((data & 0x03)*255/3, (((data & 0x0C)>>2)*255)/3, (((data & 0x30)>>4)*255)/3);
			}
			repaint();
		}
	};

}
