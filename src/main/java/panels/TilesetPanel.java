/*
 * Draws the character patterns held in a Tileset's VRAM as a 32-column grid of 8x8 tiles,
 * converting the Palette's entries to AWT colours, and lets a left click pick a tile when
 * selection is enabled. setTileset swaps which Tileset and Palette are watched. Their change
 * listeners refresh the colour cache and call update, which re-renders the tiles into the tiles
 * image and then repaints. paintComponent adds any sub-tileset preview, a white box around the
 * selection and red slashes over tiles the tileset does not contain. Each selection change
 * notifies the registered ActionListeners with a null event.
 */
package panels;

import changes.ChangeAdapter;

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

public class TilesetPanel extends JPanel {

    /**
     * tiles holds the rendered 256x64 grid (32 columns by 8 rows of 8x8 tiles); subTileset is an
     * optional 256x48 ARGB overlay and is null while hidden.
     */
    private BufferedImage tiles, subTileset;
    /**
     * Cache of the 32 palette entries as AWT colours, handed to Renderer for every tile; it must
     * be refreshed whenever the Palette changes, which the palette listener and setTileset do.
     */
    private Color[] colors;
    private Tileset tileset;
    private Palette palette;
    private boolean selectionEnabled;
    /**
     * Index of the chosen tile, or -1 for none; values from 256 up denote the upper tile range
     * used when the destination is 8192 or more.
     */
    private int selectedTile;
    private final LinkedList<ActionListener> listeners;
    /**
     * Kept as fields so that setTileset can remove these same listener instances from the old
     * Tileset and Palette.
     */
    private final ChangeAdapter tilesetChangeListener;
    private final ChangeAdapter paletteChangeListener;
    
