package mastersystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class Renderer {
	private static final int[] MIRRORED_BITS;
	private static final int[] STRETCHED_BITPLANE;

	// Fill in tables
	static {
		MIRRORED_BITS = new int[256];
		// j counts how many bits remain unshifted, so short values are pushed up to a full byte:
		// 0x01 becomes 0x80, 0x03 becomes 0xC0.
		for(int i = 0, j = 8; i < MIRRORED_BITS.length; i++, j = 8) {
			int tmp = i;
			while(tmp > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= tmp & 1;
				tmp >>= 1;
				--j;
			}
			MIRRORED_BITS[i] <<= j;
		}
		STRETCHED_BITPLANE = new int[256];
		for(int i = 0; i < STRETCHED_BITPLANE.length; i++) {
			for(int j = 0; j < 8; j++) {
				if((i & (1 << j)) != 0) {
					// Bit j moves to bit 4*j, so each source bit gets its own 4-bit pixel slot:
					// 0x03 becomes 0x11.
					STRETCHED_BITPLANE[i] |= 1 << (j << 2);
				}
			}
		}
	}

	private Renderer() {}

	public static void renderMetaTile(int[] vram, int[] vramSAT, int x, int y, boolean markupTiles, Color[] colors, BufferedImage image) {
		// Tiles whose origin lies off the image are skipped whole.
		if(x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
			return;
		for(int i = 0; i < 4; i++) {
			// Draw the four component characters, two per line
			renderCharacter(vram,
					(vramSAT[i * 2 + 1] << 8) | vramSAT[i * 2],
					x + (i % 2) * 8 , y + (i / 2) * 8,
					colors, image);
			if(markupTiles) {
				// Overlay a marker for the upper attribute bits of the character
				Graphics2D g2d = image.createGraphics();
				// The top three bits of the high byte choose the marker drawn over the character.
				switch(vramSAT[i * 2 + 1] >> 5) {
				case 1:
					g2d.setColor(Color.CYAN);
					g2d.drawString("~", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
					break;
				case 2:
					g2d.setColor(Color.YELLOW);
					g2d.drawString("$", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
					break;
				case 3:
					if(vramSAT[i * 2] < 0x70) {
						if(vramSAT[i * 2] == 0x3F) {
							g2d.setColor(Color.GREEN);
							g2d.drawString("#", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
							break;
						}
						g2d.setColor(Color.RED);
						g2d.drawString("X", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
						break;
					} else if(x + (i % 2) * 8 >= 24) {
						g2d.setColor(Color.YELLOW);
						g2d.drawString("S", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
						break;
					}
					break;
				case 4:
					g2d.setColor(Color.RED);
					g2d.drawRect(x + (i % 2) * 8, y + (i / 2) * 8, 7, 7);
					break;
				case 5:
					if(vramSAT[i * 2] == 0x3F) {
						g2d.setColor(Color.GREEN);
						g2d.drawString("#", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
						break;
					}
					g2d.setColor(Color.GREEN);
					g2d.drawString("T", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
					break;
				case 6:
					g2d.setColor(Color.GRAY);
					g2d.drawString("*", x + (i % 2) * 8 + 2, y + (i / 2) * 8 + 8 + 2);
					break;
				case 7:
					g2d.setColor(Color.MAGENTA);
					g2d.drawString("?", x + (i % 2) * 8, y + (i / 2) * 8 + 8);
					break;
				default:
					break;
				}
				g2d.dispose();
			}
		}
	}

	/**
	 * Render a character to an image
	 * @param vram
	 * @param pointer
	 * @param x
	 * @param y
	 * @param palette
	 * @param image
	 */
	public static void renderCharacter(int[] vram, int pointer, int x, int y, Color[] palette, BufferedImage image) {
		// Process graphic mode
		for(int line = 0; line < 8; line++) {
			// Eight bytes per character with the line in the low three bits; bit 14 becomes a
			// palette offset of 16.
			int address = (pointer & 0xFFF) << 3;
			address |= line;
			int paletteAddress = (address & 0x4000) >> 10;

			// Get interleaved bitplanes
			int pos = (address & 0xFFF) << 2;
			// Check for vertical flip
			if((address & 0x2000) != 0)
				pos ^= 0x1C;
			int bitplane0 = vram[pos];
			int bitplane1 = vram[pos | 1];
			int bitplane2 = vram[pos | 2];
			int bitplane3 = vram[pos | 3];

			// An all-zero line is filled in one step with the first colour of the selected
			// palette.
			if(bitplane0 == 0 && bitplane1 == 0 && bitplane2 == 0 && bitplane3 == 0) {
				Graphics2D g2d = image.createGraphics();
				g2d.setColor(palette[paletteAddress]);
				g2d.fillRect(x, y + line, 8, 1);
				g2d.dispose();
				continue;
			}

			// Check for horizontal flip
			if((address & 0x1000) == 0) {
				bitplane0 = MIRRORED_BITS[bitplane0];
				bitplane1 = MIRRORED_BITS[bitplane1];
				bitplane2 = MIRRORED_BITS[bitplane2];
				bitplane3 = MIRRORED_BITS[bitplane3];
			}

			// Stretch out the bitplanes to an integer representing 8 indices (4 bits apart)
			int plane = 0;
			// Plane 3 gives the top bit of each 4-bit colour index and plane 0 the lowest.
			plane |=   STRETCHED_BITPLANE[bitplane3] << 3;
			plane |=   STRETCHED_BITPLANE[bitplane2] << 2;
			plane |=   STRETCHED_BITPLANE[bitplane1] << 1;
			plane |=   STRETCHED_BITPLANE[bitplane0];

			// Print the pixels to the image
			for(int column = 0; column < 8; column++) {
				int index = plane & 0x0F;
				plane >>= 4;
				image.setRGB(x + column, y + line, palette[paletteAddress | index].getRGB());
			}
		}
	}

	/**
	 * Render a sprite character to the image
	 * @param vram
	 * @param pointer
	 * @param x
	 * @param y
	 * @param palette
	 * @param image
	 * @return true if sprite was rendered to the image
	 */
	public static boolean renderSpriteCharacter(int[] vram, int pointer, int x, int y, Color[] palette, BufferedImage image) {
		boolean wroteToImage = false;
		// Process graphic mode
		for(int line = 0; line < 8 && y +line < image.getHeight(); line++) {
			// Sprites use the second (0x2000) bank of VRAM
			int pos = 0x2000 | (pointer << 5) | (line << 2);
			// Mirror the bitplanes so the leftmost pixel comes out first
			int bitplane0 = MIRRORED_BITS[vram[pos]];
			int bitplane1 = MIRRORED_BITS[vram[pos | 1]];
			int bitplane2 = MIRRORED_BITS[vram[pos | 2]];
			int bitplane3 = MIRRORED_BITS[vram[pos | 3]];

			// Skip fully transparent lines
			if(bitplane0 == 0 && bitplane1 == 0 && bitplane2 == 0 && bitplane3 == 0)
				continue;

			// Stretch out the bitplanes to an integer representing 8 indices (4 bits apart)
			int plane = 0;
			plane |=   STRETCHED_BITPLANE[bitplane3] << 3;
			plane |=   STRETCHED_BITPLANE[bitplane2] << 2;
			plane |=   STRETCHED_BITPLANE[bitplane1] << 1;
			plane |=   STRETCHED_BITPLANE[bitplane0];

			// Print the pixels to the image
			for(int column = 0; column < 8 && x + column < image.getWidth(); column++) {
				int index = plane & 0x0F;
				plane >>= 4;
				// Index 0 is transparent for sprites; sprites use the second half of the palette
				// (0x10 onwards).
				if(index != 0) {
					image.setRGB(x + column, y + line, palette[0x10 | index].getRGB());
					wroteToImage = true;
				}
			}
		}

		return wroteToImage;
	}
}
