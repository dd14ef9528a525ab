/*
 * Builds a scrollable list of entity previews by running the game's own code in a Z80 emulator
 * over a patched copy of the ROM, then drawing the hardware sprites it leaves in memory with the
 * current palette and sprite VRAM. setTileset stores the ROM, tileset, palette and tileset list,
 * converts the palette into the shared colors array and registers two listeners. Those listeners,
 * setZoomed and setTileset all lead to update, which rebuilds every entry from scratch. Each entry
 * is an Entity holding a prebuilt panel that the cell renderer returns directly.
 */
package widgets;

import changes.ChangeAdapter;

import data.Palette;
import data.SpriteTileset;
import data.Tileset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;

import mastersystem.Renderer;
import mastersystem.Z80;

/**
 * Shows a list of the entity types, each rendered by running the game's code.
 */
public class EntityList extends JScrollPane {
	/**
	 * One list entry: the slot and extra value that produced a picture for an entity type, plus a
	 * panel built once around that picture.
	 */
	private final class Entity {
		private final int slot;
		private final int type;
		private final int extra;
		private final JComponent component;

		private Entity(int slot, int type, int extra, BufferedImage image) {
			this.slot = slot;
			this.type = type;
			this.extra = extra;
			this.component = new JPanel();
			// The zoom flag is read only here, so a zoom change takes effect only through the
			// rebuild in update.
			final JLabel label = new JLabel(new ImageIcon(zoomed ? image.getScaledInstance(image.getWidth() * 2, image.getHeight() * 2, 0) : image));
			component.add(label);
		}

		public JComponent getComponent() {
			return component;
		}

		@Override
		public String toString() {
			// Slot, type and extra in hex, e.g. slot 6, type 0x1A, extra 0 give "6,1A,0".
			return String.format("%X,%X,%X", slot, type, extra);
		}
	}

