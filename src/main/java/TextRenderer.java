/*
 * Draws text with a bitmap font: characters from 33 up are cut out of one image by per-glyph
 * rectangles, and every other character advances by a fixed space width. load reads the image and
 * the glyph metrics, which drawText and measure then share, so widths from measure match what
 * drawText draws without justification. wrap uses measure to split text into lines, and drawLines
 * stacks them and records the y below the last line in bottomY.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    public Image image;
    /**
     * Glyph i is character 33 + i; characters outside 33..32 + charCount have no glyph.
     */
    public int charCount;
    public short[] regionX;
    public short[] regionY;
    public short[] regionWidth;
    public short[] regionHeight;
    /**
     * Vertical shift per glyph, read from a second table in the metrics whose length is stored
     * separately from charCount.
     */
    public short[] offsetY;
    /**
     * Advance for a space and for any character without a glyph; letterSpacing is added after
     * every glyph, so -1 overlaps neighbours by a pixel.
     */
    public int spaceWidth;
    public int letterSpacing;
    /**
     * Set by load to the height of glyph 32, the one for character 65 ('A'), when the font has it;
     * stays 10 otherwise.
     */
    public int lineHeight;
    /**
     * y just below the last line drawn by drawLines.
     */
    public int bottomY;
    
    public TextRenderer() {
        this.image = null;
        this.charCount = 0;
        this.regionX = null;
        this.regionY = null;
        this.regionWidth = null;
        this.regionHeight = null;
        this.offsetY = null;
        this.spaceWidth = 5;
        this.letterSpacing = -1;
        this.lineHeight = 10;
        this.bottomY = 0;
        this.image = null;
        System.gc();
    }
    
    /**
     * Image comes from imageName unless one is passed. Metrics come from the given stream or
     * resource metricsName. A missing stream or a version byte other than 1 returns before any
     * metrics are read.
     */
    public final void load(final String metricsName, final String imageName, final InputStream inputStream, final Image image) {
        if (image == null) {
            try {
                // A failed load leaves the field as it was.
                this.image = Image.createImage(imageName);
            }
            catch (Exception ex) {}
        }
        else {
            this.image = image;
        }
        InputStream in;
        try {
            if (inputStream != null) {
                in = inputStream;
            }
            else {
                in = this.getClass().getResourceAsStream(metricsName);
            }
            if (in == null) {
                throw new Exception("File Does Not Exist");
            }
        }
        catch (Exception ex) {
            return;
        }
        if (ResourceFile.readByte(in) != 1) {
            try {
                in.close();
            }
            catch (Exception ex) {}
            return;
        }
        // After the version byte come an ignored 16-bit value, a flags value and the glyph count,
        // all little-endian.
        ResourceFile.readShort(in);
        final short flags = ResourceFile.readShort(in);
        this.charCount = ResourceFile.readShort(in);
        this.regionX = new short[this.charCount];
        this.regionY = new short[this.charCount];
        this.regionWidth = new short[this.charCount];
        this.regionHeight = new short[this.charCount];
        for (int i = 0; i < this.charCount; ++i) {
            // Flag bit 0 stores rectangles as 16-bit values; otherwise each field is one unsigned
            // byte.
            if ((flags & 1) != 0x0) {
                this.regionX[i] = ResourceFile.readShort(in);
                this.regionY[i] = ResourceFile.readShort(in);
                this.regionWidth[i] = ResourceFile.readShort(in);
                this.regionHeight[i] = ResourceFile.readShort(in);
            }
            else {
                this.regionX[i] = ResourceFile.readUnsignedByte(in);
                this.regionY[i] = ResourceFile.readUnsignedByte(in);
                this.regionWidth[i] = ResourceFile.readUnsignedByte(in);
                this.regionHeight[i] = ResourceFile.readUnsignedByte(in);
            }
        }
        final short offsetCount = ResourceFile.readShort(in);
        this.offsetY = new short[offsetCount];
        // Each record starts with a value that is dropped (16-bit with flag bit 2... set as bit 1,
        // else a byte), then two values of which only the second is kept as offsetY; flag bit 2
        // makes those 16-bit, else signed bytes so offsets can be negative.
        for (int j = 0; j < offsetCount; ++j) {
            if ((flags & 0x2) != 0x0) {
                ResourceFile.readShort(in);
            }
            else {
                ResourceFile.readUnsignedByte(in);
            }
            if ((flags & 0x4) != 0x0) {
                ResourceFile.readShort(in);
                this.offsetY[j] = ResourceFile.readShort(in);
            }
            else {
                ResourceFile.readByte(in);
                this.offsetY[j] = ResourceFile.readByte(in);
            }
        }
        try {
            in.close();
        }
        catch (Exception ex) {}
        System.out.println(new StringBuffer().append("nr module(").append(metricsName).append("): ").append(offsetCount).toString());
        // Without glyph 32 the lineHeight stays at its previous value.
        if (this.charCount > 32) {
            this.lineHeight = this.regionHeight[32];
        }
    }
    
    /**
     * Flags: bit 0 centers on x, bit 1 right-aligns and bit 2 lifts the text one lineHeight. A
     * value above 10 is also a line width: x moves left by flags / 2 and spaces may widen.
     */
    public final void drawText(final Graphics graphics, final String text, int x, final int y, final int flags) {
        // Compares references, so only the literal empty string returns here; another empty string
        // draws nothing anyway.
        if (text == "") {
            return;
        }
        int shift = 0;
        // shift is the full width for right alignment and half of it for centering.
        if ((flags & 0x3) != 0x0) {
            shift = this.measure(text);
            if ((flags & 0x1) != 0x0) {
                shift /= 2;
            }
        }
        // Spare width shared among spaces. With flags 122 (bit 1 set), text 100 wide and 4
        // spaces, the spare 22 goes out as 5, 5, 6, 6.
        int spare = flags - shift;
        int spaces = 0;
        // Above 10 the flags value also acts as a line width: x moves left by half of it, so flags
        // 122 shifts by 61, and spaces are counted for widening.
        if (flags > 10) {
            x -= flags / 2;
            for (int at = text.indexOf(" "); at >= 0; at = text.indexOf(" ", at + 1)) {
                ++spaces;
            }
        }
        else {
            x -= shift;
        }
        int top = y;
        // Bit 2 lifts the text one line so y is its bottom.
        if ((flags & 0x4) != 0x0) {
            top -= this.lineHeight;
        }
        for (int i = 0; i < text.length(); ++i) {
            int glyph;
            // Characters from 33 with a glyph are drawn; anything else just moves x.
            if ((glyph = text.charAt(i)) >= 33 && glyph < 33 + this.charCount) {
                glyph -= 33;
                try {
                    // offsetY shifts the glyph vertically, plus the height of glyph 0 for every
                    // glyph.
                    graphics.drawRegion(this.image, this.regionX[glyph], this.regionY[glyph], this.regionWidth[glyph], this.regionHeight[glyph], 0, x, top + this.offsetY[glyph] + this.regionHeight[0], 0);
                    // Advances only after a glyph is drawn; if drawRegion throws, x does not move.
                    x += this.regionWidth[glyph] + this.letterSpacing;
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer().append("exc car ").append(ex).toString());
                }
            }
            else if (glyph == 32 && flags > 4 && spaces > 0 && shift > spare) {
                x += this.spaceWidth + spare / spaces;
                // Each space takes an even share of what is left, so the shares add up to the
                // whole spare width.
                spare -= spare / spaces;
                --spaces;
            }
            else {
                x += this.spaceWidth;
            }
        }
    }
    
    /**
     * Splits text into lines no wider than width pixels, breaking after characters listed in
     * breakChars. Character newline forces a break and is dropped. A word wider than width stays
     * whole. The result always has at least one element, which may be empty.
     */
    public final String[] wrap(final String text, final int width, final String breakChars, final char newline) {
        // start is the first index of the current line, breakAt the index just after the last
        // break character seen, and breakChar that character.
        int start = 0;
        int breakAt = 0;
        final Vector<String> vector = new Vector<String>();
        char breakChar = '\0';
        int i = 0;
        while (i < text.length()) {
            if (breakChars.indexOf(text.charAt(i)) >= 0) {
                // If the line up to and including this break character is too wide, the line ends
                // at the previous break; a space there is dropped. For "aa bb cc" where "aa bb "
                // is too wide, the first line is "aa".
                if (this.measure(text.substring(start, i + 1)) > width) {
                    if (breakChar == ' ') {
                        vector.addElement(text.substring(start, breakAt - 1));
                    }
                    else {
                        vector.addElement(text.substring(start, breakAt));
                    }
                    start = breakAt;
                    breakAt = i + 1;
                    breakChar = text.charAt(i);
                }
                else {
                    breakChar = text.charAt(i);
                    breakAt = i + 1;
                }
            }
            else if (newline == text.charAt(i)) {
                // A newline in an over-wide line first emits the part up to the last break, then
                // the rest up to the newline.
                if (this.measure(text.substring(start, i + 1)) > width) {
                    vector.addElement(text.substring(start, breakAt));
                    start = breakAt;
                }
                vector.addElement(text.substring(start, i));
                start = i + 1;
                breakAt = i + 1;
                breakChar = text.charAt(i);
            }
            ++i;
        }
        // The tail gets the same check: if it is too wide it is cut at the last break before being
        // added.
        if (this.measure(text.substring(start, i)) > width) {
            if (breakChar == ' ') {
                vector.addElement(text.substring(start, breakAt - 1));
            }
            else {
                vector.addElement(text.substring(start, breakAt));
            }
            start = breakAt;
        }
        vector.addElement(text.substring(start, text.length()));
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = vector.elementAt(j);
        }
        // Empties the vector once its elements are copied into the array.
        vector.removeAllElements();
        return array;
    }
    
    /**
     * Wraps to width, then draws the lines lineStep apart from y with the same flags for each.
     */
    public final void drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int lineStep, final String breakChars, final char newline, final int flags) {
        this.drawLines(graphics, this.wrap(text, width, breakChars, newline), x, y, lineStep, flags);
    }
    
    public final void drawLines(final Graphics graphics, final String[] lines, final int x, final int y, final int lineStep, final int flags) {
        int line;
        for (line = 0; line < lines.length; ++line) {
            this.drawText(graphics, lines[line], x, y + line * lineStep, flags);
        }
        // With three lines from y 10 and lineStep 12, bottomY is 46.
        this.bottomY = y + line * lineStep;
    }
    
    /**
     * Adds the same advances as drawText without justification; letterSpacing counts after the
     * last glyph too, so glyphs 6 and 4 wide with spacing -1 measure 8.
     */
    public final int measure(final String text) {
        // Compares references like drawText; another empty string still measures 0 through the
        // loop.
        if (text == "") {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            int glyph;
            if ((glyph = text.charAt(i)) >= 33 && glyph < 33 + this.charCount) {
                glyph -= 33;
                width += this.regionWidth[glyph] + this.letterSpacing;
            }
            else {
                width += this.spaceWidth;
            }
        }
        return width;
    }
}
