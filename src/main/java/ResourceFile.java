import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Library file layout: a count byte, then per entry a little-endian unsigned 16-bit length and
 * that many bytes. Entries are read all at once or on demand.
 */
public final class ResourceFile
{
    public static boolean preloadAll;
    public static byte libCount;
    public static byte[][] libData;
    public static boolean[] loaded;
    public static String libName;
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
     * Layout: a little-endian 32-bit count, then per string a little-endian 16-bit length and one
     * byte per char (0-255). A failure mid-string keeps the chars read so far.
     */
    public static String[] readStringTable(final String name, final InputStream inputStream) {
        InputStream resourceAsStream = null;
        try {
            if (inputStream != null) {
                resourceAsStream = inputStream;
            }
            else {
                resourceAsStream = "".getClass().getResourceAsStream(name);
            }
        }
        catch (Exception ex2) {
            final Exception ex;
            (ex = ex2).getMessage();
        }
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        int n = 0;
        try {
            // Bytes 03 00 00 00 give a count of 3.
            n = (n = (n = (n = dataInputStream.readUnsignedByte()) + (dataInputStream.readUnsignedByte() << 8)) + (dataInputStream.readUnsignedByte() << 16)) + (dataInputStream.readUnsignedByte() << 24);
        }
        catch (IOException ex3) {}
        final String[] array = new String[n];
        for (int i = 0; i < n; ++i) {
            final StringBuffer sb = new StringBuffer();
            int n2 = 0;
            try {
                final byte[] array2 = new byte[2];
                for (int j = 0; j < 2; ++j) {
                    array2[j] = dataInputStream.readByte();
                }
                for (int k = 1; k >= 0; --k) {
                    n2 = (n2 << 8) + (array2[k] & 0xFF);
                }
                for (int l = 0; l < n2; ++l) {
                    short n3;
                    if ((n3 = readUnsignedByte(dataInputStream)) < 0) {
                        n3 += 256;
                    }
                    sb.append((char)n3);
                }
            }
            catch (Exception ex4) {
                System.out.println(new StringBuffer().append("ex ").append(ex4).toString());
            }
            array[i] = sb.toString();
        }
        // A table opened here by name is closed here.
        if (inputStream == null) {
            try {
                dataInputStream.close();
            }
            catch (IOException ex5) {}
        }
        return array;
    }
    
