package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.KiddEd;
import editors.TextProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import mastersystem.Z80;

/**
 * The game's sounds, played by the routine at addressUpdateSound each frame on the request at RAM
 * 0xC110. The original engine knows 48 sounds. The PSGlib engine, loaded from a file, is hooked in
 * front of that routine: its block holds a table of PSG streams by sound ID, where an empty entry
 * leaves the sound to the original engine. Everything is read from the ROM at each call.
 *
 * A sound's list index i (0..47 built in, 48 on added) has the ID 0x81 + i, or 0x84 + i from 48
 * on; its sound number is ID - 0x81.
 */
public class Sound implements Changable {
	/** The PSGlib engine: a base address, then the block that is written there */
	static File engineFile = new File("psglib", "engine.bin");

	/**
	 * The table has 127 entries, and added sounds skip entries 48 to 50. So the last added index,
	 * 123, uses entry 126, which allows at most 124 sounds.
	 */
	private static final int BUILT_IN = 48;
	private static final int MAX_SOUNDS = 124;
	// The engine block: signature, version, added sounds, its length, the hooked bytes with a
	// jump back behind them, the table of 127 entries (bank | 0x80, stream address; bank 0 leaves
	// the sound to the original engine), an empty stream, then the code
	private static final int[] SIGNATURE = {'P', 'S', 'G', 'L', 'I', 'B'};
	private static final int BLOCK_VERSION = 6;
	private static final int BLOCK_COUNT = 7;
	private static final int BLOCK_LENGTH = 8;
	private static final int BLOCK_HOOKED = 10;
	private static final int BLOCK_TABLE = 16;
	/**
	 * 16 + 127 * 3 = 397, so the empty stream is the block's byte 397 and the code starts at 398.
	 */
	public static final int BLOCK_EMPTY = BLOCK_TABLE + 127 * 3;
	public static final int BLOCK_CODE = BLOCK_EMPTY + 1;

	private final int[][] rom;
	private final int addressUpdateSound;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public Sound(int[][] rom, int addressUpdateSound) {
		this.rom = rom;
		this.addressUpdateSound = addressUpdateSound;
	}

	/**
	 * The engine block, found through the jump that hooks the update routine, or -1
	 */
	private int getBlock() {
		if (rom[0][addressUpdateSound] != 0xC3)
			return -1;
		// The hook jumps to the engine's code, which lies BLOCK_CODE bytes after the block's
		// start. A jump to a low address gives a negative block, which counts as no engine.
		int block = (rom[0][addressUpdateSound + 1] | rom[0][addressUpdateSound + 2] << 8) - BLOCK_CODE;
		for (int i = 0; i < SIGNATURE.length; i++)
			if (block + i < 0 || rom[0][block + i] != SIGNATURE[i])
				return -1;
		return block;
	}

	public boolean isNativeEngine() {
		return getBlock() < 0;
	}

	public int getSoundCount() {
		return isNativeEngine() ? BUILT_IN : BUILT_IN + rom[0][getBlock() + BLOCK_COUNT];
	}

	/** The table entry of a list index */
	private int getEntry(int index) {
		// Entries 48 to 50 belong to IDs 0xB1 to 0xB3, which no list index has. Index 48 (ID 0xB4)
		// uses entry 51.
		return getBlock() + BLOCK_TABLE + 3 * (index < BUILT_IN ? index : index + 3);
	}

	/** The flat ROM address of the entry's stream, or -1 for none or the empty stream */
	private int getStream(int entry) {
		// The bank byte is 0x80 | bank for a stream the engine plays. A byte of 0 leaves the sound
		// to the original engine, whatever the address bytes hold.
		int bank = rom[0][entry] & 0x7F, address = rom[0][entry + 1] | rom[0][entry + 2] << 8;
		if (rom[0][entry] == 0 || address == getBlock() + BLOCK_EMPTY)
			return -1;
		return KiddEd.RESOLVE_ADDRESS(address, bank);
	}

	/** The bytes of a stream, up to and with its end (0) */
	private int streamLength(int address) {
		// The count includes the closing 0, so copying this many bytes keeps the stream ended.
		int length = 0;
		while (rom[0][address + length++] != 0);
		return length;
	}

	/**
	 * Reads the engine file: its base address, then the block
	 */
	private static int[] readEngine() throws IOException {
		byte[] bytes = Files.readAllBytes(engineFile.toPath());
		int[] engine = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			engine[i] = bytes[i] & 0xFF;
		// The file's first two bytes are the base address, little-endian, so the signature starts
		// at byte 2. A file too short to reach the code's start is refused.
		for (int i = 0; i < SIGNATURE.length; i++)
			if (engine.length < 2 + BLOCK_CODE || engine[2 + i] != SIGNATURE[i])
				throw new IOException(engineFile.getPath());
		return engine;
	}

