package editors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import data.CompressedNameTable;
import data.CompressedTiles;
import data.InitialValues;
import data.Level;
import data.MetaTileset;
import data.Palette;
import data.Physics;
import data.Shop;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import panels.EntityPanel;
import panels.LevelPanel;
import panels.TilePanel;
import panels.TitleScreenPanel;
import widgets.BCDTextField;
import widgets.DecimalTextField;
import widgets.HexTextField;

/**
 * Each editor opened from the Editors menu on the stand-in ROM, an edit made as the editor makes
 * it, saved, and found in the saved file.
 */
class EditorsTest extends WindowTest {
	private void openEditor(String key) throws Exception {
		// The item is enabled before the click, so an editor opens even when its menu item starts
		// disabled.
		onEdt(() -> {
			JMenuItem item = menuItem("MenuEditors", key);
			item.setEnabled(true);
			item.doClick();
		});
	}

	private JDialog editor(String titleKey) {
		// Dialogs are found by their localised title, so the keys must match the ones the editors
		// use.
		return shown(TextProvider.get(titleKey));
	}

	/** Saves to a new file and opens it, which builds every data object anew */
	private void saveAndReopen() throws Exception {
		File saved = new File(dir, "saved.sms");
		// Every step is asserted, so a failed save or open stops the test before the reads that
		// follow.
		onEdt(() -> {
			assertTrue(window.save(saved));
			assertTrue(window.open(base));
			assertTrue(window.open(saved));
		});
	}

	@Test
	void paletteEditIsUndoneFromTheMainWindowAndSaved() throws Exception {
		openEditor("MenuPalette");
		onEdt(() -> {
			KiddEd.palettes[0].setColor(5, 0x3F);
			menuItem("MenuEdit", "MenuUndo").doClick();
			assertEquals(36, KiddEd.palettes[0].getColors()[5]);
			menuItem("MenuEdit", "MenuRedo").doClick();
		});
		saveAndReopen();
		assertEquals(0x3F, KiddEd.palettes[0].getColors()[5]);
	}

	@Test
	void tileMetatileAndTilesetEditsAreSaved() throws Exception {
		openEditor("MenuTile");
		openEditor("MenuMetaTileset");
		openEditor("MenuTileset");
		// One 8×8 tile of colour 3, which sets bitplanes 0 and 1 in each line.
		int[][][][] pixels = new int[1][1][8][8];
		for (int[] line : pixels[0][0])
			java.util.Arrays.fill(line, 3);
		onEdt(() -> {
			// Tile 1 occupies bytes 32 to 63 of the VRAM image, four bytes a line, so its first
			// line reads 0xFF, 0xFF, 0 and 0.
			KiddEd.allTiles[7].setPixels(new int[][] {{1}}, pixels);
			KiddEd.metaTilesets[0].setSubTile(3, 0, 7);
			((SpriteTileset) KiddEd.tilesets[1]).addSubTileset(KiddEd.spriteSubTilesets[3]);
		});
		saveAndReopen();
		CompressedTiles tiles = (CompressedTiles) KiddEd.allTiles[7];
		int[] vram = tiles.getVRAM();
		assertEquals(0xFF, vram[32]);
		assertEquals(0xFF, vram[33]);
		assertEquals(0, vram[34]);
		// A MetaTileset read afresh at 0x8000 shows the sub-tile written to metatile 3 reached the
		// saved image.
		assertEquals(7, new MetaTileset(KiddEd.getROM(), 0x8000).getMetaTile(3)[0]);
		assertTrue(((SpriteTileset) KiddEd.tilesets[1]).isSubTileset(KiddEd.spriteSubTilesets[3]));
	}

	/**
	 * Reverses the eight bits of a byte: Integer.reverse moves bit 0 to bit 31 and the shift keeps
	 * the top eight bits, so 0x03 becomes 0xC0.
	 */
	private static int mirrored(int b) {
		return Integer.reverse(b) >>> 24;
	}

