/*
 * Tests how ResourceFile reads the /levels.lib pack and its small helpers. An entry read through a
 * stream whose skip falls short must match the same entry read with loadLib's flag true. A palette
 * chosen at load time must change an image's pixels. The string table reader and the random
 * helpers must keep their formats and ranges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourceFileTest {

    /** A stream whose skip moves at most 100 bytes a call, as jar resource streams may. */
    static final class ShortSkips extends FilterInputStream {
        ShortSkips(InputStream in) {
            super(in);
        }

        public long skip(long n) throws IOException {
            // Caps each skip at 100 bytes, so a reader that expects one skip call to move n bytes
            // would land short and read the wrong data.
            return super.skip(Math.min(n, 100));
        }

        public boolean markSupported() {
            return false;
        }
    }

    @Test
    public void entriesPastOthersAreWholeWhenTheStreamSkipsShort() throws IOException {
        GameDriver.start();
        ResourceFile.loadLib("/levels.lib", true);
        byte[] whole = ResourceFile.getBytes(22).clone();
        ResourceFile.loadLib("/levels.lib", false);
        // Wraps the stream that loadLib just opened, so reaching entry 22 means passing the
        // earlier entries in short skips.
        ResourceFile.libStream = new ShortSkips(ResourceFile.libStream);
        assertArrayEquals(whole, ResourceFile.getBytes(22));
        ResourceFile.unloadAll();
    }

    @Test
    public void aPaletteFromThePackRecoloursTheImage() {
        GameDriver.start();
        ResourceFile.loadLib("/levels.lib", false);
        int[] kerb = new int[4];
        for (int palette = 0; palette < 4; palette++) {
            Image image = ResourceFile.loadImage(ResourceFile.openStream(4), 0, palette);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            kerb[palette] = pixel[0] & 0xFFFFFF;
        }
        assertArrayEquals(new int[] {0xd02020, 0x2040c0, 0x208030, 0xe0c020}, kerb);
        ResourceFile.unloadAll();
    }

    @Test
    public void stringTablesAndRandomRanges() {
        byte[] table = {2, 0, 0, 0, 2, 0, 'O', 'K', 0, 0};
        assertArrayEquals(new String[] {"OK", ""}, ResourceFile.readStringTable(null, new ByteArrayInputStream(table)));
        for (int i = 0; i < 2000; i++) {
            int below = ResourceFile.randomBelow(7);
            int range = ResourceFile.randomRange(10, 20);
            int mod = ResourceFile.randomMod(5);
            assertTrue(below >= 0 && below < 7);
            assertTrue(range >= 10 && range < 20);
            // randomMod(5) may be negative, and the check allows -4 to 4.
            assertTrue(mod > -5 && mod < 5);
        }
        assertEquals(-1, ResourceFile.signum(-9));
    }
}
