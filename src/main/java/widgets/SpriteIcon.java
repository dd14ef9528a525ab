/*
 * Icon showing the sprite at the container's last index. update takes that index's VRAM and sprite
 * attribute table, crops to the sprites' bounding box and draws each hardware sprite. setSprite
 * must run first; it moves the palette, sprite and tileset listeners to the new objects. Sprite or
 * tileset changes at any index redraw, while palette changes redraw only for sprite colours.
 */
package widgets;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import mastersystem.Renderer;

/**
 * ImageIcon that shows a sprite.
 *
 */
public class SpriteIcon extends ImageIcon {
	/**
	 * Java colours for 32 palette entries, each channel scaled from a 2-bit field, e.g. 0x3F gives
	 * white.
	 */
	private Color[] colors = new Color[32];
	private SpriteContainer sprite;
	private Palette palette;
	private Tileset tileset;
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			// Sub-palette 1 or higher (index -2 or lower) reloads entries 16 to 31; a single entry
			// redraws only above 16.
			if (index < 0) {
				final int subPalette = -index - 1;
				if (subPalette >= 1) {
					for (int i = 16; i < 32; i++) {
						final int color = palette.getColors()[i];
						colors[i] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
					}
					update();
				}
			} else if (index > 16) {
				final int color = palette.getColors()[index];
				colors[index] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
				update();
			}
		};
	};

	private final ChangeListener spriteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			update();
		};
	};

	private final ChangeListener tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			update();
		};
	};

	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.sprite != null) {
			this.sprite.removeChangeListener(spriteChangeListener);
		}
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
		int i = 0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
		}
		palette.addChangeListener(paletteChangeListener);
		sprite.addChangeListener(spriteChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		update();
	}

	private void update() {
		int minY = 256, maxY = 0, minX = 256, maxX = 0;
		// Both tables come from index getSpriteCount() - 1, which is -1 for a container with no
		// sprites.
		int[] VRAM = sprite.getVRAM(sprite.getSpriteCount() - 1, tileset);
		int[] SAT = sprite.getSAT(sprite.getSpriteCount() - 1);
		// Y bytes sit at 0 to 63, and X and tile pairs at 0x80 plus twice the entry; a Y of 0xD0
		// ends the list. Y is one below the drawn row and wraps negative from 0xF0, e.g. 0xFF
		// draws at row 0.
		for (int hardwareSprite = 0; hardwareSprite < 64 && SAT[hardwareSprite] != 0xD0; hardwareSprite++) {
			int y = SAT[hardwareSprite] + 1;
			if (y >= 0xF0)
				y -= 0x100;
			int x = SAT[0x80 | (hardwareSprite << 1)];
			if (y < minY)
				minY = y;
			if (y + 8 > maxY)
				maxY = y + 8;
			if (x < minX)
				minX = x;
			if (x + 8 > maxX)
				maxX = x + 8;
		}
		// The image is cropped to the sprites' bounding box; an empty table gives an empty 1 by 1
		// image.
		BufferedImage image = new BufferedImage(Math.max(1, maxX - minX), Math.max(1, maxY - minY), BufferedImage.TYPE_INT_ARGB);
		for (int hardwareSprite = 0; hardwareSprite < 64 && SAT[hardwareSprite] != 0xD0; hardwareSprite++) {
			int y = SAT[hardwareSprite] + 1;
			if (y >= 0xF0)
				y -= 0x100;
			int x = SAT[0x80 | (hardwareSprite << 1)];
			// Positions are shifted by the box's top-left corner, so the leftmost column and top
			// row land at 0.
			Renderer.renderSpriteCharacter(VRAM, SAT[0x80 | (hardwareSprite << 1) | 1], x - minX, y - minY, colors, image);
		}
		setImage(image);
	}
}
