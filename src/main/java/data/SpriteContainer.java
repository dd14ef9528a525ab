package data;

import changes.Changable;
import changes.Change;
import changes.ChangeListener;

import editors.TextProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Container class that represents a multipart sprite from Planet Zoom. One sprite has multiple consisting (usually 1
 * to 4) parts that are referred to as sprites of the origin sprite. Each of these sprites has its own
 * position the corresponding name table character code stored in the origin sprite.
 * If the origin pointer is missing, only one sprite is supposed to be present at a fixed address.
 */
public class SpriteContainer implements Changable {
	private final int[][] rom;
	private final int address;
	private final boolean singleSprite;
	private final HashMap<Integer, Sprite> sprites;
	
	private final LinkedList<ChangeListener> listeners = new LinkedList<ChangeListener>();
	
	/**
	 * Creates a sprite container.
	 * @param rom			the ROM
	 * @param address		where the multipart sprite's origin is located
	 * @param sprites		already present sprites
	 */
	public SpriteContainer(int[][] rom, int address, HashMap<Integer, Sprite> sprites) {
		this.rom = rom;
		this.address = address;
		this.sprites = sprites;
		boolean singleSprite = false;
		
		// check Alex sprite
		if((rom[0][address] & 128) != 0) {
			singleSprite = true;
		}
		
		// check if addresses are valid
		for(int sprite = 0; sprite < rom[0][address] && !singleSprite; sprite++) {
			int addressSprite = rom[0][address + 1 + 2 * sprite + 1] << 8 | rom[0][address + 1 + 2 * sprite];
			if(addressSprite < 0x8000 || addressSprite >= 0xC000) {
				singleSprite = true;
				break;
			}
		}
		
		// assign single sprite boolean
		this.singleSprite = singleSprite;
		
		/**
		 * A single sprite is stored at one source address. A multipart sprite is stored by pointer to
		 * an array of pointers of 2 bytes storing the final address, low byte first.
		 */
		if(rom[0][address] > 0 && !singleSprite) {
			// multiple sprites case
			for(int sprite = 0; sprite < getSpriteCount(); sprite++) {
				int addressSprite = rom[0][address + 1 + 2 * sprite + 1] << 8 | rom[0][address + 1 + 2 * sprite];
				// Parts shared by several containers are kept once in the map, so edits show up in
				// every container that uses them.
				Sprite obj = sprites.get(addressSprite);
				if(obj == null) {
					obj = new Sprite(rom, addressSprite);
					sprites.put(Integer.valueOf(addressSprite), obj);
				}
				// Each part forwards its changes through spriteListener, which is attached once
				// per part because duplicate listeners are ignored.
				obj.addChangeListener(spriteListener);
			}
			
		} else if(rom[0][address] > 0) {
			// single sprite case
			Sprite obj = sprites.get(Integer.valueOf(address));
			if(obj == null) {
				obj = new Sprite(rom, address);
				sprites.put(Integer.valueOf(address), obj);
			}
			obj.addChangeListener(spriteListener);
		}
	}
	
	/**
	 * Returns the number of parts this sprite consists of.
	 * @return	sprite part count
	 */
	public int getSpriteCount() {
		if(singleSprite) {
			return 1;
		} else {
			return rom[0][address];
		}
	}
	
	/**
	 * Returns the sprite array that corresponds to this multipart sprite.
	 * Multipart sprites share parts with other multipart sprites, thus objects are stored in sprite map.
	 * @return		array of parts of this multipart sprite
	 */
	public Sprite[] getSprites() {
		if(singleSprite) {
			return new Sprite[] {sprites.get(address)};
		} else {
			Sprite[] result = new Sprite[getSpriteCount()];
			for(int sprite = 0; sprite < getSpriteCount(); sprite++) {
				result[sprite] = sprites.get(rom[0][address + 1 + 2 * sprite + 1] << 8 | rom[0][address + 1 + 2 * sprite]);
			}
			return result;
		}
	}
	
	/**
	 * Returns if this sprite contains Alex.
	 * @return	<code>true</code> if this sprite contains Alex
	 */
	public boolean isAlexSprite() {
		// Alex's sprites don't use tilesets at all
		Sprite[] sprites = getSprites();
		if(sprites.length > 0) {
			return sprites[0].isAlexSprite();
		}
		return false;
	}
	
