package widgets;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.Palette;
import data.SpriteContainer;
import data.Tileset;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

import mastersystem.Renderer;

/**
 * Scrollable list that shows one rendered image per sprite set of a SpriteContainer; right click
 * selects the item under the cursor and then notifies the action listeners.
 */
public class SpriteList extends JScrollPane
{
	// Components
	private final JList<JPanel> list = new JList<JPanel>();
	// Colors
	private Color colors[] = new Color[32];
	// Palette
	private Palette palette;
	// Tileset to get graphics from
	private Tileset tileset;
	// Sprite to render
	private SpriteContainer sprite;
	// Zoom flag
	private boolean zoomed;
	// Listeners
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	// Listens to palette changes (redraws image when a single sprite color changes)
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			if(index < 0) { // Palette load
				// A negative index means a palette load; -index-1 is the loaded part, and any
				// value of 1 or more refreshes and redraws the sprite half, entries 16 to 31.
				if(-index-1 >= 1) {
					int sprites = 16;
					for(int i=sprites; i<32; i++) {
						int colorXbRG = palette.getColors()[i];
						// Each 2-bit channel is scaled to 0..255: red is bits 0-1, green bits 2-3,
						// blue bits 4-5. For example 0x39 gives red 1*255/3 = 85, green 2*255/3 =
						// 170, blue 3*255/3 = 255.
						colors[i] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
					}
					update();
				}
			} else if(index > 16) {
				// Only entries above 16 trigger a recolour and redraw; entries 16 and below are
				// ignored here.
				int colorXbRG = palette.getColors()[index];
				colors[index] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
				update();
			}
		}
	};
	// Listens to data changes (redraws image when it happens)
	private final ChangeListener spriteChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			update();
		}
	};
	// Listens to tileset changes (redraws image when it happens)
	private final ChangeListener tilesetChangeListener = new ChangeAdapter() {
		public void changeOccurred(int index) {
			update();
		}
	};
	
	/**
	 * Builds the list through setSprite, so none of the three arguments may be null.
	 */
	public SpriteList(SpriteContainer sprite, Palette palette, Tileset tileset) {
		this.setViewportView(list);
		list.setCellRenderer(new ListCellRenderer<JPanel>() {
			public Component getListCellRendererComponent(JList<? extends JPanel> list, JPanel value, int index, boolean isSelected, boolean cellHasFocus) {
				if(isSelected) {
					// The panels are reused as cells, so the background is set on them directly to
					// show selection.
					value.setBackground(list.getSelectionBackground());
				} else {
					value.setBackground(list.getBackground());
				}
				return value;
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// Selects the item under the cursor before notifying, so listeners can read it
				// through getSelectedIndex.
				list.setSelectedIndex(list.locationToIndex(evt.getPoint()));
				if(SwingUtilities.isRightMouseButton(evt)) {
					fireActionPerformed();
				}
			}
		});
		// Don't allow deselection
		list.setSelectionModel(new DefaultListSelectionModel() {
			// A no-op clearSelection means the list never drops its selection when asked to clear
			// it.
			public void clearSelection() {}
		});
		setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		setFocusable(false);
		// Set the data source
		setSprite(sprite, palette, tileset);
		// First sprite is selected by default
		list.setSelectedIndex(0);
	}
	
	/**
	 * Unhooks the old sources before storing the new ones, so a widget never listens to a palette,
	 * sprite or tileset it no longer draws.
	 */
	public void setSprite(SpriteContainer sprite, Palette palette, Tileset tileset) {
		// Remove listeners
		if(this.palette != null) {
			this.palette.removeChangeListener(paletteChangeListener);
		}
		if(this.sprite != null) {
			this.sprite.removeChangeListener(spriteChangeListener);
		}
		if(this.tileset != null) {
			this.tileset.removeChangeListener(tilesetChangeListener);
		}
		// Store new data
		this.palette = palette;
		this.sprite = sprite;
		this.tileset = tileset;
		// Convert colors to the right format for rendering
		int i = 0;
		// Assumes the palette has at most 32 entries, the size of colors; more would overflow the
		// array.
		for(int colorXbRG : palette.getColors()) {
			colors[i++] = new Color((colorXbRG&3) * 255/3, ((colorXbRG&0xC) >> 2) * 255/3, ((colorXbRG&0x30) >> 4) * 255/3);
		}
		// Add listeners
		palette.addChangeListener(paletteChangeListener);
		sprite.addChangeListener(spriteChangeListener);
		tileset.addChangeListener(tilesetChangeListener);
		// Generate the images
		update();
	}
	
	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}
	
	public void setSelectedIndex(int index) {
		list.setSelectedIndex(index);
	}
	
	public void addListSelectionListener(ListSelectionListener listener) {
		list.addListSelectionListener(listener);
	}
	
	/**
	 * The width is doubled or halved together with the images, so toggling twice returns to the
	 * starting width.
	 */
	public void setZoomed(boolean zoomed) {
		if(zoomed != this.zoomed) {
			this.zoomed = zoomed;
			update();
			if(zoomed) {
				setSize(getWidth()*2, getPreferredSize().height);
			} else {
				setSize(getWidth()/2, getPreferredSize().height);
			}
			setPreferredSize(getSize());
		}
	}
	
	/**
	 * Rebuilds every list item from scratch; the list keeps no images between calls.
	 */
	private void update() {
		// List of images to display
		Vector<JPanel> images = new Vector<JPanel>();
		// Rendering data
		int vram[] = null;
		int sat[] = null;
		// Image rendered for each sprite
		BufferedImage img;
		// Bounding box of the sprites (shared by all sprite sets)
		int xMin = 256, xMax = 0, yMin = 256, yMax = 0, x = 0, y = 0;
		// Generate image for every sprite set
		for(int i=0; i<sprite.getSpriteCount(); i++) {
			// Select all tiles needed
			vram = sprite.getVRAM(i, tileset);
			// Select the map
			sat = sprite.getSAT(i);
			// Go through the map in order of priority
			for(int j=0; j<64; j++) {
				// Check if this tile ends the list
				if(sat[j] == 0xD0) {
					break;
				}
				// Sprites appear one line below their stored Y; values from 240 upward wrap to
				// negative so sprites above the top edge stay in the box. For example a stored
				// 0xF8 gives 249, then -7.
				y = sat[j] + 1;
				if(y >= 240) {
					y -= 256;
				}
				// X values are at 0x80 + 2j and the character number at the next byte.
				x = sat[0x80 + (j<<1)];
				if(y < yMin) {
					yMin = y;
				}
				if(y + 8 > yMax) {
					yMax = y+8;
				}
				if(x < xMin) {
					xMin = x;
				}
				if(x + 8 > xMax) {
					xMax = x+8;
				}
			}
			// Generate the image
			// Image to use for rendering
			img = new BufferedImage(xMax-xMin, yMax-yMin, BufferedImage.TYPE_INT_ARGB);
			for(int j=0; j<64; j++) {
				// Check if this tile ends the list
				if(sat[j] == 0xD0) {
					break;
				}
				// 1 pixel lower
				y = sat[j] + 1;
				if(y >= 240) {
					y -= 256;
				}
				x = sat[0x80 + (j<<1)];
				// Draw the sprite
				Renderer.renderSpriteCharacter(vram, sat[0x80 + (j<<1) + 1], x-xMin, y-yMin, colors, img);
			}
			// Make a list item for this sprite
			JPanel canvas = new JPanel();
			canvas.add(new JLabel(new ImageIcon(zoomed ? img.getScaledInstance(img.getWidth() * 2, img.getHeight() * 2, 0) : img)));
			images.add(canvas);
		}
		list.setListData(images);
	}
	
	/**
	 * Sends a right click event to all the {@link ActionListener}s attached to this list.
	 * When the event is fired, no information must be extracted from it. Instead, use
	 * {@link #getSelectedIndex()} to know which sprite was selected.
	 */
	protected final void fireActionPerformed() {
		for(ActionListener l : listeners) {
			// Listeners get a null event and must query the selection instead.
			l.actionPerformed(null);
		}
	}
	
	/**
	 * Adds an action listener to this {@link SpriteList}.
	 * @param l The listener to add
	 */
	public final void addActionListener(ActionListener l) {
		if(!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	/**
	 * Removes an action listener from this {@link SpriteList}.
	 * If the listener is not attached, nothing is done.
	 * @param l The listener to remove
	 */
	public final void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	@Override
	public void setBackground(Color bg) {
		// The superclass constructor can call setBackground before list is assigned, so null must
		// fall through to the scroll pane.
		if(list != null) {
			list.setBackground(bg);
		} else {
			super.setBackground(bg);
		}
	}
}
