/*
 * Shows every meta tile of a meta tileset as a 16-column grid of 16-pixel cells and lets the user
 * pick one with the mouse. The picture is kept in a 256x256 image that change listeners on the
 * tileset, palette, meta tileset and level redraw whole or in part. Selection changes go out to
 * registered ActionListeners. The editing methods pass the selected meta tile and sub-tile to the
 * MetaTileset, which reports back through its listener. A meta tileset, tileset and palette must
 * be installed, through either constructor, before any edit or paint.
 */
package panels;

import changes.ChangeAdapter;

import data.Level;
import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

@SuppressWarnings("serial")
public class MetaTilesetPanel extends JPanel {
	
	/**
	 * Cache of all rendered meta tiles: 256 pixels across is 16 cells of 16 pixels, so meta tile i
	 * sits at column i % 16 and row i / 16.
	 */
	private BufferedImage metaTiles = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
	/**
	 * Palette entries converted to RGB: 2 bits per channel in the order red, green, blue, each
	 * scaled by 255/3, so levels 0..3 become 0, 85, 170, 255.
	 */
	private Color[] colors = new Color[32];
	
	private MetaTileset metaTileset;
	private MetaTileset[] metaTilesets;
	private Tileset tileset;
	private Palette palette;
	private Level level;
	
	private int selectedMetaTile;
	/**
	 * -1 means the whole meta tile is selected; 0..3 picks one 8x8 quarter.
	 */
	private int selectedSubTile = -1;
	
