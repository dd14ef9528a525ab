package editors;

import changes.Changable;
import changes.ChangeWatcher;

import data.AlexFrame;
import data.BonusLevel;
import data.CompressedNameTable;
import data.CompressedTiles;
import data.InitialValues;
import data.JankenMatch;
import data.Level;
import data.LevelTileset;
import data.MetaTileset;
import data.NameTable;
import data.Palette;
import data.Physics;
import data.Riddle;
import data.Shop;
import data.Sound;
import data.Sprite;
import data.SpriteContainer;
import data.SpriteTileset;
import data.TextData;
import data.Tiles;
import data.Tileset;
import data.TitleScreen;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import panels.LevelPanel;
import panels.MetaTilesetPanel;
import patching.IPS;
import widgets.EntityList;

/**
 * The main window, and the services that the data classes and editors share: the ROM image, bank
 * resolution, free space, the undo history and the toolbar icons.
 */
public class KiddEd extends JFrame {
	public static final String TITLE = TextProvider.get("Title");
	/** The program's version, which an update must be newer than */
	public static final String VERSION = "1.0";

	public static final Icon ICON_ZOOM = new ToolbarIcon(0);
	public static final Icon ICON_ENTITY_EDITING = new ToolbarIcon(1);
	public static final Icon ICON_LAYOUT_EDITING = new ToolbarIcon(2);
	public static final Icon ICON_ERASE = new ToolbarIcon(3);
	public static final Icon ICON_HITBOX = new ToolbarIcon(4);

	// Addresses that the data classes leave to the main window
	/** The 17 level descriptors, Level.SIZE_DESCRIPTOR bytes each, in level order */
	public static final int ADDRESS_LEVELS = 0x0F00;
	/** The code that sets up the bonus level, which BonusLevel reads as its descriptor */
	public static final int ADDRESS_BONUS_LEVEL = 0x17F0;
	/** One byte per level: the bank that the entity loader takes the level's entity data from */
	public static final int ADDRESS_ENTITY_BANKS = 0x0FD0;
	/** 21 palettes of 32 bytes: the 17 levels', the title screen's, the shop's, the map's, the stone's */
	public static final int ADDRESS_PALETTES = 0x5C00;
	/** The routine that loads the tiles of the level numbered (from 1) in RAM 0xC023 */
	public static final int ADDRESS_LOAD_LEVEL_TILES = 0x4500;
	/** The routine that loads the sprite tiles of that level */
	public static final int ADDRESS_LOAD_SPRITE_TILES = 0x4540;

	/** 72 box contents (entity types), then one box per level */
	public static final int ADDRESS_BOX_CONTENTS = 0x6000;
	/**
	 * The 72 box contents take 0x48 bytes, so the per-level boxes start at 0x6000 + 0x48.
	 */
	public static final int ADDRESS_BOX_INDICES = 0x6048;
	/** The values a game starts with (InitialValues) */
	public static final int ADDRESS_INITIAL_VALUES = 0x6060;
	/** The 10 pieces of the riddle, which is met in RIDDLE_LEVEL and drawn with its metatiles */
	public static final int ADDRESS_RIDDLE = 0x6080;
	public static final int RIDDLE_LEVEL = 14;
	/** 4 challengers of 0x10 bytes (JankenMatch), their decisions after them */
	public static final int ADDRESS_JANKEN_MATCH = 0x6100;
	/** 3 bytes an item, the price first, from item 1 on */
	public static final int ADDRESS_ITEM_PRICES = 0x61C0;
	/** The routine that sets up the message numbered in RAM 0xC011 (TextData) */
	public static final int ADDRESS_TEXT_SETUP = 0x6200;
	/** The routine that sets up the title screen (TitleScreen) */
	public static final int ADDRESS_TITLE_SCREEN = 0x6240;
	/** The routine that enters the shop of the level numbered in RAM 0xC023 (Shop) */
	public static final int ADDRESS_SHOP_ENTER = 0x6280;
	/** The routines that copy a name table to VRAM, and that unpack one to RAM 0xC800 */
	public static final int ADDRESS_LOAD_NAME_TABLE = 0x6300;
	public static final int ADDRESS_DECOMPRESS_NAME_TABLE = 0x6340;
	/**
	 * The code that loads each name table: 8 parts of the title screen, the shop, the shop's
	 * exit, the map (packed) and the stone
	 */
	public static final int[] ADDRESS_NAME_TABLE_LOADERS = {0x6400, 0x6420, 0x6440, 0x6460, 0x6480, 0x64A0, 0x64C0, 0x64E0, 0x6500, 0x6520, 0x6540, 0x6560};
	public static final int NAME_TABLE_MAP = 10;
	/** The player's 28 sprites (frames) */
	public static final int ADDRESS_ALEX_SPRITES = 0x9E00;
	public static final int ALEX_SPRITE_COUNT = 28;
	/** The sprites that have names ("Sprite@" texts) */
	public static final int[] ADDRESS_SPRITES = {0x8000, 0x800E, 0x801C, 0x802A, 0x8057, 0x8065, 0x8073, 0x8093, 0x8098, 0x80C5, 0x80D3, 0x80E1, 0x80E6, 0x80F4, 0x8102, 0x8111, 0x8120, 0x812F, 0x815C, 0x8170, 0x8175, 0x81B7, 0x81E4, 0x8211, 0x825C, 0x826B, 0x8286, 0x82A1, 0x82AF, 0x82BD, 0x82CB, 0x82D9, 0x8306, 0x830B, 0x8359, 0x8367, 0x8372, 0x83AB, 0x83D8, 0x8405, 0x8453, 0x84A1, 0x84C2, 0x84E3, 0x84E8, 0x84ED, 0x851D, 0x8522, 0x8537, 0x854C, 0x855A, 0x856E, 0x8585, 0x85A6, 0x85D5, 0x85E9, 0x8A18, 0x8A27, 0x8A35, 0x8A3A, 0x8A3F, 0x8A44, 0x8BBD, 0x8BD2, 0x8BF3, 0x8C0E, 0x8C1C, 0x8C2A, 0x8C4B, 0x8C6C, 0x8CC7, 0x8CD2, 0x92C8, 0x92D6, 0x92E4, 0x92F2, 0x92F7, 0x936D, 0x9387, 0x9395, 0x93A3, 0x93C9, 0x93EF, 0x9415, 0x9458, 0x9472, 0x9480, 0x948E, 0x94B4, 0x94DA, 0x9500, 0x9505, 0x961A, 0x965B, 0x96AB, 0x96FB, 0x974B, 0x9750};
	/**
	 * The tiles that the tile editor lists besides the level's and the sprite tilesets', each
	 * as routine, source, VRAM destination and length: digits, cloud and coin bag, the player
	 * eating, score, stone, shop, shop exit, map, font, title screen, janken match, janken, and
	 * the three heads
	 */
	public static final int[][] NAMED_TILES = {
			{0x30, 0x10800, 0x2600, 0x100}, {0x30, 0x10900, 0x2700, 0x100}, {0x30, 0x10A00, 0x2000, 0x100},
			{0x30, 0x10B00, 0x2800, 0x100}, {0x30, 0x10C00, 0x0000, 0x100}, {0x30, 0x10D00, 0x0000, 0x100},
			{0x30, 0x10E00, 0x0100, 0x100}, {0x30, 0x10F00, 0x0000, 0x100}, {0x0293, 0x11800, 0x1600, 0x800},
			{0x30, 0x11000, 0x0000, 0x100}, {0x30, 0x11100, 0x2000, 0x100}, {0x30, 0x11200, 0x2100, 0x100},
			{0x30, 0x11300, 0x2200, 0x100}, {0x30, 0x11400, 0x2300, 0x100}, {0x30, 0x11500, 0x2400, 0x100}};
	/**
	 * These are indices into NAMED_TILES, in the order its comment lists.
	 */
	public static final int TILES_SHOP = 5, TILES_SHOP_EXIT = 6, TILES_MAP = 7, TILES_FONT = 8, TILES_TITLE_SCREEN = 9, TILES_STONE = 4;

	/** The game's sound routine, run each frame; it takes a request at RAM 0xC110 */
	public static final int ADDRESS_UPDATE_SOUND = 0x4B00;

	/** The first tile of the player's frames, 3 planes of 8 lines each */
	public static final int ADDRESS_ALEX_TILES = 0x10341;
	public static final int ALEX_TILES_LENGTH = 0x100;
	/** The frame that the level view shows the player in */
	public static final int ALEX_FRAME_STANDING = 0x80;
	/** The bank of the level tilesets, and of their table at 0x8480 */
	private static final int BANK_TILES = 3;

