/*
 * Tests the IPS patch class. Each test builds a patch from a changed image against an original
 * file, or writes one by hand, reads it back, and checks that applying it to the original gives
 * the expected bytes. All files are written through Assembler.write into the JUnit temporary
 * folder.
 */
package patching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Assembler;

class IPSTest {
	@TempDir
	File dir;

	/**
	 * Builds test bytes. Neighbouring values differ by 7, or by 8 where i crosses a multiple of
	 * 256, so no two neighbours are ever equal.
	 */
	private static int[] image(int length) {
		int[] rom = new int[length];
		for (int i = 0; i < length; i++)
			rom[i] = (i * 7 + (i >> 8)) & 0xFF;
		return rom;
	}

	private File write(String name, int[] data) throws IOException {
		return Assembler.write(new File(dir, name), data);
	}

	@Test
	void createdPatchReadBackTurnsOriginalIntoChangedImage() throws IOException {
		int[] original = image(0x8000);
		File originalFile = write("original.sms", original);
		int[] changed = new int[0xC000];
		System.arraycopy(original, 0, changed, 0, original.length);
		changed[0x10] ^= 0xFF;
		changed[0x12] ^= 0x55;
		for (int i = 0x2000; i < 0x2040; i++)
			changed[i] = 0xAA; // a run-length record
		for (int i = 0x8000; i < changed.length; i++)
			changed[i] = 0xFF; // the image grows

		File patchFile = new File(dir, "changed.ips");
		new IPS(changed, originalFile).writeToFile(patchFile);
		byte[] patch = Files.readAllBytes(patchFile.toPath());
		int n = patch.length;
		// the truncation size follows the "EOF" marker
		assertEquals("EOF", new String(patch, n - 6, 3));
		// The last three bytes hold the truncation size, high byte first; 0xC000 is the changed
		// image's length.
		assertEquals(0xC000, ((patch[n - 3] & 0xFF) << 16) | ((patch[n - 2] & 0xFF) << 8) | (patch[n - 1] & 0xFF));
		// two runs are stored as run-length records, so the patch stays far below the data it writes
		assertEquals(true, n < 0x100);

		// The 0x8000-byte original must come back both rewritten and grown to 0xC000 bytes.
		assertArrayEquals(changed, new IPS(patchFile).apply(original));
	}

	@Test
	void moreThan64KiBOfChangedBytesAreSplitIntoRecordsThatFit() throws IOException {
		int[] original = new int[0x100];
		File originalFile = write("small.sms", original);
		// 0x10200 differing bytes are more than one record's 16-bit size field can hold.
		int[] changed = image(0x10200); // no two neighbouring bytes are equal
		File patchFile = new File(dir, "long.ips");
		new IPS(changed, originalFile).writeToFile(patchFile);
		assertArrayEquals(changed, new IPS(patchFile).apply(original));
	}

	@Test
	void readsNormalAndRunLengthRecordsAndTheTruncationSize() throws IOException {
		int[] patch = {'P', 'A', 'T', 'C', 'H',
				0x00, 0x00, 0x02, 0x00, 0x02, 0x11, 0x22, // two bytes at 2
				0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x03, 0x99, // three times 0x99 at 5
				'E', 'O', 'F', 0x00, 0x00, 0x0A};
		// Truncating the 12 input bytes to 0x0A drops 11 and 12. The records then overwrite
		// indexes 2-3 and 5-7.
		int[] result = new IPS(write("hand.ips", patch)).apply(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
		assertArrayEquals(new int[] {1, 2, 0x11, 0x22, 5, 0x99, 0x99, 0x99, 9, 10}, result);
	}
}
