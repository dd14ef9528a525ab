/*
 * Shows an 8x8 tile magnified 16 times and reports left clicks or drags on its pixels to
 * registered action listeners. setTile decodes the palette into the colour table and subscribes to
 * palette changes, and the change listener re-decodes the entries of the palette being shown.
 * Every change goes through update, which renders the tile into the small image, and
 * paintComponent scales that image up.
 */
package panels;

import changes.ChangeAdapter;

import data.Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TilePanel extends JPanel {
    
    private BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    private Color[] colors = new Color[32];
    private int[] tile;
    private Palette palette;
    private int pal;
    /**
     * Stays -1 until the first left click on a pixel.
     */
    private int selectedPixel = -1;
    /**
     * True when Alt was held during the last selection.
     */
    private boolean pipette;
    private final LinkedList<ActionListener> listeners = new LinkedList<>();
    
    public TilePanel(int[] tile, Palette p) {
        setPreferredSize(new Dimension(image.getWidth() * 16, image.getHeight() * 16));
        
        setTile(tile, p);
        
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                int px = me.getX() / 16;
                // Integer division maps a pixel to its cell, e.g. x=37, y=50 gives column 2, row
                // 3, which is pixel 3*8+2 = 26 in row-major order.
                int py = me.getY() / 16;
                if (SwingUtilities.isLeftMouseButton(me) && px >= 0 && px < 8 && py >= 0 && py < 8) {
                    selectedPixel = py * 8 + px;
                    pipette = me.isAltDown();
                    fireActionPerformed();
                }
            }});
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags may leave the panel, so negative positions round down
                int px = Math.floorDiv(e.getX(), 16);
                int py = Math.floorDiv(e.getY(), 16);
                if (SwingUtilities.isLeftMouseButton(e) && px >= 0 && px < 8 && py >= 0 && py < 8) {
                    selectedPixel = py * 8 + px;
                    pipette = e.isAltDown();
                    fireActionPerformed();
                }
            }});
    }
    
    public void setTile(int[] tile, Palette pal) {
        // Detaches from the old palette so it stops refreshing this panel.
        if (palette != null)
            palette.removeChangeListener(paletteChangeListener);
        
        this.tile = tile;
        this.palette = pal;
        int index = 0;
        // each colour packs 2 bits per channel: red, green, blue
        for (int c : pal.getColors())
            colors[index++] = new Color((c & 3) * 255/3, ((c & 0xC) >> 2) * 255/3, ((c & 0x30) >> 4) * 255/3);
        pal.addChangeListener(paletteChangeListener);
        update();
    }
    
    /**
     * Keeps the current palette and decoded colours.
     */
    public void setTile(int[] tile) {
        this.tile = tile;
        update();
    }
    
    public void setPal(int pal) {
        this.pal = pal;
        update();
    }
    
    public int getSelectedPixel() {
        return selectedPixel;
    }
    
    public boolean isPipette() {
        return pipette;
    }
    
    private void update() {
        Renderer.renderCharacter(tile, pal<<11, 0, 0, colors, image);
        repaint();
    }
    
    private final ChangeAdapter paletteChangeListener = new ChangeAdapter() {
        @Override
        public void changeOccurred(int index) {
            // A negative index -n-1 stands for palette n, so -2 means palette 1; a change to
            // palette 2 or to the shown palette reloads the shown palette's 16 entries.
            if (index < 0) {
                int pal = -index-1;
                if (pal == 2 || pal == TilePanel.this.pal) {
                    int p0 = TilePanel.this.pal * 16;
                    int p1 = p0 + 16;
                    for (int i = p0; i < p1; i++) {
                        int c = palette.getColors()[i];
                        colors[i] = new Color((c & 3) * 255/3, ((c & 0xC) >> 2) * 255/3, ((c & 0x30) >> 4) * 255/3);
                    }
                    update();
                }
            } else if (index >= pal * 16 && index < pal * 16 + 16) {
                int c = palette.getColors()[index];
                colors[index] = new Color((c & 3) * 255/3, ((c & 0xC) >> 2) * 255/3, ((c & 0x30) >> 4) * 255/3);
                update();
            }
        }
    };
    
    protected final void  fireActionPerformed() {
        for (ActionListener listener : listeners) {
            // Listeners get a null event and must read getSelectedPixel and isPipette instead.
            listener.actionPerformed(null);
        }
    }
    
    public final void addActionListener(ActionListener listener) {
        // Duplicates are ignored so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public final void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Scales the 8x8 image to 128x128, the same size the constructor sets as preferred.
        g.drawImage(image, 0, 0, image.getWidth()*16, image.getHeight()*16, null);
    }
}
