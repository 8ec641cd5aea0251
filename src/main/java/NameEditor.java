import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap name entry. Repeated presses of one key cycle its characters in place, and text grows
 * to at most 8 characters.
 */
public final class NameEditor
{
    private static final String[] keyChars;
    private boolean cursorVisible;
    private long lastKeyTime;
    public String text;
    public int currentKey;
    public int keyIndex;
    public long keyTime;
    
    static {
        // Indexed by keypad digit; each string is the cycle order for that key.
        keyChars = new String[] { " 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    }
    
    public NameEditor(final String text) {
        this.cursorVisible = false;
        this.lastKeyTime = 0L;
        this.text = "";
        this.currentKey = -1;
        this.keyIndex = 0;
        this.text = new String(text);
    }
    
    // maps a key bit mask to its keypad digit; the two edit masks pass through unchanged
    private static int mapKeyCode(final int n) {
        switch (n) {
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
     * n is a key mask and n2 a timestamp. Calls with no mapped key still run the default branch,
     * which commits a pending character.
     */
    public final void handleKey(final int n, final long n2) {
        // The cursor blink toggles at most once per 500 units, and only when this method is
        // called.
        if (n2 - this.lastKeyTime > 500L) {
            this.cursorVisible = !this.cursorVisible;
            this.lastKeyTime = n2;
        }
        switch (mapKeyCode(n)) {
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
                // A different key starts a new character. At 8 characters the press is ignored and
                // currentKey stays as it was.
                if (this.currentKey != mapKeyCode(n)) {
                    if (this.text.length() < 8) {
                        this.keyTime = n2;
                        this.currentKey = mapKeyCode(n);
                        this.keyIndex = 0;
                        this.text = new StringBuffer().append(this.text).append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                }
                else {
                    this.keyTime = n2;
                    // Same key again: the third press of key 2 gives C, the fifth wraps back to A.
                    this.keyIndex = (this.keyIndex + 1) % NameEditor.keyChars[this.currentKey].length();
                    if (this.text.length() > 1) {
                        this.text = new StringBuffer().append(this.text.substring(0, this.text.length() - 1)).append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                    else {
                        this.text = new StringBuffer().append("").append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString();
                    }
                }
                break;
            }
            // Ends the pending character so the next press of the same key appends.
            case 8192: {
                this.currentKey = -1;
                break;
            }
            // Deletes the last character and ends multi-tap.
            case 98304: {
                if (this.text.length() > 0) {
                    this.text = this.text.substring(0, this.text.length() - 1);
                }
                this.currentKey = -1;
                break;
            }
            default: {
                // Commits the pending character once more than 1000 units pass since the last
                // press.
                if (n2 - this.keyTime > 1000L && this.currentKey >= 0) {
                    this.currentKey = -1;
                }
            }
        }
    }
    
    /**
     * Alignment 1 centers on n and 2 right-aligns, both turned into left-aligned drawing. While a
     * key is pending, the last character is highlighted and a strip of that key's characters is
     * shown below it.
     */
    public final void paint(final Graphics graphics, int n, final int n2, final TextRenderer textRenderer, int n3) {
        final int measure = textRenderer.measure(this.text);
        if (n3 == 1) {
            n3 = 0;
            n -= measure / 2;
        }
        else if (n3 == 2) {
            n3 = 0;
            n -= measure;
        }
        if (this.currentKey >= 0) {
            // Width of the committed text; the strip starts under the last character.
            final int measure2 = textRenderer.measure(this.text.substring(0, this.text.length() - 1));
            final int measure3 = textRenderer.measure(new StringBuffer().append("").append(NameEditor.keyChars[this.currentKey].charAt(this.keyIndex)).toString());
            final int measure4 = textRenderer.measure(NameEditor.keyChars[this.currentKey]);
            final int measure5 = textRenderer.measure(NameEditor.keyChars[this.currentKey].substring(0, this.keyIndex));
            graphics.setColor(11184895);
            graphics.fillRect(n + measure2, n2 - 1, measure3, textRenderer.lineHeight + 2);
            graphics.setColor(11184810);
            graphics.fillRect(n + measure2 - 1, n2 + 3 + textRenderer.lineHeight, measure4 + 2, textRenderer.lineHeight + 2);
            graphics.setColor(16777215);
            graphics.drawRect(n + measure2 - 1, n2 + 3 + textRenderer.lineHeight, measure4 + 2, textRenderer.lineHeight + 2);
            graphics.setColor(11184895);
            graphics.fillRect(n + measure2 + measure5, n2 + 4 + textRenderer.lineHeight, measure3, textRenderer.lineHeight);
            textRenderer.drawText(graphics, NameEditor.keyChars[this.currentKey], n + measure2, n2 + 4 + textRenderer.lineHeight, 0);
        }
        textRenderer.drawText(graphics, this.text, n, n2, n3);
        if (this.cursorVisible) {
            graphics.setColor(16777215);
            graphics.drawLine(n + textRenderer.measure(this.text) + 1, n2, n + textRenderer.measure(this.text) + 1, n2 + textRenderer.lineHeight);
        }
    }
}