	public boolean canUpgradePSGlibEngine() {
		if (isNativeEngine())
			return false;
		try {
			return rom[0][getBlock() + BLOCK_VERSION] < readEngine()[2 + BLOCK_VERSION];
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the engine in front of the update routine; every sound still plays the original.
	 */
	public void replaceNativeEngineByPSGlib() throws IOException {
		int[] engine = readEngine();
		int block = engine[0] | engine[1] << 8, length = engine.length - 2;
		// Only free bytes (0xFF) may be overwritten by the block.
		for (int i = 0; i < length; i++)
			if (rom[0][block + i] != 0xFF)
				throw new IOException(TextProvider.get("MessageErrorNotEnoughSpace"));
		int[] locations = new int[length + 3];
		for (int i = 0; i < length; i++)
			locations[i] = block + i;
		for (int i = 0; i < 3; i++)
			locations[length + i] = addressUpdateSound + i;
		// Every byte written below, the block and the three hooked bytes, is listed before the
		// first write.
		fireChangeOccurring(new Change(this, rom[0], locations, -1));
		System.arraycopy(engine, 2, rom[0], block, length);
		// The three bytes at the update routine go into the block before the jump overwrites them.
		// The block runs them and then jumps back to the routine's fourth byte.
		System.arraycopy(rom[0], addressUpdateSound, rom[0], block + BLOCK_HOOKED, 3);
		rom[0][block + BLOCK_HOOKED + 3] = 0xC3;
		rom[0][block + BLOCK_HOOKED + 4] = (addressUpdateSound + 3) & 0xFF;
		rom[0][block + BLOCK_HOOKED + 5] = (addressUpdateSound + 3) >> 8;
		Arrays.fill(rom[0], block + BLOCK_COUNT, block + BLOCK_COUNT + 1, 0);
		// With every entry 0, every sound still plays through the original engine.
		Arrays.fill(rom[0], block + BLOCK_TABLE, block + BLOCK_EMPTY, 0);
		// The empty stream is a lone end byte.
		rom[0][block + BLOCK_EMPTY] = 0;
		rom[0][addressUpdateSound] = 0xC3;
		rom[0][addressUpdateSound + 1] = (block + BLOCK_CODE) & 0xFF;
		rom[0][addressUpdateSound + 2] = (block + BLOCK_CODE) >> 8;
		fireChangeOccurred(-1);
	}

	/**
	 * Puts the update routine back and frees the engine and every stream; levels whose music
	 * was an added sound get sound 0x82.
	 */
	public void replacePSGlibByNativeEngine() {
		if (isNativeEngine())
			return;
		// The length is read from the installed block, not from the engine file, so exactly what
		// was installed is freed.
		int block = getBlock(), length = rom[0][block + BLOCK_LENGTH] | rom[0][block + BLOCK_LENGTH + 1] << 8;
		LinkedList<Integer> locations = new LinkedList<>();
		for (int i = 0; i < length; i++)
			locations.add(block + i);
		for (int i = 0; i < 3; i++)
			locations.add(addressUpdateSound + i);
		for (int i = 0; i < getSoundCount(); i++)
			addStream(locations, getEntry(i));
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++)
			locations.add(0x0DC5 + level);
		fireChangeOccurring(new Change(this, rom[0], locations.stream().mapToInt(Integer::intValue).toArray(), -1));
		// Streams are freed while the hook still points at the block. getEntry and getStream find
		// the table through it, and once the hook is put back getBlock returns -1.
		for (int i = 0; i < getSoundCount(); i++)
			freeStream(getEntry(i));
		System.arraycopy(rom[0], block + BLOCK_HOOKED, rom[0], addressUpdateSound, 3);
		Arrays.fill(rom[0], block, block + length, 0xFF);
		// Levels that played an added sound would otherwise request an ID the original engine
		// doesn't know.
		keepLevelMusic(BUILT_IN);
		fireChangeOccurred(-1);
	}

	/**
	 * Writes the engine's new code over the installed one; the table and the sounds stay.
	 */
	public void upgradePSGlibEngine() throws IOException {
		int[] engine = readEngine();
		int block = getBlock(), length = engine.length - 2 - BLOCK_CODE;
		int[] locations = new int[3 + length];
		for (int i = 0; i < 3; i++)
			locations[i] = block + BLOCK_VERSION + i;
		for (int i = 0; i < length; i++)
			locations[3 + i] = block + BLOCK_CODE + i;
		fireChangeOccurring(new Change(this, rom[0], locations, -1));
		// Only the version, the length and the code are written; the count and the table keep
		// their values.
		System.arraycopy(engine, 2 + BLOCK_VERSION, rom[0], block + BLOCK_VERSION, 1);
		System.arraycopy(engine, 2 + BLOCK_LENGTH, rom[0], block + BLOCK_LENGTH, 2);
		System.arraycopy(engine, 2 + BLOCK_CODE, rom[0], block + BLOCK_CODE, length);
		fireChangeOccurred(-1);
	}

	public boolean canAddSound() {
		return !isNativeEngine() && getSoundCount() < MAX_SOUNDS;
	}

	/**
	 * Appends a silent sound
	 */
	public void addSound() {
		if (!canAddSound())
			return;
		int block = getBlock(), entry = getEntry(getSoundCount());
		fireChangeOccurring(new Change(this, rom[0], new int[] {block + BLOCK_COUNT, entry, entry + 1, entry + 2}, -1));
		// Bank byte 0x80 with the empty stream means the engine plays it, so the sound is silent.
		setEntry(entry, 0x80, block + BLOCK_EMPTY);
		rom[0][block + BLOCK_COUNT]++;
		fireChangeOccurred(-1);
	}

	public boolean canRestoreSound(int index) {
		return !isNativeEngine() && index < BUILT_IN && rom[0][getEntry(index)] != 0;
	}

	public void restoreSound(int index) {
		if (!canRestoreSound(index))
			return;
		int entry = getEntry(index);
		LinkedList<Integer> locations = new LinkedList<>();
		addStream(locations, entry);
		fireChangeOccurring(new Change(this, rom[0], locations.stream().mapToInt(Integer::intValue).toArray(), index));
		freeStream(entry);
		setEntry(entry, 0, 0);
		fireChangeOccurred(index);
	}

	/**
	 * Silences a sound, by its sound number; the last added sound is removed.
	 */
	public void removeSound(int soundNumber) {
		// Sound numbers 48 to 50 have no list index; number 51 is index 48.
		int index = soundNumber < BUILT_IN ? soundNumber : soundNumber - 3;
		if (isNativeEngine() || (soundNumber >= BUILT_IN && soundNumber < BUILT_IN + 3) || index >= getSoundCount())
			return;
		int block = getBlock(), entry = getEntry(index);
		LinkedList<Integer> locations = new LinkedList<>();
		addStream(locations, entry);
		locations.add(block + BLOCK_COUNT);
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++)
			locations.add(0x0DC5 + level);
		fireChangeOccurring(new Change(this, rom[0], locations.stream().mapToInt(Integer::intValue).toArray(), index));
		freeStream(entry);
		// Only the last added sound can shrink the count. Any other sound is silenced in place so
		// the sounds after it keep their IDs. Built-in sounds are silenced too, not restored.
		if (index == getSoundCount() - 1 && index >= BUILT_IN) {
			setEntry(entry, 0, 0);
			rom[0][block + BLOCK_COUNT]--;
			// After the decrement, levels that used the removed ID hold (ID & 0x7F) >= 0x04 +
			// count and fall back to 0x82.
			keepLevelMusic(getSoundCount());
		} else
			setEntry(entry, 0x80, block + BLOCK_EMPTY);
		fireChangeOccurred(index);
	}