	/** Grid edits of raw-run and plain tiles: empty cells, a left mirror cell empty, a lower tile numbered lower */
	@Test
	void tileGridEditsReachEveryTileAndSkipEmptyCells() throws Exception {
		onEdt(() -> {
			// Tiles 7 are stored as raw runs and tiles 1 plainly, and both must take the same grid
			// edits.
			for (Tiles tiles : new Tiles[] {KiddEd.allTiles[7], KiddEd.allTiles[1]}) {
				// Six tiles of 32 bytes each, before and after, so tile t starts at t·32.
				int[] before = new int[6 * 32], after = new int[6 * 32];
				for (int t = 0; t < 6; t++)
					System.arraycopy(tiles.getTile(t), 0, before, t * 32, 32);
				int[] image = KiddEd.getROM()[0].clone();
				// A column of cells 2 over 1 flipped vertically swaps the two tiles and flips each
				// one's lines.
				tiles.flipV(new int[][] {{2}, {1}});
				// The left cell is empty, so tile 3 is only mirrored in place and moves nowhere.
				tiles.flipH(new int[][] {{-1, 3}});
				int[][][][] pixels = new int[1][2][8][8];
				for (int[] line : pixels[0][1])
					java.util.Arrays.fill(line, 3);
				// The empty cell's pixels are skipped and the colour-3 block goes to tile 4.
				tiles.setPixels(new int[][] {{-1, 4}}, pixels);
				for (int t = 0; t < 6; t++)
					System.arraycopy(tiles.getTile(t), 0, after, t * 32, 32);
				for (int line = 0; line < 8; line++)
					for (int plane = 0; plane < 4; plane++) {
						// k is the byte of a given line and bitplane inside one tile, four planes
						// a line.
						int k = line * 4 + plane;
						assertEquals(before[64 + (7 - line) * 4 + plane], after[32 + k]);
						assertEquals(before[32 + (7 - line) * 4 + plane], after[64 + k]);
						assertEquals(mirrored(before[96 + k]), after[96 + k]);
						assertEquals(plane < 2 ? 0xFF : 0, after[128 + k]);
					}
				// nothing outside the edited tiles is written
				for (int i = 0; i < image.length; i++)
					if (KiddEd.getROM()[0][i] != image[i])
						assertTrue(i >= tiles.getSource() && i < tiles.getSource() + 0x400, Integer.toHexString(i));
			}
		});
	}

	@Test
	void aWholeMetatileFlipMovesTheFlagsWithTheTiles() throws Exception {
		onEdt(() -> {
			// A metatile is four cells of a tile number and a flag word, eight entries in all.
			MetaTileset metaTiles = KiddEd.metaTilesets[0];
			metaTiles.setPalette(3, 0, 1);
			metaTiles.setPriority(3, 0, true);
			metaTiles.setSubTile(3, 0, 5);
			int[] before = metaTiles.getMetaTile(3);
			// Flipping the whole metatile horizontally moves cell 0 to cell 1, entries 2 and 3,
			// and toggles the flag bit 2.
			metaTiles.flipH(3, -1);
			int[] after = metaTiles.getMetaTile(3);
			assertArrayEquals(new int[] {before[0], before[1] ^ 2}, new int[] {after[2], after[3]});
			// A vertical flip then takes the cell to cell 3, entries 6 and 7, with both flip bits
			// 2 and 4 toggled, hence the mask 6.
			metaTiles.flipV(3, -1);
			assertArrayEquals(new int[] {before[0], before[1] ^ 6}, java.util.Arrays.copyOfRange(metaTiles.getMetaTile(3), 6, 8));
		});
	}

	@Test
	void aPackedTilesetIsUnpackedBeforeItsTilesAreEdited() throws Exception {
		openEditor("MenuTile");
		// allTiles[10] is a packed tileset, checked below.
		CompressedTiles packed = (CompressedTiles) KiddEd.allTiles[7 + 2 + 1];
		assertTrue(packed.isCompressed());
		int[] before = packed.getVRAM().clone();
		int[][][][] pixels = new int[1][1][8][8];
		// Editing a packed tileset asks to expand it; answering yes unpacks it before the pixels
		// are written.
		answer(() -> packed.setPixels(new int[][] {{0}}, pixels), TextProvider.get("TitleExpand"), "OptionPane.yesButtonText");
		onEdt(() -> assertFalse(packed.isCompressed()));
		saveAndReopen();
		// level 1 loads the unpacked tiles, whose first tile is now blank
		int[] vram = KiddEd.tilesets[2].getVRAM();
		// Level 1 shows these tiles; the blank tile is the 32 bytes from 0x200, and the comparison
		// from 0x220 to 0x300 checks the other tiles are unchanged.
		for (int i = 0; i < 32; i++)
			assertEquals(0, vram[0x200 + i]);
		assertArrayEquals(java.util.Arrays.copyOfRange(before, 0x220, 0x300), java.util.Arrays.copyOfRange(vram, 0x220, 0x300));
	}

