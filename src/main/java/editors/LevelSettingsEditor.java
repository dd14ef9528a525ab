/*
 * Shows a non-modal dialog, created by the static open method on first use and reused afterwards,
 * for editing the settings of one level chosen from a list of seventeen. Each control reads its
 * value from the selected Level and writes straight back to it from its own listener, with no
 * separate apply step. Choosing another level in the top list refreshes every control from that
 * level, and the layout buttons are enabled from Level.canConvertToScrollability. A listener on
 * Sound rebuilds the music list whenever the sound data reports a change, and open moves that
 * listener when a new Sound is passed in.
 */
package editors;

import changes.ChangeAdapter;

import data.Level;
import data.MetaTileset;
import data.Shop;
import data.Sound;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class LevelSettingsEditor extends JDialog {
	/**
	 * The single dialog instance shared by open and close; null until open is first called.
	 */
	private static LevelSettingsEditor editor;
	
	// dependencies
	private Level[] levels;
	private MetaTileset[] metaTilesets;
	private Shop shop;
	private Sound sound;
	
	private JComboBox<String> settingsSelection;
	private JComboBox<String> animateLevelTilesSelection;
	private JComboBox<String> shopSelection;
	private JComboBox<MetaTileset> metaTilesetSelection;
	private final JButton[] convertLayoutButtons = new JButton[6];
	private final JCheckBox updateWaterColor;
	private final JComboBox<String> music;
	/**
	 * Combo box entries for tile animation follow this array's order, so an entry's index is also
	 * the index of the address written to the level.
	 */
	private final int[] ADDRESSES_UPDATE_LEVEL_TILES = { 0x15D2, 0x15DF, 0x15EC,
		0x15F9, 0x1612, 0x161F };
	
	/**
	 * Rebuilds the music entries so the list stays sized to the current sound count.
	 */
	private final ChangeAdapter soundChangeListener = new ChangeAdapter() {
		@Override
		public void changeOccurred(int address) {
			updateMusicNames();
		}
	};
	
	private LevelSettingsEditor(JFrame parent, Level[] levels,
			MetaTileset[] metaTilesets, Shop shop, Sound sound,
			int initialSelection) {
		super(parent, TextProvider.get("TitleLevelSettings"), false);
		this.levels = levels;
		this.metaTilesets = metaTilesets;
		this.shop = shop;
		this.sound = sound;
		this.sound.addChangeListener(soundChangeListener);
		
		setLayout(new BorderLayout());
		
		// Level entries are numbered from 1 in two-digit hex, so index 9 reads "0A" and the last,
		// index 16, reads "11".
		String[] levelNames = new String[17];
		for (int i = 0; i < levelNames.length; i++) {
			levelNames[i] = String.format("%s %02X %s", TextProvider.get("Level"),
					i + 1, TextProvider.get("Settings"));
		}
		settingsSelection = new JComboBox<String>(levelNames);
		// The list must hold its selection before the controls below are built, since
		// isUpdateWaterColor and the other reads index levels through it.
		settingsSelection.setSelectedIndex(initialSelection);
		// Pulls every value of the newly chosen level into the controls. A value with no matching
		// entry leaves that control on its previous selection.
		settingsSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// update level-dependent values
				updateWaterColor.setSelected(isUpdateWaterColor());
				music.setSelectedIndex(musicIndex(LevelSettingsEditor.this.levels[settingsSelection
						.getSelectedIndex()].getSoundControlValue()));
				for (int i = 0; i < ADDRESSES_UPDATE_LEVEL_TILES.length; i++) {
					if (LevelSettingsEditor.this.levels[settingsSelection
							.getSelectedIndex()].getUpdateLevelTilesCodeAddress() == ADDRESSES_UPDATE_LEVEL_TILES[i]) {
						animateLevelTilesSelection.setSelectedIndex(i);
						break;
					}
				}
				int index = 0;
				for (Shop.ShopHandle sh : LevelSettingsEditor.this.shop
						.getShopHandles()) {
					if (LevelSettingsEditor.this.levels[settingsSelection
							.getSelectedIndex()].getShopDataAddress() == (0x8000 | (LevelSettingsEditor.this.shop
							.getShopDataAddress(sh) & 0x3FFF))) {
						shopSelection.setSelectedIndex(index);
						break;
					}
					index++;
				}
				// There is no break here, so if several tilesets share the pointer the last match
				// is the one selected.
				for (int i = 0; i < LevelSettingsEditor.this.metaTilesets.length; i++) {
					if (LevelSettingsEditor.this.metaTilesets[i].getAddress() == LevelSettingsEditor.this.levels[settingsSelection
							.getSelectedIndex()].getMetaTilesetPointer()) {
						metaTilesetSelection.setSelectedIndex(i);
					}
				}
				updateLayoutComponents();
			}
		});
		add(settingsSelection, BorderLayout.NORTH);
		JPanel panel = new JPanel();
		add(panel, BorderLayout.CENTER);
		// The final field is assigned only here, after the listener above refers to it; this works
		// because that listener first runs on a later user selection.
		updateWaterColor = new JCheckBox(TextProvider.get("CheckBoxUpdateWaterColor"),
				isUpdateWaterColor());
		updateWaterColor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setUpdateWaterColor(updateWaterColor.isSelected());
			}
		});
		panel.add(updateWaterColor);
		String[] animLevelTilesNames = new String[ADDRESSES_UPDATE_LEVEL_TILES.length];
		for (int i = 0; i < animLevelTilesNames.length; i++) {
			// Each label key is built from the address in upper-case hex, so 0x15D2 becomes
			// "AnimateLevelTiles@15D2".
			animLevelTilesNames[i] = TextProvider.get("AnimateLevelTiles@"
					+ Integer.toHexString(ADDRESSES_UPDATE_LEVEL_TILES[i])
							.toUpperCase());
		}
		animateLevelTilesSelection = new JComboBox<String>(
				animLevelTilesNames);
		for (int i = 0; i < ADDRESSES_UPDATE_LEVEL_TILES.length; i++) {
			if (levels[initialSelection].getUpdateLevelTilesCodeAddress() == ADDRESSES_UPDATE_LEVEL_TILES[i]) {
				animateLevelTilesSelection.setSelectedIndex(i);
				break;
			}
		}
		animateLevelTilesSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LevelSettingsEditor.this.levels[settingsSelection
						.getSelectedIndex()]
						.setUpdateLevelTilesCodeAddress(ADDRESSES_UPDATE_LEVEL_TILES[animateLevelTilesSelection
								.getSelectedIndex()]);
			}
		});
		panel.add(animateLevelTilesSelection);
		// Six fixed slots plus one for each sound past 48, so the list needs getSoundCount() of at
		// least 48 for slots 0 to 5 to fit.
		String[] musicNames = new String[6
				+ sound.getSoundCount() - 48];
		musicNames[0] = "00 No Music";
		// Names 1 to 5 go to their own slots and names 6 and 7 both go to slot 5, so slot 5 ends
		// up holding name 7 labelled 88. Every label starts with the two-digit hex control value,
		// 0x80 | (i + 1), so name 1 shows as 82.
		for (int i = 1; i <= 7; i++) {
			String musicName = TextProvider.get("SoundName" + i);
			musicNames[i > 5 ? 5 : i] = String.format("%02X %s",
					0x80 | (i + 1), musicName);
		}
		for (int i = 0; i < sound.getSoundCount()
				- 48; i++) {
			// Additional music starts at 0x80 | 52, so the first extra entry, slot 6, is labelled
			// B4 and the next B5.
			musicNames[6 + i] = String.format("%02X %s",
					0x80 | (48 + i + 3 + 1),
					TextProvider.get("AdditionalMusic") + " " + (i + 1));
		}
		music = new JComboBox<String>(musicNames);
		// Must follow the assignment of music, because musicIndex reads its item count.
		music.setSelectedIndex(musicIndex(levels[initialSelection].getSoundControlValue()));
		music.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a choice that differs from the level's value is written; selecting the
				// level's own entry when the view is refreshed writes nothing.
				Level level = LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()];
				// If the level's value has no entry, both sides are -1 and nothing is parsed from
				// the empty selection.
				if (music.getSelectedIndex() != musicIndex(level.getSoundControlValue())) {
					// The value is parsed back from the label's first two hex digits, so "B4 ..."
					// writes 0xB4 and "00 No Music" writes 0, which musicIndex maps back to entry
					// 0.
					level.setSoundControlValue(Integer.parseInt(music.getSelectedItem().toString()
							.substring(0, 2), 16));
				}
			}
		});
		panel.add(music);
		LinkedList<Shop.ShopHandle> shopHandles = shop.getShopHandles();
		String[] shNames = new String[shopHandles.size()];
		for (int i = 0; i < shNames.length; i++) {
			shNames[i] = TextProvider.get("Shop") + " " + (i + 1);
		}
		shopSelection = new JComboBox<String>(shNames);
		int index = 0;
		for (Shop.ShopHandle sh : shopHandles) {
			// The shop's address is cut to its low 14 bits and given bit 15 before the comparison,
			// so the level's stored form and the shop's form line up.
			if (levels[initialSelection].getShopDataAddress() == (0x8000 | (shop
					.getShopDataAddress(sh) & 0x3FFF))) {
				shopSelection.setSelectedIndex(index);
				break;
			}
			index++;
		}
		shopSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The shop list is fetched again on each choice, and the combo index is taken as
				// the position in that list.
				Shop.ShopHandle sh = LevelSettingsEditor.this.shop
						.getShopHandles().get(shopSelection.getSelectedIndex());
				LevelSettingsEditor.this.levels[settingsSelection.getSelectedIndex()]
						.setShopDataAddresses(
								LevelSettingsEditor.this.shop
										.getShopDataAddress(sh),
										LevelSettingsEditor.this.shop
										.getShopWindowNameTableDescAddress(sh));
			}
		});
		panel.add(shopSelection);
		metaTilesetSelection = new JComboBox<MetaTileset>(
				metaTilesets);
		for (int i = 0; i < metaTilesets.length; i++) {
			if (metaTilesets[i].getAddress() == levels[initialSelection]
					.getMetaTilesetPointer()) {
				metaTilesetSelection.setSelectedIndex(i);
			}
		}
		metaTilesetSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MetaTileset mt = (MetaTileset) metaTilesetSelection.getSelectedItem();
				LevelSettingsEditor.this.levels[settingsSelection
						.getSelectedIndex()].setMetaTilesetPointer(mt
						.getAddress());
			}
		});
		panel.add(metaTilesetSelection);
		// Two rows, three buttons each, stacked in a grid below the controls.
		JPanel scrollabilityConvbuttonPanel1 = new JPanel(new FlowLayout());
		JPanel scrollabilityConvbuttonPanel2 = new JPanel(new FlowLayout());
		JPanel scrollabilityConvbuttonPanel = new JPanel(new GridLayout(2, 1));
		scrollabilityConvbuttonPanel.add(scrollabilityConvbuttonPanel1);
		scrollabilityConvbuttonPanel.add(scrollabilityConvbuttonPanel2);
		add(scrollabilityConvbuttonPanel, BorderLayout.SOUTH);
		// scrollability values: vertical 1, horizontal 8, horizontal reverse 4,
		// L-shape 129, jar 40, river 72
		convertLayoutButtons[0] = new JButton(TextProvider.get("ButtonConvertToVerticalLayout"));
		convertLayoutButtons[0].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(1); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel1.add(convertLayoutButtons[0]);
		convertLayoutButtons[1] = new JButton(TextProvider.get("ButtonConvertToHorizontalLayout"));
		convertLayoutButtons[1].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(8); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel1.add(convertLayoutButtons[1]);
		convertLayoutButtons[2] = new JButton(TextProvider.get("ButtonConvertToHorizontalReverseLayout"));
		convertLayoutButtons[2].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(4); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel1.add(convertLayoutButtons[2]);
		convertLayoutButtons[3] = new JButton(TextProvider.get("ButtonConvertToLshapeLayout"));
		convertLayoutButtons[3].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(129); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel2.add(convertLayoutButtons[3]);
		convertLayoutButtons[4] = new JButton(TextProvider.get("ButtonConvertToJarLayout"));
		convertLayoutButtons[4].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(40); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel2.add(convertLayoutButtons[4]);
		convertLayoutButtons[5] = new JButton(TextProvider.get("ButtonConvertToRiverLayout"));
		convertLayoutButtons[5].addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { convertToScrollability(72); updateLayoutComponents(); }
		});
		scrollabilityConvbuttonPanel2.add(convertLayoutButtons[5]);
		// Sets the button states for the initial level before the dialog is first shown.
		updateLayoutComponents();
		
		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
	}
	
	/**
	 * Enables only the buttons for layouts the selected level can be converted to; it runs after
	 * each conversion and each change of level, because both alter which conversions are possible.
	 */
	private void updateLayoutComponents() {
		Level l = levels[settingsSelection.getSelectedIndex()];
		
		convertLayoutButtons[0].setEnabled(l.canConvertToScrollability(1));
		convertLayoutButtons[1].setEnabled(l.canConvertToScrollability(8));
		convertLayoutButtons[2].setEnabled(l.canConvertToScrollability(4));
		convertLayoutButtons[3].setEnabled(l.canConvertToScrollability(129));
		convertLayoutButtons[4].setEnabled(l.canConvertToScrollability(40));
		convertLayoutButtons[5].setEnabled(l.canConvertToScrollability(72));
	}
	
	/**
	 * Rebuilds the same labels as the constructor from the current sound count, swaps in a fresh
	 * model, and reselects the entry for the selected level's value, since the new model starts
	 * with no link to the old selection.
	 */
	private void updateMusicNames() {
		String[] musicNames = new String[6
				+ sound.getSoundCount() - 48];
		musicNames[0] = "00 No Music";
		for (int i = 1; i <= 7; i++) {
			String musicName = TextProvider.get("SoundName" + i);
			musicNames[i > 5 ? 5 : i] = String.format("%02X %s",
					0x80 | (i + 1), musicName);
		}
		for (int i = 0; i < sound.getSoundCount()
				- 48; i++) {
			musicNames[6 + i] = String.format("%02X %s",
					0x80 | (48 + i + 3 + 1),
					TextProvider.get("AdditionalMusic") + " " + (i + 1));
		}
		music.setModel(new JComboBox<String>(musicNames).getModel());
		music.setSelectedIndex(musicIndex(levels[settingsSelection.getSelectedIndex()].getSoundControlValue()));
	}
	
	/**
	 * The music list's entry for a sound control value: 0x80 | (index + 1) for the named music,
	 * from 0x80 | 52 the additional music. No music (0x80) is the first entry. A value past the
	 * list, as of music removed since, has no entry (-1).
	 */
	private int musicIndex(int soundControl) {
		// Worked values: 0x83 gives index 2; 0x88 gives 7, which falls into the shared slot 5;
		// 0xB4 gives 51, which moves to 6, the first extra entry; 0x80 gives -1, raised to entry
		// 0.
		int index = (soundControl & 0x7F) - 1;
		if (index >= 51) {
			index += 6 - 51;
		} else if (index > 5) {
			index = 5;
		}
		return index < music.getItemCount() ? Math.max(0, index) : -1;
	}
	
	/**
	 * Does nothing when the level cannot take the layout. Only the L-shape needs extra input, a
	 * height; every other layout passes height 0.
	 */
	private void convertToScrollability(int scrollability) {
		Level level = levels[settingsSelection.getSelectedIndex()];
		if (level.canConvertToScrollability(scrollability)) {
			int lShapeHeight = 0;
			if (scrollability == 129) {
				String input = JOptionPane.showInputDialog(this,
						TextProvider.get("MessageLShapeHeight"),
						String.valueOf(Math.max(2, level.getMaxVerticalScreenNumber() + 1)));
				// Cancelling the prompt aborts without touching the level.
				if (input == null) return;
				try {
					// The user enters a one-based count, stored minus one, so an input of 3
					// becomes height 2.
					lShapeHeight = Integer.parseInt(input) - 1;
				} catch (NumberFormatException e) {
					// keep the default value 0, which is an invalid selection
				}
				// the height must lie in the range [1, <screen count> - 2]
				if (lShapeHeight < 1 || lShapeHeight >= level.calcScreenCount() - 1) {
					JOptionPane.showMessageDialog(this,
							TextProvider.get("MessageInvalidLShapeHeight")
									+ (level.calcScreenCount() - 1),
							TextProvider.get("TitleInvalidLShapeHeight"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			level.convertToScrollability(scrollability, lShapeHeight);
			JOptionPane.showMessageDialog(this,
					TextProvider.get("MessageConvertLayoutSuccessful"));
		}
	}
	
	/**
	 * Checked only when the level's colour-update address equals 0x1089; any other address shows
	 * unchecked.
	 */
	private boolean isUpdateWaterColor() {
		if (levels[settingsSelection.getSelectedIndex()]
				.getUpdateColorsCodeAddress() == 0x1089) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Writes one of two fixed addresses, so ticking and then clearing the box replaces an earlier
	 * different address with 0x10B0.
	 */
	private void setUpdateWaterColor(boolean updateWaterColor) {
		if (updateWaterColor) {
			levels[settingsSelection.getSelectedIndex()]
					.setUpdateColorsCodeAddress(0x1089);
		} else {
			levels[settingsSelection.getSelectedIndex()]
					.setUpdateColorsCodeAddress(0x10B0);
		}
	}
	
	/**
	 * Later calls swap in the new data and move the sound listener from the old Sound to the new
	 * one, so changes to the old data no longer rebuild the list. The music and tileset models are
	 * rebuilt before the level is selected, because selecting it runs the refresh that looks up
	 * entries in those lists.
	 */
	public static void open(JFrame parent, Level[] levels,
			MetaTileset[] metaTilsets, Shop shop, Sound sound,
			int initialSelection) {
		if (editor == null) {
			editor = new LevelSettingsEditor(parent, levels,
					metaTilsets, shop, sound, initialSelection);
		} else {
			editor.levels = levels;
			editor.metaTilesets = metaTilsets;
			editor.shop = shop;
			editor.sound.removeChangeListener(editor.soundChangeListener);
			editor.sound = sound;
			editor.sound.addChangeListener(editor.soundChangeListener);
			editor.updateMusicNames();
			editor.metaTilesetSelection.setModel(new JComboBox<MetaTileset>(
					metaTilsets).getModel());
			editor.settingsSelection.setSelectedIndex(initialSelection);
		}
		editor.setVisible(true);
	}
	
	/**
	 * Hides the dialog but keeps it, so the next open reuses the same window.
	 */
	public static void close() {
		if (editor != null) {
			editor.setVisible(false);
		}
	}
}
