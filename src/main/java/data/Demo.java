/*
 * Reads demo tables from ROM bytes: a count, a bank, one level byte per demo and a 16-bit pointer
 * per demo. swapButtons follows each pointer, resolved through KiddEd with that bank, and rewrites
 * the button bits of every input entry.
 */
package data;

import editors.KiddEd;

public class Demo {
    private final int[][] rom;
    private final int addressBank, addressLevels, addressPointers, addressCount;
    
    public Demo(int[][] rom,  
                int addressBank,
                int addressLevels, 
                int addressPointers,
                int addressCount) {
        this.rom = rom;
        this.addressBank = addressBank;
        this.addressLevels = addressLevels;
        this.addressPointers = addressPointers;
        this.addressCount = addressCount;
    }
    
    public int getBank() {
        return rom[0][addressBank];
    }
    
    public int getCount() {
        return rom[0][addressCount];
    }
    
    public int getLevel(int index) {
        return rom[0][addressLevels + index];
    }
    
    public int getPointer(int index) {
        // Low byte first: stored bytes 0x34, 0x12 give 0x1234.
        return (rom[0][addressPointers + 2 * index + 1] << 8) | rom[0][addressPointers + 2 * index];
    }
    
    /* Swaps the $10 and $20 button bits in the input data of every demo.
     * Entries with both bits set are left unchanged.
     */
    public void swapButtons() {
        // Entries are two bytes; a walk ends at the first entry whose first byte is 0 or less, and
        // only the second byte of an entry is changed.
        for (int index = 0; index < getCount(); index++)
            for (int address = RESOLVE_ADDRESS(getPointer(index)); rom[0][address] > 0; address += 2)
                if ((rom[0][address + 1] & 0x30) != 0x30)
                    if ((rom[0][address + 1] & 0x10) != 0)
                        rom[0][address + 1] = (rom[0][address + 1] & ~0x30) | 0x20;
                    else if ((rom[0][address + 1] & 0x20) != 0)
                        rom[0][address + 1] = (rom[0][address + 1] & ~0x30) | 0x10;
    }
    
    /**
     * Maps a stored pointer to a ROM offset using the demo bank byte.
     */
    protected final int RESOLVE_ADDRESS(int address) {
        return KiddEd.RESOLVE_ADDRESS(address, getBank());
    }
}
