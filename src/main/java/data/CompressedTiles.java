/*
 * Edits tile graphics that sit in ROM in a run-headed form, working directly on the stored bytes
 * rather than on a decoded copy. Each of the bpp planes takes calcPlaneLength() bytes from source
 * and holds one byte per tile line, with bit 7 as the leftmost pixel, split into runs of up to 127
 * bytes that each follow a header byte. Each move, flip and pixel method first lets the optional
 * TileDecompressor rewrite the data, then returns without change if isCompressed() still finds the
 * planes not in that raw-run form. Edits work out byte addresses, fire a Change listing them
 * before writing, and fire fireChangeOccurred afterwards.
 */
package data;

import changes.Change;

import mastersystem.OutputListener;
import mastersystem.TMS9918A;

public class CompressedTiles extends Tiles {
    /**
     * May be null; then decompress() does nothing and every edit is dropped while isCompressed()
     * is true.
     */
    private TileDecompressor decompressor;
    /**
     * Decoded byte count; 0 until getVRAM() measures it, and getLength() runs that measurement
     * lazily.
     */
    private int length;
    
    public CompressedTiles(int[][] rom, 
                           int bpp, 
                           int source,
                           int height, 
                           int destination,
                           boolean asPalette,
                           TileDecompressor decompressor) {
        super(rom, bpp, source, height, 0, 0, destination, asPalette);
        this.source = source;
        this.decompressor = decompressor;
    }
    
    public CompressedTiles(int[][] rom, 
                           int bpp, 
                           int source,
                           int height, 
                           boolean asPalette,
                           TileDecompressor decompressor) {
        super(rom, bpp, source, height, 0, asPalette);
        this.source = source;
        this.decompressor = decompressor;
    }
    
    // Every run of up to 127 raw bytes in a plane is preceded by one header byte.
    private int[] getAddresses(int tile) {
        int planeLength = calcPlaneLength();
        int[] addresses = new int[8 * bpp];
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                addresses[plane * 8 + line] = source + tile * 8 + line + 1 + (tile * 8 + line) / 127 + plane * planeLength;
        return addresses;
    }
    
