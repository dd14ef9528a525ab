/*
 * Icon showing a 16 by 16 metatile made of four 8 by 8 background characters, drawn from the
 * tileset's VRAM with colours converted from the palette. setMetaTile must run before any
 * rendering. It moves the listeners to the new tileset and palette, so their edits redraw the
 * shared image in place.
 */
package widgets;

import changes.ChangeAdapter;

import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import mastersystem.Renderer;

/**
 * ImageIcon that shows a metatile.
 *
 */
public class MetaTileIcon extends ImageIcon {
	private BufferedImage metaTileImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
	private Color[] colors = new Color[32];
	private Tileset tileset;
	private int[] metaTile;
	private Palette palette;

	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			// Only indexes below 256 cause a redraw.
			if (index < 256)
				update();
		};
	};
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			if (index < 0) {
				final int subPalette = -index - 1;
				// Index -n names sub-palette n-1, which covers 16 entries, e.g. -2 reloads entries
				// 16 to 31; sub-palette 2 reloads all 32.
				int from = 16 * subPalette, to = from + 16;
				if (subPalette == 2) {
					from = 0;
					to = 32;
				}
				for (int i = from; i < to; i++) {
					final int color = palette.getColors()[i];
					colors[i] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				}
			} else {
				final int color = palette.getColors()[index];
				colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
			}
			update();
		};
	};

	public void setMetaTile(int[] metaTile, Tileset tileset, Palette palette) {
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tileset = tileset;
		this.metaTile = metaTile;
		this.palette = palette;
		int i = 0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		update();
	}

	private void update() {
		int[] VRAM = tileset.getVRAM();
		// metaTile holds four character words, low byte first; i = 0..3 places them at (0,0),
		// (8,0), (0,8) and (8,8).
		for (int i = 0; i < 4; i++)
			Renderer.renderCharacter(VRAM, metaTile[i * 2] | (metaTile[i * 2 + 1] << 8), i%2 * 8, i / 2 * 8,
					colors, metaTileImage);
		// The same image object is redrawn and set again each time.
		setImage(metaTileImage);
	}
}
