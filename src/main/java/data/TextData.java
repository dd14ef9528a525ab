/*
 * Reads and edits game message text by emulating the game's text drawing on a Z80 with a TMS9918A
 * VDP and noting, for each name table cell written, the ROM address of the character byte behind
 * it. getVRAM renders one message and sets the shared state that getText, isCharacter,
 * setCharacter and setText then use, so a message must be rendered before its text is read or
 * changed. getTextHandles lists the messages by rendering IDs from 1 upward until one fails, then
 * adds three special screens. Edits write single bytes of rom and notify listeners before and
 * after.
 */
package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;
import mastersystem.Z80;

public class TextData implements Changable {

	/**
	 * Message IDs past the regular ones, each rendered by its own code path in getVRAM.
	 */
	private static final int MESSAGE_ID_JANKEN_MATCH_ALEX_NAME = 0x100;
	private static final int MESSAGE_ID_GAME_OVER = 0x101;
	private static final int MESSAGE_ID_ENDING_SEQUENCE = 0x102;
	
	private final int[][] rom;
	private final int address;
	/**
	 * characterSources holds, per name table cell, the ROM address of the byte drawn there, with 0
	 * where none was recorded.
	 */
	private int[] vram, characterSources;
	/**
	 * Set by each regular render: valid when the message pointer was in range, duplicate when its
	 * pointer at 0xc038 equals the one from the previous render.
	 */
	private boolean wasValid, wasDuplicate;
	/**
	 * textScroll counts scroll steps of the ending sequence, each 72 emulated frames;
	 * verticalScroll is the VDP scroll read after rendering.
	 */
	private int previousPointer, textScroll, verticalScroll;
	/**
	 * skipEvenLines makes isCharacter ignore rows 0, 2, 4 and so on; it is cleared for the game
	 * over and name screens.
	 */
	private boolean canScrollDown, skipEvenLines;
	private Vector<TextHandle> textHandles;
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();

	public TextData(final int[][] rom, final int address) {
		this.rom = rom;
		this.address = address;
	}
	
	/**
	 * A null selection falls back to the first listed message, which builds the list if needed.
	 */
	public int[] getVRAM(TextHandle selectedMessage) {
		if (selectedMessage == null)
			selectedMessage = (TextHandle) getTextHandles().firstElement();
		return getVRAM(selectedMessage.messageID);
	}

