package data;

import changes.Change;

import java.util.ArrayList;
import java.util.Arrays;

public class LevelTileset extends Tileset
{
	private Tiles						mainTileset;
	private Tiles[]						additionalTilesets;



	/**
	 * Each additional-tileset pointer is matched against every candidate's source folded into the
	 * 0x8000-0xBFFF window; when several match, the last one in allTilesets wins.
	 */
	public LevelTileset(int[][] rom, int level, int languageID, Tiles[] allTilesets)
	{
		super(rom, level, languageID);

		// Retrieve the actual addresses from the ROM
		int[] additionalSources = getAdditionalTilesetAddresses();
		additionalTilesets = new Tiles[additionalSources.length];

		// Iterate through them and fill in the level's additional tilesets (if any)
		for(int i = 0; i < additionalSources.length; i++)
			for(Tiles additionalCandidate : allTilesets)
			{
				// Example: a source of 0x1C123 becomes 0x8000 | 0x0123 = 0x8123.
				int newAddress = 0x8000 | (additionalCandidate.getSource() & 0x3FFF);
				if(newAddress == additionalSources[i])
					setAdditionalTileset(i, additionalCandidate);
			}
	}



	public void setMainTileset(Tiles newTileset)
	{
		// A null tileset is ignored. The ROM is rewritten only when an earlier main tileset
		// exists; the first call just records and listens.
		if(newTileset != null)
		{
			if(mainTileset != null)
			{
				// Stop listening to the old tileset
				removeTilesListener(mainTileset);

				// The pointer sits at rom offset 0xC480+level*2, which is the same word that
				// getMainTilesetAddress reads through bank 3 at 0x8480+level*2.
				int pointerAddr = 0xC480+level*2;
				int newAddress = 0x8000 | (newTileset.getSource() & 0x3FFF);
				if((rom[0][pointerAddr] != (newAddress & 0xFF)) || (rom[0][pointerAddr+1] != (newAddress >> 8)))
				{
					fireChangeOccurring(new Change(this, rom[0], pointerAddr, 2, newTileset.getDestination()/32));
					rom[0][pointerAddr] = newAddress & 0xFF;
					rom[0][pointerAddr+1] = newAddress >> 8;
					// The rom write is mirrored into memory so the loaded bank shows the new
					// pointer without a reload.
					memory[0x8000 | ((pointerAddr) & 0x3FFF)] = rom[0][pointerAddr];
					memory[0x8000 | ((pointerAddr+1) & 0x3FFF)] = rom[0][pointerAddr+1];

					// Free up the VRAM space
					Arrays.fill(vram, mainTileset.getDestination(), mainTileset.getDestination()+mainTileset.getLength(), 0);
					// Tile slots are 32 bytes each; freed slots are marked Integer.MAX_VALUE in
					// tileSources.
					Arrays.fill(tileSources, mainTileset.getDestination()/32, (mainTileset.getDestination()+mainTileset.getLength())/32, Integer.MAX_VALUE);
					memoryDirty = true;
					fireChangeOccurred(newTileset.getDestination()/32);
				}
			}

			mainTileset = newTileset;
			addTilesListener(newTileset);
		}
	}

