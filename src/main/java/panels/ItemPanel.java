/*
 * Draws a shop item as a 3 by 3 grid of 8-pixel characters taken from the shop's item name table,
 * using the vram passed to setItem and colors built from the palette. The result is painted
 * stretched inside the panel's border. setItem swaps the shop, tileset and palette listeners and
 * then redraws. Any shop change, any palette change and any tile change below index 0x100 redraws
 * it again.
 */
package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import mastersystem.Renderer;

public class ItemPanel extends JPanel {

	/**
	 * Three characters of 8 pixels each way.
	 */
	private BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
	private Color[] colors = new Color[32];

	private int[] vram;
	private Shop shop;
	private Shop.ItemHandle item;
	private Tileset tileset;
	private Palette palette;

	//

	public ItemPanel(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
		setItem(vram, shop, item, tileset, palette);
	}

	//

	public void setItem(int[] vram, Shop shop, Shop.ItemHandle item, Tileset tileset, Palette palette) {
		// handle shop, tileset and palette if they were previously set
		if (this.shop != null)
			this.shop.removeChangeListener(shopChangeListener);
		if (this.tileset != null)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null)
			this.palette.removeChangeListener(paletteChangeListener);

		this.shop = shop;
		this.item = item;
		this.tileset = tileset;
		this.palette = palette;
		this.vram = vram;
		
		// generate colors
		int i = 0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color & 3) * 0xff / 3, ((color >> 2) & 3) * 0xff / 3, ((color >> 4) & 3) * 0xff / 3);
		}

		// Shown at double size, 48 by 48.
		setPreferredSize(new Dimension(image.getWidth()*2, image.getHeight()*2));
		setSize(getPreferredSize());

		// add listeners to shop, palette and tileset
		shop.addChangeListener(shopChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);

		// update
		update();
	}

	//
	
	private void update() {
		int[] name = shop.getItemNameTable(item);

		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++) {
				// Each row of the table holds six values, two per character with the low byte
				// first: y = 1, x = 2 gives i = 10, combining name[11] << 8 with name[10]. Since i
				// is even, i | 1 is i + 1.
				int i = y * 6 + x * 2;
				Renderer.renderCharacter(vram, (name[i | 1] << 8) | name[i], x * 8, y * 8, colors, image);
			}
		}
	
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Draws inside the border insets, then undoes the translation so the border painting that
		// follows is unaffected.
		Insets insets = getInsets();
		
		g.translate(insets.left, insets.top);
		
		g.drawImage(image, 0, 0, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom, null);

		g.translate(-insets.left, -insets.top);
	}

	// CHANGE LISTENER
	
	private final ChangeListener shopChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int value) {
			update();
		}
	};

	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int tile) {
			// Only tile indices below 0x100 redraw this panel.
			if (tile < 0x100)
				update();
		}
	};
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int color) {
			// A negative value reports a whole palette n as -n - 1: palette 0 rebuilds colors 0 to
			// 15, palette 1 rebuilds 16 to 31 and palette 2 rebuilds all 32; a non-negative value
			// rebuilds just that color.
			if (color < 0) {
				int palette = -color - 1;
				int start = palette * 16;
				int end = start + 16;
				if (palette == 2) {
					start = 0;
					end = 32;
				}
				for (int c = start; c < end; c++) {
					int rgb = ItemPanel.this.palette.getColors()[c];
					colors[c] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
				}
			} else {
				int rgb = ItemPanel.this.palette.getColors()[color];
				colors[color] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
			}
			update();
		}
	};
}
