/*
 * Reads a packed resource library (a count byte, then entries each led by a 16-bit little-endian
 * length) and gives out its entries as byte arrays or streams. loadLib opens a library and either
 * reads every entry at once or leaves the stream open; readEntry then reads entries on demand,
 * moving forward and going back to the start when an earlier entry is wanted. All library state is
 * static and shared, so one library is open at a time. Also reads string tables, builds PNG images
 * with a swapped palette, and offers little-endian readers and random-number helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceFile
{
    /**
     * When true, loadLib reads every entry and closes the stream, so readEntry is not reached.
     */
    public static boolean preloadAll;
    public static byte libCount;
    /**
     * One slot per entry; loadLib fills each with a one-byte placeholder that readEntry replaces
     * on first use.
     */
    public static byte[][] libData;
    public static boolean[] loaded;
    public static String libName;
    /**
     * Stays positioned just after entry lastIndex, or just after the count byte when lastIndex is
     * -1; readEntry relies on this to skip forward.
     */
    public static InputStream libStream;
    public static int lastIndex;
    public static Random random;
    
    static {
        ResourceFile.preloadAll = false;
        ResourceFile.loaded = null;
        ResourceFile.libName = "";
        ResourceFile.libStream = null;
        ResourceFile.lastIndex = -1;
        ResourceFile.random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Layout: a 4-byte little-endian count, then each string as a 2-byte little-endian length and
     * that many bytes, one char per byte (0..255). If the count cannot be read the table is empty.
     */
    public static String[] readStringTable(final String name, final InputStream inputStream) {
        InputStream stream = null;
        try {
            if (inputStream != null) {
                stream = inputStream;
            }
            else {
                stream = "".getClass().getResourceAsStream(name);
            }
        }
        catch (Exception ex) {
            ex.getMessage();
        }
        final DataInputStream dataInputStream = new DataInputStream(stream);
        int count = 0;
        try {
            count = dataInputStream.readUnsignedByte();
            count += dataInputStream.readUnsignedByte() << 8;
            count += dataInputStream.readUnsignedByte() << 16;
            count += dataInputStream.readUnsignedByte() << 24;
        }
        catch (IOException ex) {}
        final String[] table = new String[count];
        for (int i = 0; i < count; ++i) {
            final StringBuffer sb = new StringBuffer();
            int length = 0;
            try {
                final byte[] lengthBytes = new byte[2];
                for (int j = 0; j < 2; ++j) {
                    lengthBytes[j] = dataInputStream.readByte();
                }
                // Combines the high byte first: bytes 0x2C then 0x01 give 0x012C, 300.
                for (int k = 1; k >= 0; --k) {
                    length = (length << 8) + (lengthBytes[k] & 0xFF);
                }
                for (int l = 0; l < length; ++l) {
                    short code;
                    if ((code = readUnsignedByte(dataInputStream)) < 0) {
                        code += 256;
                    }
                    sb.append((char)code);
                }
            }
            catch (Exception ex) {
                // A failed read keeps the characters read so far for this string and goes on to
                // the next.
                System.out.println(new StringBuffer().append("ex ").append(ex).toString());
            }
            table[i] = sb.toString();
        }
        // A table opened here by name is closed here.
        if (inputStream == null) {
            try {
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
        return table;
    }
    
    /**
     * Returns the first index where four bytes read big-endian equal value, or -1.
     */
    private static int findOffset(final int value, final byte[] data) {
        for (int i = 0; i < data.length; ++i) {
            long word = 0L;
            for (int j = i; j < i + 4; ++j) {
                // First byte takes the highest position, so bytes 00 00 01 00 give 256.
                word += (data[j] & 0xFF) << 8 * (3 - (j - i));
            }
            if (word == value) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The stream holds one leading byte, a table of 2-byte offsets counted from the stream start,
     * and at each offset a 2-byte length and PNG bytes; palettes, if used, follow the PNG. Palette
     * 0 keeps the PNG's own colors, and any failure returns null.
     */
    public static Image loadImage(final InputStream inputStream, final int index, final int palette) {
        try {
            // Skips 1 + 2 * index bytes to the index-th offset, then skips ahead to that offset
            // from the stream start. With index 2 and offset 20, it skips 5, reads 2, then skips
            // 13 more.
            inputStream.skip(1 + 2 * index);
            // After skipping 1 + 2 * index bytes and reading two more, the stream is at 3 + 2 *
            // index, hence the subtraction.
            inputStream.skip(readShort(inputStream) - (3 + 2 * index));
            final byte[] png = new byte[readShort(inputStream)];
            inputStream.read(png);
            if (palette == 0) {
                final Image image = Image.createImage(png, 0, png.length);
                // Runs the collector so the PNG bytes can be freed.
                System.gc();
                return image;
            }
            // locate the PNG "PLTE" chunk and overwrite it with the palette read from the stream
            final int chunk = findOffset(1347179589, png) - 4;
            // chunk is the start of the chunk's 4-byte big-endian length; three bytes per color,
            // so a length of 48 gives 16 colors.
            final int colors = ((png[chunk + 3] & 0xFF) + ((png[chunk + 2] & 0xFF) << 8) + ((png[chunk + 1] & 0xFF) << 16) + ((png[chunk] & 0xFF) << 24)) / 3;
            inputStream.skip(1L);
            // Each stored palette is 3 * colors + 4 bytes, the color data plus a 4-byte CRC; with
            // 16 colors and palette 3 this skips 2 * 52 = 104 bytes.
            inputStream.skip((palette - 1) * (3 * colors + 4));
            // Skips the chunk's length and type, then overwrites its data and CRC with the same
            // number of bytes, so the PNG keeps its size and layout.
            final int paletteStart = chunk + 8;
            for (int i = 0; i < 3 * colors + 4; ++i) {
                png[paletteStart + i] = readByte(inputStream);
            }
            return Image.createImage(png, 0, png.length);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("eroare fisier de resurse ").append(ex.toString()).toString());
            return null;
        }
    }
    
    /**
     * Loads the entry on first use unless preloaded. Each call returns a fresh stream over the
     * cached bytes.
     */
    public static InputStream openStream(final int index) {
        if (!ResourceFile.preloadAll && !ResourceFile.loaded[index]) {
            ResourceFile.libData[index] = readEntry(index);
        }
        return new ByteArrayInputStream(ResourceFile.libData[index]);
    }
    
    /**
     * Returns the cached array itself, so changes to it show in later calls and streams.
     */
    public static byte[] getBytes(final int index) {
        if (!ResourceFile.preloadAll && !ResourceFile.loaded[index]) {
            ResourceFile.libData[index] = readEntry(index);
        }
        return ResourceFile.libData[index];
    }
    
    /**
     * The stream only moves forward; a request at or before lastIndex first goes back to the
     * start, by reset or by reopening the resource, and reads the count byte again.
     */
    private static byte[] readEntry(final int index) {
        if (index <= ResourceFile.lastIndex) {
            try {
                if (ResourceFile.libStream.markSupported()) {
                    ResourceFile.libStream.reset();
                }
                else {
                    ResourceFile.libStream.close();
                    ResourceFile.libStream = CMIDlet.instance.getClass().getResourceAsStream(ResourceFile.libName);
                }
                ResourceFile.libCount = readByte(ResourceFile.libStream);
                // -1 marks the position right after the count byte, which the skip loop below
                // counts from.
                ResourceFile.lastIndex = -1;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Skips the entries between the current position and index. With lastIndex 1 and index
        // 4, entries 2 and 3 are skipped.
        for (int i = 0; i < index - ResourceFile.lastIndex - 1; ++i) {
            int length;
            // Lengths are unsigned 16-bit; readShort returns them signed, so -1 becomes 65535.
            if ((length = readShort(ResourceFile.libStream)) < 0) {
                length += 65536;
            }
            try {
                // skip may stop short of length on jar and file streams; skipBytes repeats it.
                new DataInputStream(ResourceFile.libStream).skipBytes(length);
            }
            catch (IOException ex) {}
        }
        int length;
        if ((length = readShort(ResourceFile.libStream)) < 0) {
            length += 65536;
        }
        final byte[] data = new byte[length];
        for (int j = 0; j < length; ++j) {
            try {
                data[j] = (byte)ResourceFile.libStream.read();
            }
            catch (IOException ex) {}
        }
        // Records the entry as cached and the stream as now just after it.
        ResourceFile.loaded[index] = true;
        ResourceFile.lastIndex = index;
        return data;
    }
    
    public static void loadLib(final String name, final boolean preloadAll) {
        // The same name in the same mode keeps the current state and cache.
        if (name.compareTo(ResourceFile.libName) == 0 && ResourceFile.preloadAll == preloadAll) {
            return;
        }
        System.out.println(new StringBuffer().append("loadlib ").append(name).toString());
        ResourceFile.preloadAll = preloadAll;
        ResourceFile.libName = name;
        try {
            if (ResourceFile.libStream != null) {
                ResourceFile.libStream.close();
            }
            ResourceFile.libStream = CMIDlet.instance.getClass().getResourceAsStream(name);
            ResourceFile.libCount = readByte(ResourceFile.libStream);
            ResourceFile.libData = null;
            ResourceFile.libData = new byte[ResourceFile.libCount][1];
            ResourceFile.loaded = new boolean[ResourceFile.libCount];
            ResourceFile.lastIndex = -1;
            // In on-demand mode the stream is left open just after the count byte for readEntry.
            if (!ResourceFile.preloadAll) {
                return;
            }
            for (int i = 0; i < ResourceFile.libCount; ++i) {
                int length;
                if ((length = readShort(ResourceFile.libStream)) < 0) {
                    length += 65536;
                }
                ResourceFile.libData[i] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    ResourceFile.libData[i][j] = (byte)ResourceFile.libStream.read();
                }
                ResourceFile.loaded[i] = true;
            }
            ResourceFile.libStream.close();
            ResourceFile.libStream = null;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("openLib: ").append(ex.toString()).toString());
        }
    }
    
    public static void unload(final int index) {
        // Does nothing for an entry that has no slot contents.
        if (ResourceFile.libData == null || ResourceFile.libData[index] == null) {
            return;
        }
        ResourceFile.libData[index] = null;
        // Clearing the name makes the next loadLib call reopen the library even with the same name
        // and mode.
        ResourceFile.libName = "";
        ResourceFile.loaded[index] = false;
    }
    
    public static void unloadAll() {
        for (int i = 0; i < ResourceFile.libCount; ++i) {
            unload(i);
        }
        // Drops the table after clearing each slot; a loadLib must come before the next getBytes
        // or openStream.
        ResourceFile.libData = null;
    }
    
    /**
     * Returns the byte as a signed value; end of stream gives -1 and a failed read 0.
     */
    public static byte readByte(final InputStream inputStream) {
        byte read = 0;
        try {
            read = (byte)inputStream.read();
        }
        catch (Exception ex) {}
        return read;
    }
    
    /**
     * Returns 0..255; end of stream reads as -1 and comes back as 255.
     */
    public static short readUnsignedByte(final InputStream inputStream) {
        short read = 0;
        try {
            read = (short)(byte)inputStream.read();
        }
        catch (Exception ex) {}
        if (read < 0) {
            read += 256;
        }
        return read;
    }
    
    /**
     * Little-endian, signed: bytes 0x34 then 0x12 give 0x1234, 4660.
     */
    public static short readShort(final InputStream inputStream) {
        int value = 0;
        try {
            value = inputStream.read() + (inputStream.read() << 8);
        }
        catch (Exception ex) {}
        return (short)value;
    }
    
    /**
     * Little-endian: the first byte is lowest and the fourth is shifted into the top eight bits.
     */
    public static int readInt(final InputStream inputStream) {
        int value = 0;
        try {
            value = value + inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16) + (inputStream.read() << 24);
        }
        catch (Exception ex) {}
        return value;
    }
    
    /**
     * Result is in 0..bound-1 for positive bound; bound must not be 0.
     */
    public static int randomBelow(final int bound) {
        // Math.abs makes a negative remainder positive: with bound 6 and nextInt -13 the remainder
        // -1 gives 1.
        return Math.abs(ResourceFile.random.nextInt() % bound);
    }
    
    /**
     * Result is in low..high-1 when high > low.
     */
    public static int randomRange(final int low, final int high) {
        return low + randomBelow(high - low);
    }
    
    /**
     * Keeps the sign: the result lies in -(bound-1)..bound-1.
     */
    public static int randomMod(final int bound) {
        return ResourceFile.random.nextInt() % bound;
    }
    
    public static int signum(final int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }
}