	@Test
	void physicsAndStartValuesAreSavedAndAWrongStartingLevelRefused() throws Exception {
		openEditor("MenuPhysics");
		openEditor("MenuGameSettings");
		// The acceleration is written through a new Physics object, so the save must pick it up
		// from the image.
		onEdt(() -> new Physics(KiddEd.getROM()).setAcceleration(0, 1, 0x123));
		HexTextField level = null;
		// The last field that is not a BCDTextField in the settings dialog is taken as the
		// starting level.
		for (HexTextField field : fields(editor("TitleGameSettings")))
			if (!(field instanceof BCDTextField))
				level = field;
		HexTextField startingLevel = level;
		AbstractButton ok = find(editor("TitleGameSettings"), AbstractButton.class, TextProvider.get("ButtonOK"));
		onEdt(() -> startingLevel.setValue(0x12));
		// Starting level 0x12 is refused with a message and the image keeps level 1.
		answer(ok::doClick, TextProvider.get("TitleStartingLevelInvalid"), "OptionPane.okButtonText");
		assertEquals(1, new InitialValues(KiddEd.getROM(), KiddEd.ADDRESS_INITIAL_VALUES).getLevel());
		onEdt(() -> {
			startingLevel.setValue(5);
			ok.doClick();
		});
		saveAndReopen();
		assertEquals(5, new InitialValues(KiddEd.getROM(), KiddEd.ADDRESS_INITIAL_VALUES).getLevel());
		assertEquals(0x123, new Physics(KiddEd.getROM()).getAcceleration(0, 1));
	}

	@Test
	void fieldsWithATrailingZeroShowTheStoredValueAndWriteWhatIsTyped() throws Exception {
		openEditor("MenuGameSettings");
		openEditor("MenuItem");
		java.util.List<HexTextField> settings = fields(editor("TitleGameSettings")), prices = fields(editor("TitleItem"));
		onEdt(() -> {
			// score, level, money, lives as laid out; money 20 and item 1's price 23
			assertEquals("0000200", settings.get(2).getText());
			assertEquals("230", prices.get(0).getText());
			// The trailing zero is only shown: typing 12340 stores the digits as 0x1234 and 450
			// stores 0x45.
			type(settings.get(0), "12340");
			type(prices.get(0), "450");
			assertEquals("450", prices.get(0).getText());
			find(editor("TitleGameSettings"), AbstractButton.class, TextProvider.get("ButtonOK")).doClick();
		});
		InitialValues values = new InitialValues(KiddEd.getROM(), KiddEd.ADDRESS_INITIAL_VALUES);
		assertEquals(0x1234, values.getScore());
		assertEquals(0x20, values.getMoney());
		// Only the edited price changes; item 2 keeps 0x30.
		assertEquals(0x45, KiddEd.shop.getItemPrice(KiddEd.shop.getItemHandles().get(0)));
		assertEquals(0x30, KiddEd.shop.getItemPrice(KiddEd.shop.getItemHandles().get(1)));
	}

