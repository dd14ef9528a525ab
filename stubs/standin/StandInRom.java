package standin;

import editors.KiddEd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN: the game's ROM can't be had, so this builds a small stand-in ROM image for the editor.
 * It holds the editor's data at the addresses that the program names (the files' own and the
 * constants of editors.KiddEd), and short Z80 routines at the routine addresses the program runs,
 * each doing what its caller expects of it. It is no game: nothing here plays.
 *
 * Build a ROM file, after the build: java -cp target/classes:target/test-classes standin.StandInRom standin.sms
 */
public class StandInRom extends Assembler {
	public static final int SIZE = 0x20000;

	// Where the routines and tables of this stand-in lie
	private static final int CODE = 0x4400;
	private static final int TABLES = 0x5000;
	private static final int LEVEL_SCRIPTS = 0x5800;
	private static final int RAM_TOP_SLOT = 0xC0F0;
	private static final int JANKEN_SPRITES = 0x9D00;
	/** The sprite tilesets' loaders, which the levels' lists and the title screen call */
	private static final int SPRITE_LOADERS = LEVEL_SCRIPTS + 0x300;
	/** A level's water colour routine (the first updates it), and its tile animation routine */
	private static final int[] UPDATE_COLORS = {0x1089, 0x10B0};
	private static final int[] UPDATE_LEVEL_TILES = {0x15D2, 0x15DF, 0x15EC, 0x15F9, 0x1612, 0x161F};

	/** Main tilesets, additional tilesets and sprite tiles: bank 3 */
	private static final int BANK_TILES = 3;
	private static final int BANK_METATILES = 5;
	private static final int BANK_COMPRESSED_LEVELS = 6;
	private static final int BANK_LEVELS = 7;


	public static void main(String[] args) throws IOException {
		write(new File(args.length > 0 ? args[0] : "standin.sms"), build());
	}

	private StandInRom() {
		super(new int[SIZE]);
	}

	public static int[] build() {
		StandInRom builder = new StandInRom();
		builder.layOut();
		return builder.rom;
	}

	private void layOut() {
		Arrays.fill(rom, 0xFF);
		routines();
		sound();
		levels();
		resolve();
		header();
	}

	/** The standard header: "TMR SEGA", the checksum, and the size code of 128 KB */
	private void header() {
		org(0x7FF0).db('T', 'M', 'R', ' ', 'S', 'E', 'G', 'A', 0, 0, 0, 0, 0, 0, 0, 0x4F);
		int checksum = KiddEd.calcChecksum(rom);
		rom[0x7FFA] = checksum & 0xFF;
		rom[0x7FFB] = checksum >> 8;
	}

