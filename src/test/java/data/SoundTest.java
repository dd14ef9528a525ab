package data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import editors.KiddEd;
import mastersystem.SN76489;
import mastersystem.Z80;
import psglib.PSGlibEngine;
import standin.Assembler;
import standin.StandInRom;

class SoundTest {
	@TempDir
	File dir;
	private int[] original;
	private Sound sound;

	@BeforeEach
	void standIn() throws IOException {
		original = StandInRom.build();
		KiddEd.setROM(original.clone());
		sound = new Sound(KiddEd.getROM(), KiddEd.ADDRESS_UPDATE_SOUND);
		// The engine file is a static field, so each test resets it; the last test points it at
		// other files.
		Sound.engineFile = file("engine.bin", PSGlibEngine.build(1));
	}

	private File file(String name, int... bytes) throws IOException {
		return Assembler.write(new File(dir, name), bytes);
	}

	/**
	 * Runs the update routine frame by frame as the sound editor does, on a request for the
	 * sound at a list index; each frame's writes to the sound chip
	 */
	private static List<List<Integer>> play(int index, int frames, SN76489 psg) {
		int[][] rom = KiddEd.getROM();
		int[] memory = new int[0x10000];
		// Only the first 0xC000 bytes are copied, so banks 0 to 2 sit in place and everything from
		// 0xC000 starts as zero.
		System.arraycopy(rom[0], 0, memory, 0, 0xC000);
		// The request byte is 0x80 with the list index plus 1 below 48, or plus 4 from 48 on:
		// index 3 gives 0x84, index 48 gives 0xB4.
		memory[0xC110] = 0x80 | (index < 48 ? index + 1 : index + 4);
		List<List<Integer>> writes = new ArrayList<>();
		Z80 cpu = new Z80(memory);
		cpu.addOutputListener((port, value, cycles) -> {
			// A write to 0xFFFF copies the 16 KiB bank numbered by its low seven bits into 0x8000
			// to 0xBFFF.
			if (port == 0xFFFF)
				System.arraycopy(rom[0], (value & 0x7F) * 0x4000, memory, 0x8000, 0x4000);
			else if (port >> 6 == 1 && value >= 0) {
				// Ports 0x40 to 0x7F reach the chip model; each non-negative value is also added
				// to the current frame's list.
				psg.processInput(port, value, cycles);
				writes.get(writes.size() - 1).add(value);
			}
		});
		for (int frame = 0; frame < frames; frame++) {
			// The frame's list is added before the routine runs, so the listener always has a list
			// to write into.
			writes.add(new ArrayList<>());
			cpu.execute(KiddEd.ADDRESS_UPDATE_SOUND);
		}
		return writes;
	}

	@Test
	void theGamesRoutineDrivesTheSoundChip() {
		SN76489 psg = new SN76489(3579545);
		psg.reset();
		play(5, 1, psg);
		assertEquals(0, psg.getVolume(0));
		assertTrue(psg.getFrequency(0) > 0);
		play(5, 60, psg);
		assertEquals(0x0F, psg.getVolume(0));
	}