	public static final int LEVEL_COUNT = 17;
	/** The level whose layout also holds the bonus level's screens */
	public static final int BONUS_LEVEL_PARENT = 2;

	private static final int BANK_SIZE = 0x4000;
	/** Bank numbers are masked with 0x3F by the loaders, so 64 banks can be reached. */
	private static final int MAX_ROM_SIZE = 64 * BANK_SIZE;
	private static final int UNDO_HISTORY_SIZE = 100;

	/** [0] the working image, [1] the image as it was loaded; the outer array never changes */
	private static final int[][] rom = new int[2][];
	private static ChangeWatcher watcher = new ChangeWatcher(rom, UNDO_HISTORY_SIZE);

	private static final String SETTING_BASE_ROM = "BaseROM";
	private static final String SETTING_LANGUAGE = "Language";
	private static final String SETTING_EXPAND_TO_POWER_OF_2 = "ExpandToPowerOf2";
	private static final String SETTING_UPDATE_BEHAVIOUR = "UpdateBehaviour";
	/** Where the newest version is read from: a "version" file and the program file beside it */
	private static final String SETTING_UPDATE_LOCATION = "UpdateLocation";
	private static final String UPDATE_PROGRAM_FILE = "romeditor.jar";
	static final Properties settings = new Properties();
	static File settingsFile = new File(System.getProperty("user.home"), ".romeditor.properties");
	/** The installed program file, which an update replaces */
	static File programFile = findProgramFile();

	private static KiddEd mainFrame;
	/** The file the ROM was opened from and is saved to */
	private static File romFile;
	/** Where the sound files were last chosen from */
	private static File soundDirectory;

	private static Level[] levels;
	private static BonusLevel bonusLevel;
	/** The 17 levels', the title screen's, the shop's, the map's and the stone's */
	static Palette[] palettes;
	static MetaTileset[] metaTilesets;
	private static Tiles[] levelMainTilesets, levelAdditionalTilesets;
	/** Level n's tileset at 2n, its sprite tileset at 2n+1 */
	static Tileset[] tilesets;
	static Tileset[] spriteSubTilesets;
	private static Tiles[] spriteTiles;
	private static Tiles alexTiles;
	/** The tile editor's list, in the order of its names */
	static Tiles[] allTiles;
	static NameTable[] nameTables;
	/** The tilesets and palettes of the title screen's, the shop's, the map's and the stone's name tables */
	private static Tileset[] nameTableTilesets;
	private static Palette[] nameTablePalettes;
	static SpriteContainer[] spriteContainers;
	static Shop shop;
	static TextData textData;
	static TitleScreen titleScreen;
	static JankenMatch jankenMatch;
	static Riddle riddle;
	static Sound sound;

	private final JComboBox<String> levelSelection = new JComboBox<>();
	private final JPanel sidePanel = new JPanel(new CardLayout());
	private LevelPanel levelPanel;
	private MetaTilesetPanel metaTilesetPanel;
	private EntityList entityList;
	private int mode = LevelPanel.MODE_ENTITY_EDITING;
	private boolean zoomed, showTileAttributes;

	private final FileNameExtensionFilter filterROM = new FileNameExtensionFilter(TextProvider.get("FilterROM"), "sms");
	private final FileNameExtensionFilter filterIPS = new FileNameExtensionFilter(TextProvider.get("FilterIPS"), "ips");
	private final FileNameExtensionFilter filterAll = new FileNameExtensionFilter(TextProvider.get("FilterAllSupported"), "sms", "ips");

	// ROM

	public static int[][] getROM() {
		return rom;
	}

	static int[] readROM(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int[] image = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			image[i] = bytes[i] & 0xFF;
		return image;
	}

	/**
	 * Takes an image as the loaded ROM: the undo history starts anew and the levels are built
	 * from it.
	 */
	public static void setROM(int[] image) {
		rom[0] = image;
		// The copy keeps the image as loaded while rom[0] is edited.
		rom[1] = image.clone();
		// A new history means undo never writes earlier changes into this image. Everything
		// watched from here on reports to it.
		watcher = new ChangeWatcher(rom, UNDO_HISTORY_SIZE);
		levels = new Level[LEVEL_COUNT];
		for (int i = 0; i < LEVEL_COUNT; i++)
			levels[i] = watch(new Level(rom, ADDRESS_LEVELS + i * Level.SIZE_DESCRIPTOR, i));
		bonusLevel = watch(new BonusLevel(levels[BONUS_LEVEL_PARENT], rom, ADDRESS_BONUS_LEVEL));
	}

	/**
	 * Puts the changes of a data object into the undo history
	 */
	static <T extends Changable> T watch(T changable) {
		// This uses the watcher of the moment, so objects must be built after setROM has made the
		// new one.
		changable.addChangeListener(watcher);
		return changable;
	}

	/**
	 * The checksum of the standard header at 0x7FF0: the sum of the bytes, up to the size that the
	 * header's last byte gives, less the header itself.
	 */
	public static int calcChecksum(int[] image) {
		// The table is indexed by the low nibble of the header's last byte. Codes 3 to 9 give 0,
		// and so a sum of 0. Code 0xC sums up to 0x8000, which is 0x7FF0 bytes once the header is
		// left out.
		int[] sizes = {0x40000, 0x80000, 0x100000, 0, 0, 0, 0, 0, 0, 0, 0x2000, 0x4000, 0x8000, 0xC000, 0x10000, 0x20000};
		int end = Math.min(image.length, sizes[image[0x7FFF] & 0x0F]), sum = 0;
		for (int i = 0; i < end; i++)
			if (i < 0x7FF0 || i >= 0x8000)
				sum += image[i];
		return sum & 0xFFFF;
	}

	/**
	 * Maps an address of the 0x8000-0xBFFF window to its ROM offset when a bank above 2 is paged
	 * in; every other address is its own offset.
	 */
	public static int RESOLVE_ADDRESS(int address, int bank) {
		// For example, 0x9234 in bank 5 maps to 0x1234 + 5 * 0x4000 = 0x15234. Banks 0 to 2 sit at
		// their own addresses, so nothing is mapped for them.
		if (bank > 0x02 && address >= 0x8000 && address < 0xC000)
			return (address & 0x3FFF) + bank * BANK_SIZE;
		return address;
	}

	/**
	 * Address 0, RAM and anything past the ROM read as 0.
	 */
	public static int READ_BYTE(int address, int bank) {
		if (address > 0 && address < rom[0].length && address < 0xC000)
			return rom[0][RESOLVE_ADDRESS(address, bank)];
		return 0;
	}

	public static int READ_WORD(int address, int bank) {
		return READ_BYTE(address, bank) | READ_BYTE(address + 1, bank) << 8;
	}

	/**
	 * Pages a bank into slot 2 of emulated memory, as a write to 0xFFFF does.
	 */
	public static void loadBank(int[] memory, int bank) {
		memory[0xFFFF] = bank;
		// The bank value is stored at 0xFFFF as given; the copy uses its low 6 bits.
		System.arraycopy(rom[0], (bank & 0x3F) * BANK_SIZE, memory, 0x8000, BANK_SIZE);
	}

	/**
	 * Pages a bank into slot 0, as a write to 0xFFFD does. The first 0x400 bytes always stay
	 * those of bank 0, where the interrupt vectors are.
	 */
	public static void loadBank0(int[] memory, int bank) {
		memory[0xFFFD] = bank;
		System.arraycopy(rom[0], (bank & 0x3F) * BANK_SIZE + 0x400, memory, 0x400, BANK_SIZE - 0x400);
	}

	// FREE SPACE

	/**
	 * First block of size free bytes (0xFF) inside the bank, or -1.
	 */
	public static int findFreeBlock(int size, int bank) {
		// The whole bank may be used, its last byte too.
		return findFree(size, bank, BANK_SIZE, new int[0], new int[0]);
	}