	private void routines() {
		// RST 30h: B bytes from HL to VRAM at DE
		org(0x0030).db(0x7B, 0xD3, 0xBF, 0x7A, 0xF6, 0x40, 0xD3, 0xBF, 0x0E, 0xBE, 0xED, 0xB3, 0xC9);

		// Tile decompressor, HL = data, DE = VRAM address: four planes, each a list of runs, a
		// header 0x80|n before n raw bytes, n < 0x80 before one byte repeated n times, 0 at the
		// end. Byte k of a plane is line k of the planes' tiles, so it goes to VRAM DE + 4k + plane.
		org(0x0293).to(0xC3, "decompress");
		org(CODE).label("decompress")
				.db(0x0E, 0x04) // ld c,4
				.label("plane").db(0xD5) // push de
				.label("run").db(0x7E, 0x23, 0xB7) // ld a,(hl); inc hl; or a
				.jr(0x28, "planeEnd")
				.db(0xCB, 0x7F).jr(0x28, "repeat") // bit 7,a; jr z
				.db(0xE6, 0x7F, 0x47) // and 7fh; ld b,a
				.label("raw").db(0x7B, 0xD3, 0xBF, 0x7A, 0xF6, 0x40, 0xD3, 0xBF, 0x7E, 0xD3, 0xBE) // address, out (hl)
				.db(0x23, 0x13, 0x13, 0x13, 0x13).jr(0x10, "raw").jr(0x18, "run")
				.label("repeat").db(0x47) // ld b,a
				.label("same").db(0x7B, 0xD3, 0xBF, 0x7A, 0xF6, 0x40, 0xD3, 0xBF, 0x7E, 0xD3, 0xBE)
				.db(0x13, 0x13, 0x13, 0x13).jr(0x10, "same").db(0x23).jr(0x18, "run")
				.label("planeEnd").db(0xD1, 0x13, 0x0D).jr(0x20, "plane").db(0xC9); // pop de; inc de; dec c

		// Screen decoder at 6BEF, HL = data, DE = buffer: a byte 0x80|n before n raw bytes, n <
		// 0x80 before one byte repeated n times, 0 at the end.
		org(0x6BEF).label("screen").db(0x7E, 0x23, 0xB7, 0xC8) // ld a,(hl); inc hl; or a; ret z
				.db(0xCB, 0x7F).jr(0x28, "screenRepeat")
				.db(0xE6, 0x7F, 0x4F, 0x06, 0x00, 0xED, 0xB0).jr(0x18, "screen") // ldir
				.label("screenRepeat").db(0x47, 0x7E)
				.label("screenSame").db(0x12, 0x13).jr(0x10, "screenSame").db(0x23).jr(0x18, "screen");

		// 6B21: the screen of a vertical layout: column C0B6, row C0C4+1, bank C081, from the
		// second layout pointer at C0A8
		org(0x6B21).db(0x3A).dw(0xC081).db(0x32).dw(0xFFFF)
				.db(0x2A).dw(0xC0A8) // ld hl,(c0a8)
				.db(0x3A).dw(0xC0B6).db(0x87, 0x5F, 0x16, 0x00, 0x19) // + 2x
				.db(0x5E, 0x23, 0x56, 0xEB) // ld hl,(hl)
				.db(0x3A).dw(0xC0C4).db(0x3C, 0x87, 0x5F, 0x16, 0x00, 0x19) // + 2(y+1)
				.db(0x5E, 0x23, 0x56, 0xEB)
				.db(0x11).dw(0xD700).to(0xC3, "screen");

		// Level tiles, level number in C023, bank 3 paged in: the main tileset from the table at
		// 8480, then the level's script from the table at 0E7D
		org(KiddEd.ADDRESS_LOAD_LEVEL_TILES)
				.db(0x3A).dw(0xC023).db(0x3D, 0x87, 0x5F, 0x16, 0x00)
				.db(0x21).dw(0x8480).db(0x19, 0x7E, 0x23, 0x66, 0x6F) // hl = (8480 + 2l)
				.db(0xD5, 0x11).dw(0x4000).to(0xCD, "decompress").db(0xD1)
				.db(0x21).dw(0x0E7D).db(0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9); // jp (0E7D + 2l)
		// Sprite tiles: the level's list of loader calls from the table at 1142
		org(KiddEd.ADDRESS_LOAD_SPRITE_TILES)
				.db(0x3A).dw(0xC023).db(0x3D, 0x87, 0x5F, 0x16, 0x00)
				.db(0x21).dw(0x1142).db(0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9);

		// Player frames: A = frame, the frame's list of tiles in bank 4 at 8000 + 2 * frame,
		// each 3 planes of 8 lines, written to VRAM 2000 on
		org(0x41C0).db(0xE6, 0x7F, 0x87, 0x6F, 0x26, 0x80) // ld hl,8000 + 2a
				.db(0x3E, 0x04, 0x32).dw(0xFFFF)
				.db(0x5E, 0x23, 0x56, 0xEB, 0x46, 0x23) // hl = list; ld b,(hl); inc hl
				.db(0x3E, 0x00, 0xD3, 0xBF, 0x3E, 0x60, 0xD3, 0xBF)
				.label("frameTile").db(0xC5, 0x5E, 0x23, 0x56, 0x23, 0xE5, 0xEB, 0x06, 0x08)
				.label("frameLine").db(0x7E, 0xD3, 0xBE, 0x23, 0x7E, 0xD3, 0xBE, 0x23, 0x7E, 0xD3, 0xBE, 0x23, 0xAF, 0xD3, 0xBE)
				.jr(0x10, "frameLine").db(0xE1, 0xC1).jr(0x10, "frameTile").db(0xC9);

		// Entity loader, reached through the call at 0A91: the entity bank of level C023 is paged
		// in, then the level's handler (C089) loads the screen's record
		org(0x0A91).to(0xCD, "entities");
		org(CODE + 0x200).label("entities")
				.db(0x3A).dw(0xC023).db(0x3D, 0x5F, 0x16, 0x00)
				.db(0x21).dw(KiddEd.ADDRESS_ENTITY_BANKS).db(0x19, 0x7E, 0x32).dw(0xFFFF)
				.db(0x2A).dw(0xC089).db(0xE9);
		// Handler 6F48: one record per screen, indexed by the screen number C08D, from the table
		// at C061. Chunks 0x84 load slot 5, 0x81 the top slots from the one at 7010 on, 0x82
		// carry one byte, 0x80 and 0x88 a length and that many bytes: the hidden tiles, copied to
		// D8A0. Then a count of plain entries loads slots 6 on.
		org(0x6F48).db(0x3A).dw(0xC08D).db(0xE6, 0x7F, 0x6F, 0x26, 0x00, 0x29)
				.db(0xED, 0x5B).dw(0xC061).db(0x19, 0x7E, 0x23, 0x66, 0x6F)
				.db(0xAF, 0x32).dw(0xD8A0)
				.db(0xED, 0x5B).dw(0x7010).db(0xED, 0x53).dw(RAM_TOP_SLOT)
				.label("chunk").db(0x7E, 0xCB, 0x7F).jr(0x28, "plain").db(0x23)
				.db(0xCB, 0x57).jr(0x20, "slot5")
				.db(0xCB, 0x47).jr(0x20, "topSlot")
				.db(0xCB, 0x4F).jr(0x20, "oneByte")
				.db(0x4E, 0x23, 0x06, 0x00, 0x11).dw(0xD8A0).db(0xED, 0xB0).jr(0x18, "chunk")
				.label("oneByte").db(0x23).jr(0x18, "chunk")
				.label("slot5").db(0xDD, 0x21).dw(0xC3A0).to(0xCD, "entity").jr(0x18, "chunk")
				.label("topSlot").db(0xDD, 0x2A).dw(RAM_TOP_SLOT).to(0xCD, "entity")
				.db(0x11).dw(0x0020).db(0xDD, 0x19, 0xDD, 0x22).dw(RAM_TOP_SLOT).jr(0x18, "chunk")
				.label("plain").db(0x47, 0x23, 0xDD, 0x21).dw(0xC3C0).db(0xB7).jr(0x28, "entitiesDone")
				.label("plainEntity").to(0xCD, "entity").db(0x11).dw(0x0020).db(0xDD, 0x19).jr(0x10, "plainEntity")
				.label("entitiesDone").db(0x3E, 0x02, 0x32).dw(0xFFFF).db(0xC9);
		// One entry, HL = type, vpos, hpos, extra, into slot IX: the type is stored while HL
		// still points at it
		org(CODE + 0x280).label("entity")
				.db(0x7E, 0xDD, 0x77, 0x00, 0x23).db(0x7E, 0xDD, 0x77, 0x0E, 0x23)
				.db(0x7E, 0xDD, 0x77, 0x0C, 0x23).db(0x7E, 0xDD, 0x77, 0x03, 0x23, 0xC9);

		// Entity engine at 2694: every used slot of the C0F8 slots from (C0F9) on gets its
		// type's sprite, unless it has one, and is drawn, into the sprite table from entry 6 on
		org(0x2694).to(0xC3, "engine");
		org(0x26D7).to(0xC3, "draw");
		org(CODE + 0x300).label("engine")
				.db(0x3E, 0x06, 0x32).dw(0xC009).db(0x3E, 0xC7, 0x32).dw(0xC00A)
				.db(0xDD, 0x2A).dw(0xC0F9).db(0x3A).dw(0xC0F8).db(0x47)
				.label("slot").db(0xC5, 0xDD, 0x7E, 0x00, 0xB7).jr(0x28, "nextSlot")
				.db(0xDD, 0x77, 0x01, 0x4F) // active; the type in C
				.db(0xDD, 0x7E, 0x07, 0xDD, 0xB6, 0x08).jr(0x20, "drawSlot") // a sprite set already stays
				.db(0x69, 0x26, 0x00, 0x29, 0x11).dw(TABLES).db(0x19) // hl = sprites + 2 * type
				.db(0x7E, 0xDD, 0x77, 0x07, 0x23, 0x7E, 0xDD, 0x77, 0x08)
				.db(0x79, 0xFE, 0x0B).jr(0x20, "drawSlot") // the janken symbol: the sprite of decision (IX+17h)
				.db(0xDD, 0x46, 0x17, 0x04, 0xDD, 0x7E, 0x07).jr(0x18, "decision")
				.label("nextDecision").db(0xC6, 14).label("decision").jr(0x10, "nextDecision").db(0xDD, 0x77, 0x07)
				.label("drawSlot").to(0xCD, "draw")
				.label("nextSlot").db(0x11).dw(0x0020).db(0xDD, 0x19, 0xC1).jr(0x10, "slot")
				.db(0x2A).dw(0xC009).db(0x36, 0xD0, 0xC9);
		// Draws the sprite (IX+7) of slot IX at X (IX+0C), Y (IX+0E): count, hitbox, the parts'
		// y, then their x and character
		label("draw").db(0xDD, 0x6E, 0x07, 0xDD, 0x66, 0x08, 0x46, 0x78, 0xB7, 0xC8)
				.db(0x23, 0x23, 0x5D, 0x54, 0x7B, 0x80, 0x5F).jr(0x30, "drawNoCarry").db(0x14)
				.label("drawNoCarry").db(0x3A).dw(0xC009).db(0x4F)
				.label("part").db(0x79, 0xFE, 0x40).jr(0x30, "drawn")
				.db(0xC5, 0x7E, 0xDD, 0x86, 0x0E, 0x3D, 0xE5, 0x26, 0xC7, 0x69, 0x77) // y
				.db(0x79, 0x87, 0xC6, 0x80, 0x6F, 0x1A, 0xDD, 0x86, 0x0C, 0x77, 0x2C, 0x13, 0x1A, 0x77, 0x13) // x, char
				.db(0xE1, 0x23, 0xC1, 0x0C).jr(0x10, "part")
				.label("drawn").db(0x79, 0x32).dw(0xC009).db(0xC9);
	}