	private boolean selectUnusableEnabled, zoomed, showTileAttributes, editRequested;
	
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	
	/**
	 * Any tileset change below address 256 redraws the whole grid; higher addresses are ignored.
	 */
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			if (addr < 256) update();
		}
	};
	
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			// A negative address names a palette block: -1 is entries 0..15, -2 is 16..31, and -3
			// (index 2) widens the range to all 32. A non-negative address is one entry.
			if (addr < 0) {
				int index = -addr - 1;
				int start = index*16, end = start + 16;
				if (index == 2) {
					start = 0;
					end = 32;
				}
				for (int i = start; i < end; ++i) {
					int c = palette.getColors()[i];
					colors[i] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
				}
			} else {
				int c = palette.getColors()[addr];
				colors[addr] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
			}
			update();
		}
	};
	
	private final ChangeAdapter metaTileChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			// Redraws only the changed meta tile in its cell, e.g. meta tile 37 goes to x = 5*16 =
			// 80, y = 2*16 = 32.
			Renderer.renderMetaTile(tileset.getVRAM(), metaTileset.getMetaTile(addr), (addr % 16)*16, (addr / 16)*16, showTileAttributes, colors, metaTiles);
			repaint();
		}
	};
	
	private final ChangeAdapter levelChangeListener = new ChangeAdapter() {
		public void changeOccurred(int addr) {
			// On -1, setLevel is rerun with the same objects so the meta tileset matching the
			// level's pointer is picked again.
			if (addr == -1) setLevel(level, metaTilesets, tileset, palette);
		}
	};
	
	public MetaTilesetPanel(Level level, MetaTileset[] metaTilesets, Tileset tileset, Palette palette) {
		setPreferredSize(new Dimension(metaTiles.getWidth()+4, metaTiles.getHeight()+4));
		setLevel(level, metaTilesets, tileset, palette);
		addMouseListener(mouseAdapter);
	}
	
	public MetaTilesetPanel(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		setPreferredSize(new Dimension(metaTiles.getWidth()+4, metaTiles.getHeight()+4));
		setTileset(metaTileset, tileset, palette);
		addMouseListener(mouseAdapter);
	}
	
	/**
	 * The level listener is moved off the old level first so it is never registered twice. If no
	 * meta tileset's address matches the level's pointer, the current one stays. If several match,
	 * the last match wins.
	 */
	public void setLevel(Level level, MetaTileset[] metaTilesets, Tileset tileset, Palette palette) {
		if (this.level != null) this.level.removeChangeListener(levelChangeListener);
		this.level = level;
		this.metaTilesets = metaTilesets;
		for (int i = 0; i < metaTilesets.length; ++i) {
			if (metaTilesets[i].getAddress() == level.getMetaTilesetPointer()) setTileset(metaTilesets[i], tileset, palette);
		}
		level.addChangeListener(levelChangeListener);
	}
	
	/**
	 * Old listeners are removed before the fields change so events from earlier objects stop
	 * arriving. The colors are rebuilt before update() renders with them.
	 */
	public void setTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		if (this.tileset != null) this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null) this.palette.removeChangeListener(paletteChangeListener);
		if (this.metaTileset != null) this.metaTileset.removeChangeListener(metaTileChangeListener);
		this.tileset = tileset;
		this.metaTileset = metaTileset;
		this.palette = palette;
		int addr = 0;
		for (int c : palette.getColors()) colors[addr++] = new Color(((c & 3) * 255/3), ((c & 12) >> 2) * 255/3, ((c & 48) >> 4) * 255/3);
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		metaTileset.addChangeListener(metaTileChangeListener);
		// A sub-tile index from the previous meta tileset would be meaningless, so it is cleared.
		selectedSubTile = -1;
		update();
	}
	
	public void setShowTileAttributes(boolean enabled) {
		showTileAttributes = enabled;
		update();
	}
	
	/**
	 * Only the preferred size changes here; the click mapping and paint use the zoomed flag.
	 */
	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		if (zoomed) setPreferredSize(new Dimension(metaTiles.getWidth()*2+4, metaTiles.getHeight()*2+4));
		else setPreferredSize(new Dimension(metaTiles.getWidth()+4, metaTiles.getHeight()+4));
	}
	
	public void setSelectedMetaTile(int metaTile) {
		// A request for an invalid meta tile is ignored and no event fires. An unusable one is
		// ignored too unless selectUnusableEnabled is set.
		if (metaTileset.isValid(metaTile) && (selectUnusableEnabled || metaTileset.isUsable(metaTile, tileset))) {
			selectedMetaTile = metaTile;
			selectedSubTile = -1;
			repaint();
			fireActionPerformed();
		}
	}
	
	public boolean isSelectUnusableEnabled() {
		return selectUnusableEnabled;
	}
	
	public void setSelectUnusableEnabled(boolean enabled) {
		selectUnusableEnabled = enabled;
	}
	
	public void setSelectedMetaSubTile(int subTile) {
		selectedSubTile = subTile;
		repaint();
	}
	
	public int getSelectedMetaTileIndex() {
		return selectedMetaTile;
	}
	
	public int[] getSelectedMetaTile() {
		return metaTileset.getMetaTile(selectedMetaTile);
	}
	
	/**
	 * Does nothing until a sub-tile is selected.
	 */
	public void setSubTile(int tile) {
		if (selectedSubTile >= 0) metaTileset.setSubTile(selectedMetaTile, selectedSubTile, tile);
	}
	
	/**
	 * Like setFlags, setPriority and the flips, this passes the current sub-tile index, which is
	 * -1 when the whole meta tile is selected.
	 */
	public void setPalette(int palette) {
		metaTileset.setPalette(selectedMetaTile, selectedSubTile, palette);
	}
	
	public void setFlags(int flags) {
		metaTileset.setFlags(selectedMetaTile, selectedSubTile, flags);
	}
	
	public void setPriority(boolean priority) {
		metaTileset.setPriority(selectedMetaTile, selectedSubTile, priority);
	}
	
	public void flipH() {
		metaTileset.flipH(selectedMetaTile, selectedSubTile);
	}
	
	public void flipV() {
		metaTileset.flipV(selectedMetaTile, selectedSubTile);
	}
	
	public boolean isEditRequested() {
		return editRequested;
	}
	
	private void update() {
		int[] vram = tileset.getVRAM();
		int[][] mt = metaTileset.getMetaTiles();
		// Renders every meta tile into its 16x16 cell with the current colors and attribute
		// setting.
		for (int i = 0; i < mt.length; ++i) Renderer.renderMetaTile(vram, mt[i], (i % 16)*16, (i / 16)*16, showTileAttributes, colors, metaTiles);
		repaint();
	}
	
	protected final void fireActionPerformed() {
		// The event is null, so listeners must read the selection back from the panel.
		for (ActionListener listener : listeners) listener.actionPerformed(null);
	}
	
	public final void addActionListener(ActionListener listener) {
		// A listener already present is not added again.
		if (!listeners.contains(listener)) listeners.add(listener);
	}
	
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Field initializers run before the constructor body, so this is set when the constructors
	 * register it.
	 */
	final private MouseAdapter mouseAdapter = new MouseAdapter() {
		public void mousePressed(MouseEvent evt) {
			Insets ins = getInsets();
			// The press is scaled down by the zoom factor, then the insets are subtracted.
			// Unzoomed with zero insets, (40, 70) selects (70/16)*16 + 40/16 = 66.
			int x = (evt.getX() / (zoomed ? 2 : 1)) - ins.left, y = (evt.getY() / (zoomed ? 2 : 1)) - ins.top;
			// Reset on every press so only a right-click marks the next selection as an edit
			// request.
			editRequested = false;
			if (x < metaTiles.getWidth() && y < metaTiles.getHeight()) {
				if (SwingUtilities.isLeftMouseButton(evt)) setSelectedMetaTile((y/16)*16 + (x/16));
				else if (SwingUtilities.isRightMouseButton(evt)) {
					// Set before selecting because setSelectedMetaTile fires the listeners, which
					// can read isEditRequested.
					editRequested = true;
					setSelectedMetaTile((y/16)*16 + (x/16));
				}
			}
		}
	};
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets ins = getInsets();
		g.translate(ins.left, ins.top);
		
		// Overlays go onto a fresh copy so the cached meta tiles stay free of selection and cross
		// marks.
		BufferedImage buffer = new BufferedImage(metaTiles.getWidth(), metaTiles.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D gfx = buffer.createGraphics();
		
		gfx.drawImage(metaTiles, 0, 0, null);
		if (selectedMetaTile >= 0) {
			if (selectedSubTile >= 0) {
				gfx.setColor(Color.WHITE);
				// Sub-tiles form a 2x2 block: sub-tile 3 sits 8 pixels right and 8 down inside the
				// meta tile's cell.
				gfx.drawRect((selectedMetaTile % 16)*16 + (selectedSubTile % 2)*8, (selectedMetaTile / 16)*16 + (selectedSubTile / 2)*8, 8, 8);
			} else {
				gfx.setColor(Color.WHITE);
				gfx.drawRect((selectedMetaTile % 16)*16, (selectedMetaTile / 16)*16, 16, 16);
			}
		}
		
		gfx.setColor(Color.RED);
		gfx.setStroke(new BasicStroke(1.5f));
		// Unusable meta tiles get a line from top-left to bottom-right, invalid ones the opposite
		// diagonal, so a tile that is both shows an X.
		for (int mt = 0; mt < 256; ++mt) {
			if (!metaTileset.isUsable(mt, tileset)) {
				gfx.drawLine((mt % 16)*16 + 2, (mt/16)*16 + 2, (mt % 16)*16 + 14, (mt/16)*16 + 14);
			}
			if (!metaTileset.isValid(mt)) {
				gfx.drawLine((mt % 16)*16 + 2, (mt/16)*16 + 14, (mt % 16)*16 + 14, (mt/16)*16 + 2);
			}
		}
		
		gfx.dispose();
		
		// Height is cut down to a multiple of 256: a 520-pixel-high panel draws 512 pixels. Width
		// fills the space inside the insets.
		g.drawImage(buffer, 0, 0, getWidth() - ins.left - ins.right, getHeight() - getHeight()%buffer.getHeight(), null);
		g.translate(-ins.left, -ins.top);
	}

}
