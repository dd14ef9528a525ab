package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.Sprite;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

/**
 * Shows one frame of a sprite container as sprites drawn around a crosshair origin, lets the left
 * button select and drag a sprite, and can overlay the frame's hitbox.
 */
public class SpritePanel extends JPanel {
	/** Stores the image. */
	private BufferedImage		image;
	/** Stores the palette. */
	private Color[]				colors			= new Color[32];
	
	/** Stores the sprite. */
	private SpriteContainer		sprite;
	/** Stores the palette of the sprite. */
	private Palette				palette;
	/** Stores the tileset. */
	private Tileset				tileset;
	
	/** Stores the sprite attribute table. */
	private int[]				sat;
	/** Stores the current frame. */
	private int					frame;
	/** Stores the x-origin. */
	private int					originX;
	/** Stores the y-origin. */
	private int					originY;
	
	/** Stores the selected sprite. */
	private int					selectedSprite	= -1;
	/** Stores the x-offset in case of dragging. */
	private int					dragXoffset;
	/** Stores the y-offset in case of dragging. */
	private int					dragYoffset;
	
	/** Stores if displaying the panel in zoomed mode. */
	private boolean				zoomed;
	/** Stores if displaying the hitbox. */
	private boolean				hitboxEnabled;
	
	/** Stores the action listeners. */
	private final LinkedList<ActionListener>	listeners			= new LinkedList<ActionListener>();
	
	/** Stores the palette change listener. */
	private final ChangeAdapter					paletteChangeListener	= new ChangeAdapter() {
																			@Override
																			public void changeOccurred(int index) {
																				// A negative index means a whole-palette change
																				// whose number is -index - 1; numbers below 1 leave
																				// the sprite colors alone.
																				if (index < 0) {
																					if (-index - 1 < 1)
																						return;
																					// Sprites use only the second half of the palette,
																					// entries 16 to 31, so only those are reconverted.
																					for (int i = 16; i < 32; i++) {
																						int col = palette.getColors()[i];
																						// Each color entry holds three 2-bit channels, red
																						// in bits 0-1, green in 2-3 and blue in 4-5, scaled
																						// from 0..3 to 0..255; for example 0x2D gives red
																						// 1*85, green 3*85 and blue 2*85.
																						colors[i] = new Color((col & 0x03) * 255 / 3, ((col & 0x0C) >> 2) * 255 / 3,
																												((col & 0x30) >> 4) * 255 / 3);
																					}
																					update();
																				} else {
																					// A single-entry change at index 16 or below does
																					// not redraw.
																					if (index <= 16)
																						return;
																					int col = palette.getColors()[index];
																					colors[index] = new Color((col & 0x03) * 255 / 3, ((col & 0x0C) >> 2) * 255 / 3,
																							((col & 0x30) >> 4) * 255 / 3);
																					
																					// Update same time
																					update();
																				}
																			}
																		};
	
	/** Stores the sprite change listener. */
	private final ChangeListener				spriteChangeListener	= new ChangeAdapter() {
																			@Override
																			public void changeOccurred(int index) {
																				// The change index becomes the selection, so a
																				// change can also select a sprite.
																				selectedSprite = index;
																				update();
																			}
																		};
	
	/** Stores the tileset change listener. */
	private final ChangeListener				tilesetChangeListener	= new ChangeAdapter() {
																			@Override
																			public void changeOccurred(int index) {
																				update();
																			}
																		};
	
