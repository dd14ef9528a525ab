/*
 * Reads and writes starting values in a ROM block at a fixed address: a 24-bit little-endian score
 * at +1 and money at +17, the level at +4 and lives at +6.
 */
package data;

public class InitialValues {
    private final int[][] rom;
    private final int address;
    
    public InitialValues(int[][] rom, int address) {
        this.rom = rom;
        this.address = address;
    }
    
    public void setScore(int score) {
        // Low byte first: 123456 = 0x01E240 stores 0x40, 0xE2, 0x01, so the score is expected to
        // fit in 24 bits.
        rom[0][address + 1] = score & 0xFF;
        rom[0][address + 2] = (score >> 8) & 0xFF;
        rom[0][address + 3] = score >> 16;
    }
    
    public int getScore() {
        return (rom[0][address + 3] << 16) |
               (rom[0][address + 2] << 8) | 
               rom[0][address + 1];
    }
    
    public void setLevel(int level) {
        // Written as given, without masking to a byte.
        rom[0][address + 4] = level;
    }
    
    public int getLevel() {
        return rom[0][address + 4];
    }
    
    public void setLives(int lives) {
        rom[0][address + 6] = lives;
    }
    
    public int getLives() {
        return rom[0][address + 6];
    }
    
    public void setMoney(int money) {
        rom[0][address + 17] = money & 0xFF;
        rom[0][address + 18] = (money >> 8) & 0xFF;
        rom[0][address + 19] = money >> 16;
    }
    
    public int getMoney() {
        return (rom[0][address + 19] << 16) | 
               (rom[0][address + 18] << 8) | 
               rom[0][address + 17];
    }
}
