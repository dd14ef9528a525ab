/*
 * Renders one screen of a TitleScreen as a 32x24 grid of 8x8 characters, taking their patterns
 * from the Tileset's VRAM, and overlays sprites grouped into Entity boxes built from the SAT
 * array. In entity mode a left press picks the topmost entity under the pointer, and dragging
 * moves it through the TitleScreen. In name-table mode a press picks the name table under the
 * pointer, and dragging rewrites that table's destination. Listeners on the tileset, palette, name
 * tables, title screen and both Tiles objects call update, which rebuilds the image and the
 * entities. Zooming halves mouse coordinates and doubles the preferred size.
 */
package panels;

import changes.ChangeAdapter;
import changes.ChangeListener;

import data.NameTable;
import data.Palette;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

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

public class TitleScreenPanel extends JPanel {
    
    public static final int MODE_ENTITY_EDITING = 0;
    public static final int MODE_NAME_TABLE_EDITING = 1;
    
    /**
     * 256x192 image of the current screen's characters, without sprites, which are drawn
     * separately from entities.
     */
    private BufferedImage titleScreenImage;
    private Color[] colors;
    private Tileset tileset;
    private TitleScreen titleScreen;
    private Palette palette;
    private Tiles alexTiles;
    private Tiles jankenTiles;
    /**
     * Index of the screen shown; update reads that screen's VRAM, and getNameTableAt searches name
     * tables 0 through screen+1.
     */
    private int screen;
    private int mode = MODE_ENTITY_EDITING;
    private boolean zoomed;
    /**
     * Index into entities of the picked entity, or -1; the same index is passed to TitleScreen's
     * startMoving, setEntityPosition and removeEntity.
     */
    private int selectedEntity = -1;
    private NameTable selectedNameTable;
    /**
     * Pointer position minus the dragged item's origin at the moment of the press, so a drag keeps
     * the item under the same point of the pointer.
     */
    private int dragXoffset, dragYoffset;
    private NameTable[] nameTables;
    /**
     * Rebuilt by every update and indexed by TitleScreen's entity index; a null slot has no
     * sprites.
     */
    private Entity[] entities;
    private final LinkedList<ActionListener> listeners;
    private final ChangeAdapter tilesetChangeListener;
    private final ChangeAdapter paletteChangeListener;
    private final ChangeListener nameTableChangeListener;
    private final ChangeListener titleScreenChangeListener;
    private final ChangeListener tilesChangeListener;
    
