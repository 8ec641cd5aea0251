import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    public Image image;
    public int charCount;
    public short[] regionX;
    public short[] regionY;
    public short[] regionWidth;
    public short[] regionHeight;
    public short[] offsetX;
    public int spaceWidth;
    public int letterSpacing;
    public int lineHeight;
    public int bottomY;
    
    public TextRenderer() {
        this.image = null;
        this.charCount = 0;
        this.regionX = null;
        this.regionY = null;
        this.regionWidth = null;
        this.regionHeight = null;
        this.offsetX = null;
        this.spaceWidth = 5;
        this.letterSpacing = -1;
        this.lineHeight = 10;
        this.bottomY = 0;
        this.image = null;
        System.gc();
    }
    
    /**
     * Image comes from name unless one is passed. Metrics come from the given stream or resource
     * s. A missing stream or a version byte other than 1 returns before any metrics are read.
     */
    public final void load(final String s, final String name, final InputStream inputStream, final Image image) {
        if (image == null) {
            try {
                this.image = Image.createImage(name);
            }
            catch (Exception ex) {}
        }
        else {
            this.image = image;
        }
        Class<?> class1 = null;
        InputStream inputStream2;
        try {
            class1 = this.getClass();
            InputStream resourceAsStream;
            if (inputStream != null) {
                resourceAsStream = inputStream;
            }
            else {
                resourceAsStream = class1.getResourceAsStream(s);
            }
            inputStream2 = resourceAsStream;
            if (resourceAsStream == null) {
                throw new Exception("File Does Not Exist");
            }
        }
        catch (Exception ex2) {
            return;
        }
        final byte byte2;
        if ((byte2 = ResourceFile.readByte(inputStream2)) != 1) {
            try {
                inputStream2.close();
            }
            catch (Exception ex4) {}
            return;
        }
        // Header after the version byte: one skipped short, a flags short and the glyph count.
        ResourceFile.readShort(inputStream2);
        final short short1 = ResourceFile.readShort(inputStream2);
        this.charCount = ResourceFile.readShort(inputStream2);
        this.regionX = new short[this.charCount];
        this.regionY = new short[this.charCount];
        this.regionWidth = new short[this.charCount];
        this.regionHeight = new short[this.charCount];
        for (int i = 0; i < this.charCount; ++i) {
            // Flag bit 0 selects 16-bit rectangle fields; otherwise each field is one unsigned
            // byte.
            if ((short1 & 1) != 0x0) {
                this.regionX[i] = ResourceFile.readShort(inputStream2);
                this.regionY[i] = ResourceFile.readShort(inputStream2);
                this.regionWidth[i] = ResourceFile.readShort(inputStream2);
                this.regionHeight[i] = ResourceFile.readShort(inputStream2);
            }
            else {
                this.regionX[i] = ResourceFile.readUnsignedByte(inputStream2);
                this.regionY[i] = ResourceFile.readUnsignedByte(inputStream2);
                this.regionWidth[i] = ResourceFile.readUnsignedByte(inputStream2);
                this.regionHeight[i] = ResourceFile.readUnsignedByte(inputStream2);
            }
        }
        // Second table: each entry has one skipped value and a vertical offset. Flag bits 1 and 2
        // choose short or signed byte for each.
        final short short2 = ResourceFile.readShort(inputStream2);
        this.offsetX = new short[short2];
        for (int j = 0; j < short2; ++j) {
            if ((short1 & 0x2) != 0x0) {
                ResourceFile.readShort(inputStream2);
            }
            else {
                ResourceFile.readUnsignedByte(inputStream2);
            }
            if ((short1 & 0x4) != 0x0) {
                ResourceFile.readShort(inputStream2);
                this.offsetX[j] = ResourceFile.readShort(inputStream2);
            }
            else {
                ResourceFile.readByte(inputStream2);
                this.offsetX[j] = ResourceFile.readByte(inputStream2);
            }
        }
        try {
            inputStream2.close();
        }
        catch (Exception ex3) {}
        System.out.println(new StringBuffer().append("nr module(").append(s).append("): ").append(short2).toString());
        // Line height comes from glyph index 32, the character with code 65.
        if (this.charCount > 32) {
            this.lineHeight = this.regionHeight[32];
        }
    }
    
    /**
     * Flags in n3: bit 0 centers on n, bit 1 right-aligns and bit 2 lifts the text one lineHeight.
     * A value above 10 is also a line width: x moves left by n3 / 2 and spaces may widen.
     */
    public final void drawText(final Graphics graphics, final String s, int n, final int n2, final int n3) {
        if (s == "") {
            return;
        }
        final String s2 = s;
        int n4 = 0;
        if ((n3 & 0x3) != 0x0) {
            n4 = this.measure(s2);
            if ((n3 & 0x1) != 0x0) {
                n4 /= 2;
            }
        }
        // Spare width shared among spaces. With n3 = 122 (bit 1 set), text 100 wide and 4 spaces,
        // the spare 22 goes out as 5, 5, 6, 6.
        int n5 = n3 - n4;
        int n6 = 0;
        if (n3 > 10) {
            n -= n3 / 2;
            for (int n7 = s.indexOf(" "); n7 >= 0; n7 = s.indexOf(" ", n7 + 1)) {
                ++n6;
            }
        }
        else {
            n -= n4;
        }
        int n8 = n2;
        if ((n3 & 0x4) != 0x0) {
            n8 -= this.lineHeight;
        }
        for (int i = 0; i < s2.length(); ++i) {
            int char1;
            if ((char1 = s2.charAt(i)) >= 33 && char1 < 33 + this.charCount) {
                char1 -= 33;
                try {
                    // offsetX shifts the glyph vertically, plus the height of glyph 0 for every
                    // glyph.
                    graphics.drawRegion(this.image, this.regionX[char1], this.regionY[char1], this.regionWidth[char1], this.regionHeight[char1], 0, n, n8 + this.offsetX[char1] + this.regionHeight[0], 0);
                    n += this.regionWidth[char1] + this.letterSpacing;
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer().append("exc car ").append(ex).toString());
                }
            }
            else if (char1 == 32 && n3 > 4 && n6 > 0 && n4 > n5) {
                n += this.spaceWidth + n5 / n6;
                n5 -= n5 / n6;
                --n6;
            }
            else {
                n += this.spaceWidth;
            }
        }
    }
    
    /**
     * Splits s into lines no wider than n pixels, breaking after characters listed in s2.
     * Character c forces a break and is dropped. A word wider than n stays whole. The result
     * always has at least one element, which may be empty.
     */
    public final String[] wrap(final String s, final int n, final String s2, final char c) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        final Vector<String> vector = new Vector<String>();
        char char1 = '\0';
        int i = 0;
        while (i < s.length()) {
            if (s2.indexOf(s.charAt(i)) >= 0) {
                if (this.measure(s.substring(n2, i + 1)) > n) {
                    // Drops the space that ended the previous segment.
                    if (char1 == ' ') {
                        vector.addElement(s.substring(n2, n4 - 1));
                    }
                    else {
                        vector.addElement(s.substring(n2, n4));
                    }
                    n2 = n4;
                    n4 = i + 1;
                    char1 = s.charAt(i);
                }
                else {
                    char1 = s.charAt(i);
                    n4 = i + 1;
                }
            }
            else if (c == s.charAt(i)) {
                if (this.measure(s.substring(n2, i + 1)) > n) {
                    vector.addElement(s.substring(n2, n4));
                    n2 = n4;
                }
                vector.addElement(s.substring(n2, i));
                n2 = i + 1;
                n4 = i + 1;
                char1 = s.charAt(i);
            }
            ++i;
        }
        // Flush the tail. If it overflows, cut at the last break point first.
        int n5 = i;
        if (this.measure(s.substring(n2, n5)) > n) {
            if (char1 == ' ') {
                vector.addElement(s.substring(n2, n4 - 1));
            }
            else {
                vector.addElement(s.substring(n2, n4));
            }
            n2 = n4;
        }
        vector.addElement(s.substring(n2, s.length()));
        final int size = vector.size();
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = vector.elementAt(j);
        }
        vector.removeAllElements();
        return array;
    }
    
    public final void drawWrappedText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final String s2, final char c, final int n5) {
        this.drawLines(graphics, this.wrap(s, n3, s2, c), n, n2, n4, n5);
    }
    
    /**
     * bottomY is the y below the last line. Three lines from y 10 with step 12 give 46.
     */
    public final void drawLines(final Graphics graphics, final String[] array, final int n, final int n2, final int n3, final int n4) {
        int n5;
        for (n5 = 0; n5 < array.length; ++n5) {
            this.drawText(graphics, array[n5], n, n2 + n5 * n3, n4);
        }
        this.bottomY = n2 + n5 * n3;
    }
    
    /**
     * Sum of glyph widths, each plus letterSpacing (default -1). Any other character counts as
     * spaceWidth. This matches drawText's advance except for justification.
     */
    public final int measure(final String s) {
        if (s == "") {
            return 0;
        }
        final String s2 = s;
        int n = 0;
        for (int i = 0; i < s2.length(); ++i) {
            int char1;
            if ((char1 = s2.charAt(i)) >= 33 && char1 < 33 + this.charCount) {
                char1 -= 33;
                n += this.regionWidth[char1] + this.letterSpacing;
            }
            else {
                n += this.spaceWidth;
            }
        }
        return n;
    }
}