	/** Levels kept in bank 6, with their screens packed; the bonus level's parent stays plain */
	private static boolean isCompressedLevel(int level) {
		return level == 3 || level == 5 || level == 9 || level == 13;
	}

	/**
	 * The levels: three screens in a row each (level 16 in a column), tiles, metatiles,
	 * palettes, and entities; level 2 carries the bonus level's two screens in its row.
	 */
	/**
	 * The game's sound routine, each frame: a request at C110 (bit 7 set) plays a tone on
	 * channel 0 whose period comes from the sound's number, for 48 frames
	 */
	private void sound() {
		org(KiddEd.ADDRESS_UPDATE_SOUND).db(0x3A).dw(0xC110).db(0xCB, 0x7F).jr(0x28, "soundTick")
				.db(0xE6, 0x7F, 0x32).dw(0xC110)
				.db(0x47, 0xE6, 0x0F, 0xF6, 0x80, 0xD3, 0x7F, 0x78, 0xE6, 0x3F, 0xD3, 0x7F, 0x3E, 0x90, 0xD3, 0x7F)
				.db(0x3E, 0x30, 0x32).dw(0xC1FF).db(0xC9)
				.label("soundTick").db(0x3A).dw(0xC1FF).db(0xB7, 0xC8, 0x3D, 0x32).dw(0xC1FF).db(0xC0)
				.db(0x3E, 0x9F, 0xD3, 0x7F, 0xC9);
	}

	private void levels() {
		int[] layoutNext = {0, 0, 0, 0, 0, 0, 0x18400, 0x1C000};
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++) {
			int bank = isCompressedLevel(level) ? BANK_COMPRESSED_LEVELS : BANK_LEVELS;
			boolean vertical = level == 16;
			int screens = 3, bonusScreens = level == KiddEd.BONUS_LEVEL_PARENT ? 2 : 0;
			int table = layoutNext[bank], pointer = 0x8000 | (table & 0x3FFF);
			// The table: the row's (or column's) pointer, then the screens' pointers
			org(table).dw(pointer + 2);
			int screen = table + 2 + (screens + bonusScreens) * 2;
			for (int i = 0; i < screens + bonusScreens; i++) {
				rom[table + 2 + i * 2] = screen & 0xFF;
				rom[table + 3 + i * 2] = 0x80 | (screen >> 8 & 0x3F);
				int[] data = encodeScreen(screenLayout(level, i), bank == BANK_COMPRESSED_LEVELS);
				System.arraycopy(data, 0, rom, screen, data.length);
				screen += data.length;
			}
			layoutNext[bank] = screen + 0x10;
			int metaTiles = 0x8000 | (level % 2) * 0x400;
			org(KiddEd.ADDRESS_LEVELS + level * 12).db(0x80 | bank).dw(pointer, pointer)
					.db(1, 0, vertical ? 0 : screens - 1, vertical ? screens - 1 : 0, vertical ? 0x01 : 0x08).dw(metaTiles);
			rom[KiddEd.ADDRESS_ENTITY_BANKS + level] = 2;
			org(0x0D4E + level * 2).dw(0x6F48);
			org(0x0D2C + level * 2).dw(UPDATE_COLORS[level % 2]);
			org(0x156D + level * 2).dw(UPDATE_LEVEL_TILES[level % UPDATE_LEVEL_TILES.length]);
			org(0x0D70 + level * 3).db(0x30).dw(0xC948);
			org(0x0DA3 + level * 2).db(0x30, 0xA0);
			rom[0x0DC5 + level] = 0x81 + level % 6;
			rom[0x0E1F + level] = 0;
		}
		for (int routine : UPDATE_COLORS)
			org(routine).db(0xC9);
		for (int routine : UPDATE_LEVEL_TILES)
			org(routine).db(0xC9);
		// The bonus level: ld hl,layout; ld de,layout; ld hl,(last column 4, first column 4)
		int parent = KiddEd.ADDRESS_LEVELS + KiddEd.BONUS_LEVEL_PARENT * 12;
		org(KiddEd.ADDRESS_BONUS_LEVEL).db(0x21, rom[parent + 1], rom[parent + 2], 0x11, rom[parent + 1], rom[parent + 2], 0x21, 4, 4, 0xC9);
		rom[0x17BE] = 0x08;
		rom[0x17E2] = 3;
		rom[0x181B] = 0x30;
		rom[0x181F] = 0xA0;
		org(0x7010).dw(0xC300 + 24 * 0x20);