	/**
	 * Plays a PSG (.psg) or VGM (.vgm) file for a sound; false when the file is no sound.
	 */
	public boolean replaceSound(int index, File file) throws IOException {
		if (isNativeEngine())
			throw new IOException(TextProvider.get("MessageErrorSoundOriginalEngine"));
		byte[] bytes = Files.readAllBytes(file.toPath());
		// A VGM file begins with "Vgm "; anything else is tried as a PSG stream.
		int[] stream = bytes.length >= 4 && bytes[0] == 'V' && bytes[1] == 'g' && bytes[2] == 'm' && bytes[3] == ' ' ? convertVGM(bytes) : readPSG(bytes);
		if (stream == null)
			return false;
		int entry = getEntry(index), old = getStream(entry);
		int oldLength = old < 0 ? 0 : streamLength(old);
		// The old stream counts as free while a place is looked for
		int[] oldStream = old < 0 ? new int[0] : Arrays.copyOfRange(rom[0], old, old + oldLength);
		Arrays.fill(rom[0], Math.max(old, 0), Math.max(old, 0) + oldLength, 0xFF);
		int address = KiddEd.findFreeBlock(stream.length, true);
		// rom[0] is read again because the search may have expanded the ROM into a new array,
		// which holds the 0xFF run.
		System.arraycopy(oldStream, 0, rom[0], Math.max(old, 0), oldLength);
		if (address < 0)
			throw new IOException(TextProvider.get("MessageErrorNotEnoughSpace"));
		int[] locations = new int[3 + oldLength + stream.length];
		for (int i = 0; i < 3; i++)
			locations[i] = entry + i;
		for (int i = 0; i < oldLength; i++)
			locations[3 + i] = old + i;
		for (int i = 0; i < stream.length; i++)
			locations[3 + oldLength + i] = address + i;
		fireChangeOccurring(new Change(this, rom[0], locations, index));
		// The new block may lie in the old stream's space, so the old stream is freed before the
		// new one is written.
		if (old >= 0)
			Arrays.fill(rom[0], old, old + oldLength, 0xFF);
		System.arraycopy(stream, 0, rom[0], address, stream.length);
		// This gives the window address and bank of a flat address. For example, 0x2A123 is bank
		// 0x0A, written 0x8A, at 0xA123. The search keeps the stream inside one bank.
		setEntry(entry, 0x80 | address / 0x4000, 0x8000 | (address & 0x3FFF));
		fireChangeOccurred(index);
		return true;
	}

