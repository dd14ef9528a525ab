/*
 * Swing panel that edits one screen of a level at a time. It caches the 16 by 12 grid of 16-pixel
 * metatiles into a 256 by 192 image, builds entity bounding boxes and images from the level's
 * sprite attribute table, and keeps hidden tiles on a separate translucent overlay. Change
 * listeners on the level, both tilesets, the palette and the current metatileset redraw only what
 * each change touches, and setLevel moves those listeners whenever the data is swapped. Mouse,
 * drag, drop and clipboard actions write back through Level. The view position is a horizontal and
 * vertical screen number, moved only through checks that read the level's scrollability flags,
 * with update() reloading layout, entities and scroll bars after each move.
 */
package panels;

import changes.Change;
import changes.ChangeAdapter;

import data.BonusLevel;
import data.Level;
import data.MetaTileset;
import data.Palette;
import data.SpriteTileset;
import data.Tileset;

import editors.KiddEd;
import editors.TextProvider;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import mastersystem.Renderer;

/**
 * Holds one screen's view state. entities, sat, layout and hiddenTilesData are replaced by
 * update() and updateEntities() and must stay in step, because paintComponent and the mouse
 * handlers index them directly.
 */
public class LevelPanel extends JPanel {

	/**
	 * Values for mode. setMode accepts any int, but the handlers and paintComponent act only on
	 * these two.
	 */
	public static final int MODE_ENTITY_EDITING = 0;
	public static final int MODE_LAYOUT_EDITING = 1;

	/**
	 * Cached render of the current screen's metatiles, redrawn by drawTiles. paintComponent only
	 * copies it into a fresh image, so overlays never land in this cache.
	 */
	private BufferedImage screen;
	/**
	 * Transparent overlay of hidden tiles at the same 256 by 192 size, cleared and refilled by
	 * drawHiddenTiles.
	 */
	private BufferedImage hiddenTiles;

	/**
	 * Palette converted to AWT colours, one per palette entry. transparentColors holds the same
	 * colours at alpha 128, used for hidden tiles while Control is not held.
	 */
	private Color[] colors;
	private Color[] transparentColors;

	private Level level;
	private Tileset tileset;
	private SpriteTileset spriteTileset;
	private MetaTileset[] metaTilesets;
	private Palette palette;

	/**
	 * Indexed by entity slot, 30 slots. A null entry means the slot has no sprite on this screen
	 * and is not valid.
	 */
	private Entity[] entities;
	/**
	 * Screen sprite attribute table: vertical bytes from index 6 up to a 0xD0 terminator, with
	 * horizontal and character pairs from 0x80. hiddenTilesData holds position and metatile pairs.
	 */
	private int[] sat;
	/**
	 * 192 metatile indices in row-major order, 16 per row.
	 */
	private int[] layout;
	private int[] hiddenTilesData;

	private boolean highlightHiddenTiles;

	/**
	 * Current screen coordinates, passed to every Level call. They change only through the
	 * increase/decrease methods, resetScreenNumbers, setLevel and the bonus-level shift in
	 * levelChangeListener.
	 */
	private int horizontalScreenNumber;
	private int verticalScreenNumber;

	private int mode;

	private boolean zoomed;

	private boolean showTileAttributes;

	/**
	 * Entity slot picked with the mouse or by paste, or -1 for none. update() and setMode clear
	 * it.
	 */
	private int selectedEntity;

	/**
	 * Distance from the pointer to the entity's stored position at press time. A drag keeps this
	 * offset instead of snapping the entity's position to the pointer.
	 */
	private int dragXoffset;
	private int dragYoffset;

	/**
	 * selectedMetaTile is the metatile index placed by clicks and by Shift-added hidden tiles.
	 * selectedTile is the hovered or clicked cell index (row * 16 + column), or -1.
	 */
	private int selectedMetaTile;
	private int selectedTile;

	private final JScrollBar verticalScrollBar;
	private final JScrollBar horizontalScrollBar;

	/**
	 * Notified by fireActionPerformed on an Alt-click or Alt-drag in layout mode.
	 */
	private final LinkedList<ActionListener> listeners;