	/**
	 * Creates a new {@code SpritePanel}.
	 * 
	 * @param sprite
	 *            the sprite to use
	 * @param palette
	 *            the palette to use
	 * @param tileset
	 *            the tileset to use
	 */
	public SpritePanel(SpriteContainer sprite, Palette palette, Tileset tileset) {
		setPreferredSize(new Dimension(256, 256));
		setSprite(sprite, palette, tileset);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Mouse positions are halved in zoomed mode to get image pixels, then made
				// relative to the frame origin.
				int mouseX = e.getX() / (zoomed ? 2 : 1) - originX;
				int mouseY = e.getY() / (zoomed ? 2 : 1) - originY;
				// A left press clears the selection first, so clicking empty space deselects.
				if (SwingUtilities.isLeftMouseButton(e))
					selectedSprite = -1;
				Sprite sp = SpritePanel.this.sprite.getSprites()[frame];
				for (int i = 0; i < sp.getSpriteCount(); i++) {
					if (sp.contains(i, mouseX, mouseY)) {
						if (SwingUtilities.isLeftMouseButton(e)) {
							sp.startMoving(i);
							selectedSprite = i;
							dragXoffset = mouseX - sp.getSpriteX(i);
							dragYoffset = mouseY - sp.getSpriteY(i);
						}
						// Only the first sprite under the cursor is taken; a right press stops
						// here without selecting.
						break;
					}
				}
				repaint();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				int mouseX = e.getX() / (zoomed ? 2 : 1);
				int mouseY = e.getY() / (zoomed ? 2 : 1);
				// Drags beyond the 256-pixel image area are ignored.
				if (mouseX >= 256 || mouseY >= 256)
					return;
				mouseX -= originX;
				mouseY -= originY;
				Sprite sp = SpritePanel.this.sprite.getSprites()[frame];
				if (selectedSprite >= 0 && SwingUtilities.isLeftMouseButton(e)) {
					// The offset stored on press keeps the grab point under the cursor instead of
					// snapping the sprite's corner to it.
					sp.setSpritePosition(selectedSprite, mouseX - dragXoffset, mouseY - dragYoffset);
				}
			}
		});
	}
	
	/**
	 * Sets if this panel is zoomed.
	 * 
	 * @param zoomed
	 *            if this panel is zoomed
	 */
	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		if (zoomed) {
			setPreferredSize(new Dimension(512, 512));
			// The size is applied at once only when zooming in; zooming out only changes the
			// preferred size.
			setSize(getPreferredSize());
		} else {
			setPreferredSize(new Dimension(256, 256));
		}
	}
	
	/**
	 * Sets if the hitbox of the sprites is enabled.
	 * 
	 * @param enabled
	 *            if the hitbox enabled
	 */
	public void setHitboxEnabled(boolean enabled) {
		hitboxEnabled = enabled;
		repaint();
	}
	
	/**
	 * Sets the sprite to show.
	 * 
	 * @param sprite
	 *            the sprite
	 * @param palette
	 *            the palette
	 * @param tileset
	 *            the tileset
	 */
	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		// Listeners are detached from the old objects before the fields change, so earlier objects
		// no longer redraw this panel.
		if (this.palette != null)
			this.palette.removeChangeListener(paletteChangeListener);
		if (this.sprite != null)
			this.sprite.removeChangeListener(spriteChangeListener);
		if (this.tileset != null)
			this.tileset.removeChangeListener(tilesetChangeListener);
		
		this.sprite = sprite;
		this.palette = palette;
		this.tileset = tileset;
		
		// Reset
		frame = 0;
		selectedSprite = -1;
		
		// Convert the palette colors
		int i = 0;
		// This assumes the palette holds at most 32 entries, the size of the colors array.
		for (int j : palette.getColors()) {
			colors[i++] = new Color((j & 0x03) * 255 / 3, ((j & 0x0C) >> 2) * 255 / 3, ((j & 0x30) >> 4) * 255 / 3);
		}
		
		// Add the listeners
		palette.addChangeListener(paletteChangeListener);
		sprite.addChangeListener(spriteChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		
		update();
	}
	
	/**
	 * Changes the current frame.
	 * 
	 * @param newFrame
	 *            the new frame to display
	 */
	public void setFrame(int newFrame) {
		// Out-of-range frames are ignored and the current frame stays.
		if (newFrame < 0 || newFrame >= sprite.getSpriteCount())
			return;
		frame = newFrame;
		selectedSprite = -1;
		update();
	}
	
	/**
	 * Copies the current sprite to the clipboard.
	 */
	public void copyToClipboard() {
		// Nothing to do yet
	}
	
	/**
	 * Gets if it's able to paste the sprite from the clipboard.
	 * 
	 * @return {@code true} if this panel is compatible with the clipboard
	 */
	public boolean canPasteFromClipboard() {
		// Not implemented yet
		return false;
	}
	
	/**
	 * Pastes the sprite from the clipboard.
	 */
	public void pasteFromClipboard() {
		// Nothing to do yet
	}
	
	/**
	 * Updates the screen.
	 */
	private void update() {
		// 272 pixels gives room for sprites that extend past the 256-pixel visible area;
		// everything is drawn 16 pixels lower, matching the +16 on the origin.
		image = new BufferedImage(272, 272, BufferedImage.TYPE_INT_ARGB);
		originX = sprite.getHpos(frame);
		originY = sprite.getVpos(frame) + 16;
		int[] vram = sprite.getVRAM(frame, tileset);
		sat = sprite.getSAT(frame);
		for (int i = 0; i < 64; i++) {
			// A Y value of 208 ends the sprite list, so later entries are not drawn.
			if (sat[i] == 208) {
				break;
			}
			// The drawn Y is one more than the stored value, and values of 240 or more wrap to
			// negative so sprites can enter from the top.
			int y = sat[i] + 1;
			if (y >= 240) {
				y -= 256;
			}
			// From index 128 the table holds two values per sprite, the horizontal value and then
			// the character number.
			int x = sat[128 + (i << 1)];
			int chr = sat[128 + (i << 1) + 1];
			Renderer.renderSpriteCharacter(vram, chr, x, y + 16, colors, image);
		}
		repaint();
	}
	
	/**
	 * Notifies action performed to all the listeners.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}
	
	/**
	 * Adds an action listener.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removes an action listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.drawImage(this.image, 0, 0, null);
		g2d.setColor(Color.WHITE);
		g2d.drawLine(originX - 5, originY, originX + 5, originY);
		g2d.drawLine(originX, originY - 5, originX, originY + 5);
		
		// Draw selection box
		if (selectedSprite >= 0) {
			g2d.setColor(Color.WHITE);
			// Positions are masked to 0..255 so they wrap the way the screen coordinates do.
			g2d.drawRect(originX + sprite.getSprites()[frame].getSpriteX(selectedSprite) & 0xFF, originY
					+ sprite.getSprites()[frame].getSpriteY(selectedSprite) & 0xFF, 8, 8);
		}
		
		// Draw hitbox
		if (hitboxEnabled) {
			g2d.setColor(Color.GREEN);
			g2d.drawRect(originX + sprite.getHitboxX(frame) & 0xFF, originY + sprite.getHitboxY(frame) & 0xFF,
					sprite.getHitboxWidth(frame), sprite.getHitboxHeight(frame));
		}
		
		g2d.dispose();
		// The 256x256 buffer is stretched to the panel size, which gives the zoom.
		g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
	}
}