	/**
	 * One block per size, all in the bank and none overlapping another, or null; a size of 0
	 * asks for nothing and gets -1.
	 */
	public static int[] findFreeBlocks(int[] sizes, int bank) {
		int[] blocks = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			// A size of 0 gets -1 but doesn't make the call fail.
			if (sizes[i] <= 0) {
				blocks[i] = -1;
				continue;
			}
			// Nothing is written between the searches, so the earlier blocks are passed as taken
			// to keep the blocks apart.
			blocks[i] = findFree(sizes[i], bank, BANK_SIZE, Arrays.copyOf(blocks, i), Arrays.copyOf(sizes, i));
			if (blocks[i] < 0)
				return null;
		}
		return blocks;
	}

	/**
	 * First block in any bank from 2 on, where a level may be moved: Level.moveTo wants the block
	 * to end before the last byte of its bank.
	 */
	public static int findFreeBlock(int size) {
		return findFreeBlock(size, false);
	}

	/**
	 * As findFreeBlock(size); with expand, the ROM grows by a bank when no block is left, without
	 * asking.
	 */
	public static int findFreeBlock(int size, boolean expand) {
		// Banks 0 and 1 are never searched, and each search stops one byte short of its bank's
		// end.
		for (int bank = 2; bank < rom[0].length / BANK_SIZE; bank++) {
			int block = findFree(size, bank, BANK_SIZE - 1, new int[0], new int[0]);
			if (block >= 0)
				return block;
		}
		// The search after expanding doesn't expand again, so the ROM grows at most once per call.
		// With the power-of-2 setting, that one growth may add several banks.
		if (expand && size < BANK_SIZE && expandROM(rom[0].length + BANK_SIZE))
			return findFreeBlock(size, false);
		return -1;
	}

	/**
	 * Scans the first end bytes of the bank for a run of size 0xFF bytes that lies outside the
	 * blocks already taken. The 0xFF that opens a plain screen of a level is not free.
	 */
	private static int findFree(int size, int bank, int end, int[] taken, int[] takenSizes) {
		HashSet<Integer> screens = new HashSet<>();
		// i == LEVEL_COUNT is the bonus level. Before the first ROM is set, levels is null and no
		// screen is kept out.
		for (int i = 0; levels != null && i <= LEVEL_COUNT; i++) {
			Level level = i < LEVEL_COUNT ? levels[i] : bonusLevel;
			if (level.getBank() == bank)
				for (int address : level.getScreenAddresses())
					screens.add(RESOLVE_ADDRESS(address, bank));
		}
		int start = bank * BANK_SIZE, run = 0;
		// A size of 0 never enters the loop and gets -1.
		for (int offset = start; size > 0 && offset < start + end && offset < rom[0].length; offset++) {
			boolean free = rom[0][offset] == 0xFF && !screens.contains(offset);
			for (int i = 0; free && i < taken.length; i++)
				free = offset < taken[i] || offset >= taken[i] + takenSizes[i];
			// Any byte that isn't free restarts the run.
			run = free ? run + 1 : 0;
			if (run == size)
				return offset - size + 1;
		}
		return -1;
	}

	public static boolean canExpand() {
		return rom[0].length < MAX_ROM_SIZE;
	}

	/**
	 * Grows the ROM to at least size bytes, in whole banks or to a power of 2 when that setting
	 * is on. The new space is free (0xFF); rom[0] is replaced, the outer array stays.
	 */
	public static boolean expandROM(int size) {
		// The size is rounded up to whole banks: 0x41000 becomes 0x44000, and with the power-of-2
		// setting it becomes 0x80000.
		size = (size + BANK_SIZE - 1) / BANK_SIZE * BANK_SIZE;
		if (Boolean.parseBoolean(settings.getProperty(SETTING_EXPAND_TO_POWER_OF_2)))
			size = Integer.highestOneBit(size - 1) << 1;
		// No growth, or growth past 1 MB, leaves the image as it is and reports false.
		if (size <= rom[0].length || size > MAX_ROM_SIZE)
			return false;
		int[] image = Arrays.copyOf(rom[0], size);
		// Arrays.copyOf fills with 0, but the new bytes must be 0xFF to count as free.
		Arrays.fill(image, rom[0].length, size, 0xFF);
		rom[0] = image;
		return true;
	}

	// LEVELS

	/**
	 * Called once a level's entity data has moved into the bank of its layout, with the level's
	 * index; the entity loader then takes that level's entities from that bank. With -1 it only
	 * tells whether a level may move its entity data out of their bank: each level has its own
	 * entry, so it always may.
	 */
	public static boolean moveEntityData(int level) {
		// The entry takes the level's current bank, so the level must already be in its new bank.
		if (level >= 0)
			rom[0][ADDRESS_ENTITY_BANKS + level] = levels[level].getBank();
		return true;
	}

	public static boolean isBonusLevelCompressed() {
		return bonusLevel.isCompressed();
	}

	/**
	 * Moves the bonus level's parent, and the bonus screens with it, into free space, where no
	 * level is compressed.
	 */
	public static boolean relocateBonusLevel() {
		return bonusLevel.relocate();
	}

	/**
	 * Runs after the bonus level's screen numbers have been written into its setup code. An
	 * injected setup, a call to a stub in another bank, has just had its call target overwritten:
	 * it becomes the plain load of the screen numbers again (ld hl,nn), which takes the screens
	 * from the parent's bank, where they now are.
	 */
	public static void fixBonusLevel() {
		if (bonusLevel.isInjected())
			rom[0][ADDRESS_BONUS_LEVEL + 6] = 0x21;
	}

	// UNDO

	public static void undo(Changable changable) {
		watcher.undo(changable);
	}

	public static void redo(Changable changable) {
		watcher.redo(changable);
	}

	public static boolean canUndo(Changable changable) {
		return watcher.canUndo(changable);
	}

	public static boolean canRedo(Changable changable) {
		return watcher.canRedo(changable);
	}

	// THE WINDOW

	/**
	 * Reads the settings, shows the window and loads the base ROM, or asks for one.
	 */
	public static void main(String[] args) {
		// The settings come first because they set the language and name the base ROM.
		loadSettings();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mainFrame = new KiddEd();
				mainFrame.setVisible(true);
				String base = settings.getProperty(SETTING_BASE_ROM);
				// A missing or unreadable base ROM leads to asking for one.
				if (base == null || !mainFrame.openBaseROM(new File(base)))
					mainFrame.selectBaseROM();
				int behaviour = getUpdateBehaviour();
				try {
					// A failed check is only printed, and the editor still starts.
					if (behaviour != CheckUpdatesDialog.UPDATE_NEVERCHECK && isUpdateAvailable())
						checkUpdates(behaviour == CheckUpdatesDialog.UPDATE_AUTOINSTALL);
				} catch (IOException e) {
					System.err.println(TextProvider.get("UpdateCouldntCheck") + ": " + e.getMessage());
				}
			}
		});
	}

	KiddEd() {
		super(TITLE);
		mainFrame = this;
		// Closing goes through exit(), which can ask to save and can be cancelled.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(makeMenuFile());
		menuBar.add(makeMenuEdit());
		menuBar.add(makeMenuView());
		menuBar.add(makeMenuEditors());
		menuBar.add(makeMenuSettings());
		menuBar.add(makeMenuHelp());
		setJMenuBar(menuBar);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		for (int i = 0; i < LEVEL_COUNT; i++)
			levelSelection.addItem(TextProvider.get("LevelName" + i));
		levelSelection.addItem(TextProvider.get("LevelNameBonus"));
		levelSelection.addActionListener(e -> showLevel());
		toolBar.add(levelSelection);
		final JToggleButton entityMode = new JToggleButton(ICON_ENTITY_EDITING, true);
		final JToggleButton layoutMode = new JToggleButton(ICON_LAYOUT_EDITING);
		entityMode.setToolTipText(TextProvider.get("ToolbarModeEntity"));
		layoutMode.setToolTipText(TextProvider.get("ToolbarModeLayout"));
		ButtonGroup modes = new ButtonGroup();
		modes.add(entityMode);
		modes.add(layoutMode);
		ActionListener modeListener = e -> setMode(layoutMode.isSelected() ? LevelPanel.MODE_LAYOUT_EDITING : LevelPanel.MODE_ENTITY_EDITING);
		entityMode.addActionListener(modeListener);
		layoutMode.addActionListener(modeListener);
		toolBar.add(entityMode);
		toolBar.add(layoutMode);
		final JToggleButton zoom = new JToggleButton(ICON_ZOOM);
		zoom.setToolTipText(TextProvider.get("ToolbarZoom"));
		zoom.addActionListener(e -> {
			zoomed = zoom.isSelected();
			if (levelPanel != null) {
				levelPanel.setZoomed(zoomed);
				metaTilesetPanel.setZoomed(zoomed);
				entityList.setZoomed(zoomed);
				pack();
				repaint();
			}
		});
		toolBar.add(zoom);
		JButton delete = new JButton(ICON_ERASE);
		delete.setToolTipText(TextProvider.get("ToolbarDelete"));
		delete.addActionListener(e -> {
			if (levelPanel != null && levelPanel.canRemoveSelectedEntity())
				levelPanel.removeSelectedEntity();
		});
		toolBar.add(delete);
		add(toolBar, BorderLayout.NORTH);
		add(sidePanel, BorderLayout.EAST);
		pack();
	}

	/**
	 * Shows the level chosen in the selector; the bonus level is drawn with its parent's data.
	 */
	private void showLevel() {
		// Before a ROM is loaded, or while the selector is empty, nothing is shown.
		if (levels == null || levelSelection.getSelectedIndex() < 0)
			return;
		int index = levelSelection.getSelectedIndex();
		Level level = index < LEVEL_COUNT ? levels[index] : bonusLevel;
		// The bonus level uses its parent's tilesets and palette.
		int data = index < LEVEL_COUNT ? index : BONUS_LEVEL_PARENT;
		// Odd slots hold the sprite tilesets: level n's is at 2n + 1.
		SpriteTileset spriteTileset = (SpriteTileset) tilesets[2 * data + 1];
		// The panels are made for the first level shown and reused after that.
		if (levelPanel == null) {
			levelPanel = new LevelPanel(level, metaTilesets, tilesets[2 * data], spriteTileset, palettes[data]);
			metaTilesetPanel = new MetaTilesetPanel(level, metaTilesets, tilesets[2 * data], palettes[data]);
			entityList = new EntityList(rom, spriteTileset, palettes[data], spriteSubTilesets);
			levelPanel.addActionListener(e -> {
				// The pipette: the metatile under the cursor becomes the brush
				metaTilesetPanel.setSelectedMetaTile(levelPanel.getSelectedTileMetaTile());
				levelPanel.setSelectedMetaTile(levelPanel.getSelectedTileMetaTile());
			});
			metaTilesetPanel.addActionListener(e -> levelPanel.setSelectedMetaTile(metaTilesetPanel.getSelectedMetaTileIndex()));
			sidePanel.add(entityList, Integer.toString(LevelPanel.MODE_ENTITY_EDITING));
			sidePanel.add(new JScrollPane(metaTilesetPanel), Integer.toString(LevelPanel.MODE_LAYOUT_EDITING));
			add(levelPanel, BorderLayout.CENTER);
			levelPanel.setZoomed(zoomed);
			metaTilesetPanel.setZoomed(zoomed);
			entityList.setZoomed(zoomed);
			// This applies the mode chosen before the panels existed.
			setMode(mode);
		} else {
			levelPanel.setLevel(level, metaTilesets, tilesets[2 * data], spriteTileset, palettes[data]);
			metaTilesetPanel.setLevel(level, metaTilesets, tilesets[2 * data], palettes[data]);
			entityList.setTileset(rom, spriteTileset, palettes[data], spriteSubTilesets);
		}
		pack();
		repaint();
	}

	private void setMode(int mode) {
		this.mode = mode;
		if (levelPanel != null) {
			// The side panel's cards are named by the mode number.
			levelPanel.setMode(mode);
			((CardLayout) sidePanel.getLayout()).show(sidePanel, Integer.toString(mode));
		}
	}

	/**
	 * Closes every editor before another image is loaded: they hold the objects of the ROM
	 * before, and what they save on closing lands in the image they were editing.
	 */
	private static void closeEditors() {
		PaletteEditor.close();
		TilesetEditor.close();
		TileEditor.close();
		MetaTilesetEditor.close();
		BoxContentEditor.close();
		PhysicsEditor.close();
		GameSettingsEditor.close();
		NameTableEditor.close();
		TitleScreenEditor.close();
		ShopEditor.close();
		ItemEditor.close();
		RiddleEditor.close();
		JankenMatchEditor.close();
		LevelSettingsEditor.close();
		SoundEditor.close();
		TextEditor.close();
		SpriteEditor.close();
		HitboxEditor.close();
	}

	/**
	 * Shows level 0 of the loaded ROM, once its data are built.
	 */
	private void showROM() {
		String name = romFile == null ? "" : " - " + romFile.getName();
		setTitle(TITLE + name);
		// Selecting the index that is already selected fires no event, so the level is shown
		// directly.
		if (levelSelection.getSelectedIndex() == 0)
			showLevel();
		else
			levelSelection.setSelectedIndex(0);
	}

	/**
	 * The level view's data: palettes, metatilesets, tiles and tilesets, each reporting its
	 * changes to the undo history.
	 */
	private static void buildData() {
		palettes = new Palette[21];
		for (int i = 0; i < palettes.length; i++)
			palettes[i] = watch(new Palette(rom, ADDRESS_PALETTES + i * 32));

		// Every metatileset that a level names, read in bank 5
		LinkedHashSet<Integer> addresses = new LinkedHashSet<>();
		// The set keeps level order and drops repeats, so levels that share a metatileset share
		// one object and its changes.
		for (Level level : levels)
			addresses.add(level.getMetaTilesetPointer());
		metaTilesets = new MetaTileset[addresses.size()];
		int i = 0;
		for (int address : addresses)
			metaTilesets[i++] = watch(new MetaTileset(rom, address));

		// The main tilesets from the table at 0x8480 of bank 3, the additional ones from the
		// levels' load scripts: ld hl,source; ld de,destination; then a call or jump to the
		// decompressor at 0x0293, or ld b,length and rst 30h
		LinkedHashMap<Integer, Tiles> main = new LinkedHashMap<>(), additional = new LinkedHashMap<>();
		for (int level = 0; level < LEVEL_COUNT; level++) {
			// There are two bytes per level. The address is read in bank 3 and mapped to a flat
			// offset.
			int source = RESOLVE_ADDRESS(READ_WORD(0x8480 + level * 2, BANK_TILES), BANK_TILES);
			// Levels that share a source share one Tiles object.
			if (!main.containsKey(source))
				main.put(source, watch(new CompressedTiles(rom, 0x0293, source, 0, 4, false, tileDecompressor)));
			// A script entry is 9 bytes: 21 nn nn, 11 nn nn and a 3-byte load. The first entry
			// that doesn't begin with those two loads ends the script.
			for (int script = READ_WORD(0x0E7D + level * 2, BANK_TILES); rom[0][script] == 0x21 && rom[0][script + 3] == 0x11; script += 9) {
				source = RESOLVE_ADDRESS(READ_WORD(script + 1, 0), BANK_TILES);
				// The top two bits of the word are the VDP command; the low 14 bits are the VRAM
				// address.
				int destination = READ_WORD(script + 4, 0) & 0x3FFF;
				if (!additional.containsKey(source))
					additional.put(source, watch(rom[0][script + 6] == 0x06
							? new Tiles(rom, 0x30, source, destination, rom[0][script + 7], false)
							: new CompressedTiles(rom, 0x0293, source, destination, 4, false, tileDecompressor)));
			}
		}
		levelMainTilesets = main.values().toArray(new Tiles[0]);
		levelAdditionalTilesets = additional.values().toArray(new Tiles[0]);

		// Each level's tileset and sprite tileset, and the sprite tilesets that their lists call
		tilesets = new Tileset[2 * LEVEL_COUNT];
		LinkedHashSet<Integer> subRoutines = new LinkedHashSet<>();
		for (int level = 0; level < LEVEL_COUNT; level++) {
			LevelTileset tileset = watch(new LevelTileset(rom, ADDRESS_LOAD_LEVEL_TILES, level + 1, levelAdditionalTilesets));
			tileset.setMainTileset(main.get(RESOLVE_ADDRESS(tileset.getMainTilesetAddress(), BANK_TILES)));
			tilesets[2 * level] = tileset;
			tilesets[2 * level + 1] = watch(new SpriteTileset(rom, ADDRESS_LOAD_SPRITE_TILES, level + 1));
			// The list: calls (CD) and free entries (00), ended by a jump (C3) or a return (C9)
			for (int entry = READ_WORD(0x1142 + level * 2, 0); rom[0][entry] == 0xCD || rom[0][entry] == 0x00 || rom[0][entry] == 0xC3; entry += 3) {
				// A free entry (target 0) adds nothing.
				if (READ_WORD(entry + 1, 0) != 0)
					subRoutines.add(READ_WORD(entry + 1, 0));
				// The jump's target is kept, and then the list ends.
				if (rom[0][entry] == 0xC3)
					break;
			}
		}
		spriteSubTilesets = new Tileset[subRoutines.size()];
		spriteTiles = new Tiles[subRoutines.size()];
		i = 0;
		for (int routine : subRoutines) {
			spriteSubTilesets[i] = watch(new Tileset(rom, routine, 0, 0));
			// Each sprite sub-tileset's tiles use the source, destination and length that its
			// routine loads.
			spriteTiles[i] = watch(new Tiles(rom, 0x30, spriteSubTilesets[i].getSource(), spriteSubTilesets[i].getDestination(), spriteSubTilesets[i].getLength(), true));
			i++;
		}
		alexTiles = watch(new Tiles(rom, 0, ADDRESS_ALEX_TILES, 0x2000, ALEX_TILES_LENGTH, true));

		// The other screens' tiles, name tables and objects
		Tiles[] named = new Tiles[NAMED_TILES.length];
		for (i = 0; i < named.length; i++) {
			int[] tiles = NAMED_TILES[i];
			named[i] = watch(tiles[0] == 0x0293 ? new CompressedTiles(rom, tiles[0], tiles[1], tiles[2], 4, tiles[2] >= 0x2000, tileDecompressor)
					: new Tiles(rom, tiles[0], tiles[1], tiles[2], tiles[3], tiles[2] >= 0x2000));
		}
		// The list holds the player's tiles, four sprite tiles, digits, cloud and coin bag, the
		// level tiles, then the 13 named tiles from index 2 on. allTiles[allTiles.length - 13 + k]
		// is named[2 + k], so length - 10 is the shop's tiles and length - 7 is the font.
		allTiles = new Tiles[7 + levelMainTilesets.length + levelAdditionalTilesets.length + 13];
		allTiles[0] = alexTiles;
		for (i = 1; i < 5; i++)
			allTiles[i] = spriteTiles[(i - 1) % spriteTiles.length];
		allTiles[5] = named[0];
		allTiles[6] = named[1];
		System.arraycopy(levelMainTilesets, 0, allTiles, 7, levelMainTilesets.length);
		System.arraycopy(levelAdditionalTilesets, 0, allTiles, 7 + levelMainTilesets.length, levelAdditionalTilesets.length);
		System.arraycopy(named, 2, allTiles, allTiles.length - 13, 13);

		nameTables = new NameTable[ADDRESS_NAME_TABLE_LOADERS.length];
		// Only the map's name table is packed.
		for (i = 0; i < nameTables.length; i++)
			nameTables[i] = watch(i == NAME_TABLE_MAP ? new CompressedNameTable(rom, ADDRESS_NAME_TABLE_LOADERS[i], ADDRESS_DECOMPRESS_NAME_TABLE, nameTableDecompressor)
					: new NameTable(rom, ADDRESS_NAME_TABLE_LOADERS[i], ADDRESS_LOAD_NAME_TABLE));
		// This is the same order as palettes 17 to 20 and nameTablePalettes: title screen, shop,
		// map, stone.
		int[] screens = {TILES_TITLE_SCREEN, TILES_SHOP, TILES_MAP, TILES_STONE};
		nameTableTilesets = new Tileset[screens.length];
		for (i = 0; i < screens.length; i++) {
			nameTableTilesets[i] = new Tileset(named[screens[i]]);
			// The shop's screen also shows its exit's tiles, and every screen gets the font.
			if (screens[i] == TILES_SHOP)
				nameTableTilesets[i].addTiles(named[TILES_SHOP_EXIT]);
			nameTableTilesets[i].addTiles(named[TILES_FONT]);
		}
		nameTablePalettes = Arrays.copyOfRange(palettes, 17, 21);

		// Parts shared by several containers land in the map once, so each part is watched once.
		HashMap<Integer, Sprite> parts = new HashMap<>();
		spriteContainers = new SpriteContainer[ALEX_SPRITE_COUNT + ADDRESS_SPRITES.length];
		for (i = 0; i < spriteContainers.length; i++)
			spriteContainers[i] = new SpriteContainer(rom, i < ALEX_SPRITE_COUNT ? ADDRESS_ALEX_SPRITES + i * 15 : ADDRESS_SPRITES[i - ALEX_SPRITE_COUNT], parts);
		for (Sprite sprite : parts.values())
			watch(sprite);
		shop = watch(new Shop(rom, ADDRESS_SHOP_ENTER, ADDRESS_ITEM_PRICES));
		textData = watch(new TextData(rom, ADDRESS_TEXT_SETUP));
		titleScreen = watch(new TitleScreen(rom, ADDRESS_TITLE_SCREEN));
		jankenMatch = watch(new JankenMatch(rom, ADDRESS_JANKEN_MATCH));
		riddle = watch(new Riddle(rom, ADDRESS_RIDDLE));
		sound = watch(new Sound(rom, ADDRESS_UPDATE_SOUND));
	}

	/**
	 * Rewrites a packed name table as plain runs that can be edited in place, in free space, once
	 * the user agrees; its loader then points there.
	 */
	private static final CompressedNameTable.NameTableDecompressor nameTableDecompressor = new CompressedNameTable.NameTableDecompressor() {
		@Override
		public void decompress(CompressedNameTable table) {
			if (JOptionPane.showConfirmDialog(mainFrame, TextProvider.get("MessageNameTableExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			// Per plane, the size is the cells, plus one header per run of up to 127, plus the
			// closing 0; there are two planes. For example, 768 cells give 7 runs and 2 * (768 + 7
			// + 1) = 1552 bytes.
			int cells = table.getLength() / 2, size = 2 * (cells + (cells + 126) / 127 + 1);
			// The ROM may grow here without a further question.
			int block = findFreeBlock(size, true);
			if (block < 0)
				return;
			writePlanes(block, table.getVRAM(), table.getDestination(), 2, cells);
			table.setSource(block);
		}
	};

	/**
	 * Writes interleaved VRAM bytes as planes of plain runs, each run (up to 127 bytes) after a
	 * header 0x80 | length and each plane ended by 0: the form the packed tiles and name tables
	 * are edited in.
	 */
	private static void writePlanes(int address, int[] vram, int start, int planes, int count) {
		for (int plane = 0; plane < planes; plane++) {
			for (int first = 0; first < count; first += 127) {
				int run = Math.min(127, count - first);
				// A run of 127 gets the header 0xFF.
				rom[0][address++] = 0x80 | run;
				for (int k = first; k < first + run; k++)
					rom[0][address++] = vram[start + k * planes + plane];
			}
			rom[0][address++] = 0;
		}
	}

	private JMenuItem editorItem(String key, ActionListener action) {
		JMenuItem item = menuItem(key, 0, action);
		// The item is enabled once the menu opens with a ROM loaded.
		item.setEnabled(false);
		return item;
	}

	/**
	 * One item an editor, each opening on the data of the loaded ROM; those that edit a level
	 * open on the one shown.
	 */
	private JMenu makeMenuEditors() {
		final JMenu menu = new JMenu(TextProvider.get("MenuEditors"));
		menu.add(editorItem("MenuPalette", e -> PaletteEditor.open(this, palettes, currentLevel())));
		menu.add(editorItem("MenuTileset", e -> TilesetEditor.open(this, tilesets, levelMainTilesets, levelAdditionalTilesets, spriteSubTilesets, palettes, currentLevel())));
		menu.add(editorItem("MenuTile", e -> TileEditor.open(this, allTiles, palettes, currentLevel(), new int[][] {{0}})));
		menu.add(editorItem("MenuMetaTileset", e -> MetaTilesetEditor.open(this, metaTilesets, metaTileset(currentLevel()), tilesets, palettes, currentLevel())));
		menu.add(editorItem("MenuBoxContent", e -> BoxContentEditor.open(this, rom, ADDRESS_BOX_CONTENTS, ADDRESS_BOX_INDICES, (SpriteTileset) tilesets[2 * currentLevel() + 1], palettes[currentLevel()], currentLevel())));
		menu.add(editorItem("MenuPhysics", e -> PhysicsEditor.open(this, new Physics(rom))));
		menu.add(editorItem("MenuGameSettings", e -> GameSettingsEditor.open(this, new InitialValues(rom, ADDRESS_INITIAL_VALUES))));
		menu.add(editorItem("MenuLevelSettings", e -> LevelSettingsEditor.open(this, levels, metaTilesets, shop, sound, currentLevel())));
		menu.add(editorItem("MenuNameTable", e -> NameTableEditor.open(this, nameTables, nameTableTilesets, nameTablePalettes)));
		menu.add(editorItem("MenuTitleScreen", e -> TitleScreenEditor.open(this, titleScreen, nameTableTilesets[0], palettes[17], nameTables, alexTiles, allTiles[allTiles.length - 4])));
		menu.add(editorItem("MenuShop", e -> ShopEditor.open(this, shop, nameTableTilesets[1], palettes[18], nameTables[8], allTiles[allTiles.length - 10])));
		menu.add(editorItem("MenuItem", e -> ItemEditor.open(this, shop, nameTableTilesets[1], palettes[18], shop.getVRAM(shop.getShopHandles().get(0)))));
		menu.add(editorItem("MenuRiddle", e -> RiddleEditor.open(this, riddle, main(RIDDLE_LEVEL), metaTileset(RIDDLE_LEVEL), palettes[RIDDLE_LEVEL])));
		menu.add(editorItem("MenuSound", e -> SoundEditor.open(this, sound, rom, ADDRESS_UPDATE_SOUND)));
		menu.add(editorItem("MenuJankenMatch", e -> JankenMatchEditor.open(this, rom, jankenMatch, Arrays.copyOfRange(allTiles, allTiles.length - 5, allTiles.length), palettes[19], textData)));
		menu.add(editorItem("MenuText", e -> TextEditor.open(this, textData, nameTableTilesets[2], palettes[19], allTiles[allTiles.length - 7])));
		menu.add(editorItem("MenuSprite", e -> SpriteEditor.open(this, spriteContainers, palettes[currentLevel()], spriteSubTilesets, alexTiles)));
		menu.add(editorItem("MenuHitbox", e -> HitboxEditor.open(this)));
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				for (Component item : menu.getMenuComponents())
					item.setEnabled(levels != null && palettes != null);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/** The level shown, the bonus level's being its parent */
	private int currentLevel() {
		// Index 17 is the bonus level.
		return levelSelection.getSelectedIndex() < LEVEL_COUNT ? levelSelection.getSelectedIndex() : BONUS_LEVEL_PARENT;
	}

	private static Tiles main(int level) {
		LevelTileset tileset = (LevelTileset) tilesets[2 * level];
		for (Tiles tiles : levelMainTilesets)
			if ((0x8000 | (tiles.getSource() & 0x3FFF)) == tileset.getMainTilesetAddress())
				return tiles;
		return null;
	}

	private static MetaTileset metaTileset(int level) {
		for (MetaTileset metaTileset : metaTilesets)
			if (metaTileset.getAddress() == levels[level].getMetaTilesetPointer())
				return metaTileset;
		return null;
	}

	/**
	 * Rewrites packed tiles as plain runs that can be edited in place, in free space of their own
	 * bank, once the user agrees, and points the level tilesets that load them there.
	 */
	private static final CompressedTiles.TileDecompressor tileDecompressor = new CompressedTiles.TileDecompressor() {
		@Override
		public void decompress(CompressedTiles tiles) {
			// Space is looked for in the tiles' own bank before asking, so the question only comes
			// when the move can be done.
			int block = findFreeBlock(tiles.calcDecompressedSize(), tiles.getSource() / BANK_SIZE);
			if (block < 0 || JOptionPane.showConfirmDialog(mainFrame, TextProvider.get("MessageTileExpand"), TextProvider.get("TitleExpand"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			// The old address is taken before setSource moves the source.
			int old = 0x8000 | (tiles.getSource() & 0x3FFF);
			// Each of the 4 planes holds a quarter of the bytes.
			writePlanes(block, tiles.getVRAM(), tiles.getDestination(), 4, tiles.getLength() / 4);
			tiles.setSource(block);
			for (int level = 0; level < LEVEL_COUNT; level++) {
				LevelTileset tileset = (LevelTileset) tilesets[2 * level];
				// Every level tileset that named the old place is pointed at the new one.
				if (tileset.getMainTilesetAddress() == old)
					tileset.setMainTileset(tiles);
				int[] additional = tileset.getAdditionalTilesetAddresses();
				for (int i = 0; i < additional.length; i++)
					if (additional[i] == old)
						tileset.setAdditionalTileset(i, tiles);
			}
		}
	};

	/**
	 * Opens a ROM, or an IPS patch applied to the base ROM. A file that can't be read, or whose
	 * data can't be built, is reported and leaves the ROM before loaded, with its history.
	 */
	boolean open(File file) {
		// What is loaded now is kept, to be put back if the new file fails.
		int[] working = rom[0], loaded = rom[1];
		ChangeWatcher history = watcher;
		Level[] shownLevels = levels;
		BonusLevel shownBonusLevel = bonusLevel;
		try {
			// The patch is read before the base ROM, and both before the image is replaced
			int[] image = file.getName().toLowerCase().endsWith(".ips") ? new IPS(file).apply(readROM(baseROM())) : readROM(file);
			// The editors close only once the image has been read.
			closeEditors();
			setROM(image);
			buildData();
		} catch (IOException | RuntimeException e) {
			// rom[0] differs only if setROM ran. In that case the data built from the failed image
			// are replaced by the old ones, rebuilt and watched by the old history.
			if (rom[0] != working) {
				rom[0] = working;
				rom[1] = loaded;
				watcher = history;
				levels = shownLevels;
				bonusLevel = shownBonusLevel;
				if (levels != null) {
					buildData();
					showLevel();
				}
			}
			JOptionPane.showMessageDialog(this, TextProvider.get("MessageErrorLoadROM"), TextProvider.get("TitleErrorLoadROM"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		romFile = file;
		showROM();
		return true;
	}

	/**
	 * Opens the base ROM. One whose checksum doesn't match its header asks whether to choose
	 * another one.
	 */
	boolean openBaseROM(File file) {
		if (!open(file))
			return false;
		// The header's checksum is at 0x7FFA, little-endian. Choosing another ROM leaves this one
		// open but not stored as the base ROM.
		if (calcChecksum(rom[0]) != (rom[0][0x7FFA] | rom[0][0x7FFB] << 8)
				&& JOptionPane.showConfirmDialog(this, TextProvider.get("MessageWarningLoadROM"), TextProvider.get("TitleWarningLoadROM"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
			selectBaseROM();
			return true;
		}
		settings.setProperty(SETTING_BASE_ROM, file.getAbsolutePath());
		saveSettings();
		return true;
	}

	private static File baseROM() {
		return new File(settings.getProperty(SETTING_BASE_ROM, ""));
	}

	/**
	 * Writes the ROM, or with an .ips name a patch against the base ROM.
	 */
	boolean save(File file) {
		if (rom[0] == null)
			return false;
		try {
			if (file.getName().toLowerCase().endsWith(".ips"))
				new IPS(rom[0], baseROM()).writeToFile(file);
			else {
				byte[] bytes = new byte[rom[0].length];
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = (byte) rom[0][i];
				Files.write(file.toPath(), bytes);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, TextProvider.get("MessageErrorSave") + "\n" + e.getMessage(), TextProvider.get("TitleErrorSave"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		romFile = file;
		setTitle(TITLE + " - " + file.getName());
		// Once saved, nothing counts as unsaved, so exit() doesn't ask.
		watcher.clearChangesFlag();
		return true;
	}

	boolean applyPatch(File patch) {
		if (rom[0] == null)
			return false;
		IPS ips;
		try {
			ips = new IPS(patch);
		} catch (IOException | RuntimeException e) {
			JOptionPane.showMessageDialog(this, TextProvider.get("MessageErrorLoadFile"), TextProvider.get("TitleErrorLoadFile"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		closeEditors();
		rom[0] = ips.apply(rom[0]);
		watcher.hideChanges();
		buildData();
		showROM();
		return true;
	}

	void expand(int size) {
		if (expandROM(size))
			watcher.hideChanges();
	}

	private void selectBaseROM() {
		File file = chooseFile(this, romFile, TextProvider.get("TitleSelectROM"), null, false, filterROM);
		if (file != null)
			openBaseROM(file);
	}

	/**
	 * With unsaved changes, asks whether to save them first; cancelling keeps the window open.
	 */
	private void exit() {
		if (watcher.hasChanges()) {
			int answer = JOptionPane.showConfirmDialog(this, TextProvider.get("MessageUnsavedChanges"), TITLE, JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancelling and closing the dialog both keep the window open.
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
				return;
			// With no file to save to, or a failed save, the window stays open.
			if (answer == JOptionPane.YES_OPTION && (romFile == null || !save(romFile)))
				return;
		}
		dispose();
		System.exit(0);
	}

	/**
	 * A file chooser; saving asks before a file is overwritten.
	 */
	private static File chooseFile(Component parent, File directory, String title, File suggested, boolean save, FileNameExtensionFilter... filters) {
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setDialogTitle(title);
		chooser.setAcceptAllFileFilterUsed(false);
		for (FileNameExtensionFilter filter : filters)
			chooser.addChoosableFileFilter(filter);
		if (suggested != null)
			chooser.setSelectedFile(suggested);
		if ((save ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent)) != JFileChooser.APPROVE_OPTION)
			return null;
		File file = chooser.getSelectedFile();
		if (save && file.exists() && JOptionPane.showConfirmDialog(parent, file.getName() + " " + TextProvider.get("MessageAlreadyExists"), TextProvider.get("TitleApproveSaveAs"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return null;
		return file;
	}

	private JMenuItem menuItem(String key, int keyCode, ActionListener action) {
		JMenuItem item = new JMenuItem(TextProvider.get(key));
		if (keyCode != 0)
			item.setAccelerator(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK));
		item.addActionListener(action);
		return item;
	}

	private JMenu makeMenuFile() {
		JMenu menu = new JMenu(TextProvider.get("MenuFile"));
		menu.add(menuItem("MenuOpen", KeyEvent.VK_O, e -> {
			File file = chooseFile(this, romFile, TextProvider.get("TitleOpenLevel"), null, false, filterAll, filterROM, filterIPS);
			if (file != null)
				open(file);
		}));
		final JMenuItem applyPatch = menu.add(menuItem("MenuApplyPatch", 0, e -> {
			File file = chooseFile(this, romFile, TextProvider.get("MenuApplyPatch"), null, false, filterIPS);
			if (file != null)
				applyPatch(file);
		}));
		final JMenuItem save = menu.add(menuItem("MenuSave", KeyEvent.VK_S, e -> {
			File file = romFile != null ? romFile : chooseFile(this, romFile, TextProvider.get("TitleSaveLevelAs"), null, true, filterROM, filterIPS);
			if (file != null)
				save(file);
		}));
		final JMenuItem saveAs = menu.add(menuItem("MenuSaveAs", 0, e -> {
			File file = chooseFile(this, romFile, TextProvider.get("TitleSaveLevelAs"), romFile, true, filterROM, filterIPS);
			if (file != null)
				save(file);
		}));
		final JMenu expand = new JMenu(TextProvider.get("MenuExpand"));
		menu.add(expand);
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The sizes the ROM can still grow to
				expand.removeAll();
				// The offered sizes double from 32 KB up to 1 MB, and only those bigger than the
				// image are listed.
				for (int size = 2 * BANK_SIZE; rom[0] != null && size <= MAX_ROM_SIZE; size *= 2) {
					final int newSize = size;
					if (size > rom[0].length)
						expand.add(new JMenuItem(size / 1024 + " KB")).addActionListener(event -> expand(newSize));
				}
				expand.setEnabled(expand.getItemCount() > 0);
				// Without a ROM there is nothing to patch or save
				for (JMenuItem item : new JMenuItem[] {applyPatch, save, saveAs})
					item.setEnabled(rom[0] != null);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// As in the edit menu, the shortcuts stay live while the menu is closed; save()
				// and applyPatch() check for a ROM themselves.
				applyPatch.setEnabled(true);
				save.setEnabled(true);
				saveAs.setEnabled(true);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		menu.add(menuItem("MenuReloadROM", KeyEvent.VK_R, e -> {
			if (romFile != null)
				open(romFile);
		}));
		menu.add(menuItem("MenuSelectROM", 0, e -> selectBaseROM()));
		menu.addSeparator();
		menu.add(menuItem("MenuExit", KeyEvent.VK_Q, e -> exit()));
		return menu;
	}

	private JMenu makeMenuEdit() {
		JMenu menu = new JMenu(TextProvider.get("MenuEdit"));
		final JMenuItem undo = menuItem("MenuUndo", KeyEvent.VK_Z, e -> watcher.undo());
		final JMenuItem redo = menuItem("MenuRedo", KeyEvent.VK_Y, e -> watcher.redo());
		final JMenuItem copyEntity = menuItem("MenuCopyEntity", KeyEvent.VK_C, e -> levelPanel.copySelectedEntityToClipboard());
		final JMenuItem pasteEntity = menuItem("MenuPasteEntity", KeyEvent.VK_V, e -> levelPanel.pasteEntityFromClipboard());
		final JMenuItem removeEntity = menuItem("MenuRemoveEntity", 0, e -> levelPanel.removeSelectedEntity());
		final JMenuItem copyScreen = menuItem("MenuCopyScreen", 0, e -> levelPanel.copyCurrentScreenToClipboard());
		final JMenuItem pasteScreen = menuItem("MenuPasteScreen", 0, e -> levelPanel.pasteScreenFromClipboard());
		final JMenuItem addScreen = menuItem("MenuAddScreen", 0, e -> levelPanel.addScreen());
		final JMenuItem removeScreen = menuItem("MenuRemoveScreen", 0, e -> levelPanel.removeCurrentScreen());
		final JMenuItem nextScreen = menuItem("MenuNextScreen", 0, e -> levelPanel.increaseScreenNumber());
		final JMenuItem previousScreen = menuItem("MenuPreviousScreen", 0, e -> levelPanel.decreaseScreenNumber());
		menu.add(undo);
		menu.add(redo);
		menu.addSeparator();
		menu.add(copyEntity);
		menu.add(pasteEntity);
		menu.add(removeEntity);
		menu.addSeparator();
		menu.add(copyScreen);
		menu.add(pasteScreen);
		menu.add(addScreen);
		menu.add(removeScreen);
		menu.addSeparator();
		menu.add(nextScreen);
		menu.add(previousScreen);
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Labels and states are set while the menu is open
				undo.setText(TextProvider.get("MenuUndo") + (watcher.canUndo() ? " " + watcher.getUndoChangeName() : ""));
				redo.setText(TextProvider.get("MenuRedo") + (watcher.canRedo() ? " " + watcher.getRedoChangeName() : ""));
				undo.setEnabled(watcher.canUndo());
				redo.setEnabled(watcher.canRedo());
				boolean shown = levelPanel != null;
				copyEntity.setEnabled(shown && levelPanel.canCopySelectedEntity());
				pasteEntity.setEnabled(shown && levelPanel.canPasteEntityFromClipboard());
				removeEntity.setEnabled(shown && levelPanel.canRemoveSelectedEntity());
				copyScreen.setEnabled(shown && levelPanel.canCopyCurrentScreenToClipboard());
				pasteScreen.setEnabled(shown && levelPanel.canPasteScreenFromClipboard());
				addScreen.setEnabled(shown && levelPanel.canAddScreen());
				removeScreen.setEnabled(shown && levelPanel.canRemoveCurrentScreen());
				nextScreen.setEnabled(shown);
				previousScreen.setEnabled(shown);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// Each action checks for itself, so the shortcuts keep working while the menu is
				// closed.
				undo.setEnabled(true);
				redo.setEnabled(true);
				copyEntity.setEnabled(levelPanel != null);
				pasteEntity.setEnabled(levelPanel != null);
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	private JMenu makeMenuView() {
		JMenu menu = new JMenu(TextProvider.get("MenuView"));
		final JCheckBoxMenuItem attributes = new JCheckBoxMenuItem(TextProvider.get("MenuShowTileAttributes"));
		attributes.addActionListener(e -> {
			showTileAttributes = attributes.isSelected();
			if (levelPanel != null) {
				levelPanel.setShowTileAttributes(showTileAttributes);
				metaTilesetPanel.setShowTileAttributes(showTileAttributes);
				repaint();
			}
		});
		menu.add(attributes);
		return menu;
	}

	private JMenu makeMenuSettings() {
		JMenu menu = new JMenu(TextProvider.get("MenuSettings"));
		JMenu language = new JMenu(TextProvider.get("MenuLanguage"));
		ButtonGroup languages = new ButtonGroup();
		for (final String name : new String[] {"English", "French", "Portuguese"}) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(TextProvider.get("MenuLanguage" + name));
			item.setSelected(name.equals(settings.getProperty(SETTING_LANGUAGE, "English")));
			item.addActionListener(e -> setLanguage(name));
			languages.add(item);
			language.add(item);
		}
		menu.add(language);
		final JCheckBoxMenuItem powerOf2 = new JCheckBoxMenuItem(TextProvider.get("SettingsExpandToPowerOf2"));
		powerOf2.setSelected(Boolean.parseBoolean(settings.getProperty(SETTING_EXPAND_TO_POWER_OF_2)));
		powerOf2.addActionListener(e -> {
			settings.setProperty(SETTING_EXPAND_TO_POWER_OF_2, Boolean.toString(powerOf2.isSelected()));
			saveSettings();
		});
		menu.add(powerOf2);
		return menu;
	}

	private JMenu makeMenuHelp() {
		JMenu menu = new JMenu(TextProvider.get("MenuHelp"));
		menu.add(menuItem("MenuConfigureUpdates", 0, e -> {
			settings.setProperty(SETTING_UPDATE_BEHAVIOUR, Integer.toString(new CheckUpdatesDialog(this, getUpdateBehaviour()).getResult()));
			saveSettings();
		}));
		return menu;
	}

	/**
	 * Stores the language, which the next start loads, and offers to restart now.
	 */
	private void setLanguage(String name) {
		// English is the default, so it is stored as no setting.
		if (name.equals("English"))
			settings.remove(SETTING_LANGUAGE);
		else
			settings.setProperty(SETTING_LANGUAGE, name);
		saveSettings();
		if (JOptionPane.showConfirmDialog(this, TextProvider.get("MessageLanguageRestart"), TextProvider.get("TitleLanguageRestart"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			try {
				// The same Java and class path start the editor again; this one then exits, which
				// may still ask to save.
				new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"), KiddEd.class.getName()).inheritIO().start();
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}
			exit();
		}
	}

	// SETTINGS

	/**
	 * Reads the settings file and loads the language that it names.
	 */
	static void loadSettings() {
		try (FileInputStream in = new FileInputStream(settingsFile)) {
			settings.load(in);
		} catch (IOException e) {
			// No settings yet: the defaults hold
		}
		TextProvider.setLanguage(settings.getProperty(SETTING_LANGUAGE));
	}

	static void saveSettings() {
		try (FileOutputStream out = new FileOutputStream(settingsFile)) {
			settings.store(out, null);
		} catch (IOException e) {
			System.err.println("Settings not saved: " + e.getMessage());
		}
	}

	// UPDATES

	private static File findProgramFile() {
		try {
			return new File(KiddEd.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException e) {
			return new File(UPDATE_PROGRAM_FILE);
		}
	}

	private static int getUpdateBehaviour() {
		// Without a setting, updates are checked automatically.
		return Integer.parseInt(settings.getProperty(SETTING_UPDATE_BEHAVIOUR, Integer.toString(CheckUpdatesDialog.UPDATE_AUTOCHECK)));
	}

	private static URL updateLocation(String file) throws IOException {
		return new URL(new URL(settings.getProperty(SETTING_UPDATE_LOCATION, "http://127.0.0.1:8080/")), file);
	}

	/**
	 * Whether the update location holds a newer version than this one; throws when it can't be
	 * read.
	 */
	public static boolean isUpdateAvailable() throws IOException {
		String newest;
		try (InputStream in = updateLocation("version").openStream()) {
			newest = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
		}
		// Parts compare as numbers, and a missing part counts as 0. So 1.10 is newer than 1.9, and
		// 1.0 equals 1.
		String[] a = newest.split("\\."), b = VERSION.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int difference = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
			if (difference != 0)
				return difference > 0;
		}
		return false;
	}

	/**
	 * Replaces the installed program file by the one at the update location; unless now, asks
	 * first.
	 */
	public static void checkUpdates(boolean now) {
		String message = TextProvider.get("MessageUpdateAvailable").replace("{}", TITLE);
		if (!now && JOptionPane.showConfirmDialog(mainFrame, message, TITLE + " " + TextProvider.get("TitleUpdateAvailable"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try (InputStream in = updateLocation(UPDATE_PROGRAM_FILE).openStream()) {
			// The download goes to a side file and replaces the program only once complete, so a
			// failed download leaves the installed program as it was.
			File download = new File(programFile.getPath() + ".download");
			Files.copy(in, download.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(download.toPath(), programFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainFrame, TextProvider.get("MessageUpdateFailed").replace("{}", TITLE), TITLE + " " + TextProvider.get("TitleUpdateFailed"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(mainFrame, TextProvider.get("MessageUpdateSuccessful"), TITLE, JOptionPane.INFORMATION_MESSAGE);
	}

	// SERVICES OF THE LEVEL VIEW AND THE EDITORS

	/**
	 * Asks for a PSG or VGM file to import as a sound
	 */
	public static File showImportSoundChooser(Component parent) {
		return chooseSoundFile(parent, TextProvider.get("TitleSelectSound"), null, new FileNameExtensionFilter(TextProvider.get("FilterSoundAllSupported"), "psg", "vgm"),
				new FileNameExtensionFilter(TextProvider.get("FilterPSG"), "psg"), new FileNameExtensionFilter(TextProvider.get("FilterVGM"), "vgm"));
	}

	/**
	 * Asks where to export a sound as a PSG file, and before a file is overwritten
	 */
	public static File showExportSoundChooser(Component parent, File suggested) {
		// The suggested name is placed in the folder last used.
		return chooseSoundFile(parent, TextProvider.get("TitleExportSoundAs"), new File(soundDirectory, suggested.getName()), new FileNameExtensionFilter(TextProvider.get("FilterPSG"), "psg"));
	}

	/** Saves when a file is suggested; the next sound chooser starts where this one ended */
	private static File chooseSoundFile(Component parent, String title, File suggested, FileNameExtensionFilter... filters) {
		// A suggested file means saving, which asks before overwriting.
		File file = chooseFile(parent, soundDirectory, title, suggested, suggested != null, filters);
		if (file != null)
			soundDirectory = file.getParentFile();
		return file;
	}

	public static void openModifyEntityDialog(int[] data, int[] slot, boolean[] validSlots, SpriteTileset tileset, Palette palette) {
		ModifyEntityDialog.open(mainFrame, data, slot, validSlots, tileset, palette);
	}

	/**
	 * Opens the tile editor on the sprite tiles that hold the characters of a sprite
	 */
	public static void openSpriteTileEditor(Tileset tileset, int[][] tileCodes, Palette palette) {
		for (Tiles tiles : spriteTiles) {
			int[][] indices = tileset.getTiles(tileCodes, tiles);
			boolean inside = true;
			for (int[] row : indices)
				for (int index : row)
					inside &= index == -1 || index >= 0 && index < tiles.getLength() / 32;
			// The first sprite tiles that hold every character are opened; if none do, nothing
			// opens.
			if (inside) {
				TileEditor.open(mainFrame, new Tiles[] {tiles}, new Palette[] {palette}, 0, indices);
				return;
			}
		}
	}

	public static void openAlexTileEditor(int alexFrame, int[][] tileCodes, Palette palette) {
		int[][] indices = new AlexFrame(rom, 0x41C0, alexFrame).getTiles(tileCodes);
		TileEditor.open(mainFrame, new Tiles[] {alexTiles}, new Palette[] {palette}, 0, indices);
	}

	/**
	 * Puts the player's standing frame into the sprite tileset, as the level shows the player
	 */
	public static void updateAlexFrame(SpriteTileset spriteTileset) {
		spriteTileset.setAlexFrame(new AlexFrame(rom, 0x41C0, ALEX_FRAME_STANDING));
	}

	public static int getNumLevelMainTilesets() {
		return levelMainTilesets.length;
	}

	public static int getNumLevelAdditionalTilesets() {
		return levelAdditionalTilesets.length;
	}

	/**
	 * 16x16 toolbar pictures, painted in code: a magnifier, a figure, a grid, a cross and a
	 * dashed box.
	 */
	private static final class ToolbarIcon implements Icon {
		private final int kind;

		private ToolbarIcon(int kind) {
			this.kind = kind;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// A copy of the graphics is used, so the translation and strokes don't reach the
			// caller's.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.translate(x, y);
			g2.setColor(Color.BLACK);
			switch (kind) {
				// The kinds follow the ICON constants: 0 zoom, 1 entity editing, 2 layout editing,
				// 3 erase, and anything else the hitbox.
				case 0:
					g2.setStroke(new BasicStroke(2));
					g2.drawOval(2, 2, 8, 8);
					g2.drawLine(10, 10, 14, 14);
					break;
				case 1:
					g2.fillOval(5, 1, 6, 6);
					g2.fillRect(4, 7, 8, 5);
					g2.fillRect(4, 12, 3, 3);
					g2.fillRect(9, 12, 3, 3);
					break;
				case 2:
					for (int i = 1; i < 16; i += 5) {
						g2.drawLine(i, 1, i, 14);
						g2.drawLine(1, i, 14, i);
					}
					break;
				case 3:
					g2.setStroke(new BasicStroke(3));
					g2.drawLine(3, 3, 12, 12);
					g2.drawLine(12, 3, 3, 12);
					break;
				default:
					g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] {2, 2}, 0));
					g2.drawRect(2, 2, 11, 11);
			}
			g2.dispose();
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}
}
