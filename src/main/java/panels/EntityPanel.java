/*
 * Previews a game entity by running the game's own code over a copy of its memory. update copies
 * ROM bank 0 into a fresh 64K image, writes an entity record and a few control bytes, and runs a
 * Z80 over it for a fixed cycle count. It then reads the sprite table left in that memory and
 * renders each sprite from the tileset's VRAM, using colors built from the palette. setEntityType
 * must run first, as it builds colors and registers the listeners. Tile changes at index 0x100 and
 * above and some palette changes rebuild the preview, and a mouse press notifies action listeners.
 */
package panels;

import changes.ChangeAdapter;

import data.Palette;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;

import mastersystem.Renderer;
import mastersystem.Z80;

public class EntityPanel extends JPanel {

	private BufferedImage entityImage;
	private Color[] colors = new Color[32];
	
	private int[][] rom;
	private int entityType, entityExtraData, entitySpriteDescriptor, entityJankenMatchDecision;
	private int entitySlot;
	private Tileset tileset;
	private Palette palette;
	
	private boolean selected;

	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	//
	
	public EntityPanel(int entityType, int entityExtraData, int entitySlot, int[][] rom, Tileset tileset, Palette palette) {
		setEntityType(entityType, entityExtraData, entitySlot, rom, tileset, palette);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				fireActionPerformed();
			}
		});
	}

	//

	public void setEntityType(int entityType, int entityExtraData, int entitySlot, int[][] rom, Tileset tileset, Palette palette) {
		// handle tileset and palette if they were previously set
		if (this.tileset != null)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null)
			this.palette.removeChangeListener(paletteChangeListener);
		
		this.entityType = entityType;
		this.entityExtraData = entityExtraData;
		this.entitySlot = entitySlot;
		this.tileset = tileset;
		this.palette = palette;
		this.rom = rom;
		
		// generate colors
		int i = 0;
		for (int color : palette.getColors()) {
			// Each color is six bits, two per component with red in the low bits, and each 0 to 3
			// value is scaled to 0 to 255; for example 0x2d gives red 1 -> 85, green 3 -> 255,
			// blue 2 -> 170.
			colors[i++] = new Color((color & 3) * 0xff / 3, ((color >> 2) & 3) * 0xff / 3, ((color >> 4) & 3) * 0xff / 3);
		}

		// add listeners to palette and tileset
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		
		// update
		update();
	}

	public void setEntityJankenMatchDecision(int entityJankenMatchDecision) {
		this.entityJankenMatchDecision = entityJankenMatchDecision;
		update();
	}
	
	public void setEntitySpriteDescriptor(int entitySpriteDescriptor) {
		this.entitySpriteDescriptor = entitySpriteDescriptor;
		update();
	}
	
	//
	
	@Override
	public boolean isValid() {
		// Reports whether the last update produced a sprite image, in place of Swing's layout
		// validity.
		return entityImage != null;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	//
	
	// runs the game code on a copy of the ROM to obtain the entity's sprites
	private void update() {
		int[] ram = new int[0x10000];
		// Every update starts from an untouched copy of the first 0xc000 values of bank 0, so
		// writes from an earlier run never carry over into the next one.
		System.arraycopy(rom[0], 0, ram, 0, 0xc000);
		
		ram[0x296f] = 0xc9; // patch in a RET
		ram[0xc0f8] = 0x01;
		// Entity type 1 is always placed in slot 0, and its extra data sets one of two RAM values
		// depending on whether it is 1 or some other nonzero value.
		if (entityType == 1 /* janken card */) {
			entitySlot = 0;
			if (entityExtraData == 1) {
				ram[0xc051] = 1 << 0;
			} else if (entityExtraData != 0) {
				ram[0xc054] = 9;
			}
		}
		// Slot records are 0x20 apart from 0xc300, so slot 2 sits at 0xc340. Its address is stored
		// low byte first at 0xc0f9 and 0xc0fa, and the sprite descriptor is stored the same way at
		// record offsets 7 and 8.
		int entityAddr = 0xc300 + entitySlot * 0x20;
		ram[0xc0f9] = (entityAddr & 0xff);
		ram[0xc0fa] = (entityAddr >> 8);
		ram[entityAddr + 0] = entityType;
		ram[entityAddr + 3] = entityExtraData;
		ram[entityAddr + 7] = (entitySpriteDescriptor & 0xff);
		ram[entityAddr + 8] = (entitySpriteDescriptor >> 8);
		ram[entityAddr + 0xc] = 0x30;
		ram[entityAddr + 0xe] = 0x30;
		ram[entityAddr + 0x17] = entityJankenMatchDecision;
		ram[0xc706] = 0xd0; // end-of-sprites marker
		
		// The sprite table is read back from ram once the fixed cycle budget has run.
		Z80 z80 = new Z80(ram);
		z80.execute(9876);

		//
		
		int minX = 256, maxX = 0, minY = 256, maxY = 0;
		// Scans sprite entries 6 to 63 and stops at the 0xd0 marker. Y values are stored one less
		// than the screen row, and results of 0xf0 or more wrap to negative: a stored 0xf8 becomes
		// 0xf9, then -7. Each X sits at 0xc780 + 2 * i with the tile number in the next byte, and
		// every sprite counts as 8 by 8.
		for (int i = 6; i < 64; i++) {
			if (ram[0xc700 + i] == 0xd0)
				break;
			int y = ram[0xc700 + i] + 1;
			if (y >= 0xf0)
				y -= 0x100;
			int x = ram[0xc780 | (i << 1)];
			
			if (y < minY)
				minY = y;
			if (y + 8 > maxY)
				maxY = y + 8;
			if (x < minX)
				minX = x;
			if (x + 8 > maxX)
				maxX = x + 8;
		}
		
		entityImage = null;
		// A preview is built only when at least one sprite was found and the box spans at most 48
		// pixels each way. Otherwise the image stays null, nothing is painted and the panel takes
		// a 16 by 16 placeholder size.
		if (maxX > minX && maxY > minY && maxX - minX <= 48 && maxY - minY <= 48) {
			entityImage = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_RGB);

			Dimension maxSize = getMaximumSize();
			// Shown at double size, each side capped by the maximum size.
			int w = entityImage.getWidth()*2, h = entityImage.getHeight()*2;
			if (w > maxSize.width)
				w = maxSize.width;
			if (h > maxSize.height)
				h = maxSize.height;
			
			setPreferredSize(new Dimension(w, h));
			setSize(getPreferredSize());
			
			int[] vram = tileset.getVRAM();
			for (int i = 6; i < 64; i++) {
				if (ram[0xc700 + i] == 0xd0)
					break;
				int y = ram[0xc700 + i] + 1;
				if (y >= 0xf0)
					y -= 0x100;
				int x = ram[0xc780 | (i << 1)];
				
				// Positions are shifted by the box's top-left corner so the leftmost and topmost
				// sprites start at 0.
				Renderer.renderSpriteCharacter(vram, ram[0xc780 | (i << 1) | 1], x - minX, y - minY, colors, entityImage);
			}
		} else {
			setPreferredSize(new Dimension(16, 16));
			setSize(getPreferredSize());
		}

		repaint();
	}

	protected final void fireActionPerformed() {
		// Listeners receive a null event, so they must not read from it.
		for (ActionListener listener : listeners)
			listener.actionPerformed(null);
	}

	public final void addActionListener(ActionListener listener) {
		// A listener already present is not added twice.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (entityImage != null) {
			g.drawImage(entityImage, 0, 0, getWidth(), getHeight(), null);
			if (selected) {
				g.setColor(Color.RED);
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
			}
		}
	}

	// CHANGE LISTENER
	
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int tile) {
			// Tile indices below 0x100 are ignored.
			if (tile >= 0x100)
				update();
		}
	};
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int color) {
			// A negative value reports a whole palette n as -n - 1, so -2 means palette 1. Palette
			// 0 is ignored; any other palette rebuilds colors 16 to 31. A single color index of 16
			// or lower is ignored.
			if (color < 0) {
				int palette = -color - 1;
				if (palette < 1)
					return;
				for (int c = 16; c < 32; c++) {
					int rgb = EntityPanel.this.palette.getColors()[c];
					colors[c] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
				}
				update();
			} else {
				if (color <= 16)
					return;
				int rgb = EntityPanel.this.palette.getColors()[color];
				colors[color] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
				update();
			}
		}
	};
}
