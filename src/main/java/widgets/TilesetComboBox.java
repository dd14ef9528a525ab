package widgets;

import changes.ChangeAdapter;

import data.Palette;
import data.Tileset;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

import mastersystem.Renderer;

/**
 * Combo box that shows one preview image per Tileset, drawn from each tileset's character codes.
 */
public class TilesetComboBox extends JComboBox<ImageIcon>
{
	// Images for every tile block possible
	private BufferedImage[] images;
	// Tileset to use
	private Tileset[] tilesets;
	// Palette to use
	private Palette palette;
	// Colors to use
	private Color[] colors = new Color[32];
	// Listens to palette changes (redraws image when it happens)
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			if(index < 0) { // Palette load
				// Load code -index-1 picks the half to reload, 16 entries each; code 2 reloads
				// both halves.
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
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			update();
		}
	};
	
	public TilesetComboBox(Tileset[] tilesets, Palette palette) {
		setTilesets(tilesets, palette);
	}
	
	/**
	 * Attempts to select a tileset from this {@link TilesetComboBox}.
	 * If the tileset is not part of this list, the current selection
	 * is cleared.
	 * @param source The source memory address for the tileset
	 */
	public void setSelectedTiles(int source) {
		for(int i=0; i<this.tilesets.length; i++) {
			// Matches on the 14-bit source offset with 0x8000 set, the same form used in
			// TilesComboBox.
			if(source == (0x8000 | (this.tilesets[i].getSource() & 0x3FFF))) {
				setSelectedIndex(i);
				return;
			}
		}
		setSelectedIndex(-1);
	}
	
	/**
	 * Returns a reference to the currently selected {@link Tileset}.
	 * If no tiles are selected, <b>null</b> is returned.
	 * @return A reference to the current tiles or <b>null</b> if nothing is selected
	 */
	public Tileset getSelectedTileset() {
		if(getSelectedIndex() < 0) {
			return null;
		}
		return tilesets[getSelectedIndex()];
	}
	
	/**
	 * Updates the {@link JComboBox} to reflect a set of {@link Tileset}s. It
	 * is possible to use any number of {@link Tileset}s.<br>
	 * 
	 * <b>Note:</b> The old listeners for the data source are unhooked.
	 * 
	 * @param tilesets The new data source for the graphics. It must not
	 * 		be {@code null}.
	 * @param palette The palette to use for rendering the tiles. It must
	 * 		not be {@code null}.
	 * @throws NullPointerException If either parameter is {@code null}.
	 * 		Even though the call throws an exception, any previous source
	 * 		for graphics is unhooked.
	 */
	public void setTilesets(Tileset[] tilesets, Palette palette) {
		// Remove all listeners
		if(this.tilesets != null) {
			for(Tileset tileset : this.tilesets) {
				tileset.removeChangeListener(tilesetChangeListener);
			}
		}
		if(this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		// Store the new data
		this.tilesets = tilesets;
		this.palette = palette;
		// Process the colors for rendering
		int i = 0;
		for(int colorXbRG : palette.getColors()) {
			colors[i++] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
		}
		// New images which will correspond to the tiles
		images = new BufferedImage[tilesets.length];
		for(i=0; i<tilesets.length; i++) {
			// Length of the tile block
			int length = tilesets[i].getLength();
			// Use image size to contain the entire vertical block; an empty tileset gets an 8 by 8
			// placeholder, as in TilesetCheckBox
			images[i] = new BufferedImage(length > 0 ? Math.min(256, (length / 32)*8) : 8,
					(((length / 32 - 1) / 32) + 1)*8, BufferedImage.TYPE_INT_ARGB);
		}
		// Create icons too
		ImageIcon[] icons = new ImageIcon[tilesets.length];
		for(i=0; i<images.length; i++) {
			icons[i] = new ImageIcon(images[i]);
		}
		// Set the new list of tiles
		setModel(new JComboBox<ImageIcon>(icons).getModel());
		// Listen to changes
		for(Tileset tileset : tilesets) {
			tileset.addChangeListener(tilesetChangeListener);
		}
		palette.addChangeListener(paletteChangeListener);
		// Update the image
		update();
	}
	
	private void update() {
		for(int i=0; i<tilesets.length; i++) {
			// Clear the image
			Graphics2D g = images[i].createGraphics();
			// The image is cleared to transparent before each redraw so stale characters are
			// removed.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, images[i].getWidth(), images[i].getHeight());
			g.dispose();
			// Draw all characters that belong in the source tileset
			int vram[] = tilesets[i].getVRAM();
			int j = 0;
			for(int charCode : tilesets[i].getCharCodes()) {
				// Characters are laid out 32 per row in the order of getCharCodes, not by their
				// VRAM position.
				Renderer.renderSpriteCharacter(vram, charCode, (j%32)*8, (j/32)*8, colors, images[i]);
				j++;
			}
		}
		repaint();
	}
}
