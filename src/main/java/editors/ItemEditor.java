/*
 * Shows every item of a shop as an ItemPanel with a price field below it. Each price is written to
 * the shop as soon as its field fires, so the dialog has no OK or Cancel. At most one dialog
 * exists at a time, held in a static field, and open decides from the shop whether it can be
 * reused.
 */
package editors;

import data.Palette;
import data.Shop;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import panels.ItemPanel;

import widgets.BCDTextField;

public class ItemEditor extends JDialog {
    
    /*
     * *******************************************************************
     * Singleton
     * *******************************************************************
     */
    
    private static ItemEditor editor;
    
    /*
     * *******************************************************************
     * Private Members
     * *******************************************************************
     */
    
    private Shop shop;
    /**
     * Parallel arrays in the order of shop.getItemHandles(); textFields[i] prices the item shown
     * in itemPanels[i].
     */
    private ItemPanel[] itemPanels;
    private BCDTextField[] textFields;
    
    /*
     * *******************************************************************
     * Public Methods
     * *******************************************************************
     */
    
    private ItemEditor(JFrame parent, final Shop shop, Tileset tileset, Palette palette,
            int[] eventCodes) {
        super(parent, TextProvider.get("TitleItem"), false);
        this.shop = shop;
        
        final LinkedList<Shop.ItemHandle> handles = shop.getItemHandles();
        itemPanels = new ItemPanel[handles.size()];
        textFields = new BCDTextField[itemPanels.length];
        
        // Four columns with one row per four items, so eight items give a 2 by 4 grid.
        setLayout(new GridLayout(itemPanels.length / 4, 4));
        
        int i = 0;
        for (final Shop.ItemHandle item : handles) {
            JPanel sub = new JPanel(new BorderLayout());
            itemPanels[i] = new ItemPanel(eventCodes, shop, item, tileset, palette);
            sub.add(itemPanels[i], BorderLayout.CENTER);
            // The listener captures item, so each field updates only the price of its own item.
            textFields[i] = new BCDTextField(1, shop.getItemPrice(item), true, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    BCDTextField source = (BCDTextField)event.getSource();
                    shop.setItemPrice(item, source.getValue());
                }
            });
            sub.add(textFields[i], BorderLayout.SOUTH);
            sub.setBorder(BorderFactory.createEtchedBorder());
            add(sub);
            i++;
        }
        
        setResizable(false);
        pack();
        setLocationRelativeTo(parent);
    }
    
    /**
     * On reuse for the same shop only the prices are refreshed and the item panels stay as first
     * built; another shop gets a dialog of its own.
     */
    public static void open(JFrame parent, Shop shop, Tileset tileset, Palette palette, int[] eventCodes) {
        // Shops are compared by reference; the old dialog is disposed before a new one is built.
        if (editor != null && editor.shop != shop) {
            editor.dispose();
            editor = null;
        }
        if (editor != null) {
            int i = 0;
            // Relies on the shop returning the same number of handles, in the same order, as when
            // the panels were built.
            for (final Shop.ItemHandle item : shop.getItemHandles()) {
                editor.textFields[i++].setValue(shop.getItemPrice(item));
            }
        } else
            editor = new ItemEditor(parent, shop, tileset, palette, eventCodes);
        editor.setVisible(true);
    }
    
    public static void close() {
        if (editor != null)
            editor.setVisible(false);
    }
}