	@Test
	void psgAndVgmFilesArePlayedByThePSGlibEngineAndExported() throws IOException {
		assertTrue(sound.isNativeEngine());
		sound.replaceNativeEngineByPSGlib();
		assertFalse(sound.isNativeEngine());
		assertEquals(48, sound.getSoundCount());

		// Traced through the assertions: 0x38 closes a frame, so frame 0 holds the first three
		// writes; 0x39 closes frame 1 after 0x9F and leaves frame 2 empty; 0xBF falls in frame 3.
		int[] stream = {0x8E, 0x45, 0x90, 0x38, 0x9F, 0x39, 0xBF, 0x38, 0x00};
		assertTrue(sound.replaceSound(3, file("a.psg", stream)));
		List<List<Integer>> writes = play(3, 6, new SN76489(3579545));
		assertEquals(List.of(0x8E, 0x45, 0x90), writes.get(0));
		assertEquals(List.of(0x9F), writes.get(1));
		assertEquals(List.of(), writes.get(2));
		assertEquals(List.of(0xBF), writes.get(3));

		// a VGM: a write and a frame, a write and a frame, the end
		int[] vgm = new int[0x40 + 8];
		vgm[0] = 'V';
		vgm[1] = 'g';
		vgm[2] = 'm';
		vgm[3] = ' ';
		// VGM header: version at 0x08, and at 0x34 the data offset counted from 0x34, so 0x0C puts
		// the commands at 0x40.
		vgm[0x08] = 0x50;
		vgm[0x09] = 0x01;
		vgm[0x34] = 0x0C;
		// 0x50 writes the next byte to the chip, 0x62 waits one frame and 0x66 ends the stream.
		System.arraycopy(new int[] {0x50, 0x8F, 0x50, 0x12, 0x62, 0x50, 0x9F, 0x66}, 0, vgm, 0x40, 8);
		assertTrue(sound.replaceSound(10, file("b.vgm", vgm)));
		writes = play(10, 2, new SN76489(3579545));
		assertEquals(List.of(0x8F, 0x52), writes.get(0));
		// the end silences the four channels
		assertEquals(List.of(0x9F, 0x9F, 0xBF, 0xDF, 0xFF), writes.get(1));

		// Exporting gives back the imported file byte for byte, and importing and exporting that
		// again gives the same bytes.
		File exported = new File(dir, "exported.psg");
		sound.exportSound(3, exported);
		assertArrayEquals(Files.readAllBytes(new File(dir, "a.psg").toPath()), Files.readAllBytes(exported.toPath()));
		assertTrue(sound.replaceSound(4, exported));
		File again = new File(dir, "again.psg");
		sound.exportSound(4, again);
		assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(again.toPath()));
	}

	@Test
	void removeRestoreAddAndSwitchBackToTheOriginalEngine() throws IOException {
		sound.replaceNativeEngineByPSGlib();
		assertTrue(sound.replaceSound(7, file("a.psg", 0x9F, 0x38, 0)));
		sound.removeSound(5);
		assertTrue(sound.canRestoreSound(5));
		// A removed sound only silences the four channels in its first frame.
		assertEquals(List.of(0x9F, 0xBF, 0xDF, 0xFF), play(5, 1, new SN76489(3579545)).get(0));
		sound.restoreSound(5);
		assertFalse(sound.canRestoreSound(5));
		// The restored sound writes three bytes in its first frame again.
		assertEquals(3, play(5, 1, new SN76489(3579545)).get(0).size());

		assertTrue(sound.canAddSound());
		sound.addSound();
		assertEquals(49, sound.getSoundCount());
		KiddEd.getROM()[0][0x0DC5] = 0xB4; // level 0 plays the added sound
		sound.removeSound(48 + 3);
		assertEquals(48, sound.getSoundCount());
		// Removing the added sound changes level 0's music byte away from 0xB4.
		assertEquals(0x82, KiddEd.getROM()[0][0x0DC5]);

		// Level 0's byte is put back first, so the switch back to the native engine must leave the
		// whole image as it was built.
		KiddEd.getROM()[0][0x0DC5] = original[0x0DC5];
		sound.replacePSGlibByNativeEngine();
		assertTrue(sound.isNativeEngine());
		assertArrayEquals(original, KiddEd.getROM()[0]);
	}

	@Test
	void unreadableOrEmptyFilesAreRefusedAndTheRomStaysUnchanged() throws IOException {
		// A missing engine file throws before anything is written.
		Sound.engineFile = new File(dir, "missing.bin");
		assertThrows(IOException.class, sound::replaceNativeEngineByPSGlib);
		assertArrayEquals(original, KiddEd.getROM()[0]);

		Sound.engineFile = file("engine.bin", PSGlibEngine.build(1));
		sound.replaceNativeEngineByPSGlib();
		int[] installed = KiddEd.getROM()[0].clone();
		// An empty stream and a stream holding 0x05 are refused with false, a missing file throws,
		// and none of them writes a byte.
		assertFalse(sound.replaceSound(3, file("empty.psg")));
		assertFalse(sound.replaceSound(3, file("bad.psg", 0x9F, 0x05, 0x38, 0)));
		assertThrows(IOException.class, () -> sound.replaceSound(3, new File(dir, "missing.psg")));
		assertArrayEquals(installed, KiddEd.getROM()[0]);

		assertFalse(sound.canUpgradePSGlibEngine());
		// An engine built with 2 instead of 1 makes an upgrade possible until it is installed.
		Sound.engineFile = file("engine.bin", PSGlibEngine.build(2));
		assertTrue(sound.canUpgradePSGlibEngine());
		sound.upgradePSGlibEngine();
		assertFalse(sound.canUpgradePSGlibEngine());
	}
}
