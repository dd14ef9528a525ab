/*
 * Shows a sheet of 8x8 tiles, 32 per row, renders them into an image with the colours of the
 * chosen palette bank, and lets the user select tiles and copy, paste, flip, move or edit them.
 * Edits go to the Tiles model; its change listener re-renders the image and notifies this panel's
 * action listeners, so the image follows the model rather than being painted directly. The
 * selection is a grid of tile indices shared by painting, clipboard, pixel editing and the
 * keyboard actions. setTiles must run before any other method, because it fills the colours, sizes
 * the image and registers the listeners.
 */
package panels;

import changes.ChangeAdapter;

import data.Palette;
import data.Tiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import mastersystem.Renderer;

public class TilesPanel extends JPanel {

	
	/**
	 * Rendered tile sheet at unzoomed size; each tile takes 8x8 pixels at column i%32 and row
	 * i/32.
	 */
	private BufferedImage image;
	/**
	 * Two banks of 16 colours, bank n starting at n*16; each 6-bit palette value is split into
	 * 2-bit red, green and blue scaled to 0..255, so 0x2D gives red 1*255/3=85, green 3→255 and
	 * blue 2→170.
	 */
	private Color[] colors = new Color[32];
	private Tiles tiles;
	private Palette palette;
	/**
	 * Selected tile indices in rows of equal width; unused slots in the last row hold -1, and
	 * every reader skips negatives.
	 */
	private int[][] selectedTiles = new int[][]{new int[1]};
	private int pal;
	private boolean zoomed;
	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	/**
	 * When a tile changes outside the current selection, the selection collapses to that tile so
	 * the edited tile is the one shown as selected; the sheet is re-rendered and listeners are
	 * notified in either case.
	 */
	private final ChangeAdapter tilesChangeListener = new ChangeAdapter(){

		@Override
		public void changeOccurred(int pos) {
			boolean b = false;
			for(int y = 0; y < selectedTiles.length; y++)
				for(int x = 0; x < selectedTiles[y].length; x++)
					if(pos == selectedTiles[y][x])
						b = true;
			if(!b)
				selectedTiles = new int[][]{{pos}};
			update();
			fireActionPerformed();
			
		}
		
	};
	private final ChangeAdapter paletteChangeListener = new ChangeAdapter(){

		@Override
		public void changeOccurred(int pos) {
			// A negative value reports a whole palette, numbered -pos-1, so -1 means palette 0 and
			// -3 means palette 2; 2 refreshes whichever bank is shown.
			if(pos < 0){
				int pal = -pos-1;
				if(pal == 2 || pal == TilesPanel.this.pal){
					int start = TilesPanel.this.pal*16;
					// Only the first 1<<BPP colours of the bank are used, so with pal 1 and 4 bits
					// per pixel entries 16..31 are rebuilt.
					int end = start + (1<<tiles.getBPP());
					for(int i = start; i < end; i++){
						int rgb = palette.getColors()[i];
						colors[i] = new Color((rgb&0x3)*255/3, ((rgb&0xC)>>2)*255/3, ((rgb&0x30)>>4)*255/3);
					}
					update();
				}
			}
			else if(pos >= TilesPanel.this.pal*16 && pos < TilesPanel.this.pal*16+(1<<tiles.getBPP())){
				int rgb = palette.getColors()[pos];
				colors[pos] = new Color((rgb&0x3)*255/3, ((rgb&0xC)>>2)*255/3, ((rgb&0x30)>>4)*255/3);
				update();
			}
		}
		
	};
	