	/**
	 * Finds the tilesets in <code>tilesets</code> that match a set of given sprites.
	 * @param tilesets			the tilesets to scan
	 * @return					array of <code>tilesets</code> that match all sprites
	 */
	public Tileset[] findMatchingTilesets(Tileset[] tilesets) {
		if(isAlexSprite()) {
			return new Tileset[0];
		}
		// find corresponding tilesets
		LinkedList<Tileset> result = new LinkedList<Tileset>();
		boolean done;
		Sprite[] sprites = getSprites();
		for(Tileset t : tilesets) {
			// try out whether t is suitable
			done = false;
			
			// try to find a tile for every character
			HashSet<Integer> characterCodes = new HashSet<Integer>();
			for(Sprite s : sprites) {
				for(int sprite = 0; sprite < s.getSpriteCount(); sprite++) {
					// Sprite char codes are looked up in the upper pattern half, so 256 is added:
					// code 5 becomes 261.
					int spriteCharCode = 256 | s.getSpriteCharCode(sprite);
					boolean tilesetContainsCharacter = t.contains(spriteCharCode);
					if(tilesetContainsCharacter) {
						characterCodes.add(Integer.valueOf(spriteCharCode));
					} else {
						done = true;
						break;
					}
				}
				if(done) {
					break;
				}
			}
			
			// if all matched, add t to result
			if(!done) {
				result.add(t);
			
				// sort result list by number of characters, nearest count first; a matching
				// tileset holds all of the sprite's characters
				final int count = characterCodes.size();
				Collections.sort(result, new Comparator<Tileset>() {
					public int compare(Tileset o1, Tileset o2) {
						return Math.abs(o1.getCount() - count) - Math.abs(o2.getCount() - count);
					}
				});
			}
		}
		return result.toArray(new Tileset[result.size()]);
	}
	
	/**
	 * Returns the VRAM that corresponds to a sprite before its AI is executed.
	 * Alex's sprites don't use tilesets at all, thus they get a special treatment.
	 * @param index			sprite index
	 * @param tileset		tileset that is used by the sprite
	 * @return				VRAM of a sprite part
	 */
	public int[] getVRAM(int index, Tileset tileset) {
		Sprite[] sprites = getSprites();
		if(sprites[index].isAlexSprite()) {
			// special AlexFrame treatment
			return new AlexFrame(rom, 0x41C0, sprites[index].getAlexFrame()).getVRAM();
		}
		return tileset.getVRAM();
	}
	
	/**
	 * Returns this sprite's horizontal scroll position, which is always 128.
	 * @return		horizontal scroll position
	 */
	public int getHpos(int sprite) {
		return getSprites()[sprite].getHpos();
	}
	
	/**
	 * Returns this sprite's vertical scroll position, which is always 96.
	 * @return		vertical scroll position
	 */
	public int getVpos(int sprite) {
		return getSprites()[sprite].getVpos();
	}
	
	/**
	 * Returns this sprite's SAT which consists of 4 bytes per sprite part.
	 * Its values point to pattern table entries, patterns and their pattern table
	 * x positions in form of hpos (which is always 128).
	 * All parts of this sprite end up at the very beginning of the SAT as there
	 * is only this one sprite in VRAM.
	 * @return		SAT (= OAM)
	 */
	public int[] getSAT(int sprite) {
		return getSprites()[sprite].getSAT();
	}
	
	/**
	 * Returns this sprite's hitbox left x position.
	 * @return		hitbox x position
	 */
	public int getHitboxX(int sprite) {
		return getSprites()[sprite].getHitboxX();
	}
	
	/**
	 * Returns this sprite's hitbox top y position.
	 * @return		hitbox y position
	 */
	public int getHitboxY(int sprite) {
		return getSprites()[sprite].getHitboxY();
	}
	
	/**
	 * Returns this sprite's hitbox width
	 * @return		hitbox width
	 */
	public int getHitboxWidth(int sprite) {
		return getSprites()[sprite].getHitboxWidth();
	}
	
	/**
	 * Returns this sprite's hitbox height.
	 * @return		hitbox height
	 */
	public int getHitboxHeight(int sprite) {
		return getSprites()[sprite].getHitboxHeight();
	}
	
	/**
	 * Returns this sprite's length.
	 * If this length is too high, surrounding data may be used.
	 * @return		the length
	 */
	public int getLength() {
		if(singleSprite) {
			return getSprites()[0].getLength();
		} else {
			// A pointer table is one count byte plus 2 bytes per pointer: 3 parts take 7 bytes,
			// not counting the parts themselves.
			return 1 + getSpriteCount() * 2;
		}
	}
	
	private final ChangeListener spriteListener = new ChangeListener() {
		public void changeOccurring(Change eventData) {
			fireChangeOccurring(eventData);
		}
		public void changeOccurred(int eventData) {
			fireChangeOccurred(eventData);
		}
	};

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
		return new StringBuilder("Sprite@").append(Integer.toHexString(address).toUpperCase()).toString();
	}
}
