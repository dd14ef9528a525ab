/*
 * A modeless, single-instance dialog that previews and edits per-level tilesets. The selector
 * lists 34 entries that alternate between a level tileset (even index) and a sprite tileset (odd
 * index), so entry n uses tilesets[n] and palettes[n / 2]. Level entries show combo boxes in the
 * south area for the main tileset and each additional tileset. Sprite entries instead show a grid
 * of check boxes for choosing sub-tilesets. Each listener reads the current selector index when it
 * fires, so one set of widgets serves every level. The arrays can be swapped by open, and the
 * widgets reach them through the editor's fields.
 */
package editors;

import data.CompressedTiles;
import data.LevelTileset;
import data.Palette;
import data.SpriteTileset;
import data.Tiles;
import data.Tileset;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import panels.TilesetPanel;

import widgets.TilesComboBox;
import widgets.TilesetCheckBox;

public class TilesetEditor extends JDialog {

	/**
	 * Built by the first call to open and reused by later calls.
	 */
	private static TilesetEditor editor;

	private Tileset[] tilesets;
	private Tiles[] levelMainTilesets;
	private Tiles[] levelAdditionalTilesets;
	private Palette[] palettes;

	private JComboBox<String> tilesetSelection;
	private final TilesetCheckBox[] checkBoxes;