    /**
     * Gives 8 * bpp slots per grid cell at slot (row * width + col) * 8 * bpp, plane by plane and
     * line by line within a plane. Cells holding a negative tile number are empty: their slots
     * stay 0.
     */
    private int[] getAddresses(int[][] tiles) {
        int count = 0;
        for (int row = 0; row < tiles.length; row++)
            count += tiles[row].length;
        int planeLength = calcPlaneLength();
        // Slots of empty cells stay 0, which the move methods read as no neighbour.
        int[] addresses = new int[count * 8 * bpp];
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = source + tiles[row][col] * 8 + line + 1 + (tiles[row][col] * 8 + line) / 127;
                            // The slot index uses this row's length as the grid width, so all rows
                            // of the grid are expected to be as long.
                            addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line] = address + plane * planeLength;
                        }
        return addresses;
    }
    
    @Override
    public void moveLeft(int tile) {
        // The decompressor runs first; if the data are still not raw runs the edit is dropped
        // silently, since the addresses below only hold for raw runs.
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        // Fired before any write, listing every address this edit touches.
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                rom[0][addresses[plane * 8 + line]] = (rom[0][addresses[plane * 8 + line]] << 1) & 0xFF;
        fireChangeOccurred(tile);
    }

    @Override
    public void moveLeft(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        // Columns go left to right, so the right neighbour is still unshifted when its bit 7 is
        // carried into bit 0 of this byte.
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            // 0 means no neighbour: a real address is at least source + 1, and
                            // empty cells' slots hold 0.
                            int neighbour = 0;
                            if (col < tiles[row].length - 1 && tiles[row][col + 1] >= 0)
                                neighbour = addresses[(row * tiles[row].length + col + 1) * 8 * bpp + plane * 8 + line];
                            rom[0][address] = (rom[0][address] << 1) & 0xFF;
                            if (neighbour > 0)
                                rom[0][address] |= rom[0][neighbour] >> 7;
                        }
        fireChangeOccurred(tiles[0][0]);
    }
    
    @Override
    public void moveUp(int tile) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                rom[0][addresses[plane * 8 + line]] = line == 7 ? 0 : rom[0][addresses[plane * 8 + line + 1]];
        fireChangeOccurred(tile);
    }

    @Override
    public void moveUp(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            // This local hides the source field; 0 again means nothing to copy.
                            int source = 0;
                            if (line == 7) {
                                if (row < tiles.length - 1 && tiles[row + 1][col] >= 0)
                                    source = addresses[((row + 1) * tiles[row].length + col) * 8 * bpp + plane * 8];
                            }
                            else
                                source = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line + 1];
                            rom[0][address] = source > 0 ? rom[0][source] : 0;
                        }
        fireChangeOccurred(tiles[0][0]);
    }
    
    @Override
    public void moveRight(int tile) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                rom[0][addresses[plane * 8 + line]] >>= 1;
        fireChangeOccurred(tile);
    }

    @Override
    public void moveRight(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        // Columns go right to left, so the left neighbour's bit 0 is read before that neighbour is
        // shifted; an empty left cell has slot 0 and fails the neighbour > 0 test.
        for (int row = 0; row < tiles.length; row++)
            for (int col = tiles[row].length - 1; col >= 0; col--)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int neighbour = 0;
                            if (col > 0)
                                neighbour = addresses[(row * tiles[row].length + col - 1) * 8 * bpp + plane * 8 + line];
                            rom[0][address] >>= 1;
                            if (neighbour > 0)
                                rom[0][address] |= (rom[0][neighbour] & 1) << 7;
                        }
        fireChangeOccurred(tiles[0][0]);
    }

    @Override
    public void moveDown(int tile) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 7; line >= 0; line--)
                rom[0][addresses[plane * 8 + line]] = line == 0 ? 0 : rom[0][addresses[plane * 8 + line - 1]];
        fireChangeOccurred(tile);
    }

    @Override
    public void moveDown(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        for (int row = tiles.length - 1; row >= 0; row--)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 7; line >= 0; line--) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int source = 0;
                            if (line == 0) {
                                if (row > 0)
                                    source = addresses[((row - 1) * tiles[row].length + col) * 8 * bpp + plane * 8 + 7];
                            }
                            else
                                source = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line - 1];
                            rom[0][address] = source > 0 ? rom[0][source] : 0;
                        }
        fireChangeOccurred(tiles[0][0]);
    }
    
    @Override
    public void flipH(int tile) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 8; line++)
                rom[0][addresses[plane * 8 + line]] = MIRRORED_BITS[rom[0][addresses[plane * 8 + line]]];
        fireChangeOccurred(tile);
    }
    
    @Override
    public void flipH(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < (tiles[row].length + 1) / 2; col++)
                if (tiles[row][col] >= 0 || tiles[row][tiles[row].length - 1 - col] >= 0) {
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int mirror = addresses[(row * tiles[row].length + tiles[row].length - 1 - col) * 8 * bpp + plane * 8 + line];
                            int address = tiles[row][col] >= 0 ? addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line] : mirror;
                            // When either cell is empty, the other tile is mirrored in place
                            // instead of swapped.
                            if (tiles[row][tiles[row].length - 1 - col] < 0)
                                mirror = address;
                            // Both bytes are mirrored and swapped, so each tile lands in its
                            // partner's cell reversed.
                            int temp = MIRRORED_BITS[rom[0][address]];
                            rom[0][address] = MIRRORED_BITS[rom[0][mirror]];
                            rom[0][mirror] = temp;
                        }
                }
        fireChangeOccurred(tiles[0][0]);
    }
    
    @Override
    public void flipV(int tile) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tile);
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int plane = 0; plane < bpp; plane++)
            for (int line = 0; line < 4; line++) {
                int temp = rom[0][addresses[plane * 8 + line]];
                rom[0][addresses[plane * 8 + line]] = rom[0][addresses[plane * 8 + (line ^ 7)]];
                rom[0][addresses[plane * 8 + (line ^ 7)]] = temp;
            }
        fireChangeOccurred(tile);
    }

    @Override
    public void flipV(int[][] tiles) {
        decompress();
        if (isCompressed())
            return;
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        // Top-half rows, plus the middle row of an odd height, swap each line with line ^ 7 of the
        // partner cell in row height - 1 - row, or of their own tile when that partner is empty.
        for (int row = 0; row < (tiles.length + 1) / 2; row++)
            for (int col = 0; col < tiles[row].length; col++)
                if (tiles[row][col] >= 0)
                    for (int plane = 0; plane < bpp; plane++)
                        for (int line = 0; line < 8; line++) {
                            int address = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + line];
                            int mirror = addresses[(row * tiles[row].length + col) * 8 * bpp + plane * 8 + (line ^ 7)];
                            if (tiles[tiles.length - 1 - row][col] >= 0)
                                mirror = addresses[((tiles.length - 1 - row) * tiles[row].length + col) * 8 * bpp + plane * 8 + (line ^ 7)];
                            // Inside one tile (the middle row of an odd height, an empty or equal
                            // partner cell) stopping after line 3 keeps the second half from
                            // undoing the first.
                            if (line > 3 && (tiles[tiles.length - 1 - row][col] < 0 || tiles[tiles.length - 1 - row][col] == tiles[row][col]))
                                break;
                            int temp = rom[0][address];
                            rom[0][address] = rom[0][mirror];
                            rom[0][mirror] = temp;
                        }
        fireChangeOccurred(tiles[0][0]);
    }
    
    @Override
    public void setPixel(int tile, int x, int color) {
        decompress();
        if (isCompressed())
            return;
        int address = source + tile * 8 + x / 8 + 1 + (tile * 8 + x / 8) / 127;
        int planeLength = calcPlaneLength();
        int shift = 7 - x % 8;
        int mask = ~(1 << shift);
        boolean changed = false;
        // The check stops at the first plane that would differ, so no Change fires when the pixel
        // already has this colour.
        for (int plane = 0; plane < bpp && !changed; plane++)
            changed = rom[0][address + plane * planeLength] != 
                      ((rom[0][address + plane * planeLength] & mask) | (((color >> plane) & 1) << shift));
        if (changed) {
            // The Change always lists four plane addresses, whatever bpp is.
            fireChangeOccurring(new Change(this, rom[0], 
                                new int[] { address, 
                                            address + planeLength, 
                                            address + 2 * planeLength, 
                                            address + 3 * planeLength }, tile));
            for (int plane = 0; plane < bpp; plane++)
                rom[0][address + plane * planeLength] = (rom[0][address + plane * planeLength] & mask) | (((color >> plane) & 1) << shift);
            fireChangeOccurred(tile);
        }
    }
    
    @Override
    public void setPixels(int[][] pixels) {
        decompress();
        if (isCompressed())
            return;
        // limit / 32 is how many 32-byte tiles the sheet may touch; with bpp 4 it is getLength() /
        // 32.
        int limit = getLength() * bpp / 4;
        int planeLength = calcPlaneLength();
        // Slots here follow tile * 32 + line * bpp + plane, unlike the plane-then-line order of
        // getAddresses.
        int[] addresses = new int[pixels.length * pixels[0].length / 8 * bpp];
        for (int row = 0; row < pixels.length; row++)
            for (int col = 0; col < pixels[row].length; col += 8) {
                // Tiles are numbered row-major across the sheet: width 128 and pixel row 9, col 24
                // give (1 * 128) / 8 + 3 = 19.
                int tile = (row / 8) * pixels[row].length / 8 + (col / 8);
                // Tile numbers only grow along a row, so once one passes the limit the rest of the
                // row is skipped.
                if (tile >= limit / 32)
                    break;
                int address = source + tile * 8 + row % 8 + 1 + (tile * 8 + row % 8) / 127;
                for (int plane = 0; plane < bpp; plane++)
                    addresses[tile * 32 + (row % 8) * bpp + plane] = address + plane * planeLength;
            }
        fireChangeOccurring(new Change(this, rom[0], addresses, 0));
        for (int row = 0; row < pixels.length; row++)
            for (int col = 0; col < pixels[row].length; col++) {
                int tile = (row / 8) * pixels[row].length / 8 + (col / 8);
                if (tile >= limit / 32)
                    break;
                // col & 0x7 is the column inside the tile, and bit 7 is its leftmost pixel.
                int shift = 7 - (col & 0x7);
                int mask = ~(1 << shift);
                for (int plane = 0; plane < bpp; plane++)
                    rom[0][addresses[tile * 32 + (row % 8) * bpp + plane]] = 
                            (rom[0][addresses[tile * 32 + (row % 8) * bpp + plane]] & mask) | 
                            (((pixels[row][col] >> plane) & 1) << shift);
            }
        fireChangeOccurred(0);
    }

    @Override
    public void setPixels(int tile, int[][] pixels) {
        decompress();
        if (isCompressed())
            return;
        int planeLength = calcPlaneLength();
        // One slot per row and plane, at plane * rows + row; since the shift is 7 - col, each row
        // of pixels is expected to be at most 8 wide.
        int[] addresses = new int[pixels.length * bpp];
        for (int plane = 0; plane < bpp; plane++)
            for (int row = 0; row < pixels.length; row++) {
                int address = source + tile * 8 + row + 1 + (tile * 8 + row) / 127;
                addresses[plane * pixels.length + row] = address + plane * planeLength;
            }
        fireChangeOccurring(new Change(this, rom[0], addresses, tile));
        for (int row = 0; row < pixels.length; row++)
            for (int col = 0; col < pixels[row].length; col++) {
                int shift = 7 - col;
                int mask = ~(1 << shift);
                for (int plane = 0; plane < bpp; plane++)
                    rom[0][addresses[plane * pixels.length + row]] = 
                            (rom[0][addresses[plane * pixels.length + row]] & mask) | 
                            (((pixels[row][col] >> plane) & 1) << shift);
            }
        fireChangeOccurred(tile);
    }
    
    @Override
    public void setPixels(int[][] tiles, int[][][][] pixels) {
        decompress();
        if (isCompressed())
            return;
        // Slots come from getAddresses, whose plane * 8 + line layout matches the plane *
        // lineCount + line index below when each cell has 8 lines.
        int[] addresses = getAddresses(tiles);
        fireChangeOccurring(new Change(this, rom[0], addresses, tiles[0][0]));
        for (int row = 0; row < tiles.length; row++)
            for (int col = 0; col < tiles[row].length; col++)
                for (int line = 0; tiles[row][col] >= 0 && line < pixels[row][col].length; line++)
                    for (int bit = 0; bit < pixels[row][col][line].length; bit++) {
                        int shift = 7 - bit;
                        int mask = ~(1 << shift);
                        for (int plane = 0; plane < bpp; plane++)
                            rom[0][addresses[(row * tiles[row].length + col) * 8 * bpp + 
                                             plane * pixels[row][col].length + line]] = 
                            (rom[0][addresses[(row * tiles[row].length + col) * 8 * bpp + 
                                              plane * pixels[row][col].length + line]] & mask) | 
                            (((pixels[row][col][line][bit] >> plane) & 1) << shift);
                    }
        fireChangeOccurred(tiles[0][0]);
    }

    @Override
    public int[] getVRAM() {
        // Renders into a fresh TMS9918A through the inherited getVRAM(tms) and, for each type 3
        // output, notes the end of the 32-byte block at that address: 0x2345 gives (0x2345 &
        // 0x3FE0) + 32 = 0x2360. The highest end minus getDestination() becomes length.
        TMS9918A tms = new TMS9918A(262);
        final int[] tmpEnd = new int[1];
        tms.addOutputListener(new OutputListener() {
            @Override
            public void outputAvailable(int type, int address, int data) {
                if (type == 3) {
                    if ((address & 0x3FE0) + 32 > tmpEnd[0])
                        tmpEnd[0] = (address & 0x3FE0) + 32;
                }
            }
        });
        int[] vram = getVRAM(tms);
        length = tmpEnd[0] - getDestination();
        return vram;
    }
    
    @Override
    public int getSource() {
        return source;
    }
    
    /**
     * Calls the decompressor only when one is set and the data are not in raw-run form.
     */
    private void decompress() {
        if (decompressor != null && isCompressed())
            decompressor.decompress(this);
    }
    
    /**
     * Walks headers from source while bit 7 is set; each adds count * 4 to offset and skips count
     * + 1 bytes. The data count as uncompressed only when the sum hits getLength() exactly: runs
     * 127, 127, 2 with length 1024 give 508 + 508 + 8 = 1024, so false.
     */
    public boolean isCompressed() {
        // Local copy, so the walk leaves the field unchanged.
        int source = this.source;
        int offset, count;
        for (offset = 0; offset < getLength() && (rom[0][source] & 0x80) != 0;) {
            count = rom[0][source] & 0x7F;
            offset += count * 4;
            source += count + 1;
        }
        if (offset != getLength())
            return true;
        return false;
    }
    
    public void setSource(int source) {
        this.source = source;
    }
    
    @Override
    public void moveTo(int tile) {
        // Moving tiles is not supported here and always throws.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getLength() {
        // A stored length of 0 triggers a VRAM render to measure it, so a length that measures 0
        // is measured again on each call.
        if (length == 0)
            getVRAM();
        return length;
    }
    
    /**
     * Four planes of calcPlaneLength() bytes each, headers included: length 1024 gives 4 * 260 =
     * 1040.
     */
    public int calcDecompressedSize() {
        return 4 * calcPlaneLength();
    }
    
    private int calcPlaneLength() {
        // Data bytes per plane, plus one header per started 127-byte run, plus one more byte:
        // length 1024 gives 256 + ((1023 / 4) / 127 + 1) + 1 = 256 + 3 + 1 = 260.
        return getLength() / 4 + ((getLength() - 1) / 4 / 127 + 1 + 1);
    }
    
    /**
     * Hook that rewrites the ROM data of the given tiles; after it runs, isCompressed() decides
     * whether the pending edit goes ahead.
     */
    public interface TileDecompressor {
        public void decompress(CompressedTiles tiles);
    }
}