	/**
	 * Writes a sound as a PSG stream: a stored stream as it is, an original sound as the game
	 * plays it, frame by frame for at most 30 seconds.
	 */
	public void exportSound(int index, File file) {
		int[] stream;
		int entry = isNativeEngine() ? -1 : getEntry(index), address = entry < 0 ? -1 : getStream(entry);
		if (address >= 0)
			stream = Arrays.copyOfRange(rom[0], address, address + streamLength(address));
		else
			stream = capture(index);
		try (OutputStream out = new FileOutputStream(file)) {
			for (int value : stream)
				out.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the update routine as the sound editor does, and records the sound chip's writes
	 */
	private int[] capture(int index) {
		final int[] memory = new int[0x10000];
		// Banks 0 to 2 are mapped as at start; paging writes replace slots 1 and 2 later.
		System.arraycopy(rom[0], 0, memory, 0, 3 * 0x4000);
		// The request is the sound's ID: index 3 asks for 0x84, and index 48 asks for 0xB4.
		memory[0xC110] = 0x80 | (index < BUILT_IN ? index + 1 : index + 4);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Z80 cpu = new Z80(memory);
		cpu.addOutputListener((port, value, cycles) -> {
			// Writes to 0xFFFE and 0xFFFF page a bank into slot 1 or slot 2, so the routine reads
			// the bank it asked for.
			if (port == 0xFFFF || port == 0xFFFE)
				System.arraycopy(rom[0], (value & 0x7F) * 0x4000, memory, port == 0xFFFF ? 0x8000 : 0x4000, 0x4000);
			else if (port >> 6 == 1 && value >= 0)
				stream.write((value & 0x80) != 0 ? value : 0x40 | (value & 0x3F));
		});
		// The routine runs 1800 times, 30 seconds at 60 frames per second, and each run is closed
		// by a frame end 0x38.
		for (int frame = 0; frame < 30 * 60; frame++) {
			cpu.execute(addressUpdateSound);
			stream.write(0x38);
		}
		stream.write(0);
		byte[] bytes = stream.toByteArray();
		int[] result = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = bytes[i] & 0xFF;
		return result;
	}

	private void setEntry(int entry, int bank, int address) {
		rom[0][entry] = bank;
		rom[0][entry + 1] = address & 0xFF;
		rom[0][entry + 2] = address >> 8;
	}

	private void addStream(LinkedList<Integer> locations, int entry) {
		int address = getStream(entry);
		for (int i = 0; i < 3; i++)
			locations.add(entry + i);
		for (int i = 0; address >= 0 && i < streamLength(address); i++)
			locations.add(address + i);
	}

	private void freeStream(int entry) {
		int address = getStream(entry);
		if (address >= 0)
			Arrays.fill(rom[0], address, address + streamLength(address), 0xFF);
	}

	/** Levels whose music is an added sound beyond count get sound 0x82 */
	private void keepLevelMusic(int count) {
		for (int level = 0; level < KiddEd.LEVEL_COUNT; level++)
			if ((rom[0][0x0DC5 + level] & 0x7F) >= 0x04 + count)
				rom[0][0x0DC5 + level] = 0x82;
	}

	/**
	 * A PSG stream as it is, if it holds only latch and data bytes, frame ends (0x38-0x3F), a loop
	 * point (1), and ends with 0; else null
	 */
	static int[] readPSG(byte[] bytes) {
		if (bytes.length == 0 || bytes[bytes.length - 1] != 0)
			return null;
		int[] stream = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			stream[i] = bytes[i] & 0xFF;
			// Below 0x38, only the loop point 1 and the final 0 are accepted.
			if (stream[i] < 0x38 && (stream[i] > 1 || (stream[i] == 0 && i < bytes.length - 1)))
				return null;
		}
		return stream;
	}

	/**
	 * Converts a VGM file's sound chip writes into a PSG stream, a frame each 735 samples (1/60 s),
	 * with the loop point where the VGM loops; null if it is no VGM
	 */
	static int[] convertVGM(byte[] vgm) {
		int[] data = new int[vgm.length];
		for (int i = 0; i < vgm.length; i++)
			data[i] = vgm[i] & 0xFF;
		if (data.length < 0x40)
			return null;
		// The loop and data offsets count from their own field, so a loop word of 0x100 means
		// offset 0x11C. Before version 1.50 the data start at 0x40.
		int version = word(data, 0x08), loop = word(data, 0x1C) == 0 ? -1 : 0x1C + word(data, 0x1C);
		int position = version >= 0x150 && word(data, 0x34) != 0 ? 0x34 + word(data, 0x34) : 0x40;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int samples = 0, waits = 0;
		while (position < data.length) {
			// Pending frames are written first so the loop point falls between frames.
			if (position == loop) {
				frames(stream, waits);
				waits = 0;
				stream.write(1);
			}
			int command = data[position];
			if (command == 0x66)
				break;
			int wait = 0;
			switch (command) {
				case 0x50:
					frames(stream, waits);
					waits = 0;
					stream.write((data[position + 1] & 0x80) != 0 ? data[position + 1] : 0x40 | (data[position + 1] & 0x3F));
					position += 2;
					continue;
				case 0x61:
					wait = data[position + 1] | data[position + 2] << 8;
					position += 3;
					break;
				case 0x62:
					// At 44100 samples per second, 735 samples are a 60th and 882 a 50th of a
					// second.
					wait = 735;
					position++;
					break;
				case 0x63:
					wait = 882;
					position++;
					break;
				case 0x67:
					// A data block is 0x67, 0x66, a type byte, a 32-bit size, then the data.
					position += 7 + word(data, position + 3);
					continue;
				default:
					if (command >= 0x70 && command <= 0x7F) {
						wait = (command & 0x0F) + 1;
						position++;
					} else
						position += command >= 0xE0 ? 5 : command >= 0xC0 ? 4 : command >= 0xA0 || command >= 0x40 && command < 0x60 && command != 0x4F ? 3 : command >= 0x30 && command < 0x50 ? 2 : 1;
			}
			// Samples carry over between waits. For example, three 882-sample waits make 2646
			// samples, which is 3 frames with 441 samples left.
			samples += wait;
			waits += samples / 735;
			samples %= 735;
		}
		frames(stream, waits);
		stream.write(0);
		byte[] bytes = stream.toByteArray();
		int[] result = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = bytes[i] & 0xFF;
		// A result of only the end byte means the file had no sound chip write and no wait.
		return result.length > 1 ? result : null;
	}

	/** Frame ends: 0x38 + n waits n frames more */
	private static void frames(ByteArrayOutputStream stream, int count) {
		// For example, 10 frames are written as 0x3F (8) and 0x39 (2).
		for (; count > 0; count -= 8)
			stream.write(0x38 + Math.min(count, 8) - 1);
	}

	/**
	 * The word is 32-bit little-endian.
	 */
	private static int word(int[] data, int offset) {
		return data[offset] | data[offset + 1] << 8 | data[offset + 2] << 16 | data[offset + 3] << 24;
	}

	@Override
	public final String getChangeName() {
		return TextProvider.get("ChangeSound");
	}

	@Override
	public final void fireChangeOccurring(Change change) {
		for (ChangeListener listener : listeners)
			listener.changeOccurring(change);
	}

	@Override
	public final void fireChangeOccurred(int index) {
		for (ChangeListener listener : listeners)
			listener.changeOccurred(index);
	}

	@Override
	public final void addChangeListener(ChangeListener listener) {
		// A listener is added only once, and the newest listener is told first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	@Override
	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
}