	public void setAdditionalTileset(int index, Tiles newTileset)
	{
		if(newTileset != null)
		{
			// Remove the old layout if necessary
			Tiles oldTileset = additionalTilesets[index];
			if(oldTileset != null)
			{
				removeTilesListener(oldTileset);
				// Each pointer location is the operand of an 8-byte loader entry: address word,
				// one byte not written here, destination word, then a 3-byte loader.
				int pointerAddr = getPointersToAdditionalTilesetAddresses()[index];
				int newAddress = 0x8000 | (newTileset.getSource() & 0x3FFF);
				if((rom[0][pointerAddr] != (newAddress & 0xFF)) || (rom[0][pointerAddr+1] != (newAddress >> 8)))
				{
					// The entry is rewritten only when the new loader fits: a compressed tileset,
					// or an entry that already makes a call (0xCD) or ends in rst 30h (0xF7).
					// Otherwise only the in-memory reference changes.
					if((newTileset instanceof CompressedTiles) || (rom[0][pointerAddr+5] == 0xCD) || (rom[0][pointerAddr+7] == 0xF7))
					{
						fireChangeOccurring(new Change(this, rom[0], pointerAddr, 8, newTileset.getDestination()/32));
							// Write the address
							rom[0][pointerAddr] = newAddress & 0xFF;
							rom[0][pointerAddr+1] = newAddress >> 8;
							// Write the destination
							rom[0][pointerAddr+3] = newTileset.getDestination() & 0xFF;
							// 0x40 is ORed into the high byte of the destination, e.g. destination
							// 0x0200 is stored as 0x00, 0x42.
							rom[0][pointerAddr+4] = 0x40 | (newTileset.getDestination() >> 8);
							// Write the loader bytes depending on compression
							if(newTileset instanceof CompressedTiles)
							{
								// Call decompression, or jump to it if this is the last tileset to load
								rom[0][pointerAddr+5] = (index < additionalTilesets.length-1) ? 0xCD : 0xC3;
								rom[0][pointerAddr+6] = 0x93;
								rom[0][pointerAddr+7] = 0x02;
							}
							else
							{
								rom[0][pointerAddr+5] = 0x06; // ld b,<length>
								// The length must fit in one byte, because it is written as an
								// immediate operand.
								rom[0][pointerAddr+6] = newTileset.getLength();
								rom[0][pointerAddr+7] = 0xF7;
							}

						System.arraycopy(rom[0], pointerAddr, memory, pointerAddr, 8);

						// Free up the VRAM space
						Arrays.fill(vram, oldTileset.getDestination(), oldTileset.getDestination()+oldTileset.getLength(), 0);
						Arrays.fill(tileSources, oldTileset.getDestination()/32, (oldTileset.getDestination()+oldTileset.getLength())/32, Integer.MAX_VALUE);
						memoryDirty = true;
						fireChangeOccurred(newTileset.getDestination()/32);
					}
				}
			}

			// A null tileset leaves the slot and the ROM unchanged.
			additionalTilesets[index] = newTileset;
			addTilesListener(newTileset);
		}
	}



	/**
	 * Assumes mainTileset and every additional slot are set; an unmatched slot is null and makes
	 * this throw.
	 */
	public Tiles getTilesAt(int address)
	{
		// Check for main tiles first
		if((address >= mainTileset.getDestination()) && (address < mainTileset.getDestination()+mainTileset.getLength()))
			return mainTileset;
		else
			// Then additional
			for(Tiles additional : additionalTilesets)
				if((address >= additional.getDestination()) && (address < additional.getDestination()+additional.getLength()))
					return additional;
		// Pass the call on
		return super.getTilesAt(address);
	}

	public void updateMemory()
	{
		super.updateMemory();
		// Also load bank 3
		loadBank(rom[0], memory, 0x03);
	}



	public int getMainTilesetAddress()
	{
		return READ_WORD(0x8480+level*2, 0x03);
	}

	public int[] getAdditionalTilesetAddresses()
	{
		Integer[] pointerAddresses = getPointersToAdditionalTilesetAddresses();
		int[] addresses = new int[pointerAddresses.length];
		for(int i = 0; i < addresses.length; i++)
			addresses[i] = READ_WORD(pointerAddresses[i], 3);
		return addresses;
	}

	private Integer[] getPointersToAdditionalTilesetAddresses()
	{
		// Iterate through the level load script
		ArrayList<Integer> pointerLocations = new ArrayList<Integer>();
		int loadAddr = -1;
		int i = READ_WORD(0xE7D+level*2, 3);
			while(rom[0][i] != 0xC3) // Until we jump to decompression
				switch(rom[0][i++])
				{
					case 0x01:
					case 0x11:
					case 0x3A: // 3 byte commands
						i += 2;
						break;
					case 0x06:
					case 0x2E:
					case 0x3E: // 2 byte commands
						i++;
						break;
					case 0x21: // 3 byte + registers commands
						loadAddr = i;
						i += 2;
						break;
					case 0xCD: // 3 byte commands
						if((loadAddr >= 0) && ((rom[0][i+1] << 8 | rom[0][i]) == 0x293))
							pointerLocations.add(loadAddr);
						// Any other call discards the pending operand.
						loadAddr = -1;
						i += 2;
						break;
					case 0xD7: // 1 byte command
						loadAddr = -1;
						break;
					case 0xF7: // 1 byte command
						if(loadAddr >= 0)
							pointerLocations.add(loadAddr);
						loadAddr = -1;
				}
		// Add a tileset that hasn't been added yet
		if(loadAddr >= 0)
			pointerLocations.add(loadAddr);

		return pointerLocations.toArray(new Integer[pointerLocations.size()]);
	}
}
