package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN: a small Z80 assembler for the stand-ins of this folder: bytes and words at an address,
 * labels, and absolute and relative references to them.
 */
public class Assembler {
	protected final int[] rom;
	private final Map<String, Integer> labels = new HashMap<>();
	/** Each reference: where, whether relative, and the label's index in names */
	private final List<int[]> fixups = new ArrayList<>();
	private final List<String> names = new ArrayList<>();
	protected int pc;

	protected Assembler(int[] rom) {
		this.rom = rom;
	}

	/**
	 * Writes bytes, one an int, to a file, making its folder if need be
	 */
	public static File write(File file, int[] bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	public Assembler org(int address) {
		pc = address;
		return this;
	}

	public Assembler db(int... bytes) {
		for (int b : bytes)
			rom[pc++] = b & 0xFF;
		return this;
	}

	public Assembler dw(int... words) {
		for (int w : words)
			db(w, w >> 8);
		return this;
	}

	public Assembler label(String name) {
		labels.put(name, pc);
		return this;
	}

	/** An opcode followed by the address of a label */
	public Assembler to(int opcode, String label) {
		db(opcode);
		fixups.add(new int[] {pc, 0, fixups.size()});
		names.add(label);
		return dw(0);
	}

	/** A relative jump (JR, JR cc, DJNZ) to a label */
	public Assembler jr(int opcode, String label) {
		db(opcode);
		fixups.add(new int[] {pc, 1, fixups.size()});
		names.add(label);
		return db(0);
	}

	public void resolve() {
		for (int[] fixup : fixups) {
			int target = labels.get(names.get(fixup[2]));
			if (fixup[1] == 0) {
				rom[fixup[0]] = target & 0xFF;
				rom[fixup[0] + 1] = target >> 8;
			} else if (target - fixup[0] - 1 < -128 || target - fixup[0] - 1 > 127)
				throw new IllegalStateException("Jump out of reach: " + names.get(fixup[2]));
			else
				rom[fixup[0]] = (target - fixup[0] - 1) & 0xFF;
		}
	}
}