    public TilesetPanel(Tileset tileset, Palette palette) {
        this.listeners = new LinkedList<ActionListener>();
        this.tiles = new BufferedImage(32*8, 8*8, BufferedImage.TYPE_INT_RGB);
        this.colors = new Color[32];
        this.selectedTile = -1;
        this.tilesetChangeListener = new ChangeAdapter() {
            public void changeOccurred(int position) { update(); }
        };
        this.paletteChangeListener = new ChangeAdapter() {
            public void changeOccurred(int colourNo) {
                // A negative number means a whole palette changed: -1 refreshes entries 0-15, -2
                // refreshes entries 16-31, and -3 (palette number 2) refreshes all 32.
                if (colourNo < 0) {
                    int paletteNo = (-colourNo) - 1;
                    int start = paletteNo*16;
                    int end = start + 16;
                    if (paletteNo == 2) { end = 32; start = 0; }
                    for (int i = start; i < end; i++) {
                        int colour = TilesetPanel.this.palette.getColors()[i];
                        // Each colour packs 2 bits per channel (red in bits 0-1, green in bits
                        // 2-3, blue in bits 4-5), and each channel is scaled by 255/3; 0x1B gives
                        // red 3→255, green 2→170 and blue 1→85.
                        TilesetPanel.this.colors[i] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
                    }
                } else {
                    int colour = TilesetPanel.this.palette.getColors()[colourNo];
                    TilesetPanel.this.colors[colourNo] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
                }
                // The tiles image holds already-rendered pixels, so it has to be re-rendered for a
                // colour change to show; a repaint alone would keep the old colours.
                update();
            }
        };
        setPreferredSize(new Dimension(tiles.getWidth(), tiles.getHeight()));
        // Runs after both listeners and the colours array exist, because setTileset registers the
        // listeners and fills the colours array.
        setTileset(tileset, palette);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (selectionEnabled && SwingUtilities.isLeftMouseButton(evt)) {
                    // Maps the click to a tile index on a 32-wide grid of 8x8 tiles, e.g. (20,9)
                    // gives row 1, column 2, tile 34; the high tiles are drawn from 256 on.
                    setSelectedTile((tileset.getDestination() >= 8192 ? 256 : 0) | (evt.getY()/8*32 + evt.getX()/8));
                }
            }
        });
    }
    
    public void setTileset(Tileset tileset, Palette palette) {
        // Detaches from the previous models so they stop redrawing this panel; both fields are
        // null on the first call, which comes from the constructor.
        if (this.tileset != null) { this.tileset.removeChangeListener(tilesetChangeListener); }
        if (this.palette != null) { this.palette.removeChangeListener(paletteChangeListener); }
        this.tileset = tileset;
        this.palette = palette;
        // A destination of 8192 or more shows only the 6 rows of the upper range: 192 tiles, 48
        // pixels high.
        if (tileset.getDestination() >= 8192) {
            setPreferredSize(new Dimension(tiles.getWidth(), 48));
        } else {
            setPreferredSize(new Dimension(tiles.getWidth(), tiles.getHeight()));
        }
        int index = 0;
        // Fills colors in palette order, which assumes the palette has at most 32 entries, the
        // size of colors.
        for (int colour : palette.getColors()) {
            colors[index++] = new Color((colour & 0x03) * 255/3, ((colour & 0x0C) >> 2) * 255/3, ((colour & 0x30) >> 4) * 255/3);
        }
        tileset.addChangeListener(tilesetChangeListener);
        palette.addChangeListener(paletteChangeListener);
        update();
    }
    
    public void setSelectionEnabled(boolean enable) {
        this.selectionEnabled = enable;
    }
    
    /**
     * Any tile the tileset does not contain clears the selection to -1; listeners are notified in
     * every case, even when the value is unchanged.
     */
    public void setSelectedTile(int tileNo) {
        if (tileset.contains(tileNo)) {
            this.selectedTile = tileNo;
        } else {
            this.selectedTile = -1;
        }
        repaint();
        fireActionPerformed();
    }
    
    public int getSelectedTile() { return selectedTile; }
    
    /**
     * Previews another tileset's characters over the grid, each at the row its destination gives
     * relative to this panel's tileset. With this destination at 8192 the offset is 8192/32/32*8 =
     * 64 pixels, so a sub-tileset starting at 9216 (tile 288, row 9) draws at y 8.
     */
    public void showSubTileset(Tileset subTileset) {
        int[] vram = subTileset.getVRAM();
        // end is exclusive; each tile spans 32 units of destination, so dividing by 32 makes i run
        // over tile numbers.
        int end = subTileset.getDestination() + subTileset.getLength();
        this.subTileset = new BufferedImage(32*8, 6*8, BufferedImage.TYPE_INT_ARGB);
        for (int i = subTileset.getDestination()/32; i < end/32; i++) {
            Renderer.renderCharacter(vram, 0x800 | i, (i % 32)*8, (i / 32)*8 - (this.tileset.getDestination()/32)/32*8, colors, this.subTileset);
        }
        repaint();
    }
    
    /**
     * Dropping the image is enough, because paintComponent skips the overlay while subTileset is
     * null.
     */
    public void hideSubTileset() {
        subTileset = null;
        repaint();
    }
    
    /**
     * Re-renders tiles 0-255, or the 192 tiles from 256 up for an upper-range tileset; tile i
     * lands at column i%32 and row i/32, so tile 40 sits at pixel (64, 8).
     */
    private void update() {
        int[] vram = tileset.getVRAM();
        if (tileset.getDestination() >= 8192) {
            for (int i = 0; i < 192; i++) {
                Renderer.renderCharacter(vram, 256 | 0x800 | i, (i % 32)*8, (i / 32)*8, colors, tiles);
            }
        } else {
            for (int i = 0; i < 256; i++) {
                Renderer.renderCharacter(vram, i, (i % 32)*8, (i / 32)*8, colors, tiles);
            }
        }
        repaint();
    }
    
    /**
     * Listeners receive a null event, so they have to call getSelectedTile to learn the selection.
     */
    protected final void fireActionPerformed() {
        for (ActionListener l : listeners) {
            l.actionPerformed(null);
        }
    }
    
    public final void addActionListener(ActionListener l) {
        // Duplicates are ignored, so each listener is notified once per selection change.
        if (!listeners.contains(l)) { listeners.add(l); }
    }
    
    public final void removeActionListener(ActionListener l) {
        listeners.remove(l);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Composes into a fresh image on every paint, so the overlays never build up inside tiles.
        BufferedImage scaled = new BufferedImage(tiles.getWidth(), tiles.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D s = scaled.createGraphics();
        s.drawImage(tiles, 0, 0, null);
        if (subTileset != null) {
            s.drawImage(subTileset, 0, 0, null);
        }
        if (selectionEnabled && selectedTile >= 0) {
            s.setColor(Color.WHITE);
            // % 256 folds upper-range indices back onto the grid; tile 290 draws at column 2, row
            // 1.
            s.drawRect((selectedTile % 32)*8, (selectedTile % 256 / 32)*8, 8, 8);
        }
        s.setColor(Color.RED);
        s.setStroke(new BasicStroke(1.5f));
        // A red slash marks each grid position whose tile the tileset does not contain; tile 0 is
        // never marked because both loops start at 1.
        if (tileset.getDestination() >= 8192) {
            for (int i = 1; i < 192; i++) {
                if (!tileset.contains(256 | i)) {
                    s.drawLine((i % 32)*8 + 2, (i / 32)*8 + 2, (i % 32)*8 + 6, (i / 32)*8 + 6);
                }
            }
        } else {
            for (int i = 1; i < 256; i++) {
                if (!tileset.contains(i)) {
                    s.drawLine((i % 32)*8 + 2, (i / 32)*8 + 2, (i % 32)*8 + 6, (i / 32)*8 + 6);
                }
            }
        }
        s.dispose();
        g.drawImage(scaled, 0, 0, null);
    }
    
}
