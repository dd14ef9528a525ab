package standin;

import editors.KiddEd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: the game's ROM can't be had, so this builds a small stand-in ROM image for the editor.
 * It holds the editor's data at the addresses that the program names (the files' own and the
 * constants of editors.KiddEd), and short Z80 routines at the routine addresses the program runs,
 * each doing what its caller expects of it. It is no game: nothing here plays.
 *
 * Build a ROM file: java -cp target/classes stubs/standin/StandInRom.java standin.sms
 */
public class StandInRom {
	public static final int SIZE = 0x20000;

	// Where the routines and tables of this stand-in lie
	private static final int CODE = 0x4400;
	private static final int TABLES = 0x5000;
	private static final int LEVEL_SCRIPTS = 0x5800;
	private static final int RAM_TOP_SLOT = 0xC0F0;

	/** Main tilesets, additional tilesets and sprite tiles: bank 3 */
	private static final int BANK_TILES = 3;
	private static final int BANK_METATILES = 5;
	private static final int BANK_COMPRESSED_LEVELS = 6;
	private static final int BANK_LEVELS = 7;

	private final int[] rom = new int[SIZE];
	private final Map<String, Integer> labels = new HashMap<>();
	private final List<int[]> fixups = new ArrayList<>();
	private int pc;

	public static void main(String[] args) throws IOException {
		int[] image = build();
		byte[] bytes = new byte[image.length];
		for (int i = 0; i < image.length; i++)
			bytes[i] = (byte) image[i];
		Files.write(new File(args.length > 0 ? args[0] : "standin.sms").toPath(), bytes);
	}

	public static int[] build() {
		StandInRom builder = new StandInRom();
		builder.layOut();
		return builder.rom;
	}

	// A small assembler: bytes, words and labels

	private StandInRom org(int address) {
		pc = address;
		return this;
	}

	private StandInRom db(int... bytes) {
		for (int b : bytes)
			rom[pc++] = b & 0xFF;
		return this;
	}

	private StandInRom dw(int... words) {
		for (int w : words)
			db(w, w >> 8);
		return this;
	}

	private StandInRom label(String name) {
		labels.put(name, pc);
		return this;
	}

	/** An opcode followed by the address of a label */
	private StandInRom to(int opcode, String label) {
		db(opcode);
		fixups.add(new int[] {pc, 0, fixups.size()});
		names.add(label);
		return dw(0);
	}

	/** A relative jump (JR, JR cc, DJNZ) to a label */
	private StandInRom jr(int opcode, String label) {
		db(opcode);
		fixups.add(new int[] {pc, 1, fixups.size()});
		names.add(label);
		return db(0);
	}

	private final List<String> names = new ArrayList<>();

	private void resolve() {
		for (int[] fixup : fixups) {
			int target = labels.get(names.get(fixup[2]));
			if (fixup[1] == 0) {
				rom[fixup[0]] = target & 0xFF;
				rom[fixup[0] + 1] = target >> 8;
			} else
				rom[fixup[0]] = (target - fixup[0] - 1) & 0xFF;
		}
	}

