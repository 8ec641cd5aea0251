/*
 * Edits a name of up to eight characters with multi-tap keypad entry and draws it. handleKey turns
 * key bit masks into digits and either appends a new character or cycles the last one, which stays
 * pending until a commit key, a delete, a different key or a pause of over a second. paint reads
 * the same state (text, currentKey, keyIndex) to highlight the pending character under a strip of
 * its key's letters and to draw a blinking cursor. handleKey has to be called often, even with no
 * key, for the blink and the timed commit to happen.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEditor
{
    /**
     * Indexed by keypad digit; each string is the cycle for repeated presses, so key 2 gives A, B,
     * C, 2 and then A again.
     */
    private static final String[] keyChars;
    /**
     * Blink state, toggled by handleKey; lastKeyTime is when it last toggled.
     */
    private boolean cursorVisible;
    private long lastKeyTime;
    public String text;
    /**
     * Digit whose character is still pending as the last character of text, or -1 when none is;
     * keyIndex is that character's position in keyChars[currentKey] and keyTime the time of its
     * last press.
     */
    public int currentKey;
    public int keyIndex;
    public long keyTime;
    
    static {
        keyChars = new String[] { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    }
    
    /**
     * Starts with nothing pending, so the whole given text counts as committed.
     */
    public NameEditor(final String text) {
        this.cursorVisible = false;
        this.lastKeyTime = 0L;
        this.text = "";
        this.currentKey = -1;
        this.keyIndex = 0;
        this.text = new String(text);
    }
    
    // maps a key bit mask to its keypad digit; the two edit masks pass through unchanged
    private static int mapKeyCode(final int mask) {
        switch (mask) {
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 4: {
                return 3;
            }
            case 8: {
                return 4;
            }
            case 16: {
                return 5;
            }
            case 32: {
                return 6;
            }
            case 64: {
                return 7;
            }
            case 128: {
                return 8;
            }
            case 256: {
                return 9;
            }
            case 512: {
                return 0;
            }
            case 8192: {
                return 8192;
            }
            case 98304: {
                return 98304;
            }
            default: {
                return -1;
            }
        }
    }
    
    /**
     * Calls with no mapped key still run the default branch, which commits a pending character.
     */
    public final void handleKey(final int keyMask, final long time) {
        // Toggles at most once per call, so the blink only moves as fast as calls arrive.
        if (time - this.lastKeyTime > 500L) {
            this.cursorVisible = !this.cursorVisible;
            this.lastKeyTime = time;
        }
        switch (mapKeyCode(keyMask)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // A different digit starts a new character. With text "AB" and mask 4 (digit 3),
                // currentKey becomes 3, keyIndex 0 and text "ABD".
                if (this.currentKey != mapKeyCode(keyMask)) {
                    // The eight-character cap is only checked here; cycling replaces a character,
                    // so it never grows text. At the cap a new digit is ignored and the old key
                    // stays pending.
                    if (this.text.length() < 8) {
                        this.keyTime = time;
                        this.currentKey = mapKeyCode(keyMask);
                        this.keyIndex = 0;
                        this.text = new StringBuffer().append(this.text).append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                }
                else {
                    this.keyTime = time;
                    // Wraps around the key's cycle: on key 7 ("PQRS7", length 5), index 4 goes
                    // back to 0 and P.
                    this.keyIndex = (this.keyIndex + 1) % NameEditor.keyChars[this.currentKey].length();
                    // Replaces the last character; with one character or fewer the text becomes
                    // just the new one.
                    if (this.text.length() > 1) {
                        this.text = new StringBuffer().append(this.text.substring(0, this.text.length() - 1)).append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                    else {
                        this.text = new StringBuffer().append("").append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                }
                break;
            }
            case 8192: {
                // Commits the pending character; it stays in text.
                this.currentKey = -1;
                break;
            }
            case 98304: {
                // Deletes the last character, pending or not, and leaves nothing pending.
                if (this.text.length() > 0) {
                    this.text = this.text.substring(0, this.text.length() - 1);
                }
                this.currentKey = -1;
                break;
            }
            default: {
                // Commits the pending character once more than 1000 ms have passed since its key
                // was last pressed; unmapped masks such as 0 land here.
                if (time - this.keyTime > 1000L && this.currentKey >= 0) {
                    this.currentKey = -1;
                }
            }
        }
    }
    
    /**
     * Alignment 1 centers on x and 2 right-aligns, both turned into left-aligned drawing. While a
     * key is pending, the last character is highlighted and a strip of that key's characters is
     * shown below it.
     */
    public final void paint(final Graphics graphics, int x, final int y, final TextRenderer textRenderer, int align) {
        // Alignments 1 and 2 are turned into left alignment here, so x becomes the left edge for
        // the highlight, strip and cursor math.
        final int textWidth = textRenderer.measure(this.text);
        if (align == 1) {
            align = 0;
            x -= textWidth / 2;
        }
        else if (align == 2) {
            align = 0;
            x -= textWidth;
        }
        if (this.currentKey >= 0) {
            // A pending key always follows a character it put into text, so the substring up to
            // the last character is valid; its width is where the pending character starts.
            final int committedWidth = textRenderer.measure(this.text.substring(0, this.text.length() - 1));
            final int charWidth = textRenderer.measure(new StringBuffer().append("").append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString());
            final int stripWidth = textRenderer.measure(NameEditor.keyChars[this.currentKey]);
            final int stripOffset = textRenderer.measure(NameEditor.keyChars[this.currentKey].substring(0, this.keyIndex));
            graphics.setColor(11184895);
            // Fills behind the pending character, one pixel above and below the text line.
            graphics.fillRect(x + committedWidth, y - 1, charWidth, textRenderer.lineHeight + 2);
            graphics.setColor(11184810);
            // The strip is one line below the text, starting under the pending character and two
            // pixels wider than the key's characters; it is filled and then outlined.
            graphics.fillRect(x + committedWidth - 1, y + 3 + textRenderer.lineHeight, stripWidth + 2, textRenderer.lineHeight + 2);
            graphics.setColor(16777215);
            graphics.drawRect(x + committedWidth - 1, y + 3 + textRenderer.lineHeight, stripWidth + 2, textRenderer.lineHeight + 2);
            graphics.setColor(11184895);
            // Highlights the current choice in the strip: stripOffset is the width of the
            // characters before it, so keyIndex 2 on "ABC2" is offset by the width of "AB".
            graphics.fillRect(x + committedWidth + stripOffset, y + 4 + textRenderer.lineHeight, charWidth, textRenderer.lineHeight);
            textRenderer.drawText(graphics, NameEditor.keyChars[this.currentKey], x + committedWidth, y + 4 + textRenderer.lineHeight, 0);
        }
        // Drawn after the highlights so the characters sit on top of them; an align other than 1
        // or 2 is passed to drawText unchanged as flags.
        textRenderer.drawText(graphics, this.text, x, y, align);
        if (this.cursorVisible) {
            graphics.setColor(16777215);
            // A vertical cursor line one pixel right of the text end, one line height tall.
            graphics.drawLine(x + textRenderer.measure(this.text) + 1, y, x + textRenderer.measure(this.text) + 1, y + textRenderer.lineHeight);
        }
    }
}
