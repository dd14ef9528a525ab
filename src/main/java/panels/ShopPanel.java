/*
 * Renders a shop screen of 32 by 24 cells, each 8×8 pixels, from the VRAM that Shop builds for the
 * current shop handle, and outlines one of three item slots. A colour cache holds the palette. The
 * panel listens for changes in the tileset, palette, name table, shop and item tiles, and these
 * listeners call update, which re-renders the whole screen. The mouse and
 * selectNextItem/selectPrevItem move the selected slot, and nextItem/prevItem pass that slot to
 * Shop.
 */
package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.Shop;
import data.Tiles;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import mastersystem.Renderer;

public class ShopPanel extends JPanel {
	
	private BufferedImage shopImage = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	private Color[] colors = new Color[32];
	private Tileset tileset;
	private Shop shop;
	private Palette palette;
	private Tiles itemTiles;
	private NameTable nameTable;
	private Shop.ShopHandle shopHandle;
	private int[] vram;
	
	/**
	 * Slot 0–2 of the outlined item; it is not reset when the shop changes.
	 */
	private int selectedItem = 0;
	
	public ShopPanel(Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles tiles) {
		setPreferredSize(new Dimension(shopImage.getWidth(), shopImage.getHeight()));
		setShop(shop, tileset, palette, nameTable, tiles);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Item positions are in 8-pixel cells. The first slot whose 24×24-pixel box holds
				// the click is selected; a click outside all three keeps the current selection.
				for (int i = 0; i < 3; i++) {
					int x = ShopPanel.this.shop.getItemX(shopHandle, i)*8;
					int y = ShopPanel.this.shop.getItemY(shopHandle, i)*8;
					if (e.getX() >= x && e.getX() < x + 3*8 &&
						e.getY() >= y && e.getY() < y + 3*8) {
						selectedItem = i;
						break;
					}
				}
				repaint();
			}
		});
	}
	
	public void setShop(int index) {
		// The index chooses from Shop's list of handles; update then rebuilds the screen from that
		// handle's VRAM.
		shopHandle = shop.getShopHandles().get(index);
		update();
	}
	
	public void setShop(Shop shop, Tileset tileset, Palette palette, NameTable nameTable, Tiles tiles) {
		// Listeners come off the old models before the fields are replaced, so the old models no
		// longer trigger re-renders. All five new models must be non-null.
		if (this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		if (this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if (this.nameTable != null) {
			this.nameTable.removeChangeListener(nameTableChangeListener);
		}
		if (this.shop != null) {
			this.shop.removeChangeListener(shopChangeListener);
		}
		if (this.itemTiles != null) {
			this.itemTiles.removeChangeListener(tilesChangeListener);
		}
		
		this.tileset = tileset;
		this.shop = shop;
		this.palette = palette;
		this.nameTable = nameTable;
		this.itemTiles = tiles;
		int group = 0;
		for (int rgb : palette.getColors()) {
			colors[group++] = new Color((rgb & 0x03)*255/3, (((rgb & 0x0C)>>2)*255)/3, (((rgb & 0x30)>>4)*255)/3);
		}
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		nameTable.addChangeListener(nameTableChangeListener);
		shop.addChangeListener(shopChangeListener);
		itemTiles.addChangeListener(tilesChangeListener);
		
		// Always starts at the first shop handle.
		setShop(0);
	}
	
	public void selectNextItem() {
		if (selectedItem < 2) {
			selectedItem++;
			repaint();
		}
	}
	
	public void selectPrevItem() {
		if (selectedItem > 0) {
			selectedItem--;
			repaint();
		}
	}
	
	public void nextItem() {
		shop.nextItem(shopHandle, selectedItem);
	}
	
	public void prevItem() {
		shop.prevItem(shopHandle, selectedItem);
	}
	
	/**
	 * The array from the last update, as Shop returned it.
	 */
	public int[] getVRAM() {
		return vram;
	}
	
	private void update() {
		vram = shop.getVRAM(shopHandle);
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				// Name-table entries are two bytes, low byte first, 64 bytes per row from 0x3800.
				// Cell (5, 2) reads 0x3800 + 128 + 10 = 0x388A. The OR acts as addition because
				// x<<1 stays below 64.
				int index = 0x3800 + ((y << 6)|(x << 1));
				int data = vram[index] | (vram[index + 1] << 8);
				Renderer.renderCharacter(vram, data, x*8, y*8, colors, shopImage);
			}
		}
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics gr) {
		super.paintComponent(gr);
		gr.drawImage(shopImage, 0, 0, shopImage.getWidth(), shopImage.getHeight(), null);
		if (selectedItem >= 0) {
			gr.setColor(Color.WHITE);
			gr.drawRect(shop.getItemX(shopHandle, selectedItem)*8, shop.getItemY(shopHandle, selectedItem)*8, 3*8, 3*8);
		}
	}
	
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int location) {
			// Only locations below 256 re-render the screen.
			if (location < 256) {
				update();
			}
		}
	};
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int location) {
			// Negative locations name groups: -1, -2 and -3 refresh entries 0–15, 16–31 and all
			// 32. A non-negative location refreshes one entry.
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
			update();
		}
	};
	
	private final ChangeListener nameTableChangeListener = new ChangeAdapter() {
		public void changeOccurred(int location) {
			update();
		}
	};
	
	private final ChangeListener shopChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int location) {
			// The change location becomes the selected slot, so a changed item is outlined.
			selectedItem = location;
			update();
		}
	};
	
	private final ChangeListener tilesChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int location) {
			update();
		}
	};

}