	private void layOut() {
		Arrays.fill(rom, 0xFF);
		routines();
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
		// type's sprite and is drawn, into the sprite table from entry 6 on
		org(0x2694).to(0xC3, "engine");
		org(0x26D7).to(0xC3, "draw");
		org(CODE + 0x300).label("engine")
				.db(0x3E, 0x06, 0x32).dw(0xC009).db(0x3E, 0xC7, 0x32).dw(0xC00A)
				.db(0xDD, 0x2A).dw(0xC0F9).db(0x3A).dw(0xC0F8).db(0x47)
				.label("slot").db(0xC5, 0xDD, 0x7E, 0x00, 0xB7).jr(0x28, "nextSlot")
				.db(0xDD, 0x77, 0x01) // active
				.db(0x6F, 0x26, 0x00, 0x29, 0x11).dw(TABLES).db(0x19) // hl = sprites + 2 * type
				.db(0x7E, 0xDD, 0x77, 0x07, 0x23, 0x7E, 0xDD, 0x77, 0x08)
				.to(0xCD, "draw")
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

	/** Levels kept in bank 6, with their screens packed */
	private static boolean isCompressedLevel(int level) {
		return level == 2 || level == 5 || level == 9 || level == 13;
	}

	/**
	 * The levels: three screens in a row each (level 16 in a column), tiles, metatiles,
	 * palettes, and entities; level 2 carries the bonus level's two screens in its row.
	 */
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
			org(0x0D2C + level * 2).dw(0x15D1);
			org(0x156D + level * 2).dw(0x15D1);
			org(0x0D70 + level * 3).db(0x30).dw(0xC948);
			org(0x0DA3 + level * 2).db(0x30, 0xA0);
			rom[0x0DC5 + level] = 0x81 + level % 6;
			rom[0x0E1F + level] = 0;
		}
		org(0x15D1).db(0xC9);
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
		} else {
			for (int i = 0; i < 192;) {
				int run = 1;
				while (i + run < 192 && run < 0x7F && layout[i + run] == layout[i])
					run++;
				if (run >= 3) {
					data.add(run);
					data.add(layout[i]);
					i += run;
					continue;
				}
				int start = i;
				while (i < 192 && i - start < 0x7F && (i + 2 >= 192 || layout[i] != layout[i + 1] || layout[i] != layout[i + 2]))
					i++;
				if (i == start)
					i++;
				data.add(0x80 | (i - start));
				for (int k = start; k < i; k++)
					data.add(layout[k]);
			}
		}
		data.add(0);
		return data.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Tile graphics as the decompressor at 0293 reads them, in raw runs: four planes of count
	 * tiles, each plane in runs of at most 127 bytes and ended by 0.
	 */
	private int[] rawRunTiles(int count, int seed) {
		List<Integer> data = new ArrayList<>();
		for (int plane = 0; plane < 4; plane++) {
			for (int start = 0; start < count * 8; start += 127) {
				int run = Math.min(127, count * 8 - start);
				data.add(0x80 | run);
				for (int k = start; k < start + run; k++)
					data.add(pixelRow(k / 8 + seed, k % 8, plane));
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
	 * 0200, four sprite tilesets of 8 tiles at VRAM 2200, 2300, 2400 and 2500. Bank 4: the
	 * player's frames, 8 tiles of 3 planes.
	 */
	private void tiles() {
		int next = 0xC600;
		int[] main = new int[2], additional = new int[2], sprites = new int[4];
		for (int i = 0; i < 2; i++) {
			main[i] = 0x8000 | (next & 0x3FFF);
			next = place(next, rawRunTiles(16, i * 16));
			additional[i] = 0x8000 | (next & 0x3FFF);
			next = place(next, rawRunTiles(8, 32 + i * 8));
		}
		// Sprite tiles are plain: 32 bytes a tile, the four planes of each line side by side
		for (int i = 0; i < 4; i++) {
			sprites[i] = 0x8000 | (next & 0x3FFF);
			for (int k = 0; k < 8 * 32; k++)
				rom[next + k] = pixelRow(48 + i * 8 + k / 32, k / 4 % 8, k % 4);
			next += 8 * 32;
		}
		int script = LEVEL_SCRIPTS, lists = LEVEL_SCRIPTS + 0x200, loaders = LEVEL_SCRIPTS + 0x300;
		// The sprite tilesets' loaders, which the lists call: bank 3, and 256 bytes through RST 30h
		int[] loader = new int[4];
		for (int i = 0; i < 4; i++) {
			loader[i] = loaders + i * 16;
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

		// The player: frame 0 is eight tiles of 3 planes at 10341 on, listed at 10100
		org(0x10000).dw(0x8100);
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
		String[] names = {"8000", "800E", "801C", "802A", "8057", "8065", "8073", "8093", "8098", "80C5", "80D3", "80E1", "80E6", "80F4", "8102", "8111", "8120", "812F", "815C", "8170", "8175", "81B7", "81E4", "8211", "825C", "826B", "8286", "82A1", "82AF", "82BD", "82CB", "82D9", "8306", "830B", "8359", "8367", "8372", "83AB", "83D8", "8405", "8453", "84A1", "84C2", "84E3", "84E8", "84ED", "851D", "8522", "8537", "854C", "855A", "856E", "8585", "85A6", "85D5", "85E9", "8A18", "8A27", "8A35", "8A3A", "8A3F", "8A44", "8BBD", "8BD2", "8BF3", "8C0E", "8C1C", "8C2A", "8C4B", "8C6C", "8CC7", "8CD2", "92C8", "92D6", "92E4", "92F2", "92F7", "936D", "9387", "9395", "93A3", "93C9", "93EF", "9415", "9458", "9472", "9480", "948E", "94B4", "94DA", "9500", "9505", "961A", "965B", "96AB", "96FB", "974B", "9750"};
		for (int i = 0; i < names.length; i++) {
			// A container of one part: 2 x 2 characters of one sprite tileset
			int characters = 0x10 + (i % 4) * 8 + (i / 4 % 2) * 4;
			org(Integer.parseInt(names[i], 16)).db(1).dw(part);
			org(part).db(4, (i % 54) * 4, 0xF0, 0xF0, 0xF8, 0xF8, 0xF8, characters, 0, characters + 1, 0xF8, characters + 2, 0, characters + 3);
			if (i + 0x10 < 0x64)
				org(TABLES + (i + 0x10) * 2).dw(part);
			part += 14;
		}
		// The hitboxes: 54 of x, width, y, height
		org(0x91D0);
		for (int i = 0; i < 54; i++)
			db(0xF8, 16, 0xF0, 16);
	}
}
