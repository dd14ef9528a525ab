/*
 * Shows one metatile, a 2 by 2 group of 8-pixel characters from a MetaTileset, at four times size,
 * and lets a left click pick one of its four quarters. update renders the characters into a 16 by
 * 16 image. paintComponent scales that image, draws the selection and crosses out quarters whose
 * tile the current tileset lacks. selectedTile is -1 when no quarter is picked and is reset when
 * the metatile, the metatileset or the panel selection changes. Picking a quarter, or a change to
 * this metatile in its set, notifies action listeners with a null event.
 */
package panels;

import changes.ChangeAdapter;

import data.MetaTileset;
import data.Palette;
import data.Tileset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class MetaTilePanel extends JPanel {

	private BufferedImage metaTileImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
	private Color[] colors = new Color[32];
	
	private MetaTileset metaTileset;
	private int metaTile;
	private Tileset tileset;
	private Palette palette;
	
	private int selectedTile = -1;
	private boolean selected;

	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	//

	public MetaTilePanel(int metaTile, MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// 64 by 64, which makes each quarter 32 pixels square.
		setPreferredSize(new Dimension(metaTileImage.getWidth() * 4, metaTileImage.getHeight() * 4));
		setMetaTile(metaTile, metaTileset, tileset, palette);
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Maps the click to quarter index row * 2 + column; a press at (40, 10) gives 0 *
				// 2 + 1 = 1, the top-right quarter.
				if (SwingUtilities.isLeftMouseButton(e))
					setSelectedTile((e.getY() / 32) * 2 + (e.getX() / 32));
			}
		});
	}
	
	//

	public void setMetaTileset(MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// Keeps the current metatile index while switching sets.
		setMetaTile(metaTile, metaTileset, tileset, palette);
	}

	public void setMetaTile(int metaTile, MetaTileset metaTileset, Tileset tileset, Palette palette) {
		// handle metatileset, tileset and palette if they were previously set
		if (this.metaTileset != null)
			this.metaTileset.removeChangeListener(metaTileChangeListener);
		if (this.tileset != null)
			this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null)
			this.palette.removeChangeListener(paletteChangeListener);
		
		// Only a different metatileset object clears the picked quarter.
		if (metaTileset != this.metaTileset)
			selectedTile = -1;

		this.metaTileset = metaTileset;
		this.tileset = tileset;
		this.metaTile = metaTile;
		this.palette = palette;
		
		// generate colors
		int i = 0;
		for (int color : palette.getColors()) {
			colors[i++] = new Color((color & 3) * 0xff / 3, ((color >> 2) & 3) * 0xff / 3, ((color >> 4) & 3) * 0xff / 3);
		}

		// add listeners to metatileset, palette and tileset
		metaTileset.addChangeListener(metaTileChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		
		// update
		update();
	}
	
	/**
	 * Switches the metatile without touching listeners; the picked quarter survives only when the
	 * index is unchanged.
	 */
	public void setMetaTile(int metaTile) {
		if (metaTile != this.metaTile)
			selectedTile = -1;
		this.metaTile = metaTile;
		update();
	}
	
	//
	
	public void setSelected(boolean selected) {
		this.selected = selected;
		// Whole-panel selection and a picked quarter are never shown together, so selecting clears
		// the quarter.
		selectedTile = -1;
		repaint();
	}
	
	public void setSelectedTile(int selectedTile) {
		this.selectedTile = selectedTile;
		repaint();
		
		// Fires even when the same quarter is picked again.
		fireActionPerformed();
	}

	public int getSelectedTile() {
		return selectedTile;
	}
	
	//
	
	private void update() {
		// The metatile holds eight values, a low and a high byte per character, in the order
		// top-left, top-right, bottom-left, bottom-right; i % 2 picks the column and i / 2 the
		// row.
		int[] tile = metaTileset.getMetaTile(metaTile);

		int[] vram = tileset.getVRAM();
		for (int i = 0; i < 4; i++)
			Renderer.renderCharacter(vram, (tile[i*2+1] << 8) | tile[i*2], (i%2)*8, (i/2)*8, colors, metaTileImage);
		
		repaint();
	}
	
	//

	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners)
			listener.actionPerformed(null);
	}

	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Composes the scaled image and its marks off screen, then draws the result in one call.
		BufferedImage image = new BufferedImage(metaTileImage.getWidth() * 4, metaTileImage.getHeight() * 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		
		g2d.drawImage(metaTileImage, 0, 0, metaTileImage.getWidth() * 4, metaTileImage.getHeight() * 4, null);
		// Panel selection takes priority with a red border; otherwise the picked quarter, or the
		// whole tile when none is picked, gets a white outline.
		if (selected) {
			g2d.setColor(Color.RED);
			g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		} else if (selectedTile >= 0) {
			g2d.setColor(Color.WHITE);
			g2d.drawRect((selectedTile % 2) * 32, (selectedTile / 2) * 32, 32, 32);
		} else {
			g2d.setColor(Color.WHITE);
			g2d.drawRect(0, 0, metaTileImage.getWidth() * 4, metaTileImage.getHeight() * 4);
		}

		// show which tiles are invalid in the current tile set
		int[] tile = metaTileset.getMetaTile(metaTile);
		// For this check only bit 0 of the high byte joins the low byte, forming a 9-bit tile
		// number: high 0x09 and low 0x20 give 0x120. A missing tile gets a diagonal from (2, 2) to
		// (30, 30) inside its 32-pixel quarter.
		g2d.setColor(Color.RED);
		g2d.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 4; i++)
			if (!tileset.contains(((tile[i*2+1] & 1) << 8) | tile[i*2]))
				g2d.drawLine((i%2)*32 + 2, (i/2)*32 + 2, (i%2)*32 + 30, (i/2)*32 + 30);
		g2d.dispose();
		g.drawImage(image, 0, 0, null);
	}

	// CHANGE LISTENER
	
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
			// 15, palette 1 rebuilds 16 to 31 and palette 2 rebuilds all 32.
			if (color < 0) {
				int palette = -color - 1;
				int start = palette * 16;
				int end = start + 16;
				if (palette == 2) {
					start = 0;
					end = 32;
				}
				for (int c = start; c < end; c++) {
					int rgb = MetaTilePanel.this.palette.getColors()[c];
					colors[c] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
				}
			} else {
				int rgb = MetaTilePanel.this.palette.getColors()[color];
				colors[color] = new Color((rgb & 3) * 0xff / 3, ((rgb >> 2) & 3) * 0xff / 3, ((rgb >> 4) & 3) * 0xff / 3);
			}
			update();
		}
	};

	private final ChangeAdapter metaTileChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int id) {
			// Reacts only when the changed metatile is the one shown, and then also notifies
			// action listeners.
			if (MetaTilePanel.this.metaTile == id) {
				update();
				fireActionPerformed();
			}
		}
	};
}
