/*
 * Reads, builds, applies and writes patches in the IPS layout: a "PATCH" header, then records made
 * of a 3-byte offset and a 2-byte size followed by data (or, when the size is 0, a 2-byte run
 * length and one fill byte), then an "EOF" marker and an optional 3-byte output length. One
 * constructor parses such a file into the record list and the truncate offset. The other builds
 * both by diffing an int array against a file's bytes. apply() replays the records over an image,
 * and writeToFile() writes them back in the layout the parser reads. Patch and image data are kept
 * as int arrays with one byte per element.
 */
package patching;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPS {

    /**
     * Records are kept in file order, and apply() replays them in that order, so a later record
     * overwrites bytes written by an earlier one.
     */
    private final List<Record> records = new ArrayList<>();
    /**
     * Output length that follows the EOF marker. When it is 0 (none read or set), apply keeps the
     * original length and writeToFile leaves out the trailing three bytes.
     */
    private int truncateOffset;

    /**
     * Parses a patch file. Without the "PATCH" header nothing is parsed, and the patch has no
     * records and no truncate offset.
     */
    public IPS(File ipsFile) throws IOException {
        byte[] inBytes = new byte[(int) ipsFile.length()];
        try (InputStream input = new FileInputStream(ipsFile)) {
            // read may return fewer bytes than asked for, so the loop keeps reading into the rest
            // of the buffer until it is full.
            for (int offset = 0; offset < inBytes.length; offset += input.read(inBytes, offset, inBytes.length - offset));
        }
        int[] ipsData = new int[inBytes.length];
        for (int offset = 0; offset < ipsData.length; offset++) {
            // Masking turns Java's signed bytes into 0–255 (byte 0x90, which is -112, becomes
            // 144), so the header test and the shifts that build offsets and sizes give unsigned
            // results.
            ipsData[offset] = inBytes[offset] & 0xFF;
        }
        int ptr = 0;
        // The chain stops at the first mismatch; when all five letters match, ptr is 5, just past
        // the header.
        if (ipsData[ptr++] == 'P'
                && ipsData[ptr++] == 'A'
                && ipsData[ptr++] == 'T'
                && ipsData[ptr++] == 'C'
                && ipsData[ptr++] == 'H') {
            Record r = new Record(ipsData, ptr);
            // Each parsed record reports in length how many patch bytes it used, which moves ptr
            // on; the EOF marker, or running out of data, ends the loop without adding that
            // record.
            while (ptr < ipsData.length && r.type != Record.Type.EOF) {
                ptr += r.length;
                records.add(r);
                r = new Record(ipsData, ptr);
            }
            // ptr stands at the "EOF" marker here, and skipping its three bytes reaches the
            // optional big-endian output length; bytes 01 00 00 give truncateOffset 0x10000.
            ptr += 3;
            if (ptr < ipsData.length) {
                truncateOffset = (ipsData[ptr++] << 16) | (ipsData[ptr++] << 8) | ipsData[ptr++];
            }
        }
    }

    /**
     * Builds the patch that turns originalFile's bytes into source, one element per byte. Changed
     * bytes go into Normal records, runs of more than 8 equal bytes become RLE records, and a
     * record closes after five unchanged bytes.
     */
    public IPS(int[] source, File originalFile) throws IOException {
        byte[] inBytes = new byte[(int) originalFile.length()];
        try (InputStream input = new FileInputStream(originalFile)) {
            for (int offset = 0; offset < inBytes.length; offset += input.read(inBytes, offset, inBytes.length - offset));
        }
        int[] original = new int[inBytes.length];
        for (int offset = 0; offset < original.length; offset++) {
            original[offset] = inBytes[offset] & 0xFF;
        }

        // Unchanged bytes are skipped; any index past the end of the original counts as changed.
        for (int i = 0; i < source.length; i++) {
            if (i < original.length && source[i] == original[i]) {
                continue;
            }

            // a record starting at 0x454F46 would be read back as the "EOF" marker
            if (i == 0x454F46) {
                // Starting one byte earlier puts the record at 0x454F45 and carries the byte
                // before it along.
                i--;
            }
            // rleLen counts the run of equal bytes ending at j-1; diffLen counts the unchanged
            // bytes seen since the last changed one.
            int rleLen = 1;
            int diffLen = 0;
            int j;
            // j goes up to source.length inclusive so that the last pass can close the record;
            // every way out of this loop is a break.
            for (j = i + 1; j <= source.length; j++) {
                // A run grows while each byte equals the one before, up to 0xFFFF, the largest
                // size an RLE record can hold.
                if (j < source.length && source[j] == source[j - 1] && rleLen < 0xFFFF) {
                    rleLen++;
                } else if (rleLen > 8) { //run long enough to be stored as an RLE record
                    // nor may a run start at 0x454F46: its first byte goes with the normal record
                    if (j - rleLen == 0x454F46) {
                        rleLen--;
                    }
                    // The changed bytes from i up to the start of the run get their own Normal
                    // record; when the run starts at i, there are none.
                    if ((j - i) > rleLen) {
                        int length = j - i - rleLen;
                        int[] data = new int[length];
                        System.arraycopy(source, i, data, 0, data.length);
                        records.add(new Record(Record.Type.Normal, i, data.length, data));
                    }
                    // Example: nine changed bytes of 0xAA from 0x100, then a different byte at
                    // 0x109, give rleLen 9 and no Normal record, so an RLE of size 9 at 0x100.
                    records.add(new Record(Record.Type.RLE, j - rleLen, rleLen - diffLen, new int[] {source[j - 1]}));
                    // j-- together with i = j makes the outer i++ resume at the byte that broke
                    // the run.
                    j--;
                    break;
                } else {
                    // A run of 8 or fewer equal bytes stays in the Normal data, and counting
                    // restarts with byte j as a run of one.
                    rleLen = 1;
                }
                // Any further difference resets the count of matching bytes, so the record spans
                // it, up to the 0xFFFF bytes that the two-byte size field holds.
                if (j < source.length && j - i < 0xFFFF && (j >= original.length || source[j] != original[j])) {
                    diffLen = 0;
                    continue;
                }
                if (j >= source.length || diffLen >= 5 || j - i >= 0xFFFF) { //a record header is 5 bytes
                    if (rleLen > 8) { //a run may still be in progress when the record ends here
                        // The run was extended at this same j, so taking one off makes it end at
                        // j-1, as the records below expect.
                        rleLen--;
                        // As above, a run may not start at 0x454F46.
                        if (j - rleLen == 0x454F46) {
                            rleLen--;
                        }
                        if ((j - i) > rleLen) {
                            int length = j - i - rleLen;
                            int[] data = new int[length];
                            System.arraycopy(source, i, data, 0, data.length);
                            records.add(new Record(Record.Type.Normal, i, data.length, data));
                        }
                        records.add(new Record(Record.Type.RLE, j - rleLen, rleLen - diffLen, new int[] {source[j - 1]}));
                        j--;
                        break;
                    }
                    // The unchanged bytes that ended the record are left out. Example: changes at
                    // 0x10–0x12 followed by five unchanged bytes reach j = 0x18 with diffLen 5,
                    // giving a 3-byte record at 0x10.
                    int length = j - i - diffLen;
                    int[] data = new int[length];
                    System.arraycopy(source, i, data, 0, data.length);
                    records.add(new Record(Record.Type.Normal, i, data.length, data));
                    // The outer loop goes on at byte j, which a full record leaves out.
                    j--;
                    break;
                }
                // Byte j is unchanged, and the count is tested at the next j.
                diffLen++;
            }
            // The for loop's i++ then moves past the bytes this record covered.
            i = j;
        }

        // A length is recorded only when source is longer than the original; apply() and the
        // written patch use it to size the output.
        if(source.length>original.length)
            truncateOffset = source.length;
    }

    /**
     * Returns a new array: the original, cut or zero-padded to truncateOffset when one is set,
     * with each record written over it in order.
     */
    public int[] apply(int[] original) {
        int outLen = truncateOffset == 0 ? original.length : truncateOffset;
        for (Record rec : records) {
            // The output grows in steps of 0x4000 until every record fits. Example: length 0x8000
            // and a record of size 0x20 at 0x8010 need 0x8030, so outLen becomes 0xC000.
            while(rec.offset + rec.size > outLen) {
                outLen += 0x4000;
            }
        }
        int[] output = new int[outLen];
        // Copying only the shorter length cuts the original when truncateOffset is smaller;
        // elements past the original stay 0.
        System.arraycopy(original, 0, output, 0, Math.min(output.length, original.length));
        for (Record rec : records) {
            switch (rec.type) {
                case Normal: {
                    System.arraycopy(rec.data, 0, output, rec.offset, rec.size);
                    break;
                }
                case RLE: {
                    // An RLE record writes size copies of its single fill byte.
                    Arrays.fill(output, rec.offset, rec.offset + rec.size, rec.data[0]);
                    break;
                }
                case EOF: {
                    // An EOF-type record ends the replay, and any records after it are ignored.
                    return output;
                }
            }
        }
        return output;
    }

    /**
     * Writes the header, the records, the EOF marker and, when set, the 3-byte big-endian output
     * length, which the parsing constructor reads back.
     */
    public void writeToFile(File output) throws IOException {
        try (OutputStream out = new FileOutputStream(output)) {
            out.write(new byte[] {'P', 'A', 'T', 'C', 'H'});
            for (Record r : records) {
                r.writeToStream(out);
            }
            Record.EOF.writeToStream(out);
            if (truncateOffset > 0) {
                out.write(new byte[] {(byte) (truncateOffset >> 16), (byte) ((truncateOffset >> 8) & 0xFF), (byte) (truncateOffset & 0xFF)});
            }
        }
    }

    @Override
    public String toString() {
        // Builds one line per record.
        String str = "";
        for (Record r : records) {
            str += r.toString() + "\n";
        }
        return str;
    }

    /**
     * One patch record. offset is the target position, size is the number of output bytes (the run
     * length for RLE), and length is the number of patch bytes used, set only by the parsing
     * constructor.
     */
    private static final class Record {

        private enum Type {

            Normal, RLE, EOF
        };

        private final Type type;
        private int length, offset, size;
        /**
         * For Normal records this holds the bytes themselves; for RLE it holds the single fill
         * value.
         */
        private int[] data;

        /**
         * Shared marker that writeToFile puts after every patch's records.
         */
        private static final Record EOF = new Record(Type.EOF);

        private Record(Type type) {
            this.type = type;
        }

        private Record(Type type, int offset, int size, int[] data) {
            this.type = type;
            this.offset = offset;
            this.size = size;
            this.data = data;
        }

        /**
         * Parses one record at ptr. Being past the end of the data yields EOF with length 0, which
         * stops the caller's loop.
         */
        private Record(int[] ipsData, int ptr) {
            if (ptr >= ipsData.length) {
                type = Type.EOF;
                return;
            }
            int oldPtr = ptr;
            // The bytes "EOF" where an offset would stand mark the end, which is why the diffing
            // constructor keeps records from starting at 0x454F46.
            if (ipsData[ptr] == 'E' && ipsData[ptr + 1] == 'O' && ipsData[ptr + 2] == 'F') {
                type = Type.EOF;
                length = 3;
                return;
            }
            // Big-endian: bytes 01 02 03 give offset 0x010203.
            offset = (ipsData[ptr++] << 16) | (ipsData[ptr++] << 8) | ipsData[ptr++];
            size = (ipsData[ptr++] << 8) | ipsData[ptr++];
            // A size field of 0 marks an RLE record: the next two bytes are the run length, then
            // comes the fill byte.
            if (size == 0) { //RLE
                size = (ipsData[ptr++] << 8) | ipsData[ptr++];
                data = new int[] {ipsData[ptr++]};
                type = Type.RLE;
            } else {
                data = new int[size];
                // Copying stops at the end of the data, so a cut-off record keeps zeros for the
                // missing bytes, and length counts only the bytes read.
                for (int i = 0; i < data.length && ptr < ipsData.length; i++) {
                    data[i] = ipsData[ptr++];
                }
                type = Type.Normal;
            }
            length = ptr - oldPtr;
        }

        private void writeToStream(OutputStream out) throws IOException {
            if (type != Type.EOF) {
                // The offset goes out as three big-endian bytes.
                out.write(new byte[] {(byte) (offset >> 16), (byte) ((offset >> 8) & 0xFF), (byte) (offset & 0xFF)});
            }
            switch (type) {
                case Normal: {
                    out.write(new byte[] {(byte) ((size >> 8) & 0xFF), (byte) (size & 0xFF)});
                    byte[] bytes = new byte[data.length];
                    for (int i = 0; i < data.length; i++) {
                        bytes[i] = (byte) data[i];
                    }
                    out.write(bytes);
                    break;
                }
                case RLE: {
                    // Two zero bytes where a Normal record's size would be flag the record as RLE.
                    out.write(new byte[2]);
                    out.write(new byte[] {(byte) ((size >> 8) & 0xFF), (byte) (size & 0xFF)});
                    // write(int) writes only the low 8 bits of the fill value.
                    out.write(data[0]);
                    break;
                }
                case EOF: {
                    out.write(new byte[] {'E', 'O', 'F'});
                }
            }
        }

        @Override
        public String toString() {
            // Prints the offset as at least four hex digits, then the RLE run length in decimal,
            // then the data bytes in hex; the RLE example above prints "$0100 9 $AA ".
            String str = String.format("$%04X ", offset) + (type == Type.RLE ? size + " " : "");
            for (int i : data) {
                str += String.format("$%02X ", i);
            }
            return str;
        }
    }
}
