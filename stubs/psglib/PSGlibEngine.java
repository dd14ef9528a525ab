package psglib;

import data.Sound;

import java.io.File;
import java.io.IOException;

import standin.Assembler;

/**
 * STAND-IN for the PSGlib sound engine, which can't be had here: builds the engine file that the
 * sound editor installs, a short Z80 player in front of the game's per-frame sound routine. On a
 * request at RAM 0xC110 whose sound has a PSG stream in the engine's table, it plays that stream
 * by writing it to the sound chip's port, a frame per call; other sounds go on to the game's own
 * routine. Streams: bytes from 0x40 on go to the chip, 0x38-0x3F end a frame (and wait 0-7 more),
 * 1 marks the loop point, 0 ends (looping back to a loop point if there is one).
 *
 * Build the file, after the build: java -cp target/classes:target/test-classes psglib.PSGlibEngine psglib/engine.bin
 */
public class PSGlibEngine extends Assembler {
	/** Where the engine is written, in free space of the stand-in ROM's fixed banks */
	public static final int BASE = 0x4C00;

	private PSGlibEngine() {
		super(new int[0x10000]);
	}

	public static void main(String[] args) throws IOException {
		write(new File(args.length > 0 ? args[0] : "psglib/engine.bin"), build(1));
	}

	/**
	 * The engine file: the base address, then the block written there
	 */
	public static int[] build(int version) {
		PSGlibEngine engine = new PSGlibEngine();
		int table = BASE + 16;
		engine.org(BASE).db('P', 'S', 'G', 'L', 'I', 'B', version, 0);
		engine.org(BASE + Sound.BLOCK_CODE).label("engine")
				.db(0x3A).dw(0xC110).db(0xCB, 0x7F).jr(0x28, "frame")
				// a new request: the sound's entry, 3 bytes, in the table
				.db(0xD6, 0x81, 0x6F, 0x26, 0x00, 0x54, 0x5D, 0x29, 0x19, 0x11).dw(table).db(0x19)
				.db(0x7E, 0xB7).to(0xCA, "native")
				.db(0x32).dw(0xC1F0).db(0x23, 0x5E, 0x23, 0x56, 0xED, 0x53).dw(0xC1F1).db(0xED, 0x53).dw(0xC1F5)
				.db(0xAF, 0x32).dw(0xC1F3).db(0x32).dw(0xC1F8).db(0x3C, 0x32).dw(0xC1F7)
				.db(0x3A).dw(0xC110).db(0xE6, 0x7F, 0x32).dw(0xC110)
				.label("frame").db(0x3A).dw(0xC1F7).db(0xB7).to(0xCA, "native")
				.db(0x3A).dw(0xC1F3).db(0xB7).jr(0x28, "read").db(0x3D, 0x32).dw(0xC1F3).db(0xC9)
				.label("read").db(0x3A).dw(0xC1F0).db(0x32).dw(0xFFFF).db(0x2A).dw(0xC1F1)
				.label("next").db(0x7E, 0x23, 0xFE, 0x40).jr(0x38, "command").db(0xD3, 0x7F).jr(0x18, "next")
				.label("command").db(0xFE, 0x38).jr(0x38, "control").db(0xE6, 0x07, 0x32).dw(0xC1F3).db(0x22).dw(0xC1F1).db(0xC9)
				.label("control").db(0xFE, 0x01).jr(0x20, "end").db(0x22).dw(0xC1F5).db(0x3E, 0x01, 0x32).dw(0xC1F8).jr(0x18, "next")
				.label("end").db(0x3A).dw(0xC1F8).db(0xB7).jr(0x28, "stop").db(0x2A).dw(0xC1F5).db(0x22).dw(0xC1F1).db(0xC9)
				.label("stop").db(0xAF, 0x32).dw(0xC1F7)
				.db(0x3E, 0x9F, 0xD3, 0x7F, 0x3E, 0xBF, 0xD3, 0x7F, 0x3E, 0xDF, 0xD3, 0x7F, 0x3E, 0xFF, 0xD3, 0x7F, 0xC9)
				// the game's own routine: its first bytes, which the installing kept, and back
				.label("native").db(0xC3).dw(BASE + 10);
		engine.resolve();
		int length = engine.pc - BASE;
		engine.rom[BASE + 8] = length & 0xFF;
		engine.rom[BASE + 9] = length >> 8;
		int[] file = new int[2 + length];
		file[0] = BASE & 0xFF;
		file[1] = BASE >> 8;
		System.arraycopy(engine.rom, BASE, file, 2, length);
		return file;
	}
}