	private TilesetEditor(JFrame owner, Tileset[] tilesets, Tiles[] levelMainTilesets, Tiles[] levelAdditionalTilesets,
			Tileset[] spriteTilesets, Palette[] palettes, int level) {
		super(owner, TextProvider.get("TitleTileset"), false);

		this.tilesets = tilesets;
		this.levelMainTilesets = levelMainTilesets;
		this.levelAdditionalTilesets = levelAdditionalTilesets;
		this.palettes = palettes;

		setLayout(new BorderLayout());

		// Two names per level. For example, i = 20 gives level 20 / 2 + 1 = 11, formatted "%02X"
		// as "0B".
		String[] tilesetNames = new String[34];
		for (int i = 0; i < tilesetNames.length; i += 2) {
			tilesetNames[i] = String.format("%s %02X %s", TextProvider.get("Level"), i / 2 + 1,
					TextProvider.get("LevelTileset"));
			tilesetNames[i + 1] = String.format("%s %02X %s", TextProvider.get("Level"), i / 2 + 1,
					TextProvider.get("SpriteTileset"));
		}
		tilesetSelection = new JComboBox<>(tilesetNames);
		// level is zero-based, and level * 2 is that level's level-tileset entry.
		tilesetSelection.setSelectedIndex(level * 2);

		// The preview panel, shared by every listener, which swap its tileset and show or hide a
		// sub-tileset in it.
		final TilesetPanel tileset = new TilesetPanel(tilesets[level * 2], palettes[level]);

		// Three columns, with enough rows for every sprite tileset. For example, 7 tilesets give
		// (7 - 1) / 3 + 1 = 3 rows.
		final JPanel southSpriteTileset = new JPanel(new GridLayout((spriteTilesets.length - 1) / 3 + 1, 3));

		final JPanel southLevelTileset = new JPanel(new BorderLayout());
		checkBoxes = new TilesetCheckBox[spriteTilesets.length];

		JPanel mainTilesets = new JPanel(new BorderLayout());
		southLevelTileset.add(mainTilesets, BorderLayout.NORTH);
		mainTilesets.add(new JLabel(TextProvider.get("LevelMainTileset") + ":"), BorderLayout.NORTH);
		final TilesComboBox mainTilesetsComboBox = new TilesComboBox(levelMainTilesets, palettes[level]);
		// Assumes that the starting entry holds a LevelTileset.
		mainTilesetsComboBox.setSelectedTiles(((LevelTileset) tilesets[level * 2]).getMainTilesetAddress());
		mainTilesetsComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// Within this dialog the index is the selector index, not a level number, and it
				// points straight into tilesets.
				int level = tilesetSelection.getSelectedIndex();
				((LevelTileset) TilesetEditor.this.tilesets[level])
						.setMainTileset(mainTilesetsComboBox.getSelectedTiles());
			}
		});
		mainTilesets.add(mainTilesetsComboBox, BorderLayout.SOUTH);

		// Combo boxes are made for the largest number of additional tilesets across all levels.
		// Switching levels then only reuses and relabels them and never creates new ones.
		int maxNumAdditionalTilesets = 0;
		for (Tileset currentTileset : tilesets) {
			if (currentTileset instanceof LevelTileset) {
				int numAdditionalTilesets = ((LevelTileset) currentTileset).getAdditionalTilesetAddresses().length;
				if (numAdditionalTilesets > maxNumAdditionalTilesets)
					maxNumAdditionalTilesets = numAdditionalTilesets;
			}
		}
		final JPanel additionalTilesets = new JPanel(new BorderLayout());
		int[] additionalTilesetAddresses = ((LevelTileset) tilesets[level * 2]).getAdditionalTilesetAddresses();
		final JPanel additionalTilesetsGrid = new JPanel(new GridLayout(additionalTilesetAddresses.length, 1));
		// Each box writes back to its own slot, fixed by checkBoxIndex, in whichever level tileset
		// is selected when the event fires.
		final TilesComboBox[] additionalTilesetsComboBoxes = new TilesComboBox[maxNumAdditionalTilesets];
		for (int i = 0; i < maxNumAdditionalTilesets; i++) {
			final int checkBoxIndex = i;
			additionalTilesetsComboBoxes[i] = new TilesComboBox(levelAdditionalTilesets, palettes[level]);
			additionalTilesetsComboBoxes[i].addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					int level = tilesetSelection.getSelectedIndex();
					((LevelTileset) TilesetEditor.this.tilesets[level]).setAdditionalTileset(checkBoxIndex,
							additionalTilesetsComboBoxes[checkBoxIndex].getSelectedTiles());
				}
			});
		}
		// The additional-tilesets panel and its label are attached only when the starting level
		// has at least one additional tileset. Only that many boxes go into the grid.
		for (int i = 0; i < additionalTilesetAddresses.length; i++) {
			southLevelTileset.add(additionalTilesets, BorderLayout.CENTER);
			additionalTilesets.add(new JLabel(TextProvider.get("LevelAdditionalTilesets") + ":"), BorderLayout.NORTH);

			additionalTilesetsComboBoxes[i]
					.setSelectedTiles(((LevelTileset) tilesets[level * 2]).getAdditionalTilesetAddresses()[i]);
			additionalTilesetsGrid.add(additionalTilesetsComboBoxes[i]);
		}
		if (additionalTilesetAddresses.length > 0) { // the last additional tileset only offers compressed tiles
			additionalTilesetsComboBoxes[additionalTilesetAddresses.length - 1]
					.setTiles(getCompressedAdditionalLevelTilesets(), palettes[level]);
		}
		additionalTilesets.add(additionalTilesetsGrid, BorderLayout.SOUTH);
		add(southLevelTileset, BorderLayout.SOUTH);

		// Every check box starts with the starting level's palette. The selector listener later
		// re-colours them for the chosen level.
		for (int i = 0; i < checkBoxes.length; i++) {
			checkBoxes[i] = new TilesetCheckBox(true, spriteTilesets[i], palettes[level]);
			southSpriteTileset.add(checkBoxes[i]);
			checkBoxes[i].addMouseListener(new MouseAdapter() {

				@Override
				public void mouseExited(MouseEvent event) {
					tileset.hideSubTileset();
				}

				// Hovering over an unchecked sprite tileset previews it inside the current
				// tileset. Leaving any box clears the preview.
				@Override
				public void mouseEntered(MouseEvent event) {
					TilesetCheckBox checkBox = (TilesetCheckBox) event.getSource();
					if (!checkBox.isSelected())
						tileset.showSubTileset(checkBox.getTileset());
				}
			});
			checkBoxes[i].addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					int tilesetNumber = tilesetSelection.getSelectedIndex();
					SpriteTileset spriteTileset = (SpriteTileset) TilesetEditor.this.tilesets[tilesetNumber];
					TilesetCheckBox checkBox = (TilesetCheckBox) event.getSource();
					if (checkBox.isSelected())
						spriteTileset.addSubTileset(checkBox.getTileset());
					else
						spriteTileset.removeSubTileset(checkBox.getTileset());
					// After the toggle, every box is re-synced with the sprite tileset. Once the
					// maximum is reached, only checked boxes stay enabled, so users can remove but
					// not add.
					boolean isMaxNumSpriteTilesetsSelected = !spriteTileset.canAddMoreTilesets();
					for (TilesetCheckBox checkBox1 : TilesetEditor.this.checkBoxes) {
						checkBox1.setSelected(spriteTileset.isSubTileset(checkBox1.getTileset()));
						checkBox1.setPalette(TilesetEditor.this.palettes[tilesetNumber / 2]);
						checkBox1.setEnabled(checkBox1.isSelected() || !isMaxNumSpriteTilesetsSelected);
					}
				}
			});
		}

		tilesetSelection.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				int tilesetNumber = ((JComboBox<?>) event.getSource()).getSelectedIndex();
				tileset.hideSubTileset();
				// Indices 34 and above have no level or sprite controls.
				if (tilesetNumber < 34) {
					// An odd index is a sprite tileset, and the south area switches to the
					// check-box grid.
					if ((tilesetNumber & 1) != 0) {
						SpriteTileset spriteTileset = (SpriteTileset) TilesetEditor.this.tilesets[tilesetNumber];

						TilesetEditor.this.remove(southLevelTileset);
						TilesetEditor.this.add(southSpriteTileset, BorderLayout.SOUTH);

						// The same sync as after a toggle, so boxes reflect the newly chosen
						// sprite tileset and its limit.
						boolean isMaxNumSpriteTilesetsSelected = !spriteTileset.canAddMoreTilesets();
						for (TilesetCheckBox checkBox : TilesetEditor.this.checkBoxes) {
							checkBox.setSelected(spriteTileset.isSubTileset(checkBox.getTileset()));
							checkBox.setPalette(TilesetEditor.this.palettes[tilesetNumber / 2]);
							checkBox.setEnabled(checkBox.isSelected() || !isMaxNumSpriteTilesetsSelected);
						}
					} else {
						LevelTileset levelTileset = (LevelTileset) TilesetEditor.this.tilesets[tilesetNumber];

						TilesetEditor.this.remove(southSpriteTileset);
						TilesetEditor.this.add(southLevelTileset, BorderLayout.SOUTH);

						// Reloads the main-tileset choices with this level's palette before
						// selecting the level's current address.
						mainTilesetsComboBox.setTiles(TilesetEditor.this.levelMainTilesets,
								TilesetEditor.this.palettes[tilesetNumber / 2]);
						mainTilesetsComboBox.setSelectedTiles(levelTileset.getMainTilesetAddress());

						int[] additionalAddresses = levelTileset.getAdditionalTilesetAddresses();
						if (additionalAddresses.length > 0) {
							southLevelTileset.add(additionalTilesets);

							// The grid is rebuilt with exactly as many rows as this level has
							// additional tilesets. For example, 2 addresses use boxes 0 and 1, and
							// box 1 gets only compressed tiles.
							additionalTilesetsGrid.removeAll();
							additionalTilesetsGrid.setLayout(new GridLayout(additionalAddresses.length, 1));
							for (int i = 0; i < additionalAddresses.length; i++) {
								if (i < additionalAddresses.length - 1) {
									additionalTilesetsComboBoxes[i].setTiles(TilesetEditor.this.levelAdditionalTilesets,
											TilesetEditor.this.palettes[tilesetNumber / 2]);
								} else {
									additionalTilesetsComboBoxes[i]
											.setTiles(getCompressedAdditionalLevelTilesets(),
													TilesetEditor.this.palettes[tilesetNumber / 2]);
								}
								additionalTilesetsComboBoxes[i].setSelectedTiles(additionalAddresses[i]);
								additionalTilesetsGrid.add(additionalTilesetsComboBoxes[i]);
							}
						} else {
							// A level with no additional tilesets hides the whole section.
							southLevelTileset.remove(additionalTilesets);
						}
					}
					tileset.setTileset(TilesetEditor.this.tilesets[tilesetNumber],
							TilesetEditor.this.palettes[tilesetNumber / 2]);
				} else {
					// Both south panels are removed, leaving only the selector and the preview.
					TilesetEditor.this.remove(southLevelTileset);
					TilesetEditor.this.remove(southSpriteTileset);
					tileset.setTileset(TilesetEditor.this.tilesets[tilesetNumber],
							TilesetEditor.this.palettes[tilesetNumber - 17]);
				}
				// The south area changes size between entries, so the dialog is repacked. It is
				// not resizable by the user.
				TilesetEditor.this.pack();
			}
		});
		add(tilesetSelection, BorderLayout.NORTH);

		JPanel center = new JPanel();
		center.add(tileset);
		add(center, BorderLayout.CENTER);

		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Filters the additional tilesets down to those that are CompressedTiles, keeping their order.
	 * If none are compressed, it returns an empty array.
	 */
	private Tiles[] getCompressedAdditionalLevelTilesets() {
		ArrayList<Tiles> compressedAdditionalLevelTilesets = new ArrayList<Tiles>();
		for (Tiles tiles : levelAdditionalTilesets) {
			if (tiles instanceof CompressedTiles) {
				compressedAdditionalLevelTilesets.add(tiles);
			}
		}
		return compressedAdditionalLevelTilesets.toArray(new Tiles[compressedAdditionalLevelTilesets.size()]);
	}

	/**
	 * On reuse the fields are replaced, and then the level's entry is selected. That runs the
	 * selector listener, which rebuilds the controls and the preview from the new arrays. The
	 * sprite check boxes keep the sprite tilesets passed on the first call.
	 */
	public static void open(JFrame owner, Tileset[] tilesets, Tiles[] levelMainTilesets,
			Tiles[] levelAdditionalTilesets, Tileset[] spriteTilesets, Palette[] palettes, int level) {
		if (editor == null)
			editor = new TilesetEditor(owner, tilesets, levelMainTilesets, levelAdditionalTilesets, spriteTilesets,
					palettes, level);
		else {
			editor.tilesets = tilesets;
			editor.levelMainTilesets = levelMainTilesets;
			editor.levelAdditionalTilesets = levelAdditionalTilesets;
			editor.palettes = palettes;
			editor.tilesetSelection.setSelectedIndex(level * 2);
		}
		editor.setVisible(true);
	}

	public static void close() {
		if (editor != null)
			editor.setVisible(false);
	}
}