    public TitleScreenPanel(TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles alexTiles, Tiles jankenTiles) {
        this.titleScreenImage = new BufferedImage(256, 24*8, BufferedImage.TYPE_INT_RGB);
        this.colors = new Color[32];
        this.listeners = new LinkedList<ActionListener>();
        this.tilesetChangeListener = new ChangeAdapter() {
            public void changeOccurred(int position) {
                if (position < 256) { update(); }
            }
        };
        this.paletteChangeListener = new ChangeAdapter() {
            public void changeOccurred(int colourNo) {
                // Negative numbers refresh a whole palette: -1 refreshes entries 0-15, -2 entries
                // 16-31 and -3 all 32; each entry's 2-bit channels are scaled by 255/3.
                if (colourNo < 0) {
                    int paletteNo = (-colourNo) - 1;
                    int start = paletteNo*16;
                    int end = start + 16;
                    if (paletteNo == 2) { end = 32; start = 0; }
                    for (int i = start; i < end; i++) {
                        int colour = TitleScreenPanel.this.palette.getColors()[i];
                        TitleScreenPanel.this.colors[i] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
                    }
                } else {
                    int colour = TitleScreenPanel.this.palette.getColors()[colourNo];
                    TitleScreenPanel.this.colors[colourNo] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
                }
                update();
            }
        };
        this.nameTableChangeListener = new ChangeAdapter() {
            public void changeOccurred(int position) {
                update();
            }
        };
        this.titleScreenChangeListener = new ChangeAdapter() {
            public void changeOccurred(int x) { update(); }
        };
        this.tilesChangeListener = new ChangeAdapter() {
            public void changeOccurred(int x) { update(); }
        };
        setPreferredSize(new Dimension(titleScreenImage.getWidth(), titleScreenImage.getHeight()));
        setTitleScreen(titleScreen, tileset, palette, nameTables, alexTiles, jankenTiles);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // The zoomed display is twice the size, so halving maps the pointer back to screen
                // pixels; (300, 100) becomes (150, 50).
                int x = evt.getX() / (zoomed ? 2 : 1);
                int y = evt.getY() / (zoomed ? 2 : 1);
                if (mode == MODE_ENTITY_EDITING) {
                    if (SwingUtilities.isLeftMouseButton(evt)) {
                        // A left press clears the selection first so that clicking empty space
                        // deselects; a right press keeps the current selection.
                        selectedEntity = -1;
                    }
                    // Scans from the highest index because paintComponent draws later entities on
                    // top, so the entity that is visible under the pointer is the one picked.
                    for (int i = entities.length-1; i >= 0; i--) {
                        if (entities[i] != null && entities[i].contains(x, y)) {
                            if (SwingUtilities.isLeftMouseButton(evt)) {
                                // startMoving is called before any setEntityPosition that the drag
                                // produces.
                                TitleScreenPanel.this.titleScreen.startMoving(i);
                                selectedEntity = i;
                                dragXoffset = x - entities[selectedEntity].hPos;
                                dragYoffset = y - entities[selectedEntity].vPos;
                            }
                            break;
                        }
                    }
                    repaint();
                } else if (mode == MODE_NAME_TABLE_EDITING) {
                    selectedNameTable = getNameTableAt(x, y);
                    if (SwingUtilities.isLeftMouseButton(evt)) {
                        if (selectedNameTable != null) {
                            // Derives the table's pixel origin from its destination, at 64 bytes
                            // per row and 2 bytes per column: destination 0x388A is offset 138,
                            // which is row 2 (top 16) and column 5 (left 40).
                            int top = ((selectedNameTable.getDestination() - 0x3800)/64)*8;
                            int left = ((selectedNameTable.getDestination() - 0x3800) % 64)/2*8;
                            dragXoffset = x - left;
                            dragYoffset = y - top;
                            selectedNameTable.startMoving();
                        }
                    } else if (SwingUtilities.isRightMouseButton(evt)) {
                        // A right press also selects the table under the pointer and then notifies
                        // listeners, which can read it through getSelectedNameTable.
                        selectedNameTable = getNameTableAt(x, y);
                        fireActionPerformed();
                    }
                    repaint();
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent evt) {
                int x = evt.getX() / (zoomed ? 2 : 1);
                int y = evt.getY() / (zoomed ? 2 : 1);
                // Drags that go outside the 256x192 screen are ignored.
                if (x >= 256 || y >= 192) { return; }
                if (mode == MODE_ENTITY_EDITING) {
                    if (selectedEntity >= 0 && SwingUtilities.isLeftMouseButton(evt)) {
                        TitleScreenPanel.this.titleScreen.setEntityPosition(selectedEntity, x - dragXoffset, y - dragYoffset);
                    }
                } else if (mode == MODE_NAME_TABLE_EDITING) {
                    if (selectedNameTable != null && SwingUtilities.isLeftMouseButton(evt)) {
                        // The row is clamped from below only.
                        int vPos = (y - dragYoffset)/8;
                        if (vPos < 0) { vPos = 0; }
                        // & binds tighter than |, so the column byte offset is masked to 0-63 and
                        // wraps. For example, x-dragXoffset = 40 gives column 5, byte 10, and with
                        // row 2 this yields 0x3880|10 = 0x388A. Java division truncates, so -9
                        // gives column -1, and -2 & 0x3F = 62, which is column 31.
                        selectedNameTable.setDestination(0x3800 + (vPos << 6) | ((x - dragXoffset)/8 << 1) & 0x3F);
                    }
                }
            }
        });
    }
    
    @Override
    public Dimension getPreferredSize() {
        if (zoomed) {
            return new Dimension(titleScreenImage.getWidth()*2, titleScreenImage.getHeight()*2);
        } else {
            return new Dimension(titleScreenImage.getWidth(), titleScreenImage.getHeight());
        }
    }
    
    public void setTitleScreen(TitleScreen titleScreen, Tileset tileset, Palette palette, NameTable[] nameTables, Tiles alexTiles, Tiles jankenTiles) {
        // Detaches from every previous model before switching; all these fields are null on the
        // first call, which comes from the constructor.
        if (this.tileset != null) { this.tileset.removeChangeListener(tilesetChangeListener); }
        if (this.palette != null) { this.palette.removeChangeListener(paletteChangeListener); }
        if (this.nameTables != null) {
            for (NameTable nameTable : this.nameTables) { nameTable.removeChangeListener(nameTableChangeListener); }
        }
        if (this.titleScreen != null) { this.titleScreen.removeChangeListener(titleScreenChangeListener); }
        if (this.alexTiles != null) { this.alexTiles.removeChangeListener(tilesChangeListener); }
        if (this.jankenTiles != null) { this.jankenTiles.removeChangeListener(tilesChangeListener); }
        this.tileset = tileset;
        this.titleScreen = titleScreen;
        this.palette = palette;
        this.nameTables = nameTables;
        this.alexTiles = alexTiles;
        this.jankenTiles = jankenTiles;
        int index = 0;
        // Assumes the palette has at most 32 entries, the size of colors.
        for (int colour : palette.getColors()) {
            colors[index++] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
        }
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        for (NameTable nameTable : nameTables) { nameTable.addChangeListener(nameTableChangeListener); }
        titleScreen.addChangeListener(titleScreenChangeListener);
        alexTiles.addChangeListener(tilesChangeListener);
        jankenTiles.addChangeListener(tilesChangeListener);
        update();
    }
    
    public void setZoomed(boolean enable) {
        this.zoomed = enable;
    }
    
    public NameTable getSelectedNameTable() {
        return selectedNameTable;
    }
    
    /**
     * Does nothing when no entity is selected; otherwise it clears the index, because that entity
     * has been removed.
     */
    public void removeSelectedEntity() {
        if (selectedEntity < 0) { return; }
        titleScreen.removeEntity(selectedEntity);
        selectedEntity = -1;
    }
    
    public void increaseScreenNumber() {
        if (canIncreaseScreenNumber()) { screen++; update(); }
    }
    
    /**
     * True while screen is below getNumberOfScreens, so screen can reach that count itself.
     */
    public boolean canIncreaseScreenNumber() {
        if (screen < titleScreen.getNumberOfScreens()) { return true; }
        return false;
    }
    
    public void decreaseScreenNumber() {
        if (canDecreaseScreenNumber()) { screen--; update(); }
    }
    
    public boolean canDecreaseScreenNumber() {
        if (screen > 0) { return true; }
        return false;
    }
    
    /**
     * Checks name tables from screen+1 down to 0 and returns the first whose box contains the
     * point; the box uses width and height in 8-pixel cells and the same origin formula as the
     * press handler. Higher-indexed tables therefore win where tables overlap, and null is
     * returned when none matches.
     */
    private NameTable getNameTableAt(int x, int y) {
        for (int i = screen+1; i >= 0; i--) {
            int top = ((nameTables[i].getDestination() - 0x3800)/64)*8;
            if (y < top || y - top >= nameTables[i].getHeight()*8) { continue; }
            int left = ((nameTables[i].getDestination() - 0x3800) % 64)/2*8;
            if (x < left || x - left >= nameTables[i].getWidth()*8) { continue; }
            return nameTables[i];
        }
        return null;
    }
    
    /**
     * Switching mode drops both selections, so a selection left over from the other mode is never
     * drawn.
     */
    public void setMode(int mode) {
        this.mode = mode;
        selectedNameTable = null;
        selectedEntity = -1;
        repaint();
    }
    
    private void update() {
        // Character numbers come from the screen's VRAM, while their patterns come from the
        // tileset's VRAM.
        int[] vram = titleScreen.getVRAM(screen);
        int[] tileVram = tileset.getVRAM();
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                // Each cell takes two bytes with a row stride of 64: cell (3,1) is at 0x3846, and
                // its character number is vram[0x3847] << 8 | vram[0x3846].
                int p = 0x3800 + ((y << 6) | (x << 1));
                Renderer.renderCharacter(tileVram, vram[p | 1] << 8 | vram[p], x*8, y*8, colors, titleScreenImage);
            }
        }
        // Has a fixed 30 slots, so getEntityIndex must return 0-29.
        entities = new Entity[30];
        int[] sat = titleScreen.getSAT();
        // First pass: each entry from 6 up to the first 0xD0 grows its entity's bounding box by
        // one 8x8 sprite; entries before 6 are skipped.
        for (int i = 6; i < 64; i++) {
            if (sat[i] != 0xD0) {
                if (entities[titleScreen.getEntityIndex(i)] == null) { entities[titleScreen.getEntityIndex(i)] = new Entity(titleScreen.getEntityData(titleScreen.getEntityIndex(i))); }
                // The stored value is one less than the top, and results of 240 or more wrap to
                // negative; 0xF8 gives 249, which becomes -7.
                int top = sat[i] + 1;
                if (top >= 240) { top -= 256; }
                // Each entry's X and tile form a pair starting at 0x80; entry 6 reads X at 0x8C
                // and its tile at 0x8D.
                int left = sat[0x80 | i << 1];
                // top and left start at 256 and bottom and right at 0, so the first sprite sets
                // the whole box.
                if (top < entities[titleScreen.getEntityIndex(i)].top) { entities[titleScreen.getEntityIndex(i)].top = top; }
                if (top + 8 > entities[titleScreen.getEntityIndex(i)].bottom) { entities[titleScreen.getEntityIndex(i)].bottom = top + 8; }
                if (left < entities[titleScreen.getEntityIndex(i)].left) { entities[titleScreen.getEntityIndex(i)].left = left; }
                if (left + 8 > entities[titleScreen.getEntityIndex(i)].right) { entities[titleScreen.getEntityIndex(i)].right = left + 8; }
            } else {
                break;
            }
        }
        // Second pass: draws each sprite into its entity's image at its offset from the box
        // corner. The image is allocated at the first sprite, after the first pass has fixed the
        // box.
        for (int i = 6; i < 64; i++) {
            if (sat[i] != 0xD0) {
                int top = sat[i] + 1;
                if (top >= 240) { top -= 256; }
                int left = sat[0x80 | i << 1];
                int tile = sat[0x80 | i << 1 | 1];
                Entity entity = entities[titleScreen.getEntityIndex(i)];
                if (entity.image == null) {
                    int width = entity.right - entity.left;
                    int height = entity.bottom - entity.top;
                    entity.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    entity.imageEmpty = true;
                }
                // imageEmpty stays true unless Renderer reports that at least one sprite drew
                // something.
                if (Renderer.renderSpriteCharacter(vram, tile, left - entity.left, top - entity.top, colors, entity.image)) {
                    entity.imageEmpty = false;
                }
            } else {
                break;
            }
        }
        // An entity with nothing visible gets a placeholder. A box 16 wide or less becomes exactly
        // 16 wide, and one 14 high or less becomes 14 high. A translucent grey label then shows
        // the type in hex; type 10 shows as 0A.
        for (Entity entity : entities) {
            if (entity != null && entity.imageEmpty) {
                if (entity.right - entity.left <= 16 || entity.bottom - entity.top <= 14) {
                    if (entity.right - entity.left <= 16) { entity.right = entity.left + 16; }
                    if (entity.bottom - entity.top <= 14) { entity.bottom = entity.top + 14; }
                    // A resized box gets a fresh image, while a box already large enough keeps its
                    // blank image.
                    entity.image = new BufferedImage(entity.right - entity.left, entity.bottom - entity.top, BufferedImage.TYPE_INT_ARGB);
                }
                Graphics2D g = entity.image.createGraphics();
                g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
                g.fillRect(0, 0, 16, 12);
                g.setColor(Color.RED);
                g.drawString(String.format("%02X", entity.type), 0, 10);
                g.dispose();
            }
        }
        repaint();
    }
    
    /**
     * Listeners receive a null event, so they read the table through getSelectedNameTable.
     */
    protected final void fireActionPerformed() {
        for (ActionListener l : listeners) {
            l.actionPerformed(null);
        }
    }
    
    public final void addActionListener(ActionListener l) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(l)) { listeners.add(l); }
    }
    
    public final void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BufferedImage scaled = new BufferedImage(titleScreenImage.getWidth(), titleScreenImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D s = scaled.createGraphics();
        s.drawImage(titleScreenImage, 0, 0, null);
        // Entities are drawn in index order, matching the reverse scan in the press handler.
        for (Entity entity : entities) {
            if (entity != null) {
                s.drawImage(entity.image, entity.left, entity.top, null);
            }
        }
        if (mode == MODE_ENTITY_EDITING) {
            if (selectedEntity >= 0 && entities[selectedEntity] != null) {
                int left = entities[selectedEntity].left;
                int top = entities[selectedEntity].top;
                int right = entities[selectedEntity].right;
                int bottom = entities[selectedEntity].bottom;
                s.setColor(Color.MAGENTA);
                s.drawRect(left, top, right-left, bottom-top);
            }
        } else if (mode == MODE_NAME_TABLE_EDITING) {
            if (selectedNameTable != null) {
                // Uses the same origin formula as the press handler, in 8-pixel cells.
                int x = ((selectedNameTable.getDestination() - 0x3800)%64)/2;
                int y = (selectedNameTable.getDestination() - 0x3800)/64;
                s.setColor(Color.MAGENTA);
                s.drawRect(x*8, y*8, selectedNameTable.getWidth()*8, selectedNameTable.getHeight()*8);
            }
        }
        s.dispose();
        // Scales to the largest whole multiple of 256x192 that fits the panel; a 600x450 panel
        // draws at 512x384.
        g.drawImage(scaled, 0, 0, getWidth()-getWidth()%scaled.getWidth(), getHeight()-getHeight()%scaled.getHeight(), null);
    }
    
    /**
     * Screen-space bounding box of one entity's sprites, along with its rendered image; only
     * update builds these.
     */
    private class Entity {
        
        private int type;
        private int hPos, vPos;
        private int top, bottom;
        private int left, right;
        private boolean imageEmpty;
        private BufferedImage image;
        
        /**
         * data[0] is the type shown on the placeholder, and data[2] and data[1] are the horizontal
         * and vertical positions that drags are measured from.
         */
        private Entity(int[] data) {
            this.top = 256;
            this.left = 256;
            this.type = data[0];
            this.hPos = data[2];
            this.vPos = data[1];
        }
        
        /**
         * The box is half-open, so the right and bottom edges lie outside it.
         */
        public boolean contains(int x, int y) {
            return (x >= left && x < right && y >= top && y < bottom);
        }
        
    }
    
}