	private int[] getVRAM(final int messageID) {
		// Only the first 0xc000 bytes of bank 0 are copied, so RAM starts zeroed on every render.
		final int[] memory = new int[0x10000];
		System.arraycopy(rom[0], 0, memory, 0, 0xc000);
		// Message to display
		memory[0xc011] = messageID;
		memory[0x7e3f] = 0xc9;
		final Z80 cpu = new Z80(memory);
		final TMS9918A vdp = new TMS9918A(262);
		final int[] vram = vdp.getVRAM();
		wasValid = false;
		// Bank switching and VDP port access
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(final int port, final int value, final int cycle) {
				// A write to 0xffff maps a ROM bank; ports 0x80 to 0xbf go to the VDP, with bit 0
				// choosing its port and a negative value meaning a read whose result is fed back
				// to the CPU.
				if (port == 0xffff)
					loadBank(rom[0], memory, value);
				else if (port >> 6 == 2) {
					if (value < 0)
						cpu.setInput(vdp.readByte(port & 1, cycle));
					else
						vdp.processInput(port & 1, value, cycle);
				}
			}
		});
		// Records the ROM address each name table entry was copied from
		final OutputListener characterListener = new OutputListener() {
			public void outputAvailable(final int port, final int value, final int cycle) {
				// Even addresses from 0x3800 are name table entries, two bytes each: 0x3842 gives
				// index 33, row 1 column 1.
				if (port == 3 && (value & 0x3fff) >= 0x3800 && (value & 1) == 0) {
					int index = ((value & 0x3fff) - 0x3800)/2;
					if (index < characterSources.length) {
						// An HL in the banked window maps to bank*0x4000 + offset, so bank 5 with
						// HL 0x9234 gives 0x15234; RAM addresses are not recorded.
						if (cpu.getHL() >= 0x8000 && cpu.getHL() < 0xc000)
							characterSources[index] = (memory[0xffff] & 0x3f)*0x4000 + (cpu.getHL() & 0x3fff);
						else if (cpu.getHL() < 0x8000)
							characterSources[index] = cpu.getHL();
					}
				}
			}
		};
		// These defaults hold for every path except where a branch overrides them.
		verticalScroll = 0;
		canScrollDown = false;
		skipEvenLines = true;
		if (messageID == MESSAGE_ID_ENDING_SEQUENCE) {
			memory[0xd800] = 1;
			memory[0x09d9] = 0xc9;
			memory[0x2694] = 0xc9;
			cpu.execute(0x1788);
			// 896 cells are 28 rows of 32, the full name table height.
			characterSources = new int[896];
			canScrollDown = true;
			// The listener is attached only at step textScroll*72, so only cells written after the
			// chosen scroll are recorded.
			for (int cycle = 0; cycle < 936 + textScroll*72; cycle++) {
				if (cycle == textScroll*72)
					vdp.addOutputListener(characterListener);
				cpu.execute(0x16a6);
				if (memory[0xc095] == 0) {
					// When the text ends early, textScroll is pulled back: stopping at step 1000
					// gives (1000 - 936)/72 = 0.
					textScroll = (cycle - 936)/72;
					canScrollDown = false;
					break;
				}
			}
			verticalScroll = vdp.getVerticalScroll();
			// Rows are rotated by verticalScroll/8 modulo 28 so index 0 is the top visible row; a
			// scroll of 16 moves source row 2 to row 0.
			final int[] reordered = new int[characterSources.length];
			for (int index = 0; index < reordered.length; index++)
				reordered[index] = characterSources[(index/32 + verticalScroll/8)%28*32 + index%32];
			characterSources = reordered;
			this.vram = vram;
			return vram;
		}
		vdp.addOutputListener(characterListener);
		if (messageID == MESSAGE_ID_GAME_OVER) {
			memory[0x02f6] = 0xc9;
			memory[0x0311] = 0xc9;
			memory[0x6dce] = memory[0x6dcf] = memory[0x6dd0] = 0x00;
			memory[0x6e1d] = memory[0x6e1e] = memory[0x6e1f] = 0x00;
			memory[0x6e25] = 0xc3;
			memory[0x6e34] = memory[0x6e35] = memory[0x6e36] = 0x00;
			memory[0x6e3e] = 0xc3;
			memory[0xc030] = 0x99;
			// 768 cells are 24 rows of 32.
			characterSources = new int[768];
			cpu.execute(0x6dc9);
			skipEvenLines = false;
			this.vram = vram;
			return vram;
		}
		if (messageID == MESSAGE_ID_JANKEN_MATCH_ALEX_NAME) {
			characterSources = new int[768];
			cpu.setBC(0x0800);
			cpu.setDE(0x7908);
			cpu.setHL(0x76a3);
			cpu.execute(0x0030);
			skipEvenLines = false;
			this.vram = vram;
			return vram;
		}
		cpu.execute(address);
		// The message pointer is a little-endian word from the table at 0x7f50, two bytes per ID.
		int pointer = (memory[0x7f50 + messageID*2 + 1] << 8) | memory[0x7f50 + messageID*2];
		if (pointer >= 0xb109 && pointer < 0xc000) {
			wasDuplicate = ((memory[0xc039] << 8) | memory[0xc038]) == previousPointer;
			previousPointer = (memory[0xc039] << 8) | memory[0xc038];
			characterSources = new int[768];
			// Drawing steps repeat until the top three bits of 0xc07e are clear.
			while ((memory[0xc07e] & 0xe0) != 0) {
				cpu.execute(0x7f29);
				cpu.execute(0x7dd4);
			}
			wasValid = true;
			this.vram = vram;
			return vram;
		}
		// An invalid ID leaves characterSources and vram from the previous render and wasValid
		// false.
		return this.vram;
	}
	
	public String getText() {
		return getText(characterSources.length);
	}
	
	/**
	 * Cells that pass isCharacter are joined; a gap after text has started adds a newline before
	 * the next character. Bytes map as value - 0xb0 + 32, so 0xc1 becomes '1'. Once maxLength is
	 * reached "..." is appended, so the result can be longer than maxLength.
	 */
	private String getText(final int maxLength) {
		String text = "";
		boolean contiguous = true;
		for (int index = 0; index < characterSources.length; index++) {
			if (isCharacter(index)) {
				if (!contiguous)
					text += '\n';
				text += (char) (rom[0][characterSources[index]] - 0xb0 + 32);
				contiguous = true;
			} else if (!text.isEmpty() && !text.endsWith("\n")) {
				contiguous = false;
			}
			if (text.length() >= maxLength) {
				text += "...";
				break;
			}
		}
		return text;
	}
	
	public TextHandle getTextHandle(final int messageID) {
		if (textHandles == null) 
			getTextHandles();
		for (final TextHandle textHandle : textHandles)
			if (textHandle.getMessageID() == messageID)
				return textHandle;
		return null;
	}
	
	public Vector<TextHandle> getTextHandles() {
		if (textHandles != null)
			return new Vector<TextHandle>(textHandles);
		textHandles = new Vector<TextHandle>();
		getVRAM(1);
		// Each handle is built right after its own message is rendered, since the TextHandle
		// constructor names itself from the current characterSources; that is why ID messageID - 1
		// is added before the next render.
		for (int messageID = 2; wasValid; messageID++) {
			if (!wasDuplicate)
				textHandles.add(new TextHandle(messageID - 1));
			getVRAM(messageID);
		}
		getVRAM(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME);
		textHandles.add(new TextHandle(MESSAGE_ID_JANKEN_MATCH_ALEX_NAME));
		getVRAM(MESSAGE_ID_GAME_OVER);
		textHandles.add(new TextHandle(MESSAGE_ID_GAME_OVER));
		getVRAM(MESSAGE_ID_ENDING_SEQUENCE);
		textHandles.add(new TextHandle(MESSAGE_ID_ENDING_SEQUENCE));
		return new Vector<TextHandle>(textHandles);
	}
	
	public boolean scrollUp() {
		if (textScroll > 0) {
			textScroll--;
			return true;
		}
		return false;
	}
	
	public boolean scrollDown() {
		if (canScrollDown) {
			textScroll++;
			return true;
		}
		return false;
	}
	
	public int getVerticalScroll() {
		return verticalScroll;
	}
	
	public boolean hasBlackBackground(final TextHandle textHandle) {
		// Covers the game over screen and the ending sequence.
		if (textHandle.getMessageID() >= MESSAGE_ID_GAME_OVER)
			return true;
		return false;
	}
	
	/**
	 * A cell whose source matches a horizontal or vertical neighbour is taken as repeated fill,
	 * not text; on 768-cell screens a space next to an unrecorded cell is also skipped. Bit 5 of
	 * the index is the row's low bit, so (index & 32) == 0 selects even rows.
	 */
	public boolean isCharacter(final int index) {
		if (index + 1 < characterSources.length && characterSources[index] == characterSources[index + 1])
			return false;
		if (index - 1 >= 0 && characterSources[index] == characterSources[index - 1])
			return false;
		if (index + 32 < characterSources.length && characterSources[index] == characterSources[index + 32])
			return false;
		if (index - 32 >= 0 && characterSources[index] == characterSources[index - 32])
			return false;
		if (characterSources.length == 768) {
			if (index - 1 >= 0 && characterSources[index - 1] == 0 && (rom[0][characterSources[index]] - 0xb0 + 32) == 32)
				return false;
			if (index + 1 < characterSources.length && characterSources[index + 1] == 0 && (rom[0][characterSources[index]] - 0xb0 + 32) == 32)
				return false;
		}
		if (skipEvenLines && (index & 32) == 0)
			return false;
		if (characterSources[index] > 0) 
			return true;
		return false;
	}
	
	public boolean setCharacter(final int index, char character) {
		if (isCharacter(index)) {
			character = Character.toUpperCase(character);
			// Only ' ' to '_' can be encoded, as bytes 0xb0 to 0xef.
			if (character >= ' ' && character <= '_') {
				fireChangeOccurring(new Change(this, rom[0], characterSources[index], 1, index));
				rom[0][characterSources[index]] = Character.toUpperCase(character) - 32 + 0xb0;
				fireChangeOccurred(index);
				return true;
			}
		}
		return false;
	}
	
	public void setText(final String text, final int start) {
		String cleaned = "";
		for (char character : text.toCharArray()) {
			character = Character.toUpperCase(character);
			if (character >= ' ' && character <= '_')
				cleaned += (char) (character - 32 + 0xb0);
		}
		// The write is capped by how much text getText finds up to start plus the new length.
		final int newLength = Math.min(cleaned.length(), getText(cleaned.length() + start).length()); 
		int offset = start;
		// A negative start is replaced by the first character cell.
		for (int index = 0; index < characterSources.length && offset < 0; index++) {
			if (isCharacter(index))
				offset = index;
		}
		int[] addresses = new int[newLength];
		int filled = 0;
		// Addresses are taken from successive character cells from offset, skipping non-text
		// cells.
		for (int address = offset; filled < addresses.length && address < characterSources.length;) {
			while (address < characterSources.length && !isCharacter(address))
				address++;
			if (address < characterSources.length)
				addresses[filled++] = characterSources[address++];
		}
		// Only the cells found are written, should they run out before the text
		addresses = Arrays.copyOf(addresses, filled);
		fireChangeOccurring(new Change(this, rom[0], addresses, offset));
		for (int index = 0; index < addresses.length; index++)
			rom[0][addresses[index]] = cleaned.charAt(index);
		fireChangeOccurred(offset);
	}
	
	/**
	 * Only the low six bits pick the 16 KB page copied into 0x8000, but the full value is kept at
	 * 0xffff for the character listener.
	 */
	private void loadBank(final int[] rom, final int[] memory, final int bank) {
		memory[0xffff] = bank;
		System.arraycopy(rom, (bank & 0x3f)*0x4000, memory, 0x8000, 0x4000);
	}
	
	public final class TextHandle {
		
		private final int messageID;
		private String name;
		
		private TextHandle(final int messageID) {
			this.messageID = messageID;
			updateName();
		}
		
		public int getMessageID() {
			return messageID;
		}
		
		public void updateName() {
			// Names are only refreshed at scroll 0, from at most about 30 characters with lines
			// joined by spaces.
			if (textScroll == 0) {
				final String[] lines = TextData.this.getText(30).split("\n");
				name = lines[0].trim();
				for (int index = 1; index < lines.length; index++)
					name += " " + lines[index].trim();
			}
		}
		
		public String toString() {
			return name;
		}
	}
	
	public final String getChangeName() {
		return TextProvider.get("ChangeText");
	}

	public final void fireChangeOccurring(final Change change) {
		for (final ChangeListener listener : listeners)
			listener.changeOccurring(change);
	}

	public final void fireChangeOccurred(final int dependentPage) {
		for (final ChangeListener listener : listeners)
			listener.changeOccurred(dependentPage);
	}

	public final void addChangeListener(final ChangeListener listener) {
		// Listeners are added at the front without duplicates, so the newest is notified first.
		if (!listeners.contains(listener))
			listeners.addFirst(listener);
	}

	public final void removeChangeListener(final ChangeListener listener) {
		listeners.remove(listener);
	}
}