		tiles();
		metaTiles();
		palettes();
		entities();
		screens();
	}

	/** 16 x 12 metatiles: sky, ground, and a platform that moves along the level */
	private static int[] screenLayout(int level, int screen) {
		int[] layout = new int[192];
		for (int i = 0; i < 192; i++) {
			int row = i / 16, column = i % 16;
			if (row >= 10)
				layout[i] = 1;
			else if (row == 6 && column >= (level + screen * 5) % 12 && column < (level + screen * 5) % 12 + 4)
				layout[i] = 2 + (level + screen) % 14;
			else if (row == 2 && column == (screen * 7 + level) % 16)
				layout[i] = 16 + level % 8;
		}
		return layout;
	}

	/**
	 * A screen as the decoder at 6BEF reads it: packed in runs, or plain (0xFF, 127 bytes,
	 * 0x80 | 65, 65 bytes, 0), which is the layout the editor edits in place.
	 */
	private static int[] encodeScreen(int[] layout, boolean packed) {
		List<Integer> data = new ArrayList<>();
		if (!packed) {
			data.add(0xFF);
			for (int i = 0; i < 127; i++)
				data.add(layout[i]);
			data.add(0x80 | 65);
			for (int i = 127; i < 192; i++)
				data.add(layout[i]);
		} else
			data = pack(layout);
		data.add(0);
		return data.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Bytes in runs: n < 0x80 then one byte repeated n times, or 0x80 | n then n bytes */
	private static List<Integer> pack(int[] bytes) {
		List<Integer> data = new ArrayList<>();
		for (int i = 0; i < bytes.length;) {
			int run = 1;
			while (i + run < bytes.length && run < 0x7F && bytes[i + run] == bytes[i])
				run++;
			if (run >= 3) {
				data.add(run);
				data.add(bytes[i]);
				i += run;
				continue;
			}
			int start = i;
			while (i < bytes.length && i - start < 0x7F && (i + 2 >= bytes.length || bytes[i] != bytes[i + 1] || bytes[i] != bytes[i + 2]))
				i++;
			if (i == start)
				i++;
			data.add(0x80 | (i - start));
			for (int k = start; k < i; k++)
				data.add(bytes[k]);
		}
		return data;
	}

	/**
	 * Tile graphics as the decompressor at 0293 reads them: four planes of count tiles, each
	 * plane in raw runs of at most 127 bytes (which the editor edits in place) or packed, and
	 * ended by 0.
	 */
	private int[] rawRunTiles(int count, int seed, boolean packed) {
		List<Integer> data = new ArrayList<>();
		for (int plane = 0; plane < 4; plane++) {
			int[] bytes = new int[count * 8];
			for (int k = 0; k < bytes.length; k++)
				bytes[k] = pixelRow(k / 8 + seed, k % 8, plane);
			if (packed)
				data.addAll(pack(bytes));
			else
				for (int start = 0; start < count * 8; start += 127) {
					int run = Math.min(127, count * 8 - start);
					data.add(0x80 | run);
					for (int k = start; k < start + run; k++)
						data.add(bytes[k]);
				}
			data.add(0);
		}
		return data.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * One plane of one line of a tile: a frame of one colour around a block of another; every
	 * 16th tile is all colour 1, the sky
	 */
	private static int pixelRow(int tile, int line, int plane) {
		if (tile % 16 == 0)
			return plane == 0 ? 0xFF : 0;
		int border = (tile * 5 + 1) % 15 + 1, inner = (tile * 3 + 2) % 15 + 1;
		int bits = 0;
		for (int x = 0; x < 8; x++) {
			boolean edge = x == 0 || x == 7 || line == 0 || line == 7;
			int colour = edge ? border : (x + line + tile) % 4 == 0 ? 0 : inner;
			bits |= ((colour >> plane) & 1) << (7 - x);
		}
		return bits;
	}

	private int place(int address, int[] data) {
		System.arraycopy(data, 0, rom, address, data.length);
		return address + data.length;
	}

	/**
	 * Bank 3: two main tilesets of 16 tiles at VRAM 0, two additional ones of 8 tiles at VRAM
	 * 0200 (the second packed), four sprite tilesets of 8 tiles at VRAM 2200, 2300, 2400 and 2500. Bank 4: the
	 * player's frames, 8 tiles of 3 planes.
	 */
	private void tiles() {
		int next = 0xC600;
		int[] main = new int[2], additional = new int[2], sprites = new int[4];
		for (int i = 0; i < 2; i++) {
			main[i] = 0x8000 | (next & 0x3FFF);
			next = place(next, rawRunTiles(16, i * 16, false));
			additional[i] = 0x8000 | (next & 0x3FFF);
			next = place(next, rawRunTiles(8, 32 + i * 8, i == 1));
		}
		// Sprite tiles are plain: 32 bytes a tile, the four planes of each line side by side
		for (int i = 0; i < 4; i++) {
			sprites[i] = 0x8000 | (next & 0x3FFF);
			for (int k = 0; k < 8 * 32; k++)
				rom[next + k] = pixelRow(48 + i * 8 + k / 32, k / 4 % 8, k % 4);
			next += 8 * 32;
		}
		int script = LEVEL_SCRIPTS, lists = LEVEL_SCRIPTS + 0x200;
		// The sprite tilesets' loaders, which the lists call: bank 3, and 256 bytes through RST 30h
		int[] loader = new int[4];
		for (int i = 0; i < 4; i++) {
			loader[i] = SPRITE_LOADERS + i * 16;
			org(loader[i]).db(0x3E, BANK_TILES, 0x32).dw(0xFFFF).db(0x21).dw(sprites[i]).db(0x11).dw(0x6200 + i * 0x100)
					.db(0x06, 0x00, 0xF7, 0xC9);
		}
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++) {
			org(0xC480 + level * 2).dw(main[level % 2]);
			org(0x0E7D + level * 2).dw(script);
			// ld hl,tiles; ld de,0200 | write; jp 0293
			org(script).db(0x21).dw(additional[level % 2]).db(0x11).dw(0x4200).db(0xC3).dw(0x0293);
			script = pc;
			// Three of the four sprite tilesets, then the end of the list, a free entry
			org(0x1142 + level * 2).dw(lists);
			org(lists);
			for (int i = 0; i < 3; i++)
				db(0xCD).dw(loader[(level + i) % 4]);
			lists = db(0xC9).dw(0).pc;
		}

		// The player: each frame is eight tiles of 3 planes at 10341 on, listed at 10100
		for (int frame = 0; frame < KiddEd.ALEX_SPRITE_COUNT; frame++)
			org(0x10000 + frame * 2).dw(0x8100);
		org(0x10100).db(8);
		for (int i = 0; i < 8; i++)
			dw(0x8341 + i * 0x18);
		org(0x10341);
		for (int i = 0; i < 8; i++)
			for (int line = 0; line < 8; line++)
				db(pixelRow(60 + i, line, 0), pixelRow(60 + i, line, 1), pixelRow(60 + i, line, 2));
	}

	/**
	 * Bank 5: two metatilesets, each 256 pointers of which the first 24 name metatiles of their
	 * own and the rest the first. Metatile m shows tile m four times.
	 */
	private void metaTiles() {
		for (int set = 0; set < 2; set++) {
			int table = BANK_METATILES * 0x4000 + set * 0x400, defs = table + 0x200;
			for (int m = 0; m < 256; m++)
				org(table + m * 2).dw(0x8000 | ((defs + (m < 24 ? m : 0) * 8) & 0x3FFF));
			org(defs);
			for (int m = 0; m < 24; m++) {
				int tile = (m + set * 3) % 24;
				db(tile, 0, tile, 0, tile, m == 1 ? 0x04 : 0, tile, m == 1 ? 0x04 : 0);
			}
		}
	}

	/** 21 palettes: the 17 levels', the title screen's, the shop's, the map's, the stone's */
	private void palettes() {
		for (int p = 0; p < 21; p++) {
			org(KiddEd.ADDRESS_PALETTES + p * 32);
			for (int c = 0; c < 32; c++)
				db(c == 0 || c == 16 ? 0 : c == 1 ? 0x39 : (c * 7 + p * 11) % 63 + 1);
		}
	}

	/**
	 * Bank 2: each level's table of records, one per screen (and per bonus screen), at B505;
	 * the sprites of every type at the addresses of their names; the type table at TABLES.
	 */
	private void entities() {
		int next = 0xB540;
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++) {
			int count = level == 16 ? rom[0x17E2] + 2 : level == KiddEd.BONUS_LEVEL_PARENT ? 5 : 3;
			int table = next;
			org(0xB505 + level * 2).dw(table);
			next = table + count * 2;
			for (int s = 0; s < count; s++) {
				org(table + s * 2).dw(next);
				org(next);
				if (level == 0 && s == 1)
					db(0x88, 4, 1).dw(0xC800 + (3 * 32 + 4) * 4).db(5); // a hidden tile
				if (level == 0 && s == 2)
					db(0x84, 0x20, 0x80, 0x50, 0); // slot 5
				if (s == 0 || s >= 3)
					db(0);
				else
					db(1, 0x10 + (level * 5 + s) % 0x54, 0xA0, 0x60 + s * 0x20, 0);
				next = pc + 8; // room to grow
			}
		}

		// The player's sprite: frame 0, four parts over two columns of the frame's tiles
		int part = 0x9760;
		org(part).db(0x80, 4, 0, 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, 0, 0, 1, 0xF8, 2, 0, 3);
		int parts = pc;
		org(TABLES + 2).dw(part + 1);
		part = parts;
		for (int i = 0; i < KiddEd.ADDRESS_SPRITES.length; i++) {
			// A container of one part: 2 x 2 characters of one sprite tileset
			int characters = 0x10 + (i % 4) * 8 + (i / 4 % 2) * 4;
			org(KiddEd.ADDRESS_SPRITES[i]).db(1).dw(part);
			org(part).db(4, (i % 54) * 4, 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, characters, 0, characters + 1, 0xF8, characters + 2, 0, characters + 3);
			if (i + 0x10 < 0x64)
				org(TABLES + (i + 0x10) * 2).dw(part);
			part += 14;
		}
		// The janken match's sprites: the symbols of decisions 0, 1 and 2 (type 0B), then each
		// challenger's, drawn from the janken match's tiles at VRAM 2000 and 2100 on
		for (int i = 0; i < 7; i++) {
			int character = i < 3 ? i * 2 : (i - 2) * 8;
			org(JANKEN_SPRITES + i * 14).db(4, 0, 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, character, 0, character + 1, 0xF8, character + 2, 0, character + 3);
		}
		org(TABLES + 0x0B * 2).dw(JANKEN_SPRITES);
		// The player's sprites, one a frame
		for (int frame = 0; frame < KiddEd.ALEX_SPRITE_COUNT; frame++)
			org(KiddEd.ADDRESS_ALEX_SPRITES + frame * 15).db(0x80 | frame, 4, 0, 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, 0, 0, 1, 0xF8, 2, 0, 3);
		// The hitboxes: 54 of x, width, y, height, entry 0 none
		org(0x91D0).db(0, 0, 0, 0);
		for (int i = 1; i < 54; i++)
			db(-4 - i % 8, 8 + i / 8 * 2, -8 - i % 8, 16);
	}

	/** Text as the game stores it: ' ' to '_' as 0xB0 on */
	private static int[] text(String text) {
		return text.chars().map(c -> c == '\n' ? 1 : c - 32 + 0xB0).toArray();
	}

	/** A name table of cells, each tile number then 0 */
	private static int[] cells(int[] tiles) {
		int[] data = new int[tiles.length * 2];
		for (int i = 0; i < tiles.length; i++)
			data[2 * i] = tiles[i];
		return data;
	}

	/**
	 * What the other editors read: the named tiles and the font, the name tables and their
	 * loaders, the title screen, the shops and items, the messages, the janken match, the riddle,
	 * the box contents, the start values and the physics.
	 */
	private void screens() {
		// The named tiles, plain (the font in raw runs), and the font's glyphs: a bar pattern a
		// character, so that each looks different
		for (int[] named : KiddEd.NAMED_TILES)
			if (named[0] == 0x30)
				for (int k = 0; k < named[3]; k++)
					rom[named[1] + k] = pixelRow(named[1] / 0x100 + k / 32, k / 4 % 8, k % 4);
		int[] font = KiddEd.NAMED_TILES[KiddEd.TILES_FONT];
		List<Integer> glyphs = new ArrayList<>();
		for (int plane = 0; plane < 4; plane++) {
			for (int start = 0; start < font[3] / 4; start += 127) {
				int run = Math.min(127, font[3] / 4 - start);
				glyphs.add(0x80 | run);
				for (int k = start; k < start + run; k++) {
					int glyph = k / 8, line = k % 8;
					glyphs.add(plane != 1 || glyph == 0 || line == 0 || line == 7 ? 0 : (glyph * 37 + line * 11) & 0x7E);
				}
			}
			glyphs.add(0);
		}
		place(font[1], glyphs.stream().mapToInt(Integer::intValue).toArray());

		// Copies a name table: HL data, DE VRAM address, B rows of C bytes
		org(KiddEd.ADDRESS_LOAD_NAME_TABLE).label("nameTableRow").db(0x7B, 0xD3, 0xBF, 0x7A, 0xF6, 0x40, 0xD3, 0xBF, 0xC5, 0x41)
				.label("nameTableByte").db(0x7E, 0xD3, 0xBE, 0x23).jr(0x10, "nameTableByte").db(0xC1)
				.db(0x7B, 0xC6, 0x40, 0x5F, 0x30, 0x01, 0x14).jr(0x10, "nameTableRow").db(0xC9);
		// Unpacks a name table, HL data, to DE: two planes (tiles, then flags) of runs as the
		// tiles have them, every other byte
		org(KiddEd.ADDRESS_DECOMPRESS_NAME_TABLE).db(0x0E, 0x02).label("ntPlane").db(0xD5)
				.label("ntRun").db(0x7E, 0x23, 0xB7).jr(0x28, "ntPlaneEnd").db(0xCB, 0x7F).jr(0x28, "ntRepeat")
				.db(0xE6, 0x7F, 0x47).label("ntRaw").db(0x7E, 0x12, 0x23, 0x13, 0x13).jr(0x10, "ntRaw").jr(0x18, "ntRun")
				.label("ntRepeat").db(0x47, 0x7E).label("ntSame").db(0x12, 0x13, 0x13).jr(0x10, "ntSame").db(0x23).jr(0x18, "ntRun")
				.label("ntPlaneEnd").db(0xD1, 0x13, 0x0D).jr(0x20, "ntPlane").db(0xC9);

		// The name tables, in bank 2: (column, row, width, height) on the screen
		int[][] placement = {{0, 0, 32, 8}, {0, 8, 32, 4}, {4, 13, 8, 4}, {18, 13, 8, 4}, {4, 18, 8, 4}, {18, 18, 8, 4},
				{12, 20, 8, 4}, {12, 14, 8, 4}, {2, 2, 28, 20}, {8, 18, 16, 4}, {0, 0, 32, 24}, {8, 8, 16, 8}};
		int data = 0xA000;
		for (int n = 0; n < placement.length; n++) {
			int[] p = placement[n];
			int[] tiles = new int[p[2] * p[3]];
			for (int i = 0; i < tiles.length; i++)
				tiles[i] = (i % p[2] + i / p[2] + n) % 8;
			int loader = KiddEd.ADDRESS_NAME_TABLE_LOADERS[n];
			org(loader).db(0x3E, 2, 0x32).dw(0xFFFF).db(0x21).dw(data);
			if (n == KiddEd.NAME_TABLE_MAP) {
				// the map is packed: each plane one run a row
				org(loader + 8).db(0x11).dw(0xC800).to(0xCD, "unpackNameTable").db(0xC9);
				org(data);
				for (int row = 0; row < 24; row++)
					db(32, (row / 3) % 8);
				db(0);
				for (int row = 0; row < 24; row++)
					db(32, 0);
				data = db(0).pc;
			} else {
				org(loader + 8).db(0x11).dw(0x7800 + p[1] * 64 + p[0] * 2).db(0x01, p[2] * 2, p[3]).db(0xCD).dw(KiddEd.ADDRESS_LOAD_NAME_TABLE).db(0xC9);
				data = place(data, cells(tiles));
			}
		}
		org(KiddEd.ADDRESS_DECOMPRESS_NAME_TABLE).label("unpackNameTable");

		// The title screen: the figures' sprite tiles, parts 0 and 1, then for each of its 2
		// screens a part and two figures
		org(KiddEd.ADDRESS_TITLE_SCREEN);
		for (int i = 0; i < 4; i++)
			db(0xCD).dw(SPRITE_LOADERS + i * 16);
		db(0xCD).dw(KiddEd.ADDRESS_NAME_TABLE_LOADERS[0]).db(0xCD).dw(KiddEd.ADDRESS_NAME_TABLE_LOADERS[1]).db(0xC9);
		rom[0x084C] = 2;
		org(0x0866).db(0x87, 0x5F, 0x16, 0x00, 0x21).dw(0x0880).db(0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9);
		int code = 0x5300;
		for (int screen = 0; screen < 2; screen++) {
			org(0x0880 + screen * 2).dw(code);
			org(code).db(0xCD).dw(KiddEd.ADDRESS_NAME_TABLE_LOADERS[2 + screen]);
			for (int figure = 0; figure < 2; figure++) {
				// ld ix,slot; ld (ix+0),type; ld (ix+3),0; nop; nop; ld (ix+0Eh),y; ld (ix+0Ch),x
				int slot = 0xC300 + (6 + figure) * 0x20;
				db(0xDD, 0x21).dw(slot).db(0xDD, 0x36, 0x00, 0x20 + screen * 2 + figure).db(0xDD, 0x36, 0x03, 0x00, 0, 0)
						.db(0xDD, 0x36, 0x0E, 0x70 + figure * 0x20).db(0xDD, 0x36, 0x0C, 0x40 + screen * 0x40 + figure * 0x30);
			}
			code = db(0xC9).pc;
		}

		// The shops: three, one a level in turn; each sells three of items 1-9
		org(KiddEd.ADDRESS_SHOP_ENTER).db(0x3E, 4, 0x32).dw(0xFFFF)
				.db(0x21).dw(0x8000 | (KiddEd.NAMED_TILES[KiddEd.TILES_SHOP][1] & 0x3FFF)).db(0x11).dw(0x4000).db(0x06, 0x00, 0xF7)
				.db(0x21).dw(0x8000 | (font[1] & 0x3FFF)).db(0x11).dw(0x4000 | font[2]).db(0xCD).dw(0x0293)
				.db(0xCD).dw(KiddEd.ADDRESS_NAME_TABLE_LOADERS[8])
				.db(0x3A).dw(0xC023).db(0x3D, 0x87, 0x5F, 0x16, 0x00)
				.db(0x21).dw(0x1F89).db(0x19, 0x7E, 0x23, 0x66, 0x6F) // hl = the window's description
				.db(0x22).dw(0xD7D1)
				.db(0x11).dw(0x7800 + 6 * 64 + 8).db(0x06, 0x03)
				.label("shopItem").db(0xC5, 0xD5, 0xE5, 0x23, 0x23, 0x7E, 0x23, 0x66, 0x6F) // hl = the item's name table
				.db(0x3E, 6, 0x32).dw(0xFFFF).db(0x01).dw(0x0306).db(0xCD).dw(KiddEd.ADDRESS_LOAD_NAME_TABLE)
				.db(0x3E, 2, 0x32).dw(0xFFFF)
				.db(0xE1, 0x11).dw(4).db(0x19, 0xD1, 0xEB, 0x01).dw(0x0100).db(0x09, 0xEB, 0xC1).jr(0x10, "shopItem").db(0xC9);
		// 1BEE: the level's shop data, pushed
		org(0x1BEE).db(0x3A).dw(0xC023).db(0x3D, 0x87, 0x5F, 0x16, 0x00)
				.db(0x21).dw(0x1FAB).db(0x19, 0x7E, 0x23, 0x66, 0x6F)
				.db(0x3E, 2, 0x32).dw(0xFFFF).db(0xE5, 0xE1, 0xC9);
		int shops = 0xAE00;
		for (int shop = 0; shop < 3; shop++) {
			int items = shops + shop * 32, window = items + 16;
			org(items);
			for (int i = 0; i < 3; i++)
				db(shop * 3 + i + 1, 0, 0, 8, 6 + 4 * i);
			org(window);
			for (int i = 0; i < 3; i++)
				db(0, 0).dw(0x8000 | ((shop * 3 + i) * 0x12));
			for (int level = shop; level < KiddEd.LEVEL_COUNT; level += 3) {
				org(0x1FAB + level * 2).dw(items);
				org(0x1F89 + level * 2).dw(window);
			}
		}
		for (int item = 1; item <= 12; item++) {
			int price = 0x10 + item * 7 % 0x90;
			price = (price / 10 % 10) << 4 | price % 10;
			org(KiddEd.ADDRESS_ITEM_PRICES - 3 + item * 3).db(price);
			org(0x18000 + (item - 1) * 0x12).db(0xC0 + (price >> 4), 0, 0xC0 + (price & 0x0F), 0, 0xB0, 0);
			for (int i = 0; i < 6; i++)
				db(item % 8, 0);
		}

		// The messages: a table at 7F50 from number 1 on, the texts in bank 2; a 1 breaks the line
		String[] messages = {"WELCOME!\nWHAT WILL YOU BUY?", "YOU HAVE NO MONEY.", "ROCK, SCISSORS, PAPER!", "YOU WIN!\nTAKE THIS.", "YOU LOSE!", "THE CASTLE IS NEAR."};
		int message = 0xB109;
		for (int i = 0; i < messages.length; i++) {
			org(0x7F50 + (i + 1) * 2).dw(message);
			message = place(message, text(messages[i])) + 1;
			rom[message - 1] = 0;
		}
		org(0x7F50 + (messages.length + 1) * 2).dw(0);
		// The set-up: bank 2, the message's text at C038, the first place on the screen at C07C
		org(KiddEd.ADDRESS_TEXT_SETUP).db(0x3E, 2, 0x32).dw(0xFFFF).db(0x3A).dw(0xC011).db(0x87, 0x5F, 0x16, 0x00)
				.db(0x21).dw(0x7F50).db(0x19, 0x7E, 0x23, 0x66, 0x6F, 0x22).dw(0xC038)
				.db(0x21).dw(0x7842).db(0x22).dw(0xC07C).db(0x3E, 0xE0, 0x32).dw(0xC07E).db(0xC9);
		// 7F29 writes one character (or breaks the line) while C07E is set; 7DD4 has nothing to do
		org(0x7F29).to(0xC3, "textStep");
		org(0x4800).label("textStep").db(0x3A).dw(0xC07E).db(0xE6, 0xE0, 0xC8).db(0x2A).dw(0xC038).db(0x7E, 0xB7).jr(0x20, "character")
				.db(0xAF, 0x32).dw(0xC07E).db(0xC9)
				.label("character").db(0xFE, 0x01).jr(0x20, "print")
				.db(0x23, 0x22).dw(0xC038).db(0x2A).dw(0xC07C).db(0x7D, 0xE6, 0xC0, 0xC6, 0x82, 0x6F).jr(0x30, "newLine").db(0x24)
				.label("newLine").db(0x22).dw(0xC07C).db(0xC9)
				.label("print").db(0xED, 0x5B).dw(0xC07C).db(0x7B, 0xD3, 0xBF, 0x7A, 0xD3, 0xBF, 0x7E, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE)
				.db(0x23, 0x22).dw(0xC038).db(0x13, 0x13, 0xED, 0x53).dw(0xC07C).db(0xC9);
		org(0x7DD4).db(0xC9);
		// The player's name in the janken match, as name table cells, and the game over screen
		org(0x76A3).db(cells(text("HERO")));
		org(0x6DC9).jr(0x18, "gameOver");
		org(0x6E40).label("gameOver").db(0x21).dw(0x6E50).db(0x11).dw(0x7A4A).db(0x06, 18, 0xF7, 0xC9);
		org(0x6E50).db(cells(text("GAME OVER")));
		// The ending: 1788 sets it up, 16A6 runs a frame: the picture scrolls a line every 8
		// frames, and every 64 frames one more line of credits is written
		org(0x1788).db(0x3E, 0x82, 0x32).dw(0xC095).db(0xAF, 0x32).dw(0xC096).db(0x32).dw(0xC097).db(0x32).dw(0xC098).db(0xC9);
		org(0x16A6).db(0x3A).dw(0xC096).db(0x3C, 0x32).dw(0xC096).db(0xE6, 0x07).jr(0x20, "noScroll")
				.db(0x21).dw(0xC095).db(0x35).db(0x3A).dw(0xC097).db(0x3C, 0x32).dw(0xC097).db(0xD3, 0xBF, 0x3E, 0x89, 0xD3, 0xBF)
				.label("noScroll").db(0x3A).dw(0xC096).db(0xE6, 0x3F, 0xC0)
				.db(0x3A).dw(0xC098).db(0x3C, 0x32).dw(0xC098).db(0x3D, 0xE6, 0x0F, 0xF5)
				.db(0x87, 0x5F, 0x16, 0x00, 0x21).dw(0x5100).db(0x19, 0x5E, 0x23, 0x56) // de = the line's place
				.db(0xF1, 0x87, 0x87, 0x87, 0x87, 0x6F, 0x26, 0x00, 0x01).dw(0x5120).db(0x09) // hl = the line
				.db(0x06, 16, 0xF7, 0xC9);
		for (int line = 0; line < 16; line++) {
			org(0x5100 + line * 2).dw(0x7800 + ((2 * line + 1) % 28) * 64 + 24);
			org(0x5120 + line * 16).db(cells(text(String.format("%-8s", "LINE " + (line + 1)))));
		}

		// The janken match: four challengers; their sprites, their decisions, their message
		for (int i = 0; i < 4; i++) {
			int decisions = KiddEd.ADDRESS_JANKEN_MATCH + 0x40 + i * 0x20;
			org(KiddEd.ADDRESS_JANKEN_MATCH + i * 0x10).dw(JANKEN_SPRITES + 42 + i * 14, KiddEd.NAMED_TILES[11 + i % 4][1], 0, 0, 0, KiddEd.ADDRESS_JANKEN_MATCH + i * 0x10 + 2, decisions).db(i + 3, 0);
			org(decisions);
			for (int k = 0; k < 0x20; k++)
				db((k * 7 + i) % 3);
		}
		// The riddle: ten pieces, each one of 1 to 5
		org(KiddEd.ADDRESS_RIDDLE).db(1, 2, 3, 4, 5, 5, 4, 3, 2, 1);
		// The boxes: 72 contents, then one box a level
		for (int i = 0; i < 72; i++)
			rom[KiddEd.ADDRESS_BOX_CONTENTS + i] = 0x10 + i;
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++)
			rom[KiddEd.ADDRESS_BOX_INDICES + level] = level;
		// A game starts with score 0, at level 1, with 3 lives and money 20 (in decimal digits)
		org(KiddEd.ADDRESS_INITIAL_VALUES).db(0, 0, 0, 0, 1, 0, 3);
		org(KiddEd.ADDRESS_INITIAL_VALUES + 17).db(0x20, 0, 0);
		// The physics: one word at each address that the physics editor names
		int[] physics = {0x2BD4, 0x2BD7, 0x2BF3, 0x2C1A, 0x2C64, 0x2C67, 0x2C83, 0x2C96, 0x2DCB, 0x2DCE, 0x2DEE, 0x2E36, 0x2E39, 0x2E5B,
				0x2EE5, 0x2F38, 0x2F0B, 0x2EC1, 0x35A1, 0x359E, 0x3624, 0x361C, 0x35AA, 0x35A7, 0x3616, 0x3613, 0x36CC, 0x36CF, 0x36D5,
				0x36D8, 0x3677, 0x367A, 0x3680, 0x3683, 0x378A, 0x37D0, 0x37FC, 0x3870};
		for (int i = 0; i < physics.length; i++)
			org(physics[i]).dw(0x0040 + i * 8);
	}
}
