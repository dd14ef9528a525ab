package widgets;

import changes.ChangeAdapter;

import data.Palette;
import data.Tiles;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

import mastersystem.Renderer;

/**
 * Combo box that shows one preview image per Tiles block, all drawn with a shared 32-entry
 * palette.
 */
public class TilesComboBox extends JComboBox<ImageIcon>
{
	// Images for every tile block possible
	private BufferedImage[] images;
	// Tiles to use
	private Tiles[] tiles;
	// Palette to use
	private Palette palette;
	// Colors to use
	private Color[] colors = new Color[32];
	// Listens to palette changes (redraws image when it happens)
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			if(index < 0) { // Palette load
				// Load code -index-1 picks the half to reload, 16 entries each; code 2 reloads
				// both halves, entries 0 to 31.
				int start = (-index-1) * 16;
				int end = start + 16;
				if(-index-1 == 2) {
					start = 0;
					end = 32;
				}
				for(int i=start; i<end; i++) {
					int colorXbRG = palette.getColors()[i];
					colors[i] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
				}
			} else {
				int colorXbRG = palette.getColors()[index];
				colors[index] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
			}
			update();
		}
	};
	// Listens to data changes (redraws image when it happens)
	private final ChangeAdapter tilesChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			update();
		}
	};
	
	public TilesComboBox(Tiles[] tiles, Palette palette) {
		setTiles(tiles, palette);
	}
	
	/**
	 * Attempts to select a set of tiles from this {@link TilesComboBox}.
	 * If the tile set is not part of this list, the current selection
	 * is cleared.
	 * @param source The source memory address for the set of tiles
	 */
	public void setSelectedTiles(int source) {
		for(int i=0; i<this.tiles.length; i++) {
			// Source addresses are compared with bits 14 and 15 forced to 0x8000 form. For example
			// a source of 0x4123 matches 0x8123.
			if(source == (0x8000 | (this.tiles[i].getSource() & 0x3FFF))) {
				setSelectedIndex(i);
				return;
			}
		}
		// An index of -1 clears the selection when nothing matches.
		setSelectedIndex(-1);
	}
	
	/**
	 * Returns a reference to the currently selected {@link Tiles}.
	 * If no tiles are selected, <b>null</b> is returned.
	 * @return A reference to the current tiles or <b>null</b> if nothing is selected
	 */
	public Tiles getSelectedTiles() {
		if(getSelectedIndex() < 0) {
			return null;
		}
		// The combo box indices map one to one onto the tiles array.
		return tiles[getSelectedIndex()];
	}
	
	/**
	 * Updates the {@link JComboBox} to reflect a set of {@link Tiles}. It
	 * is possible to use any number of {@link Tiles}.<br>
	 * 
	 * <b>Note:</b> The old listeners for the data source are unhooked.
	 * 
	 * @param tiles The new data source for the graphics. It must not
	 * 		be {@code null}.
	 * @param palette The palette to use for rendering the tiles. It must
	 * 		not be {@code null}.
	 * @throws NullPointerException If either parameter is {@code null}.
	 * 		Even though the call throws an exception, any previous source
	 * 		for graphics is unhooked.
	 */
	public void setTiles(Tiles[] tiles, Palette palette) {
		// Remove all listeners
		if(this.tiles != null) {
			for(Tiles tiles2 : this.tiles) {
				tiles2.removeChangeListener(tilesChangeListener);
			}
		}
		if(this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		// Store the new data
		this.tiles = tiles;
		this.palette = palette;
		// Process the colors for rendering
		int i = 0;
		for(int colorXbRG : palette.getColors()) {
			colors[i++] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
		}
		// New images which will correspond to the tiles
		images = new BufferedImage[tiles.length];
		for(i=0; i<tiles.length; i++) {
			// Length of the tile block
			int length = tiles[i].getLength();
			// Use image size to contain the entire vertical block
			images[i] = new BufferedImage(Math.min(256, (length / 32)*8),
					(((length / 32 - 1) / 32) + 1)*8, BufferedImage.TYPE_INT_ARGB);
		}
		// Create icons too
		ImageIcon[] icons = new ImageIcon[tiles.length];
		for(i=0; i<images.length; i++) {
			icons[i] = new ImageIcon(images[i]);
		}
		// Set the new list of tiles
		setModel(new JComboBox<ImageIcon>(icons).getModel());
		// Listen to changes
		for(Tiles tiles2 : tiles) {
			tiles2.addChangeListener(tilesChangeListener);
		}
		palette.addChangeListener(paletteChangeListener);
		// Update the image
		update();
	}
	
	private void update() {
		for(int i=0; i<tiles.length; i++) {
			int vram[] = tiles[i].getVRAM();
			for(int j=0; j<tiles[i].getLength()/32; j++) {
				// The image is not cleared before drawing, so anything left from earlier renders
				// stays unless it is drawn over.
				Renderer.renderCharacter(vram, (tiles[i].getDestination() / 32) + j, (j%32)*8, (j/32)*8, colors, images[i]);
			}
		}
		repaint();
	}
}