	/**
	 * Registered on both the background tileset and the sprite tileset. Values of 256 and up are
	 * handled as sprite changes: cached entity images are dropped so drawEntities allocates and
	 * renders them again. Smaller values redraw the tiles and the hidden tile overlay.
	 */
	private final ChangeAdapter tilesetChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int data) {
			if (data >= 256) {
				for (Entity entity : entities) {
					if (entity != null) entity.image = null;
				}
				KiddEd.updateAlexFrame(spriteTileset);
				drawEntities();
			} else {
				drawTiles();
				drawHiddenTiles();
			}
			repaint();
		}
	};
	/**
	 * Negative data names a group: -1 updates entries 0-15, -2 entries 16-31, and -3 all 32 (group
	 * 2 overrides the 32-47 range the formula would give). Non-negative data is one palette index.
	 * Entity images are redrawn only for groups 1 and 2, or for single indices above 16.
	 */
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int data) {
			if (data < 0) {
				int group = (-data - 1);
				int from = group * 16;
				int to = from + 16;
				if (group == 2) {
					from = 0;
					to = 32;
				}
				for (int c = from ; c < to ; c++) {
					int rgb = palette.getColors()[c];
					// Each palette byte packs three 2-bit channels: red in bits 0-1, green in bits
					// 2-3, blue in bits 4-5, each scaled from 0-3 to 0-255. For example, 0x1B
					// gives red 3 to 255, green 2 to 170 and blue 1 to 85.
					colors[c] = new Color((rgb & 0x03) * 255 / 3, ((rgb & 0x0C) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
					transparentColors[c] = new Color(colors[c].getRed(), colors[c].getGreen(), colors[c].getBlue(), 128);
				}
				drawTiles();
				drawHiddenTiles();
				if (group >= 1) drawEntities();
			} else {
				int rgb = palette.getColors()[data];
				colors[data] = new Color((rgb & 0x03) * 255 / 3, ((rgb & 0x0C) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
				transparentColors[data] = new Color(colors[data].getRed(), colors[data].getGreen(), colors[data].getBlue(), 128);
				drawTiles();
				drawHiddenTiles();
				if (data > 16) drawEntities();
			}
			repaint();
		}
	};
	/**
	 * Redraws in place only the layout cells that use the changed metatile index. The hidden tile
	 * overlay and entities are left untouched.
	 */
	private final ChangeAdapter metaTileChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int data) {
			int[] vram = tileset.getVRAM();
			int[][] metaTiles = getMetaTileset().getMetaTiles();
			for (int i = 0 ; i < 12 ; i++) {
				for (int j = 0 ; j < 16 ; j++) {
					if (layout[i * 16 + j] == data) {
						int[] metaTile = metaTiles[layout[i * 16 + j]];
						for (int c = 0 ; c < 4 ; c++) {
							// A metatile holds four characters as low/high pairs. c walks
							// top-left, top-right, bottom-left, bottom-right, so c % 2 picks the
							// 8-pixel column and c / 2 the row.
							Renderer.renderCharacter(vram, metaTile[c * 2] | (metaTile[c * 2 + 1] << 8), j * 16 + (c % 2) * 8, i * 16 + (c / 2) * 8, colors, screen);
						}
					}
				}
			}
			repaint();
		}
	};
	/**
	 * changeOccurring reads the layout still held in the field and records whether the changed
	 * cell was a shop or jar entrance. changeOccurred then reloads the layout and uses those flags
	 * to move the stored entrance position.
	 */
	private final ChangeAdapter levelChangeListener = new ChangeAdapter() {
		private boolean wasShopEntrance;
		private boolean wasJarEntrance;
		@Override
		public void changeOccurring(Change change) {
			// For -2, the metatile listener is removed here and re-added in changeOccurred. This
			// moves it to whichever metatileset getMetaTileset resolves after the change.
			if (change.getData() == -2) {
				getMetaTileset().removeChangeListener(metaTileChangeListener);
			}
			if (change.getData() >= 0) {
				MetaTileset metaTileset = getMetaTileset();
				wasShopEntrance = metaTileset.isShopEntrance(layout[change.getData()]);
				wasJarEntrance = metaTileset.isJarEntrance(layout[change.getData()]);
			}
		}
		@Override
	 	public void changeOccurred(int data) {
			// Negative values identify changed level properties, others a changed layout position
			if (data < 0) {
				if (data == -1) {
					// canIncrease...Number(n - 1) asks whether position n can be reached by one
					// step forward. If the current screen is reachable on neither axis, it steps
					// back before reloading.
					if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1) && !canIncreaseVerticalScreenNumber(verticalScreenNumber - 1)) {
						decreaseScreenNumber();
					}
					update();
				}
				if (data == -2) {
					getMetaTileset().addChangeListener(metaTileChangeListener);
					drawTiles();
					drawHiddenTiles();
					repaint();
				}
				if (data == -3) {
					resetScreenNumbers();
				}
				// For bonus levels, values of -8 and below shift the horizontal screen number by
				// the start screen plus (data + 8). For example, -8 adds just the start number and
				// -9 adds the start minus one.
				if (level instanceof BonusLevel && data <= -8) {
					horizontalScreenNumber += level.getStartHorizontalScreenNumber() + (data + 8);
				}
				return;
			}
			layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
			MetaTileset metaTileset = getMetaTileset();
			// When the changed cell used to be an entrance, the search restarts at the start of
			// its row and moves forward to the first entrance cell left, so the stored position
			// follows what remains. If none is found, it stops at the last cell.
			if (wasShopEntrance) {
				data -= data % 16;
				while (data + 1 < layout.length && !metaTileset.isShopEntrance(layout[data])) {
					data++;
				}
			} else if (wasJarEntrance) {
				data -= data % 16;
				while (data + 1 < layout.length && !metaTileset.isJarEntrance(layout[data])) {
					data++;
				}
			}
			// The shop entrance position comes from the leftmost cell of the run in the row, then
			// the lowest cell of the run below it. A change at cell 37, with 36 and 52 entrances
			// and 35 and 68 not, ends at 52: hPos 64, vPos 3 * 16 - 8 = 40. Level takes vertical
			// first.
			if (metaTileset.isShopEntrance(layout[data])) {
				while (data % 16 > 0 && metaTileset.isShopEntrance(layout[data - 1])) {
					data--;
				}
				while (data + 16 < layout.length && metaTileset.isShopEntrance(layout[data + 16])) {
					data += 16;
				}
				int hPos = (data % 16) * 16;
				int vPos = (data / 16) * 16 - 8;
				level.setShopEntrancePos(vPos, hPos);
			} else if (metaTileset.isJarEntrance(layout[data])) {
				while (data % 16 > 0 && metaTileset.isJarEntrance(layout[data - 1])) {
					data--;
				}
				int hPos = (data % 16) * 16 + 2;
				int vPos = (data / 16) * 16 - 24;
				level.setJarEntrancePos(vPos, hPos);
			}
			drawTiles();
			updateEntities();
			repaint();
		}
	};

	/**
	 * Selection fields start at -1, and all input handlers are attached before setLevel does the
	 * first layout load. That call must stay last because it needs the colour arrays, scroll bars
	 * and listener list built above.
	 */
	public LevelPanel(Level level, MetaTileset[] metaTilesets, Tileset tileset, SpriteTileset spriteTileset, Palette palette) {
		selectedEntity = -1;
		selectedMetaTile = -1;
		selectedTile = -1;
		screen = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
		hiddenTiles = new BufferedImage(256, 192, BufferedImage.TYPE_INT_ARGB);
		mode = MODE_ENTITY_EDITING;
		verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		colors = new Color[32];
		transparentColors = new Color[32];
		listeners = new LinkedList<>();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				// Event coordinates are halved when zoomed, giving pixels of the 256 by 192 screen
				// image.
				int hPos = event.getX() / (zoomed ? 2 : 1);
				int vPos = event.getY() / (zoomed ? 2 : 1);
				if (mode == MODE_ENTITY_EDITING) {
					// A left or right press first clears the selection, so clicking empty space
					// deselects. The loop runs from the highest slot down, matching
					// paintComponent, which draws higher slots last and therefore on top.
					if (SwingUtilities.isLeftMouseButton(event) || SwingUtilities.isRightMouseButton(event)) {
						selectedEntity = -1;
					}
					for (int a = entities.length - 1 ; a >= 0 ; a--) {
						Entity entity = entities[a];
						if (entity == null) continue;
						if (!entity.contains(hPos, vPos)) continue;
						if (!LevelPanel.this.level.isEntityValid(a)) continue;
						selectedEntity = a;
						if (SwingUtilities.isLeftMouseButton(event)) {
							// mouseDragged then moves the entity through setEntityPosition, using
							// these offsets.
							LevelPanel.this.level.startMovingEntity(a);
							dragXoffset = hPos - entity.hPos;
							dragYoffset = vPos - entity.vPos;
						} else if (SwingUtilities.isRightMouseButton(event)) {
							// Slot 0 is left false. The dialog may change data in place and write
							// a different slot into newSlot; both are written back once the call
							// returns.
							boolean[] validEntities = new boolean[entities.length];
							for (int e = 1 ; e < validEntities.length ; e++) {
								validEntities[e] = LevelPanel.this.level.isEntityValid(e);
							}
							int[] data = LevelPanel.this.level.getEntityData(selectedEntity);
							int[] newSlot = new int[]{selectedEntity};
							KiddEd.openModifyEntityDialog(data, newSlot, validEntities, LevelPanel.this.spriteTileset, LevelPanel.this.palette);
							LevelPanel.this.level.setEntityData(selectedEntity, data);
							LevelPanel.this.level.setEntitySlot(selectedEntity, newSlot[0]);
							selectedEntity = newSlot[0];
						}
						break;
					}
					repaint();
				} else if (mode == MODE_LAYOUT_EDITING) {
					if (SwingUtilities.isLeftMouseButton(event)) {
						// Cell index is row * 16 + column, so pixel (100, 40) gives 2 * 16 + 6 =
						// 38.
						selectedTile = (vPos / 16) * 16 + (hPos / 16);
						if (selectedTile < 0 || selectedTile >= 12 * 16) {
							return;
						}
						// Control removes every hidden tile stored at the clicked cell. Adding
						// Shift then places a new one there with selectedMetaTile, so
						// Control-Shift replaces.
						if (event.isControlDown()) {
							for (int t = 0 ; t < hiddenTilesData.length ; t += 2) {
								// A hidden tile position keeps the row in position / 32 and the
								// column in position % 16, so 0x45 gives row 2, column 5. For
								// scrollability exactly 128, the row is offset two rows per
								// vertical screen from the start screen, then wrapped into 0-13.
								int y = hiddenTilesData[t] / 32;
								if (LevelPanel.this.level.getScrollability() == 128) {
									 y += (verticalScreenNumber - LevelPanel.this.level.getStartVerticalScreenNumber()) * 2;
								}
								if (y < 0) {
									y += 14;
								}
								y %= 14;
								int x = hiddenTilesData[t] % 16;
								int position = y * 16 + x;
								if (selectedTile == position) {
									LevelPanel.this.level.removeHiddenTile(horizontalScreenNumber, verticalScreenNumber, t / 2);
								}
							}
							if (event.isShiftDown()) {
								// Inverse of the decoding above: the scroll offset is subtracted
								// so the stored row matches the shown cell.
								int y = selectedTile / 16;
								if (LevelPanel.this.level.getScrollability() == 128) {
									y -= (verticalScreenNumber - LevelPanel.this.level.getStartVerticalScreenNumber()) * 2;
								}
								int x = selectedTile % 16;
								LevelPanel.this.level.addHiddenTile(horizontalScreenNumber, verticalScreenNumber, x, y, selectedMetaTile);
							}
						} else if (event.isAltDown()) {
							fireActionPerformed();
						} else {
							// A false result from setMetaTile is handled as the level needing more
							// space. A free block of calcRequiredSize is sought; if none exists
							// and expanding is possible, the user is asked before retrying with
							// expand set. Only an offset above 0 moves the level and repeats the
							// edit.
							if (!LevelPanel.this.level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile)) {
								int requiredSize = LevelPanel.this.level.calcRequiredSize();
								boolean expand = false;
								int offset = KiddEd.findFreeBlock(requiredSize, expand);
								if (offset < 0 && KiddEd.canExpand()) {
									int answer = JOptionPane.showConfirmDialog(LevelPanel.this, TextProvider.get("MessageLevelExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION);
									if (answer == JOptionPane.YES_OPTION) {
										expand = true;
										offset = KiddEd.findFreeBlock(requiredSize, expand);
									}
								}
								if (offset > 0) {
									LevelPanel.this.level.moveTo(offset);
									LevelPanel.this.level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile);
								}
							}
						}
					}
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				// Clears the hover cell so no outline remains after the pointer leaves.
				if (mode == MODE_LAYOUT_EDITING) {
					selectedTile = -1;
					repaint();
				}
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent event) {
				int hPos = event.getX() / (zoomed ? 2 : 1);
				int vPos = event.getY() / (zoomed ? 2 : 1);
				// Drags outside the screen image are ignored in both modes.
				if (hPos < 0 || vPos < 0 || hPos >= 256 || vPos >= 192) {
					return;
				}
				if (mode == MODE_ENTITY_EDITING) {
					int newHPos = hPos - dragXoffset;
					int newVPos = vPos - dragYoffset;
					// Keeps the entity's new position non-negative.
					if (newHPos < 0 || newVPos < 0 || hPos >= 256 || vPos >= 192) {
						return;
					}
					if (selectedEntity >= 0 && SwingUtilities.isLeftMouseButton(event)) {
						LevelPanel.this.level.setEntityPosition(selectedEntity, newVPos, newHPos);
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					// Layout drags repeat the press handling for every cell passed over, so
					// holding the button paints metatiles or hidden tiles along the path. The
					// expansion prompt can appear mid-drag.
					selectedTile = (vPos / 16) * 16 + (hPos / 16);
					repaint();
					if (SwingUtilities.isLeftMouseButton(event)) {
						if (event.isControlDown()) {
							for (int t = 0 ; t < hiddenTilesData.length ; t += 2) {
								int y = hiddenTilesData[t] / 32;
								if (LevelPanel.this.level.getScrollability() == 128) {
									 y += (verticalScreenNumber - LevelPanel.this.level.getStartVerticalScreenNumber()) * 2;
								}
								if (y < 0) {
									y += 14;
								}
								y %= 14;
								int x = hiddenTilesData[t] % 16;
								int position = y * 16 + x;
								if (selectedTile == position) {
									LevelPanel.this.level.removeHiddenTile(horizontalScreenNumber, verticalScreenNumber, t / 2);
								}
							}
							if (event.isShiftDown()) {
								int y = selectedTile / 16;
								if (LevelPanel.this.level.getScrollability() == 128) {
									y -= (verticalScreenNumber - LevelPanel.this.level.getStartVerticalScreenNumber()) * 2;
								}
								int x = selectedTile % 16;
								LevelPanel.this.level.addHiddenTile(horizontalScreenNumber, verticalScreenNumber, x, y, selectedMetaTile);
							}
						} else if (event.isAltDown()) {
							fireActionPerformed();
						} else {
							if (!LevelPanel.this.level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile)) {
								int requiredSize = LevelPanel.this.level.calcRequiredSize();
								boolean expand = false;
								int offset = KiddEd.findFreeBlock(requiredSize, expand);
								if (offset < 0 && KiddEd.canExpand()) {
									int answer = JOptionPane.showConfirmDialog(LevelPanel.this, TextProvider.get("MessageLevelExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION);
									if (answer == JOptionPane.YES_OPTION) {
										expand = true;
										offset = KiddEd.findFreeBlock(requiredSize, expand);
									}
								}
								if (offset > 0) {
									LevelPanel.this.level.moveTo(offset);
									LevelPanel.this.level.setMetaTile(horizontalScreenNumber, verticalScreenNumber, selectedTile, selectedMetaTile);
								}
							}
						}
					}
				}
			}
			@Override
			public void mouseMoved(MouseEvent event) {
				// Hover only moves the outlined cell; nothing is written to the level.
				if (mode == MODE_LAYOUT_EDITING) {
					int hPos = event.getX() / (zoomed ? 2 : 1);
					int vPos = event.getY() / (zoomed ? 2 : 1);
					selectedTile = (vPos / 16) * 16 + (hPos / 16);
					repaint();
				}
			}
		});
		// Registered with the global focus manager, so it sees Control presses and releases
		// wherever focus is. Returning false lets each event continue to its normal target.
		// Holding Control draws hidden tiles opaque with pink outlines.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (mode == MODE_LAYOUT_EDITING) {
					if (event.getKeyCode() == KeyEvent.VK_CONTROL) {
						highlightHiddenTiles = (event.getID() == KeyEvent.KEY_PRESSED);
						drawHiddenTiles();
						repaint();
					}
				}
				return false;
			}
		});
		// Accepts dropped strings of three hexadecimal fields. canImport checks that all three
		// parse, then asks the level whether an entity with the first field can be added to the
		// current screen.
		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					return false;
				}
				try {
					String contents = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
					String[] data = contents.split(",");
					if (data.length != 3) {
						return false;
					}
					try {
						Integer.parseInt(data[1], 16);
						Integer.parseInt(data[2], 16);
						return LevelPanel.this.level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, Integer.parseInt(data[0], 16));
					} catch (NumberFormatException e) {
						return false;
					}
				} catch (UnsupportedFlavorException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			@Override
			public boolean importData(TransferSupport support) {
				// Only real drops are imported; clipboard pastes routed through the handler return
				// false.
				if (!support.isDrop()) {
					return false;
				}
				if (!support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					return false;
				}
				try {
					String contents = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
					String[] data = contents.split(",");
					if (data.length != 3) {
						return false;
					}
					try {
						int type = Integer.parseInt(data[0], 16);
						int vPos = Integer.parseInt(data[1], 16);
						int hPos = Integer.parseInt(data[2], 16);
						Point coords = support.getDropLocation().getDropPoint();
						if (zoomed) {
							coords.x /= 2;
							coords.y /= 2;
						}
						// The drop point, halved when zoomed, is moved up and left by 8 and
						// clamped at 0. It fills the argument positions that
						// pasteEntityFromClipboard fills with the copied entity's positions; a
						// drop at (100, 5) passes 0 and 92.
						LevelPanel.this.level.addEntity(horizontalScreenNumber, verticalScreenNumber, type, vPos, Math.max(0, coords.y - 8), Math.max(0, coords.x - 8), hPos);
						return true;
					} catch (NumberFormatException e) {
						return false;
					}
				} catch (UnsupportedFlavorException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
		});
		setLayout(new BorderLayout());
		// Each adjustment moves at most one screen, comparing the bar value with the current
		// number. update() then resets the range through updateScrollBars with the value equal to
		// the current number, so the event that follows changes nothing.
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				if (verticalScreenNumber < event.getValue()) {
					increaseVerticalScreenNumber();
				} else if (verticalScreenNumber > event.getValue()) {
					decreaseVerticalScreenNumber();
				}
			}
		});
		add(verticalScrollBar, BorderLayout.EAST);
		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				if (horizontalScreenNumber < event.getValue()) {
					increaseHorizontalScreenNumber();
				} else if (horizontalScreenNumber > event.getValue()) {
					decreaseHorizontalScreenNumber();
				}
			}
		});
		add(horizontalScrollBar, BorderLayout.SOUTH);
		setLevel(level, metaTilesets, tileset, spriteTileset, palette);
	}

	@Override
	public Dimension getPreferredSize() {
		// Doubles the screen image when zoomed and adds room for the scroll bars on the east and
		// south.
		if (zoomed) {
			return new Dimension(screen.getWidth() * 2 + verticalScrollBar.getPreferredSize().width, screen.getHeight() * 2 + horizontalScrollBar.getPreferredSize().height);
		} else {
			return new Dimension(screen.getWidth() + verticalScrollBar.getPreferredSize().width, screen.getHeight() + horizontalScrollBar.getPreferredSize().height);
		}
	}

	/**
	 * Listeners are removed before the fields are replaced because getMetaTileset reads the
	 * current level and metaTilesets. After reassignment it would find the new metatileset, and
	 * the old one would keep its listener.
	 */
	public void setLevel(Level level, MetaTileset[] metaTilesets, Tileset tileset, SpriteTileset spriteTileset, Palette palette) {
		if (this.tileset != null) this.tileset.removeChangeListener(tilesetChangeListener);
		if (this.spriteTileset != null) this.spriteTileset.removeChangeListener(tilesetChangeListener);
		if (this.palette != null) this.palette.removeChangeListener(paletteChangeListener);
		if (this.getMetaTileset() != null) this.getMetaTileset().removeChangeListener(metaTileChangeListener);
		if (this.level != null) this.level.removeChangeListener(levelChangeListener);
		this.level = level;
		this.tileset = tileset;
		this.spriteTileset = spriteTileset;
		this.palette = palette;
		this.metaTilesets = metaTilesets;
		int i = 0;
		// The palette must hold at most 32 entries, the size of colors.
		for (int rgb : palette.getColors()) {
			colors[i++] = new Color((rgb & 0x03) * 255 / 3, ((rgb & 0x0C) >> 2) * 255 / 3, ((rgb & 0x30) >> 4) * 255 / 3);
		}
		for (int c = 0 ; c < colors.length ; c++) {
			transparentColors[c] = new Color(colors[c].getRed(), colors[c].getGreen(), colors[c].getBlue(), 128);
		}
		tileset.addChangeListener(tilesetChangeListener);
		spriteTileset.addChangeListener(tilesetChangeListener);
		palette.addChangeListener(paletteChangeListener);
		this.getMetaTileset().addChangeListener(metaTileChangeListener);
		level.addChangeListener(levelChangeListener);
		// Starts one screen left of the level's start horizontal screen, and also one screen up
		// when scrollability is exactly 129. resetScreenNumbers repeats this rule.
		horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		verticalScreenNumber = level.getStartVerticalScreenNumber();
		if (level.getScrollability() == 129) {
			verticalScreenNumber--;
		}
		update();
	}

	public int getSelectedTileMetaTile() {
		// selectedTile must be a cell index from 0 to 191 here. It is -1 before any hover, after
		// setMode, and after the pointer leaves in layout mode.
		return level.getLayout(horizontalScreenNumber, verticalScreenNumber)[selectedTile];
	}

	public boolean canRemoveSelectedEntity() {
		return selectedEntity >= 0;
	}

	public void removeSelectedEntity() {
		if (selectedEntity < 0) {
			return;
		}
		level.removeEntity(selectedEntity);
		selectedEntity = -1;
		updateEntities();
		repaint();
	}

	public boolean canCopySelectedEntity() {
		return selectedEntity >= 0;
	}
	/**
	 * Writes five hex fields: the slot capped at 6, then entity data 0, 3, 1 and 2 in that order.
	 * Slot 9 with data {1A, 40, 80, 2} gives "6,1A,2,40,80".
	 */
	public void copySelectedEntityToClipboard() {
		if (selectedEntity < 0) {
			return;
		}
		int[] entityData = level.getEntityData(selectedEntity);
		final String data = String.format("%X,%X,%X,%X,%X",
			Math.min(6, selectedEntity),
			entityData[0], entityData[3], entityData[1], entityData[2]);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// String-only Transferable. With a null owner, nothing is notified when the clipboard is
		// later replaced.
		Transferable transferable = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return data;
			}
		};
		clipboard.setContents(transferable, null);
	}
	public boolean canPasteEntityFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return false;
			}
			String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
			String[] data = contents.split(",");
			if (data.length != 5) {
				return false;
			}
			try {
				Integer.parseInt(data[1], 16);
				Integer.parseInt(data[2], 16);
				Integer.parseInt(data[3], 16);
				Integer.parseInt(data[4], 16);
				return level.canAddEntity(horizontalScreenNumber, verticalScreenNumber, Integer.parseInt(data[0], 16));
			} catch (NumberFormatException e) {
				return false;
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * With a string from copySelectedEntityToClipboard, the local type receives the capped slot,
	 * vPos the entity type, hPos entity data 3, and extra1 and extra2 the data that Entity reads
	 * as vertical and horizontal position. Any missing or bad field makes it return silently.
	 */
	public void pasteEntityFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return;
			}
			String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
			String[] data = contents.split(",");
			if (data.length != 5) {
				return;
			}
			try {
				int type = Integer.parseInt(data[0], 16);
				int vPos = Integer.parseInt(data[1], 16);
				int hPos = Integer.parseInt(data[2], 16);
				int extra1 = Integer.parseInt(data[3], 16);
				int extra2 = Integer.parseInt(data[4], 16);
				// The slot returned by addEntity becomes the selection.
				selectedEntity = level.addEntity(horizontalScreenNumber, verticalScreenNumber, type, vPos, extra1, extra2, hPos);
				return;
			} catch (NumberFormatException e) {
				return;
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	public boolean canCopyCurrentScreenToClipboard() {
		return true;
	}
	/**
	 * Serialises the screen as its 192 layout values followed by the screen's entity data, all as
	 * comma-separated uppercase hex. pasteScreenFromClipboard splits at the same 192 boundary.
	 */
	public void copyCurrentScreenToClipboard() {
		int[] layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
		String data = Integer.toHexString(layout[0]).toUpperCase();
		for (int a = 1 ; a < layout.length ; a++) {
			data += String.format(",%X", layout[a]);
		}
		int[] entityData = level.getEntityData(horizontalScreenNumber, verticalScreenNumber);
		for (int a = 0 ; a < entityData.length ; a++) {
			data += String.format(",%X", entityData[a]);
		}
		final String finalData = data;
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable transferable = new Transferable() {
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.stringFlavor.equals(flavor);
			}
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.stringFlavor};
			}
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				return finalData;
			}
		};
		clipboard.setContents(transferable, null);
	}
	/**
	 * Needs at least 193 fields, all hex: the 192 layout cells plus one or more entity data
	 * values.
	 */
	public boolean canPasteScreenFromClipboard() {
		if (!level.canAddScreen(horizontalScreenNumber, verticalScreenNumber)) {
			return false;
		}
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return false;
			}
			String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
			String[] data = contents.split(",");
			if (data.length < 12 * 16 + 1) {
				return false;
			}
			try {
				for (String s : data) Integer.parseInt(s, 16);
			} catch (NumberFormatException e) {
				return false;
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	public void pasteScreenFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			if (!clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				return;
			}
			String contents = (String) clipboard.getData(DataFlavor.stringFlavor);
			String[] data = contents.split(",");
			if (data.length < 12 * 16 + 1) {
				return;
			}
			try {
				int[] layout = new int[12 * 16];
				// Everything past the first 192 fields becomes entity data, so a 196-field string
				// gives 4 entity values.
				int[] entityData = new int[data.length - layout.length];
				for (int a = 0 ; a < layout.length ; a++) layout[a] = Integer.parseInt(data[a], 16);
				for (int a = 0 ; a < entityData.length ; a++) entityData[a] = Integer.parseInt(data[layout.length + a], 16);
				level.addScreen(horizontalScreenNumber, verticalScreenNumber, layout, entityData);
				return;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	}

	public boolean canAddScreen() {
		return level.canAddScreen(horizontalScreenNumber, verticalScreenNumber);
	}

	public void addScreen() {
		if (!canAddScreen()) {
			return;
		}
		// addScreen can still fail after canAddScreen passes. The user then gets an error dialog
		// and the view is not reloaded.
		if (level.addScreen(horizontalScreenNumber, verticalScreenNumber)) {
			update();
		} else {
			JOptionPane.showMessageDialog(this, TextProvider.get("MessageCannotAddScreen"), TextProvider.get("TitleCannotAddScreen"), JOptionPane.ERROR_MESSAGE);
		}
	}
	public boolean canRemoveCurrentScreen() {
		return level.canRemoveScreen(horizontalScreenNumber, verticalScreenNumber);
	}
	public void removeCurrentScreen() {
		if (!canRemoveCurrentScreen()) {
			return;
		}
		if (level.removeScreen(horizontalScreenNumber, verticalScreenNumber)) {
			// Same reachability test as the level listener's -1 case: if the current position
			// cannot be reached from the left or from above, step back one screen.
			if (!canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1) && !canIncreaseVerticalScreenNumber(verticalScreenNumber - 1)) {
				decreaseScreenNumber();
			}
		}
		update();
	}

	/**
	 * Also called by the level listener when it receives -3.
	 */
	public void resetScreenNumbers() {
		horizontalScreenNumber = level.getStartHorizontalScreenNumber() - 1;
		verticalScreenNumber = level.getStartVerticalScreenNumber();
		if (level.getScrollability() == 129) {
			verticalScreenNumber--;
		}
		update();
	}

	public void printLevelDescriptor() {
		System.out.println(level);
		System.out.println();
	}
	public void printPointers() {
		level.printPointers();
	}
	public void printEntityData() {
		level.printEntityData(horizontalScreenNumber, verticalScreenNumber);
	}

	/**
	 * With scrollability bit 0x01, moving right from the bottom row wraps the vertical number to
	 * 0. decreaseHorizontalScreenNumber does the reverse at (0, 0).
	 */
	public void increaseHorizontalScreenNumber() {
		if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			if ((level.getScrollability() & 0x01) != 0) {
				if (verticalScreenNumber == level.getMaxVerticalScreenNumber()) {
					verticalScreenNumber = 0;
				}
			}
			horizontalScreenNumber++;
			update();
		}
	}
	/**
	 * The parameter shadows the field: callers pass a candidate to ask whether one step right from
	 * it is allowed, so n - 1 tests whether n is reachable. The vertical field is still read. With
	 * 0x40, rows below the first allow screens 0-3, and with 0x20 screens 0-1. Otherwise 0x88
	 * allows steps up to the maximum and 0x04 up to one before the start screen.
	 */
	private boolean canIncreaseHorizontalScreenNumber(int horizontalScreenNumber) {
		if (horizontalScreenNumber < 0) {
			return false;
		}
		if ((level.getScrollability() & 0x40) != 0) {
			if (verticalScreenNumber > 0) {
				if (horizontalScreenNumber < 3) {
					return true;
				}
				return false;
			}
		}
		if ((level.getScrollability() & 0x20) != 0) {
			if (verticalScreenNumber > 0) {
				if (horizontalScreenNumber < 1) {
					return true;
				}
				return false;
			}
		}
		if ((level.getScrollability() & 0x88) != 0 && horizontalScreenNumber < level.getMaxHorizontalScreenNumber()
			|| (level.getScrollability() & 0x04) != 0 && horizontalScreenNumber < level.getStartHorizontalScreenNumber() - 1) {
			// For scrollability exactly 128, each target screen is also checked with
			// isValidScreen.
			if (level.getScrollability() == 128 && !level.isValidScreen(horizontalScreenNumber + 1, verticalScreenNumber)) {
				return false;
			}
			// With bit 0x01, column 0 can be left rightward only from the bottom row.
			if ((level.getScrollability() & 0x01) != 0) {
				if (verticalScreenNumber != level.getMaxVerticalScreenNumber()) {
					if (horizontalScreenNumber == 0) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Bonus levels cannot go left of their start screen. Other levels stop at 0 and, for
	 * scrollability 128, at any invalid screen.
	 */
	private boolean canDecreaseHorizontalScreenNumber(int horizontalScreenNumber) {
		if (level instanceof BonusLevel) {
			if (horizontalScreenNumber < level.getStartHorizontalScreenNumber()) {
				return false;
			}
			return true;
		}
		if (horizontalScreenNumber > 0 && (level.getScrollability() != 128 || level.isValidScreen(horizontalScreenNumber - 1, verticalScreenNumber))) {
			return true;
		}
		return false;
	}
	public void decreaseHorizontalScreenNumber() {
		if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			horizontalScreenNumber--;
			if ((level.getScrollability() & 0x01) != 0) {
				if (horizontalScreenNumber == 0 && verticalScreenNumber == 0) {
					verticalScreenNumber = level.getMaxVerticalScreenNumber();
				}
			}
			update();
		}
	}
	/**
	 * Going down with 0x40 divides the horizontal number by 4 (3 becomes 0, 7 becomes 1); with
	 * 0x20 it resets to 0. The loop then pulls the horizontal number back until it is reachable on
	 * the new row.
	 */
	public void increaseVerticalScreenNumber() {
		if (canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			if ((level.getScrollability() & 0x40) != 0) {
				horizontalScreenNumber = horizontalScreenNumber >> 2;
			}
			if ((level.getScrollability() & 0x20) != 0) {
				horizontalScreenNumber = 0;
			}
			verticalScreenNumber++;
			while (horizontalScreenNumber > 0 && !canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
				horizontalScreenNumber--;
			}
			update();
		}
	}
	public void decreaseVerticalScreenNumber() {
		if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			verticalScreenNumber--;
			while (horizontalScreenNumber > 0 && !canIncreaseHorizontalScreenNumber(horizontalScreenNumber - 1)) {
				horizontalScreenNumber--;
			}
			update();
		}
	}
	/**
	 * Flags 0x80, 0x40, 0x20 or 0x01 allow going down to the maximum vertical number, and
	 * scrollability exactly 1 with maximum 1 allows up to 3. Scrollability 129 allows vertical
	 * steps only in column 0, and 128 requires the screen below to be valid.
	 */
	private boolean canIncreaseVerticalScreenNumber(int verticalScreenNumber) {
		if (verticalScreenNumber < 0) {
			return false;
		}
		if ((level.getScrollability() & 0xE1) != 0 && verticalScreenNumber < level.getMaxVerticalScreenNumber()
			|| level.getScrollability() == 1 && level.getMaxVerticalScreenNumber() == 1 && verticalScreenNumber < level.getMaxVerticalScreenNumber() + 2) {
			if (level.getScrollability() == 129 && horizontalScreenNumber > 0) {
				return false;
			}
			if (level.getScrollability() == 128 && !level.isValidScreen(horizontalScreenNumber, verticalScreenNumber + 1)) {
				return false;
			}
			return true;
		}
		return false;
	}
	private boolean canDecreaseVerticalScreenNumber(int verticalScreenNumber) {
		if (verticalScreenNumber > 0 && (level.getScrollability() != 128 || level.isValidScreen(horizontalScreenNumber, verticalScreenNumber - 1))) {
			return true;
		}
		return false;
	}
	/**
	 * Steps to the next screen in reading order: right if possible, otherwise down one row and
	 * back to its leftmost reachable column.
	 */
	public void increaseScreenNumber() {
		if (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			increaseHorizontalScreenNumber();
		} else if (canIncreaseVerticalScreenNumber(verticalScreenNumber)) {
			increaseVerticalScreenNumber();
			while (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				decreaseHorizontalScreenNumber();
			}
		}
	}
	/**
	 * Mirror of increaseScreenNumber: left if possible, otherwise up one row and across to its
	 * rightmost reachable column.
	 */
	public void decreaseScreenNumber() {
		if (canDecreaseHorizontalScreenNumber(horizontalScreenNumber)) {
			decreaseHorizontalScreenNumber();
		} else if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
			decreaseVerticalScreenNumber();
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
		} else if ((level.getScrollability() & 0x80) != 0) {
			// Move right until a screen above is reachable, otherwise go back to the starting screen
			int start = horizontalScreenNumber;
			while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber) && !canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				increaseHorizontalScreenNumber();
			}
			if (canDecreaseVerticalScreenNumber(verticalScreenNumber)) {
				decreaseVerticalScreenNumber();
				while (canIncreaseHorizontalScreenNumber(horizontalScreenNumber)) {
					increaseHorizontalScreenNumber();
				}
			} else {
				while (horizontalScreenNumber > start) {
					decreaseHorizontalScreenNumber();
				}
			}
		}
	}

	/**
	 * Clears both selections so no outline from the other mode remains; no repaint is triggered
	 * here.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		selectedTile = -1;
		selectedEntity = -1;
	}

	public void setShowTileAttributes(boolean show) {
		showTileAttributes = show;
		drawTiles();
		repaint();
	}

	/**
	 * Only stores the flag. getPreferredSize, the mouse handlers and the drop handler read it; no
	 * repaint or revalidate happens here.
	 */
	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
	}

	public void setSelectedMetaTile(int selectedMetaTile) {
		this.selectedMetaTile = selectedMetaTile;
	}

	/**
	 * Picks the metatileset whose address equals the level's metatileset pointer. Returns null
	 * when the array is null or no entry matches.
	 */
	private MetaTileset getMetaTileset() {
		if (metaTilesets == null) {
			return null;
		}
		for (int a = 0 ; a < metaTilesets.length ; a++) {
			if (metaTilesets[a].getAddress() == level.getMetaTilesetPointer()) {
				return metaTilesets[a];
			}
		}
		return null;
	}

	/**
	 * Reloads everything for the current screen numbers; the increase and decrease methods call it
	 * after changing them. selectedEntity is cleared before updateEntities because the entity
	 * array is rebuilt and old slots may no longer exist.
	 */
	private void update() {
		layout = level.getLayout(horizontalScreenNumber, verticalScreenNumber);
		drawTiles();
		selectedEntity = -1;
		updateEntities();
		updateScrollBars();
		repaint();
	}
	/**
	 * Finds each reachable range by walking the can* checks outward from the current number, and
	 * enables a bar only if a step is possible. Horizontal 2, reachable from 0 to 4, gives
	 * setValues(2, 1, 0, 5), since the maximum lies past the extent of 1.
	 */
	private void updateScrollBars() {
		horizontalScrollBar.setEnabled(canIncreaseHorizontalScreenNumber(horizontalScreenNumber) || canDecreaseHorizontalScreenNumber(horizontalScreenNumber));
		int minimum = horizontalScreenNumber;
		while (canDecreaseHorizontalScreenNumber(minimum)) {
			minimum--;
		}
		int maximum = horizontalScreenNumber;
		while (canIncreaseHorizontalScreenNumber(maximum)) {
			maximum++;
		}
		horizontalScrollBar.setValues(horizontalScreenNumber, 1, minimum, maximum + 1);
		verticalScrollBar.setEnabled(canIncreaseVerticalScreenNumber(verticalScreenNumber) || canDecreaseVerticalScreenNumber(verticalScreenNumber));
		minimum = verticalScreenNumber;
		while (canDecreaseVerticalScreenNumber(minimum)) {
			minimum--;
		}
		maximum = verticalScreenNumber;
		while (canIncreaseVerticalScreenNumber(maximum)) {
			maximum++;
		}
		verticalScrollBar.setValues(verticalScreenNumber, 1, minimum, maximum + 1);
	}
	/**
	 * Renders all 192 layout cells into the cached screen. With attributes shown, characters whose
	 * high byte shifted right by 5 is 3, with low byte 0x70 or higher and at least 24 pixels from
	 * the left, get a yellow line at the shop entrance horizontal position. This happens only
	 * within four character rows from nametable position / 64 * 8; position 0x180 gives y 48-79.
	 */
	private void drawTiles() {
		int[] vram = tileset.getVRAM();
		int[][] metaTiles = getMetaTileset().getMetaTiles();
		for (int i = 0 ; i < 12 ; i++) {
			for (int j = 0 ; j < 16 ; j++) {
				int[] metaTile = metaTiles[layout[i * 16 + j]];
				Renderer.renderMetaTile(vram, metaTile, j * 16, i * 16, showTileAttributes, colors, screen);
				for (int k = 0 ; k < 4 ; k++) {
					if (showTileAttributes && ((metaTile[k * 2 + 1] >> 5) == 3) && metaTile[k * 2] >= 0x70 && j * 16 + (k % 2) * 8 >= 24) {
						Graphics2D g2d = screen.createGraphics();
						g2d.setColor(Color.YELLOW);
						if (i * 16 + (k / 2) * 8 >= (level.getShopEntranceNameTablePos() / 64) * 8 && i * 16 + (k / 2) * 8 < (level.getShopEntranceNameTablePos () / 64) * 8 + 4 * 8) {
							g2d.drawLine(level.getShopEntranceHpos(), i * 16 + (k / 2) * 8, level.getShopEntranceHpos(), i * 16 + (k / 2) * 8 + 8);
						}
						g2d.dispose();
					} else if (showTileAttributes && ((metaTile[k * 2 + 1] >> 5) == 5) && metaTile[k * 2] > 0x3F) {
						Graphics2D g2d = screen.createGraphics();
						g2d.setColor(Color.GREEN);
						if (i * 16 + (k / 2) * 8 - 24 >= (level.getShopEntranceNameTablePos() / 64) * 8 && i * 16 + (k / 2) * 8 - 24 < (level.getShopEntranceNameTablePos () / 64) * 8 + 2 * 8) {
							g2d.drawLine(level.getShopEntranceHpos(), i * 16 + (k / 2) * 8, level.getShopEntranceHpos(), i * 16 + (k / 2) * 8 + 8);
						}
						g2d.dispose();
					}
				}
			}
		}
	}
	/**
	 * Rebuilds the entity array from the screen's SAT. Each sprite from entry 6 up to the 0xD0
	 * terminator is assigned to a slot through getEntityIndex and grows that slot's box by its 8
	 * by 8 cell. Valid slots without sprites get a zero-size box at their stored position so they
	 * can still be shown and selected. All boxes are complete before drawEntities sizes the
	 * images.
	 */
	private void updateEntities() {
		KiddEd.updateAlexFrame(spriteTileset);
		// getSAT returns the SAT in [0] and the hidden tile pairs in [1].
		int[][] satTables = level.getSAT(horizontalScreenNumber, verticalScreenNumber, level.getScrollability() == 128);
		sat = satTables[0];
		hiddenTilesData = satTables[1];
		entities = new Entity[30];
		for (int a = 6 ; a < 64 && sat[a] != 0xD0 ; a++) {
			if (entities[level.getEntityIndex(a)] == null) {
				entities[level.getEntityIndex(a)] = new Entity(level.getEntityData(level.getEntityIndex(a)));
			}
			// Adds 1 to the stored vertical byte, and results of 240 or more wrap to negative so
			// sprites partly above the top keep their place. Byte 0xF7 gives 248, then -8.
			int vPos = sat[a] + 1;
			if (vPos >= 240) {
				vPos -= 256;
			}
			// Horizontal position and character code sit in pairs at 0x80 + 2a; entry 6 uses 0x8C
			// and 0x8D.
			int hPos = sat[0x80 | a << 1];
			if (vPos < entities[level.getEntityIndex(a)].top) {
				entities[level.getEntityIndex(a)].top = vPos;
			}
			if (vPos + 8 > entities[level.getEntityIndex(a)].bottom) {
				entities[level.getEntityIndex(a)].bottom = vPos + 8;
			}
			if (hPos < entities[level.getEntityIndex(a)].left) {
				entities[level.getEntityIndex(a)].left = hPos;
			}
			if (hPos + 8 > entities[level.getEntityIndex(a)].right) {
				entities[level.getEntityIndex(a)].right = hPos + 8;
			}
		}
		for (int a = 1 ; a < entities.length ; a++) {
			if (entities[a] == null && level.isEntityValid(a)) {
				entities[a] = new Entity(level.getEntityData(a));
				entities[a].imageEmpty = true;
				entities[a].left = entities[a].hPos;
				entities[a].right = entities[a].hPos;
				entities[a].top = entities[a].vPos;
				entities[a].bottom = entities[a].vPos;
			}
		}
		drawEntities();
		drawHiddenTiles();
	}
	/**
	 * Images are allocated lazily at each entity's box size, so tileset changes that null them
	 * cause a fresh allocation here. Sprites are drawn relative to the box's top-left, and
	 * imageEmpty stays true only if no character drew anything.
	 */
	private void drawEntities() {
		int[] vram = spriteTileset.getVRAM();
		for (int a = 6 ; a < 64 && sat[a] != 0xD0 ; a++) {
			int vPos = sat[a] + 1;
			if (vPos >= 240) {
				vPos -= 256;
			}
			int hPos = sat[0x80 | a << 1];
			int character = sat[0x80 | a << 1 | 1];
			Entity entity = entities[level.getEntityIndex(a)];
			if (entity.image == null) {
				int w = entity.right - entity.left;
				int h = entity.bottom - entity.top;
				entity.image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				entity.imageEmpty = true;
			}
			if (Renderer.renderSpriteCharacter(vram, character, hPos - entity.left, vPos - entity.top, colors, entity.image)) {
				entity.imageEmpty = false;
			}
		}
		for (Entity entity : entities) {
			if (entity == null) continue;
			if (!entity.imageEmpty) continue;
			// Empty entities get a grey label with their type in hex. Boxes no wider than 16 or no
			// taller than 14 are grown to exactly that size so the label fits, which also gives
			// the zero-size placeholders their first image.
			if (entity.right - entity.left <= 16 || entity.bottom - entity.top <= 14) {
				if (entity.right - entity.left <= 16) {
					entity.right = entity.left + 16;
				}
				if (entity.bottom - entity.top <= 14) {
					entity.bottom = entity.top + 14;
				}
				entity.image = new BufferedImage(entity.right - entity.left, entity.bottom - entity.top, BufferedImage.TYPE_INT_ARGB);
			}
			Graphics2D g2d = entity.image.createGraphics();
			g2d.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
			g2d.fillRect(0, 0, 16, 12);
			g2d.setColor(Color.RED);
			g2d.drawString(String.format("%02X", entity.type), 0, 10);
			g2d.dispose();
		}
	}
	/**
	 * The overlay is cleared first because hidden tiles move or vanish between screens. When the
	 * list is empty the overlay is left as is, but paintComponent then does not draw it.
	 */
	private void drawHiddenTiles() {
		if (hiddenTilesData.length > 0) {
			Graphics2D g2d = hiddenTiles.createGraphics();
			g2d.setComposite(AlphaComposite.Clear);
			g2d.fillRect(0, 0, hiddenTiles.getWidth(), hiddenTiles.getHeight());
			g2d.dispose();
			int[] vram = tileset.getVRAM();
			int[][] metaTiles = getMetaTileset().getMetaTiles();
			for (int a = 0 ; a < hiddenTilesData.length ; a += 2) {
				int y = hiddenTilesData[a] / 32;
				if (level.getScrollability() == 128) {
					y += (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
				}
				if (y < 0) {
					y += 14;
				}
				y %= 14;
				int x = hiddenTilesData[a] % 16;
				// Opaque colours while Control is held, half-transparent ones otherwise.
				Renderer.renderMetaTile(vram, metaTiles[hiddenTilesData[a + 1]], x * 16, y * 16, false, (highlightHiddenTiles ? colors : transparentColors), hiddenTiles);
			}
		}
	}

	/**
	 * The event argument is always null.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener listener : listeners) {
			listener.actionPerformed(null);
		}
	}
	/**
	 * Duplicates are ignored, so each listener is called once per fire.
	 */
	public final void addActionListener(ActionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	public final void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Layers are composed into a fresh image so the cached tile render is never overwritten. The
	 * order is tiles, hidden overlay with its pink outlines, entity images in slot order, the
	 * selection outline, and a label with the level's entity index for this screen.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		BufferedImage screen = new BufferedImage(this.screen.getWidth(), this.screen.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = screen.createGraphics();
		g2d.drawImage(this.screen, 0, 0, null);
		if (hiddenTilesData.length > 0) {
			g2d.drawImage(hiddenTiles, 0, 0, null);
			if (highlightHiddenTiles) {
				for (int a = 0 ; a < hiddenTilesData.length ; a += 2) {
					int y = hiddenTilesData[a] / 32;
					if (level.getScrollability() == 128) {
						y += (verticalScreenNumber - level.getStartVerticalScreenNumber()) * 2;
					}
					if (y < 0) {
						y += 14;
					}
					y %= 14;
					int x = hiddenTilesData[a] % 16;
					g2d.setColor(Color.PINK);
					g2d.drawRect(x * 16, y * 16, 16, 16);
				}
			}
		}
		for (Entity entity : entities) {
			if (entity != null) {
				g2d.drawImage(entity.image, entity.left, entity.top, null);
			}
		}
		if (mode == MODE_ENTITY_EDITING) {
			if (selectedEntity >= 0 && entities[selectedEntity] != null) {
				int minX = entities[selectedEntity].left;
				int minY = entities[selectedEntity].top;
				int maxX = entities[selectedEntity].right;
				int maxY = entities[selectedEntity].bottom;
				g2d.setColor(Color.WHITE);
				g2d.drawRect(minX, minY, maxX - minX, maxY - minY);
			}
		} else if (mode == MODE_LAYOUT_EDITING) {
			if (selectedTile >= 0) {
				g2d.setColor(Color.WHITE);
				g2d.drawRect((selectedTile % 16) * 16, (selectedTile / 16) * 16, 16, 16);
			}
		}
		int entityIndex = level.calcEntityIndex(horizontalScreenNumber, verticalScreenNumber);
		g2d.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
		g2d.fillRect(0, 0, 14, 12);
		g2d.setColor(Color.RED);
		g2d.drawString(String.format("%02d", entityIndex), 0, 10);
		g2d.dispose();
		// Scales to the largest whole multiple of 256 by 192 that fits the component, so a width
		// of 600 draws 512 pixels wide. Each axis picks its own multiple, so the aspect ratio is
		// not locked.
		g.drawImage(screen, 0, 0, getWidth() - (getWidth() % screen.getWidth()), getHeight() - (getHeight() % screen.getHeight()), null);
	}

	/**
	 * Slot view built by updateEntities. hPos and vPos are the stored entity position, while top,
	 * bottom, left and right are the pixel bounds of its sprites.
	 */
	private class Entity {
		private int type;
		private int hPos;
		private int vPos;
		private int top;
		private int bottom;
		private int left;
		private int right;
		private boolean imageEmpty;
		private BufferedImage image;
		private Entity(int[] data) {
			// top and left start at 256 and bottom and right at 0, so the first sprite sets all
			// four bounds.
			top = 256;
			left = 256;
			type = data[0];
			hPos = data[2];
			vPos = data[1];
		}
		/**
		 * Half-open box: the right and bottom edges lie outside.
		 */
		public boolean contains(int hPos, int vPos) {
			if (hPos < left || hPos >= right || vPos < top || vPos >= bottom) {
				return false;
			}
			return true;
		}
	}

}