	public TilesPanel(Tiles tiles, Palette palette){
		setTiles(tiles, palette);
		addMouseListener(new MouseAdapter(){

			@Override
			public void mousePressed(MouseEvent e) {
				if(SwingUtilities.isLeftMouseButton(e)){
					// Mouse coordinates are halved when zoomed so they address unzoomed image
					// pixels.
					int x = e.getX()/(zoomed?2:1);
					int y = e.getY()/(zoomed?2:1);
				
					if(e.isControlDown()){
						// With 32 tiles per row and 8 pixels per tile, a click at (100, 20)
						// unzoomed selects tile 2*32+12=76; Ctrl adds or removes it instead of
						// replacing the selection.
						toggleSelectedTile(y/8*32+x/8);
					}
					else{
						setSelectedTile(y/8*32+x/8);
					}
				}
			}
			
		});
		
		// Ctrl+arrow shortcuts fire whenever the window holding this panel has focus, not only
		// when the panel does, and pass the whole selection to the model.
		registerKeyboardAction(new ActionListener(){
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				TilesPanel.this.tiles.moveLeft(selectedTiles);
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(new ActionListener(){
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				TilesPanel.this.tiles.moveUp(selectedTiles);
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(new ActionListener(){
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				TilesPanel.this.tiles.moveRight(selectedTiles);
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
		registerKeyboardAction(new ActionListener(){
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				TilesPanel.this.tiles.moveDown(selectedTiles);
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public void setZoomed(boolean zoomed) {
		this.zoomed = zoomed;
		if(zoomed){
			// Only the zoomed case resizes the component immediately; the unzoomed case changes
			// just the preferred size and waits for the layout.
			setPreferredSize(new Dimension(image.getWidth()*2, image.getHeight()*2));
			setSize(getPreferredSize());
		}
		else{
			setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		}
	}
	
	public void copyToClipboard() {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			
			// copyData(null) makes a new raster, so the clipboard keeps a snapshot of the sheet as
			// it was when copied, unaffected by later edits.
			private BufferedImage data = new BufferedImage(TilesPanel.this.image.getColorModel(), TilesPanel.this.image.copyData(null), TilesPanel.this.image.isAlphaPremultiplied(), null);
			
			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor){
				return DataFlavor.imageFlavor.equals(flavor);
			}
			
			@Override
			public DataFlavor[] getTransferDataFlavors(){
				return new DataFlavor[]{DataFlavor.imageFlavor};
			}
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException{
				if(!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return data;
			}
		}, null);
	}
	
	public void copyTilesToClipboard() {
		// The image width comes from the first row; -1 slots are never drawn and stay fully
		// transparent in the ARGB image.
		final BufferedImage data = new BufferedImage(selectedTiles[0].length*8, selectedTiles.length*8, BufferedImage.TYPE_INT_ARGB);
		for(int y = 0; y < selectedTiles.length; y++)
			for(int x = 0; x < selectedTiles[y].length; x++)
				if(selectedTiles[y][x] >= 0)
					Renderer.renderCharacter(tiles.getVRAM(), pal << 11 | tiles.getDestination()/32 + selectedTiles[y][x], x*8, y*8, colors, data);
		
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable(){

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{DataFlavor.imageFlavor};
			}

			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				if(!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				return data;
			}
			
		}, null);
	}

	public boolean canPasteFromClipboard(){
		return Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
	}
	
	public void pasteFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		Image _image;
		try {
			if(clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)){
				_image = (Image) clipboard.getData(DataFlavor.imageFlavor);
				// Redrawing into an RGB image drops any alpha, so every pasted pixel counts as
				// opaque and is matched to a colour in setPixels.
				BufferedImage image = new BufferedImage(_image.getWidth(null), _image.getHeight(null), BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = image.createGraphics();
				graphics.drawImage(_image, 0, 0, _image.getWidth(null), _image.getHeight(null), null);
				graphics.dispose();
				setPixels(image);
			}
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void pasteTileFromClipboard() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		Image _image;
		try {
			if(clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)){
				_image = (Image) clipboard.getData(DataFlavor.imageFlavor);
				BufferedImage image = new BufferedImage(_image.getWidth(null), _image.getHeight(null), BufferedImage.TYPE_INT_RGB);
				Graphics2D graphics = image.createGraphics();
				graphics.drawImage(_image, 0, 0, _image.getWidth(null), _image.getHeight(null), null);
				graphics.dispose();
				setPixels(selectedTiles, image);
			}
			
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listeners are detached from the old model first so it no longer re-renders this panel after
	 * the swap.
	 */
	public void setTiles(Tiles tiles, Palette palette){
		if(this.tiles != null)
			this.tiles.removeChangeListener(tilesChangeListener);
		if(this.palette != null)
			this.palette.removeChangeListener(paletteChangeListener);
		this.tiles = tiles;
		this.palette = palette;
		int i = 0;
		// Fills colours in order from index 0, so the palette must supply at most 32 values.
		for(int col : palette.getColors())
			colors[i++] = new Color((col&0x3)*255/3, ((col&0xC)>>2)*255/3, ((col&0x30)>>4)*255/3);
		if(selectedTiles != null){
			for(int y = 0; y < selectedTiles.length; y++)
				for(int x = 0; x < selectedTiles[y].length; x++)
					if(selectedTiles[y][x] >= tiles.getLength()/32){
						selectedTiles = new int[][]{new int[1]};
						break;
					}
		}
		else
			selectedTiles = new int[][]{new int[1]};
		tiles.addChangeListener(tilesChangeListener);
		palette.addChangeListener(paletteChangeListener);
		int length = tiles.getLength();
		// For length 14336 there are 448 tiles, giving width min(256, 3584)=256 and height
		// (14+1)*8=120.
		image = new BufferedImage(Math.min(256, length/32*8), (length/32/32+1)*8, BufferedImage.TYPE_INT_ARGB);
		if(zoomed)
			setPreferredSize(new Dimension(image.getWidth()*2, image.getHeight()*2));
		else
			setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		setSize(getPreferredSize());
		update();
	}
	
	public void setSelectedTile(int pos){
		// Positions past the last tile, such as a click below the sheet, are ignored.
		if(pos < tiles.getLength()/32){
			selectedTiles = new int[][]{new int[]{pos}};
			repaint();
			fireActionPerformed();
		}
	}

	public void setSelectedTiles(int[][] selectedTiles) {
		this.selectedTiles = selectedTiles;
		repaint();
		fireActionPerformed();
	}

	/**
	 * Flattens the selection, stopping at the first -1, removes pos if present or else inserts it
	 * in ascending order, then reshapes into rows. From {{5}}, toggling 3 gives [3,5], and since
	 * the old width was 1 it becomes two columns {{3,5}}; toggling 4 then gives [3,4,5] as
	 * {{3,4},{5,-1}}.
	 */
	public void toggleSelectedTile(int pos) {
		if(pos < tiles.getLength()/32){
			int length = 0;
			int[] t = new int[selectedTiles.length*selectedTiles[0].length];
			for(int i = 0; i < t.length; i++){
				t[i] = selectedTiles[i/selectedTiles[0].length][i%selectedTiles[0].length];
				if(t[i] < 0)
					break;
				length++;
			}
			t = Arrays.copyOf(t, length);
			
			boolean b = false;
			for(int i = 0; i < t.length && !b; i++){
				if(pos == t[i]){
					int[] t2 = new int[t.length-1];
					if(i > 0)
						System.arraycopy(t, 0, t2, 0, i);
					System.arraycopy(t, i+1, t2, i, t.length-(i+1));
					t = t2;
					b = true;
				}
				else if(pos < t[i]){
					if(t[t.length-1] <= -1){
						for(int j = t.length-1; j > 0; j--)
							t[j] = t[j-1];
						t[0] = pos;
					}
					else{
						int[] t2 = new int[t.length+1];
						if(i > 0)
							System.arraycopy(t, 0, t2, 0, i);
						System.arraycopy(t, i, t2, i+1, t.length-i);
						t2[i] = pos;
						t = t2;
					}
					b = true;
				}
			}
			// No larger entry was found, so pos is the largest and is appended.
			if(!b){
				t = Arrays.copyOf(t, t.length+1);
				t[t.length-1] = pos;
			}
			if(t.length > 1){
				if(selectedTiles[0].length > 1)
					selectedTiles = new int[(t.length-1)/selectedTiles[0].length+1][selectedTiles[0].length];
				else
					selectedTiles = new int[(t.length-1)/2+1][2];
				// The last row is prefilled with -1 so slots beyond the entries count read as
				// empty.
				Arrays.fill(selectedTiles[selectedTiles.length-1], -1);
				for(int i = 0; i < t.length; i++)
					selectedTiles[i/selectedTiles[0].length][i%selectedTiles[0].length] = t[i];
			}
			else
				selectedTiles = new int[][]{new int[]{pos}};
			
			repaint();
			fireActionPerformed();
		}
	}

	public void setPal(int pal){
		this.pal = pal;
		// The colours of a palette not shown are not kept up to date by the listener
		int i = 0;
		for(int col : palette.getColors())
			colors[i++] = new Color((col&0x3)*255/3, ((col&0xC)>>2)*255/3, ((col&0x30)>>4)*255/3);
		update();
	}
	
	public void flipH() {
		if(selectedTiles != null)
			tiles.flipH(selectedTiles);
	}

	public void flipV() {
		if(selectedTiles != null)
			tiles.flipV(selectedTiles);
	}

	public void setPixel(int y, int x, int col, int pixel) {
		if(selectedTiles != null)
			tiles.setPixel(selectedTiles[y][x], col, pixel);
	}

	public int getPixel(int y, int x, int col) {
		if(selectedTiles != null)
			return tiles.getPixel(selectedTiles[y][x], col);
		return 0;
	}
	
	/**
	 * Rows are bounded by both heights and columns by both widths. Each opaque pixel is mapped to
	 * the nearest colour of the shown bank by RGB distance, taking the lowest index on a tie, and
	 * transparent pixels stay index 0.
	 */
	public void setPixels(BufferedImage newImage){
		int width = Math.min(image.getHeight(), newImage.getHeight());
		int height = Math.min(image.getWidth(), newImage.getWidth());
		int[][] pixels = new int[width][height];
		for(int y = 0; y < width; y++)
			for(int x = 0; x < height; x++){
				Color col = new Color(newImage.getRGB(x, y), true);
				if(col.getAlpha() > 0){
					int index = 0;
					double distanceSq = Double.MAX_VALUE;
					for(int i = 0; i < 1<<tiles.getBPP(); i++){
						// The bank offset here is 16 only for pal 1 and 0 for every other value.
						int r = colors[(pal == 1 ? 16 : 0) + i].getRed() - col.getRed();
						int g = colors[(pal == 1 ? 16 : 0) + i].getGreen() - col.getGreen();
						int b = colors[(pal == 1 ? 16 : 0) + i].getBlue() - col.getBlue();
						double distance = Math.sqrt(r*r + g*g + b*b);
						if(distance < distanceSq){
							index = i;
							distanceSq = distance;
						}
					}
					pixels[y][x] = index;
				}
			}
		tiles.setPixels(pixels);
	}
	
	public void setPixels(int pos, BufferedImage newImage){
		int width = Math.min(8, newImage.getHeight());
		int height = Math.min(8, newImage.getWidth());
		int[][] pixels = new int[width][height];
		for(int y = 0; y < width; y++)
			for(int x = 0; x < height; x++){
				// Color(int) makes every pixel opaque, so unlike the whole-sheet paste no pixel
				// keeps index 0 for transparency.
				Color col = new Color(newImage.getRGB(x, y));
				int index = 0;
				double distanceSq = Double.MAX_VALUE;
				for(int i = 0; i < 1<<tiles.getBPP(); i++){
					int r = colors[(pal == 1 ? 16 : 0) + i].getRed() - col.getRed();
					int g = colors[(pal == 1 ? 16 : 0) + i].getGreen() - col.getGreen();
					int b = colors[(pal == 1 ? 16 : 0) + i].getBlue() - col.getBlue();
					double distance = Math.sqrt(r*r + g*g + b*b);
					if(distance < distanceSq){
						index = i;
						distanceSq = distance;
					}
				}
				pixels[y][x] = index;
			}
		tiles.setPixels(pos, pixels);
	}
	
	public void setPixels(int[][] pos, BufferedImage newImage){
		int[][][][] pixels = new int[pos.length][pos[0].length][][];
		
		for(int j = 0; j < pos.length; j++)
			for(int i = 0; i < pos[j].length; i++){
				
				// Each selected tile takes its own 8x8 block of the image; blocks on the right or
				// bottom edge may be smaller, and tiles past the image take none.
				int width = Math.max(0, Math.min(8, newImage.getHeight()-j*8));
				// For a 20-pixel-wide image, column 2 gets 20-16=4 columns and column 3 gets
				// max(0, -4)=0.
				int height = Math.max(0, Math.min(8, newImage.getWidth()-i*8));
				pixels[j][i] = new int[width][height];
				for(int y = 0; y < width; y++)
					for(int x = 0; x < height; x++){
						// Each tile reads its own block offset by i*8 and j*8, matched to the bank
						// colours as in the other overloads.
						Color col = new Color(newImage.getRGB(i*8+x, j*8+y));
						int index = 0;
						double distanceSq = Double.MAX_VALUE;
						for(int k = 0; k < 1<<tiles.getBPP(); k++){
							int r = colors[(pal == 1 ? 16 : 0) + k].getRed() - col.getRed();
							int g = colors[(pal == 1 ? 16 : 0) + k].getGreen() - col.getGreen();
							int b = colors[(pal == 1 ? 16 : 0) + k].getBlue() - col.getBlue();
							double distance = Math.sqrt(r*r + g*g + b*b);
							if(distance < distanceSq){
								index = k;
								distanceSq = distance;
							}
						}
						pixels[j][i][y][x] = index;
					}
			}
		
		tiles.setPixels(pos, pixels);
	}

	public int[][][] getSelectedTiles() {
		if(selectedTiles == null)
			return null;
		// Slots holding -1 are left null, so callers must check each entry.
		int[][][] tiles = new int[selectedTiles.length][selectedTiles[0].length][];
		for(int j = 0; j < tiles.length; j++)
			for(int i = 0; i < tiles[j].length; i++)
				if(selectedTiles[j][i] >= 0)
					tiles[j][i] = this.tiles.getTile(selectedTiles[j][i]);
		return tiles;
	}
	
	private void update(){
		int[] vram = tiles.getVRAM();
		for(int i = 0; i < tiles.getLength()/32; i++)
			Renderer.renderCharacter(vram, pal << 11 | tiles.getDestination()/32 + i, i%32*8, i/32*8, colors, image);
		repaint();
	}
	
	
	/**
	 * Listeners receive a null event and must not read it.
	 */
	protected final void fireActionPerformed(){
		for(ActionListener listener : listeners)
			listener.actionPerformed(null);
	}
	
	public final void addActionListener(ActionListener listener){
		// The same listener is kept once, so repeated adds don't cause repeated calls.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public final void removeActionListener(ActionListener listener){
		listeners.remove(listener);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is stretched to the component size, which doubles it when zoomed.
		g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
		if(selectedTiles != null){
			// Outlines use the displayed tile size so they line up with the stretched image.
			int scale = zoomed ? 16 : 8;
			for(int y = 0; y < selectedTiles.length; y++)
				for(int x = 0; x < selectedTiles[y].length; x++)
					if(selectedTiles[y][x] >= 0){
						g.setColor(Color.WHITE);
						g.drawRect(selectedTiles[y][x]%32*scale, selectedTiles[y][x]/32*scale, scale, scale);
					}
		}
	}

}