	/** Selects the whole field, types the text a key at a time and leaves the field */
	private static void type(HexTextField field, String text) {
		// The first typed character replaces the selection, and the rest are added one at a time
		// as keystrokes would be.
		field.selectAll();
		for (char c : text.toCharArray())
			field.replaceSelection(String.valueOf(c));
		// Each focus listener is told the field was left, which is where the value is written.
		for (java.awt.event.FocusListener listener : field.getFocusListeners())
			listener.focusLost(new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST));
	}

	private static java.util.List<HexTextField> fields(JDialog dialog) {
		// Fields come in component order, depth first, which the index-based lookups above depend
		// on.
		java.util.List<HexTextField> fields = new java.util.ArrayList<>();
		collect(dialog, fields);
		return fields;
	}

	private static void collect(java.awt.Container container, java.util.List<HexTextField> fields) {
		for (Component component : container.getComponents()) {
			// A HexTextField is itself a Container, so it is matched first and its children are
			// not searched.
			if (component instanceof HexTextField)
				fields.add((HexTextField) component);
			else if (component instanceof java.awt.Container)
				collect((java.awt.Container) component, fields);
		}
	}

	@Test
	void nameTablesPlainAndPackedAreEditedAndSaved() throws Exception {
		openEditor("MenuNameTable");
		onEdt(() -> KiddEd.nameTables[0].setTile(5, 3));
		CompressedNameTable map = (CompressedNameTable) KiddEd.nameTables[KiddEd.NAME_TABLE_MAP];
		assertTrue(map.isCompressed());
		// The map's VRAM image is built before the edit the test then makes.
		onEdt(() -> map.getVRAM());
		// Editing a packed name table asks to expand it; yes unpacks it.
		answer(() -> map.setTile(40, 6), TextProvider.get("TitleExpand"), "OptionPane.yesButtonText");
		onEdt(() -> assertFalse(map.isCompressed()));
		saveAndReopen();
		assertEquals(3, KiddEd.nameTables[0].getTile(5)[0]);
		// Cell 40 with two bytes a cell lies 80 bytes past 0x3800.
		assertEquals(6, KiddEd.nameTables[KiddEd.NAME_TABLE_MAP].getVRAM()[0x3800 + 80]);
	}

	@Test
	void titleScreenShopRiddleJankenAndTextEditsAreSaved() throws Exception {
		for (String key : new String[] {"MenuTitleScreen", "MenuShop", "MenuItem", "MenuRiddle", "MenuJankenMatch", "MenuText"})
			openEditor(key);
		onEdt(() -> {
			// The title screen's third screen is built before an entity on it is moved.
			KiddEd.titleScreen.getVRAM(2);
			KiddEd.titleScreen.startMoving(6);
			KiddEd.titleScreen.setEntityPosition(6, 0x50, 0x60);
			Shop.ItemHandle item = KiddEd.shop.getItemHandles().get(0);
			KiddEd.shop.setItemPrice(item, 0x55);
			KiddEd.riddle.setPieces(new int[] {5, 4, 3, 2, 1, 1, 2, 3, 4, 5});
			KiddEd.jankenMatch.setDecisions(2, new int[0x20]);
			TextData.TextHandle first = KiddEd.textData.getTextHandles().firstElement();
			KiddEd.textData.getVRAM(first);
			assertTrue(KiddEd.textData.setCharacter(33, 'h'));
		});
		saveAndReopen();
		KiddEd.titleScreen.getVRAM(2);
		// Entity data reads type, vertical and horizontal, so position 0x50, 0x60 comes back as
		// 0x60, 0x50.
		assertArrayEquals(new int[] {0x22, 0x60, 0x50}, KiddEd.titleScreen.getEntityData(6));
		assertEquals(0x55, KiddEd.shop.getItemPrice(KiddEd.shop.getItemHandles().get(0)));
		assertArrayEquals(new int[] {5, 4, 3, 2, 1, 1, 2, 3, 4, 5}, KiddEd.riddle.getPieces());
		assertArrayEquals(new int[0x20], KiddEd.jankenMatch.getDecisions(2));
		// The lower-case h at cell 33 reads back as H in the first text.
		assertEquals("HELCOME! WHAT WILL YOU BUY?", KiddEd.textData.getTextHandles().firstElement().toString());
	}

	@Test
	void aTextPastedAtTheLastCellWritesNoMoreThanThatCell() throws Exception {
		onEdt(() -> {
			KiddEd.textData.getVRAM(KiddEd.textData.getTextHandles().firstElement());
			// The scan keeps the highest index below 768 that holds a character.
			int last = 0;
			for (int i = 0; i < 768; i++)
				last = KiddEd.textData.isCharacter(i) ? i : last;
			int[] image = KiddEd.getROM()[0].clone();
			// Only the first character fits in the last cell, so A lands there and nothing past it
			// is written.
			KiddEd.textData.setText("ABCDEFGH", last);
			assertTrue(KiddEd.textData.getText().endsWith("BUYA"));
			int changed = 0;
			for (int i = 0; i < image.length; i++)
				changed += image[i] != KiddEd.getROM()[0][i] ? 1 : 0;
			// Exactly one byte of the whole image may change.
			assertEquals(1, changed);
		});
	}

	@Test
	void spriteHitboxAndBoxContentEditsAreSaved() throws Exception {
		openEditor("MenuSprite");
		openEditor("MenuHitbox");
		openEditor("MenuBoxContent");
		onEdt(() -> {
			KiddEd.spriteContainers[0].getSprites()[0].setHitboxIndex(8);
			// The hitbox editor writes the shown entry when another is chosen
			JDialog hitboxes = editor("TitleHitbox");
			JComboBox<?> selection = find(hitboxes, JComboBox.class, null);
			// The hitbox editor writes the shown entry when another entry is chosen, so -5 set on
			// entry 1 is written by choosing entry 2.
			selection.setSelectedIndex(1);
			find(hitboxes, DecimalTextField.class, null).setValue(-5);
			selection.setSelectedIndex(2);
			// Choosing box 9 for level 0
			EntityPanel box = find(editor("TitleBoxContent"), EntityPanel.class, null);
			// After the loop box is the first component of the last cell, box 9 for level 0.
			for (Component c : box.getParent().getParent().getComponents())
				box = (EntityPanel) ((java.awt.Container) c).getComponent(0);
			box.dispatchEvent(new MouseEvent(box, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
		});
		saveAndReopen();
		assertEquals(8, KiddEd.spriteContainers[0].getSprites()[0].getHitboxIndex());
		// Entry 1's fifth byte holds -5 as an unsigned byte, 0x100 - 5 = 0xFB.
		assertEquals(0xFB, KiddEd.getROM()[0][0x91D0 + 4]);
		assertEquals(71, KiddEd.getROM()[0][KiddEd.ADDRESS_BOX_INDICES]);
	}

	/** The pixels that the component paints */
	private static int[] painted(javax.swing.JComponent component) {
		// The component must already have a non-zero size; a BufferedImage of zero width or height
		// throws.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(component.getWidth(), component.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		component.paint(g);
		g.dispose();
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Test
	void aSpritePaletteLoadedWholeRedrawsTheTileAndSpriteViews() throws Exception {
		openEditor("MenuTile");
		openEditor("MenuSprite");
		openEditor("MenuBoxContent");
		onEdt(() -> {
			javax.swing.JComponent[] views = {find(editor("TitleTile"), panels.TilesPanel.class, null),
					find(editor("TitleSprite"), panels.SpritePanel.class, null), find(editor("TitleSprite"), widgets.SpriteList.class, null),
					find(editor("TitleBoxContent"), EntityPanel.class, null), find(window.getContentPane(), widgets.EntityList.class, null)};
			int[][] before = new int[views.length][];
			for (int i = 0; i < views.length; i++)
				before[i] = painted(views[i]);
			Integer[] white = new Integer[16];
			java.util.Arrays.fill(white, 0x3F);
			// Sixteen entries from index 1 of palette 0 are loaded at once as white.
			KiddEd.palettes[0].setColors(1, white);
			// Each view must repaint differently, so a view that misses the whole-palette load
			// fails with its class name.
			for (int i = 0; i < views.length; i++)
				assertFalse(java.util.Arrays.equals(before[i], painted(views[i])), views[i].getClass().getName());
		});
	}

	@Test
	void tilesShownInTheOtherPaletteAndAnImageSmallerThanTheSelectionPasted() throws Exception {
		onEdt(() -> {
			TileEditor.open(window, new Tiles[] {KiddEd.allTiles[7]}, new Palette[] {KiddEd.palettes[0]}, 0, new int[][] {{0, 1}});
			panels.TilesPanel panel = find(editor("TitleTile"), panels.TilesPanel.class, null);
			// colours of palette 1 change while palette 0 is shown
			for (int i = 16; i < 32; i++)
				KiddEd.palettes[0].setColor(i, 0x3F - (i - 16));
			// Colours 16 to 31 are changed while palette 0 is shown, then palette 1 is picked by
			// its button.
			find(editor("TitleTile"), AbstractButton.class, TextProvider.get("Palette") + " 1").doClick();
			int[] shown = painted(panel);
			// A panel set to palette 1 afresh must paint the same pixels as the one switched by
			// the button.
			panel.setTiles(KiddEd.allTiles[7], KiddEd.palettes[0]);
			panel.setPal(1);
			assertArrayEquals(painted(panel), shown);

			int[] second = KiddEd.allTiles[7].getTile(1);
			// A 4×8 image covers only part of tile 0, so tile 1 of the two-cell selection must
			// stay as it was.
			panel.setPixels(new int[][] {{0, 1}}, new java.awt.image.BufferedImage(4, 8, java.awt.image.BufferedImage.TYPE_INT_RGB));
			assertArrayEquals(second, KiddEd.allTiles[7].getTile(1));
		});
	}

	@Test
	void aSignedByteFieldTakesMinus128AsTyped() throws Exception {
		onEdt(() -> {
			DecimalTextField field = new DecimalTextField(1, 0, true);
			field.setText("");
			for (char c : "-128".toCharArray())
				field.replaceSelection(String.valueOf(c));
			// -128 typed into a signed one-byte field is stored as the byte 0x80.
			assertEquals(0x80, field.getValue());
		});
	}

	@Test
	void aLevelsMusicChosenInLevelSettingsIsSaved() throws Exception {
		openEditor("MenuSound");
		openEditor("MenuLevelSettings");
		onEdt(() -> {
			// The music list is the combo box whose first entry starts with 00.
			for (JComboBox<?> box : combos(editor("TitleLevelSettings")))
				if (box.getItemAt(0).toString().startsWith("00"))
					box.setSelectedIndex(3);
		});
		saveAndReopen();
		// Entry 3 is stored as 0x80 | (3 + 1) = 0x84.
		assertEquals(0x84, new data.Level(KiddEd.getROM(), KiddEd.ADDRESS_LEVELS, 0).getSoundControlValue());
	}

	private static java.util.List<JComboBox<?>> combos(java.awt.Container container) {
		java.util.List<JComboBox<?>> combos = new java.util.ArrayList<>();
		for (Component component : container.getComponents()) {
			// A JComboBox is matched before the Container test, so its own children are not
			// searched.
			if (component instanceof JComboBox)
				combos.add((JComboBox<?>) component);
			else if (component instanceof java.awt.Container)
				combos.addAll(combos((java.awt.Container) component));
		}
		return combos;
	}

	@Test
	void aTitleScreenFigureFollowsTheDrag() throws Exception {
		openEditor("MenuTitleScreen");
		onEdt(() -> {
			TitleScreenPanel panel = find(editor("TitleTitleScreen"), TitleScreenPanel.class, null);
			panel.increaseScreenNumber();
			int[] sat = KiddEd.titleScreen.getSAT();
			// In the sprite attribute table sprite 6's vertical position is at 6 and its
			// horizontal at 0x80 + 2·6 = 0x8C, so the press lands inside it.
			int figure = KiddEd.titleScreen.getEntityIndex(6), x = sat[0x8C] + 1, y = sat[6] + 2;
			int[] before = KiddEd.titleScreen.getEntityData(figure);
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			// A drag of 16 right and 8 down must move the entity by the same amounts.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x + 16, y + 8, 1, false, MouseEvent.BUTTON1));
			// type, vertical, horizontal
			assertArrayEquals(new int[] {before[0], before[1] + 8, before[2] + 16}, KiddEd.titleScreen.getEntityData(figure));
		});
	}

	@Test
	void theTileEditorOpenedAgainOnTheSameShapeShowsOneCellATile() throws Exception {
		onEdt(() -> {
			Tiles[] tiles = {KiddEd.allTiles[0]};
			Palette[] palettes = {KiddEd.palettes[0]};
			TileEditor.open(window, tiles, palettes, 0, new int[][] {{0, -1, 2}, {3, 4, 5}, {6, 7, -1}});
			// The second opening has the same 3×3 shape but one empty cell, so eight tile cells
			// and one label must show, with nothing left of the first opening.
			TileEditor.open(window, tiles, palettes, 0, new int[][] {{7, 6, 5}, {4, 3, 2}, {1, 0, -1}});
			assertEquals(8, count(editor("TitleTile"), TilePanel.class));
			assertEquals(1, count(editor("TitleTile"), JLabel.class));
		});
	}

	private static int count(java.awt.Container container, Class<?> type) {
		int count = 0;
		// Matches are counted at every depth, including components nested inside a matching one.
		for (Component component : container.getComponents())
			count += (type.isInstance(component) ? 1 : 0) + (component instanceof java.awt.Container ? count((java.awt.Container) component, type) : 0);
		return count;
	}

	@Test
	void thePhysicsEditorOpenedAgainShowsTheRomAndWritesNothing() throws Exception {
		int before = new Physics(KiddEd.getROM()).getAcceleration(0, 0);
		openEditor("MenuPhysics");
		onEdt(() -> {
			// The changed value is cancelled, so reopening must show the acceleration still in the
			// image.
			find(editor("TitlePhysics"), DecimalTextField.class, null).setValue(before + 5);
			find(editor("TitlePhysics"), AbstractButton.class, TextProvider.get("ButtonCancel")).doClick();
		});
		openEditor("MenuPhysics");
		onEdt(() -> assertEquals(before, find(editor("TitlePhysics"), DecimalTextField.class, null).getValue()));
		assertEquals(before, new Physics(KiddEd.getROM()).getAcceleration(0, 0));
	}

	@Test
	void cancelAfterARefusedEntityTypeKeepsTheEntity() throws Exception {
		onEdt(() -> menuItem("MenuEdit", "MenuNextScreen").doClick());
		LevelPanel panel = find(window.getContentPane(), LevelPanel.class, null);
		// the entity of screen 1, type 11, drawn from 78, 90
		SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 124, 150, 1, false, MouseEvent.BUTTON3)));
		JDialog modify = dialog(TextProvider.get("TitleModifyEntity"));
		onEdt(() -> {
			// The type field is found by its value 0x11 and changed to 0x0B, which the OK button
			// refuses.
			for (HexTextField field : fields(modify))
				if (field.getValue() == 0x11)
					field.setValue(0x0B);
		});
		answer(find(modify, AbstractButton.class, TextProvider.get("ButtonOK"))::doClick, TextProvider.get("TitleInvalidType"), "OptionPane.okButtonText");
		onEdt(() -> find(modify, AbstractButton.class, TextProvider.get("ButtonCancel")).doClick());
		onEdt(() -> {
			Level level = new Level(KiddEd.getROM(), KiddEd.ADDRESS_LEVELS, 0);
			level.getSAT(1, 0, false);
			// After the refusal and Cancel, entity 6 of screen 1 keeps type 0x11 and its position.
			assertArrayEquals(new int[] {0x11, 0xA0, 0x80, 0}, level.getEntityData(6));
		});
	}

	@Test
	void choosingALevelWritesNoMusicAndNoMusicReadsBack() throws Exception {
		openEditor("MenuLevelSettings");
		onEdt(() -> {
			java.util.List<JComboBox<?>> boxes = combos(editor("TitleLevelSettings"));
			JComboBox<?> levels = boxes.get(0), music = null;
			for (JComboBox<?> box : boxes)
				if (box.getItemAt(0).toString().startsWith("00"))
					music = box;
			// levels 0 and 5 play 81 and 86, which the list shows as entries 0 and 5
			levels.setSelectedIndex(5);
			levels.setSelectedIndex(0);
			assertEquals(0x81, KiddEd.getROM()[0][0x0DC5]);
			assertEquals(0x86, KiddEd.getROM()[0][0x0DC5 + 5]);
			// Choosing a level must write no music; only picking entry 0 for level 1 writes 0x80.
			levels.setSelectedIndex(1);
			music.setSelectedIndex(0);
			levels.setSelectedIndex(2);
			levels.setSelectedIndex(1);
			// Switching to level 2 and back reads 0x80 back as entry 0.
			assertEquals(0, music.getSelectedIndex());
			assertEquals(0x80, KiddEd.getROM()[0][0x0DC5 + 1]);
		});
	}
}