	private final JList<Entity> list = new JList<>();
	private Color[] colors = new Color[32];
	private int[][] rom;
	private SpriteTileset tileset;
	private Palette palette;
	private Tileset[] spriteTilesets;
	private boolean zoomed;
	
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			// Only changes at index 256 or above trigger a rebuild.
			if (index >= 256)
				update();
		};
	};
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int index) {
			// A negative index names a whole sub-palette: -1 is sub-palette 0 and -2 is
			// sub-palette 1. Only sub-palette 1 or higher reloads entries 16 to 31 and rebuilds.
			if (index < 0) {
				final int subPalette = -index - 1;
				if (subPalette >= 1) {
					for (int i = 16; i < 32; i++) {
						final int color = palette.getColors()[i];
						// Each channel is a 2-bit field scaled to 0..255, e.g. 0x06 gives red
						// 2*255/3=170, green 85, blue 0.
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

	public EntityList(int[][] rom, SpriteTileset tileset, Palette palette, Tileset[] spriteTilesets) {
		setViewportView(list);
		list.setCellRenderer(new ListCellRenderer<Entity>() {
			@Override
			public Component getListCellRendererComponent(JList<? extends Entity> list, Entity entity, int index, boolean isSelected, boolean cellHasFocus) {
				if (isSelected) {
					// The entity's own panel is the cell, so its background is reset on every
					// render to show selection.
					entity.getComponent().setBackground(list.getSelectionBackground());
				} else {
					entity.getComponent().setBackground(list.getBackground());
				}
				return entity.getComponent();
			}
		});
		list.setDragEnabled(true);
		list.setFocusable(false);
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setFocusable(false);
		setTileset(rom, tileset, palette, spriteTilesets);
	}

	public void setTileset(int[][] rom, SpriteTileset tileset, Palette palette, Tileset[] spriteTilesets) {
		// Listeners are removed from the old tileset and palette before the fields are replaced,
		// so later edits to those objects no longer trigger rebuilds.
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		this.tileset = tileset;
		this.palette = palette;
		this.spriteTilesets = spriteTilesets;
		this.rom = rom;
		int i = 0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color & 0x03) * 255 / 3, ((color & 0x0C) >> 2) * 255 / 3, ((color & 0x30) >> 4) * 255 / 3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		update();
	}

	public void setZoomed(boolean zoomed) {
		if (zoomed != this.zoomed) {
			this.zoomed = zoomed;
			update();
		}
	}

	private void update() {
		// Sprite tilesets ordered by destination address; tilesets with equal destinations compare
		// as duplicates, so the TreeSet keeps only one of them.
		TreeSet<Tileset> sorted = new TreeSet<>(new Comparator<Tileset>() {
			@Override
			public int compare(Tileset a, Tileset b) {
					return a.getDestination() - b.getDestination();
				}
		});
		for (Tileset tileset : spriteTilesets) {
			if (this.tileset.isSubTileset(tileset)) {
				sorted.add(tileset);
			}
		}
		Vector<Entity> components = new Vector<>();
		// Emulate the game's object code on a patched copy of the ROM to get each entity's sprites
		int[] RAM = new int[65536];
		// One 64 KB RAM serves every type and slot, so only the bytes written below are reset
		// between runs.
		Z80 cpu = new Z80(RAM);
		System.arraycopy(rom[0], 0, RAM, 0, 0xC000);
		RAM[0x296F] = 0xC9;
		RAM[0xC0F8] = 1;
		// Types 0x10 to 0x63 are tried. For each type, slot 6 is tried before slot 5, and the
		// search stops at the first slot that yields an entry.
		for (int i = 0x10; i <= 0x63; i++) {
			boolean entityWasSet = false;
			for (int entitySlot = 6; !entityWasSet && entitySlot >= 5; entitySlot--) {
				int lastObjectAddress = 0;
				for (int j = 0; j <= 1; j++) {
					// Records are 32 bytes from 0xC300, so slot 6 is at 0xC3C0 and slot 5 at
					// 0xC3A0; the address is stored low byte first at 0xC0F9.
					int offset = 0xC300 + entitySlot * 32;
					RAM[0xC0F9] = offset & 0xFF;
					RAM[0xC0FA] = offset >> 8;
					// Clearing the whole record keeps fields from the previous run from leaking
					// into this one.
					Arrays.fill(RAM, offset, offset + 32, 0);
					RAM[offset] = i;
					RAM[offset + 3] = j;
					RAM[offset + 9] = 1;
					RAM[offset + 12] = 0x30;
					RAM[offset + 14] = 0x30;
					// 0xD0 at 0xC706 ends the sprite list at entry 6, so only sprites the emulated
					// code writes after that point are read below.
					RAM[0xC706] = 0xD0;
					RAM[0x7CBB] = 0x36;
					RAM[0x7CBC] = 0x80;
					RAM[0x7CBD] = 0xC9;
					// There are three runs: 0x04CE is patched after the first, and record byte 9
					// is cleared after the second, so each run starts from different memory.
					cpu.execute(9876);
					RAM[0x04CE] = 0xC9;
					cpu.execute(9876);
					RAM[offset + 9] = 0;
					cpu.execute(9876);
					// A zero byte 1 after the runs means the type produced nothing in this slot.
					if (RAM[offset + 1] != 0) {
						int objectAddress = (RAM[offset + 8] << 8) | RAM[offset + 7];
						// If j = 1 gives the same object address as j = 0, the duplicate is
						// skipped.
						if (objectAddress != 	lastObjectAddress) {
							lastObjectAddress = objectAddress;
							int minY = 256, maxY = 0;
							int minX = 256, maxX = 0;
							// Bounding box over entries from 6 up to the first 0xD0 Y byte. Y
							// bytes sit at 0xC700, and X and tile pairs sit at 0xC780 plus twice
							// the entry.
							for (int hardwareSprite = 6; hardwareSprite < 64 && RAM[0xC700 + hardwareSprite] != 0xD0; hardwareSprite++) {
								int y = RAM[0xC700 + hardwareSprite] + 1;
								// Y is stored one below the drawn row, and values from 0xF0 wrap
								// negative, e.g. 0xF7 gives 0xF8, then -8.
								if (y >= 0xF0)
									y -= 0x100;
								int x = RAM[0xC780 | (hardwareSprite << 1)];
								if (y < minY)
									minY = y;
								if (y + 8 > maxY)
									maxY = y + 8;
								if (x < minX)
									minX = x;
								if (x + 8 > maxX)
									maxX = x + 8;
							}
							// Boxes that are empty, or wider or taller than 48 pixels, are
							// dropped.
							if (maxX > minX && maxY > minY && maxX - minX <= 48 && maxY - minY <= 48) {
								boolean entityEmpty = true;
								boolean fits = true;
								BufferedImage image = new BufferedImage(maxX - minX, maxY - minY, BufferedImage.TYPE_INT_ARGB);
								int[] VRAM = this.tileset.getVRAM();
								Tileset selectedTileset = null;
								for (int hardwareSprite = 6; fits && hardwareSprite < 64 && RAM[0xC700 + hardwareSprite] != 0xD0; hardwareSprite++) {
									int y = RAM[0xC700 + hardwareSprite] + 1;
									if (y >= 0xF0)
										y -= 0x100;
									int x = RAM[0xC780 | (hardwareSprite << 1)];
									int tile = RAM[0xC780 | (hardwareSprite << 1) | 1];
									if (selectedTileset == null) {
										for (Tileset possibleTileset : sorted) {
											// A tile's address is 0x2000 plus 32 bytes per tile,
											// e.g. tile 0x10 is at 0x2200. The last tileset whose
											// destination is at or below that address is chosen,
											// from the first sprite that finds one.
											if ((0x2000 | (tile << 5)) >= possibleTileset.getDestination()) {
												selectedTileset = possibleTileset;
											} else {
												break;
											}
										}
									}
									if (selectedTileset != null) {
										// The entry is rejected if the box holds fewer 8-pixel
										// cells than a quarter of the tileset's tiles, or if any
										// tile lies past the tileset's end.
										if (((maxY - minY) / 8 * (maxX - minX) / 8) < (selectedTileset.getLength() / 32 / 4))
											fits = false; 
										if ((0x2000 | (tile << 5)) >= selectedTileset.getDestination() + selectedTileset.getLength())
											fits = false; 
									}
									if (Renderer.renderSpriteCharacter(VRAM, tile, x - minX, y - minY, colors, image)) {
										entityEmpty = false;
									}
								}
								if (fits) {
									// An empty picture larger than 8 by 8 is skipped. A smaller
									// one becomes a 16 by 14 placeholder with a grey box and the
									// type number in red hex.
									if (entityEmpty) {
										if (maxX - minX > 8 || maxY - minY > 8)
											continue;
										image = new BufferedImage(0x10 + minX - minX, 0x0E + minY - minY, BufferedImage.TYPE_INT_ARGB);
										Graphics2D g2d = image.createGraphics();
										g2d.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
										g2d.fillRect(0, 0, 0x10, 0x0C);
										 g2d.setColor(Color.RED);
										g2d.drawString(String.format("%02X", i), 0, 10);
										g2d.dispose();
									} else {
										// A drawn picture no bigger than one 8 by 8 sprite is
										// skipped.
										if (maxX - minX <= 8 && maxY - minY <= 8)
											continue;
									}
									components.add(new Entity(entitySlot, i, j, image));
									// Ends the slot loop, so slot 5 is not tried for this type; j
									// = 1 still runs in this slot.
									entityWasSet = true;
								}
							}
						}
					}
				}
			}
		}
		list.setListData(components);
	}
	
	@Override
	public void setBackground(Color bg) {
		// The list field is null if this runs before field initializers, as from the superclass
		// constructor; in that case the scroll pane's own background is set.
		if (list != null) {
			list.setBackground(bg);
		} else {
			super.setBackground(bg);
		}
	};
}