    /**
     * Returns the first index where four bytes read big-endian equal n, or -1.
     */
    private static int findOffset(final int n, final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            long n2 = 0L;
            for (int j = i; j < i + 4; ++j) {
                n2 += (array[j] & 0xFF) << 8 * (3 - (j - i));
            }
            if (n2 == n) {
                return i;
            }
        }
        return -1;
    }
    
    public static Image loadImage(final InputStream inputStream, final int n, final int n2) {
        try {
            // Skips 1 + 2n bytes to the nth offset, then skips ahead to that offset from the
            // stream start. With n = 2 and offset 20, it skips 5, reads 2, then skips 13 more.
            inputStream.skip(1 + 2 * n);
            inputStream.skip(readShort(inputStream) - (3 + 2 * n));
            final byte[] array = new byte[readShort(inputStream)];
            inputStream.read(array);
            // Palette 0 keeps the image's own colors.
            if (n2 == 0) {
                final Image image = Image.createImage(array, 0, array.length);
                System.gc();
                return image;
            }
            // locate the PNG "PLTE" chunk and overwrite it with palette n2 read from the stream
            final int n3 = findOffset(1347179589, array) - 4;
            // The chunk length is big-endian. Dividing by 3 gives the color count, so a length of
            // 48 means 16 colors.
            final int n4 = ((array[n3 + 3] & 0xFF) + ((array[n3 + 2] & 0xFF) << 8) + ((array[n3 + 1] & 0xFF) << 16) + ((array[n3] & 0xFF) << 24)) / 3;
            inputStream.skip(1L);
            // Palettes follow the image after one byte, each 3 * colors + 4 bytes, counted from 1.
            // The extra 4 bytes replace the chunk CRC so the patched PNG stays consistent.
            inputStream.skip((n2 - 1) * (3 * n4 + 4));
            final int n5 = n3 + 8;
            for (int i = 0; i < 3 * n4 + 4; ++i) {
                array[n5 + i] = readByte(inputStream);
            }
            return Image.createImage(array, 0, array.length);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("eroare fisier de resurse ").append(ex.toString()).toString());
            return null;
        }
    }
    
    /**
     * Loads entry n on first use unless preloaded. Each call returns a fresh stream over the
     * cached bytes.
     */
    public static InputStream openStream(final int n) {
        if (!ResourceFile.preloadAll && !ResourceFile.loaded[n]) {
            ResourceFile.libData[n] = readEntry(n);
        }
        return new ByteArrayInputStream(ResourceFile.libData[n]);
    }
    
    public static byte[] getBytes(final int n) {
        if (!ResourceFile.preloadAll && !ResourceFile.loaded[n]) {
            ResourceFile.libData[n] = readEntry(n);
        }
        return ResourceFile.libData[n];
    }
    
    /**
     * The library stream only moves forward. Asking for an entry at or before lastIndex first
     * rewinds by reset or reopen and rereads the count byte.
     */
    private static byte[] readEntry(final int n) {
        InputStream resourceAsStream = null;
        if (n <= ResourceFile.lastIndex) {
            try {
                if (ResourceFile.libStream.markSupported()) {
                    ResourceFile.libStream.reset();
                }
                else {
                    ResourceFile.libStream.close();
                    ResourceFile.libStream = CMIDlet.instance.getClass().getResourceAsStream(ResourceFile.libName);
                }
                ResourceFile.libCount = readByte(ResourceFile.libStream);
                ResourceFile.lastIndex = -1;
            }
            catch (Exception ex2) {
                final Exception ex;
                (ex = ex2).printStackTrace();
            }
        }
        // Skips the entries between the current position and n. With lastIndex 1 and n 4, entries
        // 2 and 3 are skipped.
        for (int i = 0; i < n - ResourceFile.lastIndex - 1; ++i) {
            int n2;
            // Entry lengths are unsigned 16-bit, so a negative short gets 65536 added.
            if ((n2 = readShort(ResourceFile.libStream)) < 0) {
                n2 += 65536;
            }
            try {
                // skip may stop short of n2 on jar and file streams; skipBytes repeats it.
                new DataInputStream(ResourceFile.libStream).skipBytes(n2);
            }
            catch (IOException ex3) {}
        }
        int n3;
        if ((n3 = readShort(ResourceFile.libStream)) < 0) {
            n3 += 65536;
        }
        final int n4 = n3;
        final byte[] array2;
        final byte[] array = array2 = new byte[n4];
        for (int j = 0; j < n4; ++j) {
            try {
                array2[j] = (byte)ResourceFile.libStream.read();
            }
            catch (IOException ex4) {}
        }
        ResourceFile.loaded[n] = true;
        ResourceFile.lastIndex = n;
        return array;
    }
    
    /**
     * The same name and mode is a no-op. Otherwise the cache and position reset. Preload mode
     * reads every entry and closes the stream.
     */
    public static void loadLib(final String instance, final boolean preloadAll) {
        if (instance.compareTo(ResourceFile.libName) == 0 && ResourceFile.preloadAll == preloadAll) {
            return;
        }
        System.out.println(new StringBuffer().append("loadlib ").append(instance).toString());
        ResourceFile.preloadAll = preloadAll;
        ResourceFile.libName = instance;
        try {
            if (ResourceFile.libStream != null) {
                ResourceFile.libStream.close();
            }
            ResourceFile.libStream = CMIDlet.instance.getClass().getResourceAsStream(instance);
            ResourceFile.libCount = readByte(ResourceFile.libStream);
            ResourceFile.libData = (byte[][])(Object)null;
            // One-byte placeholders; loaded[] says which entries hold real data.
            ResourceFile.libData = new byte[ResourceFile.libCount][1];
            ResourceFile.loaded = new boolean[ResourceFile.libCount];
            ResourceFile.lastIndex = -1;
            if (!ResourceFile.preloadAll) {
                return;
            }
            for (int i = 0; i < ResourceFile.libCount; ++i) {
                int n;
                if ((n = readShort(ResourceFile.libStream)) < 0) {
                    n += 65536;
                }
                ResourceFile.libData[i] = new byte[n];
                for (int j = 0; j < n; ++j) {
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
    
    /**
     * Clearing libName makes the next loadLib reopen even with the same name and mode.
     */
    public static void unload(final int n) {
        if (ResourceFile.libData == null || ResourceFile.libData[n] == null) {
            return;
        }
        ResourceFile.libData[n] = null;
        ResourceFile.libName = "";
        ResourceFile.loaded[n] = false;
    }
    
    public static void unloadAll() {
        for (int i = 0; i < ResourceFile.libCount; ++i) {
            unload(i);
        }
        ResourceFile.libData = (byte[][])(Object)null;
    }
    
    public static byte readByte(final InputStream inputStream) {
        byte read = 0;
        try {
            read = (byte)inputStream.read();
        }
        catch (Exception ex) {}
        return read;
    }
    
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
     * Little-endian and signed: bytes 34 12 give 0x1234. Callers add 65536 to lengths.
     */
    public static short readShort(final InputStream inputStream) {
        int n = 0;
        try {
            n = inputStream.read() + (inputStream.read() << 8);
        }
        catch (Exception ex) {}
        return (short)n;
    }
    
    public static int readInt(final InputStream inputStream) {
        int n = 0;
        try {
            n = n + inputStream.read() + (inputStream.read() << 8) + (inputStream.read() << 16) + (inputStream.read() << 24);
        }
        catch (Exception ex) {}
        return n;
    }
    
    /**
     * Result is in 0..n-1 for positive n; n must not be 0.
     */
    public static int randomBelow(final int n) {
        return Math.abs(ResourceFile.random.nextInt() % n);
    }
    
    /**
     * Result is in n..n2-1 when n2 > n.
     */
    public static int randomRange(final int n, final int n2) {
        return n + randomBelow(n2 - n);
    }
    
    /**
     * Keeps the sign: the result lies in -(n-1)..n-1.
     */
    public static int randomMod(final int n) {
        return ResourceFile.random.nextInt() % n;
    }
    
    public static int signum(final int n) {
        if (n > 0) {
            return 1;
        }
        if (n < 0) {
            return -1;
        }
        return 0;
    }
}
