package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.LinkedList;

import mastersystem.Z80;

/**
 * Container class that presents a sprite from Planet Zoom. One sprite has multiple consisting (usually 1
 * to 4) parts that are referred to as sprites of the origin sprite. Each of these sprites has its own
 * position the corresponding name table character code stored in the origin sprite.
 */
public class Sprite implements Changable {
	private final int[][] rom;
	private final int address;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	/**
	 * Creates a sprite container.
	 * @param rom			the ROM
	 * @param address		where the sprite is located
	 */
	public Sprite(int[][] rom, int address) {
		this.rom = rom;
		this.address = address;
	}
	
	/**
	 * Returns the all game logic relevant index of this Alex sprite.
	 * @return	index of Alex frame, if this is 0 then this sprite contains no Alex sprite
	 */
	public int getAlexFrame() {
		// Bit 7 of the first byte marks an Alex sprite; the whole byte, flag included, is then
		// returned as the frame, so it is never 0.
		if((rom[0][address] & 128) != 0) {
			return rom[0][address];
		} else {
			return 0;
		}
	}
	
	/**
	 * Returns whether this object contains an Alex frame or not.
	 * @return	<code>true</code> if this sprite contains Alex
	 */
	public boolean isAlexSprite() {
		if(getAlexFrame() != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the number of parts this sprite consists of.
	 * @return	sprite part count
	 */
	public int getSpriteCount() {
		if(isAlexSprite()) {
			// An Alex sprite has one extra header byte, so the part count and the fields after it
			// are shifted by one.
			return rom[0][address + 1];
		} else {
			return rom[0][address];
		}
	}
	
	/**
	 * Returns the index of the sprite's hitbox.
	 * @return		index of the hitbox
	 */
	public int getHitboxIndex() {
		if(isAlexSprite()) {
			return rom[0][address + 2];
		} else {
			return rom[0][address + 1];
		}
	}
	
	/**
	 * Changes the index of the sprite's hitbox.
	 * @param hitboxIndex		index of the hitbox
	 */
	public void setHitboxIndex(int hitboxIndex) {
		if(hitboxIndex == getHitboxIndex()) {
			return;
		}
		
		if(isAlexSprite()) {
			fireChangeOccurring(new Change(this, rom[0], address + 2, 1, -2));
			rom[0][address + 2] = hitboxIndex;
		} else {
			fireChangeOccurring(new Change(this, rom[0], address + 1, 1, -2));
			rom[0][address + 1] = hitboxIndex;
		}
		fireChangeOccurred(-2);
	}
	
	/**
	 * Returns the sprite's hitbox' x position.
	 * @return		hitbox x position
	 */
	public byte getHitboxX() {
		// Each hitbox entry at 37328 is addressed by adding the hitbox index directly (the index
		// is the entry's byte offset), and its four bytes are x, width, y and height, x and y
		// being signed.
		return (byte) rom[0][37328 + getHitboxIndex()];
	}
	
	/**
	 * Returns the sprite's hitbox' width.
	 * @return		hitbox width
	 */
	public int getHitboxWidth() {
		return rom[0][37328 + getHitboxIndex() + 1];
	}
	
	/**
	 * Returns the sprite's hitbox' y position.
	 * @return		hitbox y position
	 */
	public byte getHitboxY() {
		return (byte) rom[0][37328 + getHitboxIndex() + 2];
	}
	
	/**
	 * Returns the sprite's hitbox' height.
	 * @return		hitbox height
	 */
	public int getHitboxHeight() {
		return rom[0][37328 + getHitboxIndex() + 3];
	}
	
	/**
	 * Returns this sprite's part's y position, is negative if the part is invisible.
	 * @param sprite	sprite part index
	 * @return			y position
	 */
	public byte getSpriteY(int sprite) {
		if(isAlexSprite()) {
			// The layout after the header is one y byte per part, then an x and char code pair per
			// part.
			return (byte) rom[0][address + 3 + sprite];
		} else {
			return (byte) rom[0][address + 2 + sprite];
		}
	}
	
	/**
	 * Returns this sprite's part's x position.
	 * @param sprite	sprite part index
	 * @return			x position
	 */
	public byte getSpriteX(int sprite) {
		if(isAlexSprite()) {
			// Pair offset: with 3 parts, part 1's x sits at header + 3 + 2, its char code one byte
			// further.
			return (byte) rom[0][address + 3 + getSpriteCount() + sprite * 2];
		} else {
			return (byte) rom[0][address + 2 + getSpriteCount() + sprite * 2];
		}
	}
	
	/**
	 * Returns this sprite's part's name table character code.
	 * @param sprite	sprite part index
	 * @return			name table character code
	 */
	public int getSpriteCharCode(int sprite) {
		if(isAlexSprite()) {
			return rom[0][address + 3 + getSpriteCount() + sprite * 2 + 1];
		} else {
			return rom[0][address + 2 + getSpriteCount() + sprite * 2 + 1];
		}
	}
	
	/**
	 * Returns this sprite's horizontal scroll position, which is always 128.
	 * @return		horizontal scroll position
	 */
	public int getHpos() {
		return 128;
	}

	/**
	 * Returns this sprite's vertical scroll position, which is always 96.
	 * @return		vertical scroll position
	 */
	public int getVpos() {
		return 96;
	}
	
	/**
	 * Returns this sprite's SAT which consists of 4 consecutive bytes per sprite.
	 * Its values point to pattern table entries, patterns and their pattern table
	 * x positions in form of hpos (which is always 128).
	 * All parts of this sprite end up at the very beginning of the SAT as there
	 * is only this one sprite in VRAM.
	 * @return		SAT: Sprite Attribute Table (= OAM: Object Attribute Memory)
	 */
	public int[] getSAT() {
		// compile SAT
		int[] memory = new int[65536];
		Z80 cpu = new Z80(memory);
		System.arraycopy(rom[0], 0, memory, 0, 49152);
		// 0xC009 and 0xC00A hold the write pointer into the SAT buffer, starting at 0xC700; the
		// routine advances it.
		memory[0xC009] = 0;
		memory[0xC00A] = 0xC7;
		
		// allocate first sprite
		memory[0xC300] = 1;
		
		if(isAlexSprite()) {
			// Alex sprites are passed to the routine without their leading frame byte, so the
			// pointer skips it.
			memory[0xC307] = address + 1 & 255;
			memory[0xC308] = address + 1 >> 8;
		} else {
			memory[0xC307] = address & 255;
			memory[0xC308] = address >> 8;
		}
		
		memory[0xC30C] = getHpos();
		
		memory[0xC30E] = getVpos();
		
		cpu.setIX(0xC300);
		// The result is used once the routine at 0x26D7 has run with IX pointing to the slot set
		// up at 0xC300.
		cpu.execute(0x26D7);
		
		// put sprite closer
		memory[memory[0xC00A] << 8 | memory[0xC009]] = 0xD0;
		
		// return SAT excerpt
		int[] sat = new int[256];
		System.arraycopy(memory, 0xC700, sat, 0, sat.length);
		return sat;
	}
	
	/**
	 * Returns the height of this sprite.
	 * @return		sprite height
	 */
	public int getHeight() {
		// Because y is signed, parts above the origin still count; with parts at y -8 and 0 the
		// height is 16.
		int top = 0x100;
		int bottom = 0;
		// With no parts, top stays 0x100 and the result is -256.
		for(int spritePart = 0; spritePart < getSpriteCount(); spritePart++) {
			byte y = getSpriteY(spritePart);
			if(y < top) {
				top = y;
			}
			if(y + 8 > bottom) {
				bottom = y + 8;
			}
		}
		return bottom - top;
	}
	
	/**
	 * Returns this sprite's length, i.e. count of bytes.
	 * If this length is too high, surrounding data may be lost.
	 * @return		the length
	 */
	public int getLength() {
		if(isAlexSprite()) {
			// Length is the header plus 3 bytes per part: y, x and char code; an Alex sprite with
			// 2 parts takes 9 bytes.
			return 3 + getSpriteCount() * 3;
		} else {
			return 2 + getSpriteCount() * 3;
		}
	}
	
	/**
	 * Rounds x positions to the nearest multiple of 8.
	 * @param currentScreenLeft		screen's left border x position, currently unused
	 */
	public void alignX(int currentScreenLeft) {
		if(isAlexSprite()) {
			// All x bytes are stored together, so a single Change covers every part's x value at
			// once.
			fireChangeOccurring(new Change(this, rom[0], address + 3 + getSpriteCount(), getSpriteCount() * 2, -1));
		} else {
			fireChangeOccurring(new Change(this, rom[0], address + 2 + getSpriteCount(), getSpriteCount() * 2, -1));
		}
		for(int spritePart = 0; spritePart < getSpriteCount(); spritePart++) {
			if(isAlexSprite()) {
				// Adding 4 before masking rounds to the nearest multiple of 8: 13 becomes 16, 11
				// becomes 8.
				rom[0][address + 3 + getSpriteCount() + spritePart * 2] = (getSpriteX(spritePart) + 4) & 0xF8;
			} else {
				rom[0][address + 2 + getSpriteCount() + spritePart * 2] = (getSpriteX(spritePart) + 4) & 0xF8;
			}
		}
		fireChangeOccurred(-1);
	}
	
	/**
	 * Uses similar parameter values as {@link #alignX(int)} and {@link #setSpritePosition(int, int, int)},
	 * this call precedes the latter in order to record one change.
	 * @param sprite	sprite part index
	 */
	public void startMoving(int sprite) {
		if(isAlexSprite()) {
			// The two recorded bytes are the ones setSpritePosition writes, so undo restores
			// exactly the moved part.
			fireChangeOccurring(new Change(this, rom[0], new int[] {address + 3 + sprite, address + 3 + getSpriteCount() + sprite * 2}, sprite));
		} else {
			fireChangeOccurring(new Change(this, rom[0], new int[] {address + 2 + sprite, address + 2 + getSpriteCount() + sprite * 2}, sprite));
		}
	}
	
	/**
	 * Changes this sprite's part's position. Usually {@link #startMoving(int)} should precede.
	 * @param sprite	sprite part index
	 * @param newX		new x position
	 * @param newY		new y position
	 */
	public void setSpritePosition(int sprite, int newX, int newY) {
		if(isAlexSprite()) {
			// Coordinates are cut to one byte, so -1 is stored as 0xFF and read back as -1.
			rom[0][address + 3 + sprite] = newY & 0xFF;
			rom[0][address + 3 + getSpriteCount() + sprite * 2] = newX & 0xFF;
		} else {
			rom[0][address + 2 + sprite] = newY & 0xFF;
			rom[0][address + 2 + getSpriteCount() + sprite * 2] = newX & 0xFF;
		}
		fireChangeOccurred(sprite);
	}
	
	/**
	 * Returns whether the part of this sprite referenced by <code>sprite</code> contains
	 * the point defined by <code>mouseX</code> and <code>mouseY</code>.
	 * @param sprite		sprite index
	 * @param mouseX		absolute x position
	 * @param mouseY		absolute y position
	 * @return				<code>true</code> if the point is contained in this sprite's part
	 */
	public boolean contains(int sprite, int mouseX, int mouseY) {
		// Each part is treated as an 8 by 8 tile at its signed position.
		if(mouseX >= getSpriteX(sprite) && mouseX < getSpriteX(sprite) + 8) {
			if(mouseY >= getSpriteY(sprite) && mouseY < getSpriteY(sprite) + 8) {
				return true;
			}
		}
		return false;
	}

	// implementation of changable
	
	public final String getChangeName() {
		return TextProvider.get("ChangeSprite");
	}

	public final void fireChangeOccurring(Change eventData) {
		for(ChangeListener l : listeners) {
			l.changeOccurring(eventData);
		}
	}

	public final void fireChangeOccurred(int eventData) {
		for(ChangeListener l : listeners) {
			l.changeOccurred(eventData);
		}
	}

	public final void addChangeListener(ChangeListener listener) {
		if(!listeners.contains(listener)) {
			listeners.addFirst(listener);
		}
	}

	public final void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	// methods from object
	
	@Override
	public String toString() {
		return Integer.toHexString(address);
	}
}
