/*
 * Shows a tileset as a picture next to a check box, drawn from its tiles with the colors of a
 * palette. The constructor sizes the image once from the tileset's length, then setTileset hooks
 * the tileset and calls setPalette, which converts all colors, hooks the palette and redraws. Both
 * listeners call update, which wipes the image and renders every 32-byte tile again.
 */
package widgets;

import changes.ChangeAdapter;

import data.Palette;
import data.Tileset;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import mastersystem.Renderer;

public class TilesetCheckBox extends JCheckBox
{
	// Image for tileset
	private BufferedImage image;
	// Tileset to use
	private Tileset tileset;
	// Palette to use
	private Palette palette;
	// Colors to use
	private Color[] colors = new Color[32];
	// Listens to tileset changes (redraws image when it happens)
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			update();
		}
	};
	// Listens to palette changes (redraws image when it happens)
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			if(index < 0) { // Palette load
				// A negative index is a palette load of part -index-1: index -1 refreshes entries
				// 0 to 15, index -2 entries 16 to 31, and index -3 (part 2) all 32.
				int start = (-index-1) * 16;
				int end = start + 16;
				if(-index-1 == 2) {
					start = 0;
					end = 32;
				}
				for(int i=start; i<end; i++) {
					int colorXbRG = palette.getColors()[i];
					// Each pair of bits is a level from 0 to 3 scaled to 0 to 255; for 0x39 the
					// low pair 01 gives 85, the next 10 gives 170 and the top 11 gives 255.
					colors[i] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
				}
			} else {
				int colorXbRG = palette.getColors()[index];
				colors[index] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
			}
			update();
		}
	};
	
	public TilesetCheckBox(boolean selected, Tileset tileset, Palette palette) {
		super("", selected);
		// Create the new image to render
		setLayout(new BorderLayout());
		int len = tileset.getLength();
		// One tile per 32 bytes, 32 tiles per row: 2048 bytes give 64 tiles, so the image is
		// min(256, 512) = 256 wide and ((63/32)+1)*8 = 16 high.
		if(len > 0) {
			image = new BufferedImage(Math.min(256, (len / 32)*8),
					(((len / 32 - 1) / 32) + 1)*8, BufferedImage.TYPE_INT_ARGB);
		} else {
			image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		}
		add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		// Set listeners and render
		setTileset(tileset, palette);
	}
	
	@Override
	public Dimension getMinimumSize() {
		Dimension min = super.getMinimumSize();
		// Adds 48 pixels beyond the image width and keeps the check box's own height.
		return new Dimension(image.getWidth()+8+32+8, min.height);
	}
	
	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
	}
	
	public Tileset getTileset() {
		return tileset;
	}
	
	public void setTileset(Tileset tileset, Palette palette) {
		if(this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		this.tileset = tileset;
		tileset.addChangeListener(tilesetChangeListener);
		// setPalette also redraws, so the new tileset must be stored before this call.
		setPalette(palette);
	}
	
	public void setPalette(Palette palette) {
		// Remove listener
		if(this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		// Store palette
		this.palette = palette;
		// Update colors
		int i = 0;
		for(int colorXbRG : palette.getColors()) {
			colors[i++] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
		}
		palette.addChangeListener(paletteChangeListener);
		update();
	}
	
	private void update() {
		// Graphics for the image
		Graphics2D g = image.createGraphics();
		// Clear makes every pixel transparent, so nothing from the previous drawing stays.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		// Render every tile in the data
		int vram[] = tileset.getVRAM();
		for(int i=0; i<tileset.getLength(); i+=32) {
			// Byte offset i gives tile i/32, placed at column (i/32)%32 and row (i/32)/32; offset
			// 1056 is tile 33, drawn at x 8, y 8.
			Renderer.renderSpriteCharacter(vram, (tileset.getDestination() + i) / 32,
					(i/32)%32*8, (i/32)/32*8, colors, image);
		}
		repaint();
	}
}
