/*
 * Loads a bitmap font's character set and its text resources from a binary resource stream, then
 * measures, wraps and draws text using glyphs from a TileMap sheet. A character's position in the
 * charset is its glyph index in the sheet, and a lookup table is rebuilt after each load to find
 * it quickly. Glyph widths, letter spacing, space width and line height all come from the sheet,
 * so setSheet must be called before any measuring, wrapping or drawing. wrapText breaks text into
 * width-limited lines, drawChars draws one aligned line, and drawLines draws a block of lines
 * inside a clipped box.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

    /**
     * Lines of the section chosen by loadLines; it stays null until then, and isLoaded reports
     * exactly that.
     */
    private char[][] lines;

    /**
     * One name per block of the resource, read by the constructor; the block bodies themselves are
     * skipped by their byte length.
     */
    private char[][] strings;

    /**
     * Each character's index here is its glyph index in the sheet; every load replaces it.
     */
    private char[] charset;

    /**
     * Maps a character code to its charset position, or -1 when absent; it only covers codes below
     * its length, which is at most 200.
     */
    private short[] charIndex = null;

    private TileMap sheet;

    private static char[] readString(DataInputStream input) throws IOException {
        String text = input.readUTF();
        return text.toCharArray();
    }

    /**
     * Reads and discards the header fields, then reads the charset, a byte count of blocks and,
     * for each block, a UTF name and an int length used to skip the body. Any read error is
     * swallowed and leaves the later fields unset; the stream is closed either way.
     */
    public BitmapFont(MIDlet midlet, String resource) {
        DataInputStream input = new DataInputStream(midlet.getClass().getResourceAsStream(resource));

        try {
            input.readChar();
            input.readChar();
            input.readChar();
            input.readByte();
            input.readByte();
            input.readByte();
            charset = readString(input);
            strings = new char[input.readByte()][];
            input.readChar();
            input.readChar();
            input.readChar();
            input.readShort();

            for(int i = 0; i < strings.length; ++i) {
                strings[i] = readString(input);
                int size = input.readInt();
                input.skipBytes(size);
            }

            buildCharIndex();
            return;
        } catch (Exception e) {
            return;
        } finally {
            try {
                input.close();
            } catch (Exception closeError) {
                ;
            }

        }
    }

    /**
     * Uses the same header layout as the constructor, but takes the per-section line count from
     * the short read at 78. Each section is a UTF name and an int byte length: earlier sections
     * are skipped by that length, and the requested one is read as count UTF strings. Because
     * lines is allocated before reading, isLoaded is true even if reading stops partway.
     */
    public final void loadLines(MIDlet midlet, String resource, int section) {
        DataInputStream input = new DataInputStream(midlet.getClass().getResourceAsStream(resource));

        try {
            input.readChar();
            input.readChar();
            input.readChar();
            input.readByte();
            input.readByte();
            input.readByte();
            charset = readString(input);
            input.readByte();
            input.readChar();
            input.readChar();
            input.readChar();
            short count = input.readShort();
            lines = null;
            lines = new char[count][];

            // sections before the requested one are skipped
            for(int current = 0; current <= section; ++current) {
                input.readUTF();
                int size = input.readInt();
                if(section > current) {
                    input.skipBytes(size);
                } else {
                    for(int i = 0; i < count; ++i) {
                        String line = input.readUTF();
                        // A literal backslash followed by n in the resource becomes a real
                        // newline, which wrapText treats as a line break.
                        line = replaceAll(line, "\\n", "\n");
                        lines[i] = line.toCharArray();
                    }
                }
            }
        } catch (Exception e) {
            ;
        } finally {
            try {
                input.close();
            } catch (Exception closeError) {
                ;
            }

        }

        // Runs after the stream is closed, from whatever charset is now held, so it still runs
        // when reading failed.
        buildCharIndex();
    }

    /**
     * Example: for the charset "AB", the highest code is 66, so the table gets 67 slots, with
     * [65]=0, [66]=1 and -1 everywhere else.
     */
    private void buildCharIndex() {
        int maxChar = 0;

        int i;
        for(i = 0; i < charset.length; ++i) {
            if(maxChar < charset[i]) {
                maxChar = charset[i];
            }
        }

        // Adding one makes the highest code a valid index; codes at or above the 200 cap are left
        // to the linear scan in indexOfChar.
        ++maxChar;
        if(maxChar > 200) {
            maxChar = 200;
        }

        charIndex = null;
        charIndex = new short[maxChar];
        i = 0;

        // fills the table with -1 until the index runs past its end
        while(true) {
            try {
                charIndex[i] = -1;
                ++i;
            } catch (ArrayIndexOutOfBoundsException e) {
                // If a character appears twice in the charset, the later position overwrites the
                // earlier one in the table.
                for(int j = 0; j < charset.length; ++j) {
                    int c;
                    if((c = charset[j]) < charIndex.length) {
                        charIndex[c] = (short)j;
                    }
                }

                return;
            }
        }
    }

    public final boolean isLoaded() {
        return lines != null;
    }

    public final int getStringCount() {
        return strings.length;
    }

    public final char[] getString(int index) {
        return strings[index];
    }

    public final char[] getLine(int index) {
        return lines[index];
    }

    public final void setLine(char[] line, int index) {
        lines[index] = line;
    }

    /**
     * Tries the table first, then scans the charset for the first match, then falls back. The
     * result is never negative: with neither the character nor '?' present it returns 0. For
     * example, if 'é' is absent and '?' sits at position 30, it returns 30.
     */
    private int indexOfChar(char c) {
        if(charIndex != null && c < charIndex.length && charIndex[c] >= 0) {
            return charIndex[c];
        }

        int index = 0;
        try {
            while(true) {
                if(charset[index] == c) {
                    return index;
                }

                ++index;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // searched past the end of the charset
        }

        // characters missing from the charset fall back to glyph 156 for '\u00c6', then to '?'
        if(c == 198) {
            return 156;
        }

        // The recursive call with '?' cannot recurse again; if '?' is missing too, it reaches the
        // return of 0.
        if(c != '?' && (index = indexOfChar('?')) > -1) {
            return index;
        }

        return 0;
    }

    /**
     * Spaces advance by the space width plus the letter spacing; a newline by the spacing alone.
     */
    private int getCharAdvance(char c) {
        if(c == ' ') {
            return sheet.getSpaceWidth() + sheet.getLetterSpacing();
        } else if(c != '\n' && indexOfChar(c) >= 0) {
            return sheet.getBoundWidth(indexOfChar(c), 0) + sheet.getLetterSpacing();
        } else {
            return sheet.getLetterSpacing();
        }
    }

    /**
     * Adds each character's advance, then drops the spacing after the last one. Example: with
     * spacing 1 and glyphs 5 and 6 wide, (5+1)+(6+1)-1 = 12. An empty array gives 0.
     */
    public final int measureWidth(char[] chars) {
        if(chars == null) {
            return 0;
        } else {
            int width = 0;

            for(int i = 0; i < chars.length; ++i) {
                width += getCharAdvance(chars[i]);
            }

            if(width > 0) {
                width -= sheet.getLetterSpacing();
            }

            return width;
        }
    }

    public final int measureLine(int index) {
        return measureWidth(lines[index]);
    }

    public final void setSheet(TileMap tileMap) {
        sheet = tileMap;
    }

    public final TileMap getSheet() {
        return sheet;
    }

    /**
     * Matches the target literally, not as a regular expression. Example: replacing "ab" in
     * "xabyab" yields the pieces x, replacement, y, replacement.
     */
    public static String replaceAll(String text, String target, String replacement) {
        StringBuffer buffer = new StringBuffer();
        int start = 0;

        int found;
        while((found = text.indexOf(target, start)) >= 0) {
            buffer.append(text.substring(start, found));
            buffer.append(replacement);
            start = found + target.length();
        }

        buffer.append(text.substring(start, text.length()));
        return buffer.toString();
    }

    // words are always split at spaces; the separator argument is not used
    public final char[][] wrapText(char[] chars, char separator, int maxWidth) {
        Vector wrapped = new Vector();
        String text = new String(chars);
        int length = text.length();
        String line = null;
        int lineWidth = 0;
        int start = 0;

        while(true) {
            if(start < length) {
                int spaceAt;
                if((spaceAt = text.indexOf(' ', start)) < 0) {
                    spaceAt = text.length();
                }

                int newlineAt;
                if((newlineAt = text.indexOf('\n', start)) < 0) {
                    newlineAt = text.length();
                }

                // A word ends at whichever comes first, a space or a newline; with neither, it
                // runs to the end of the text.
                int end = Math.min(spaceAt, newlineAt);
                String word = text.substring(start, end);
                int wordWidth = this.measureWidth(word.toCharArray());
                if(line == null) {
                    line = word;
                    lineWidth = wordWidth;
                    if(wordWidth > maxWidth) {
                        // A word wider than maxWidth on its own is cut by splitLine, which appends
                        // the full-width pieces to wrapped and returns the rest as the open line.
                        line = this.splitLine(wrapped, word, maxWidth);
                        lineWidth = this.measureWidth(line.toCharArray());
                    }
                } else if(lineWidth + sheet.getLetterSpacing() + sheet.getSpaceWidth() + sheet.getLetterSpacing() + wordWidth <= maxWidth) {
                    line = line + ' ' + word;
                    lineWidth += sheet.getLetterSpacing() + sheet.getSpaceWidth() + sheet.getLetterSpacing() + wordWidth;
                } else {
                    wrapped.addElement(line);
                    line = new String(word);
                    lineWidth = wordWidth;
                    if(wordWidth > maxWidth) {
                        line = this.splitLine(wrapped, word, maxWidth);
                        lineWidth = this.measureWidth(line.toCharArray());
                    }
                }

                // A newline closes the current line however short it is; the step to end + 1 then
                // skips the separator character.
                if(newlineAt == end) {
                    wrapped.addElement(line);
                    line = null;
                    lineWidth = 0;
                }

                start = end + 1;
                continue;
            }

            // The last open line is kept only if it has width, so a trailing empty word after a
            // final newline or space adds nothing.
            if(lineWidth > 0) {
                wrapped.addElement(line);
            }

            char[][] result = new char[wrapped.size()][];

            for(int i = 0; i < result.length; ++i) {
                result[i] = ((String)wrapped.elementAt(i)).toCharArray();
            }

            return result;
        }
    }

    /**
     * Example: with maxWidth 10 and every advance 4, the running width reaches 12 at i=2, so
     * characters 0 and 1 become a piece and counting restarts at 4.
     */
    private String splitLine(Vector wrapped, String word, int maxWidth) {
        int length = word.length();
        char[] chars = word.toCharArray();
        int start = 0;
        int width = 0;

        for(int i = 0; i < length; ++i) {
            int advance = this.getCharAdvance(chars[i]);
            width += advance;
            // Requiring i > start puts at least one character in each piece, so a glyph wider than
            // maxWidth still moves the loop forward.
            if(width > maxWidth && i > start) {
                String piece = new String(chars, start, i - start);
                wrapped.addElement(piece);
                start = i;
                width = advance;
            }
        }

        return new String(chars, start, length - start);
    }

    public final int drawLine(Graphics graphics, int index, int x, int y, int anchor) {
        return this.drawChars(graphics, lines[index], x, y, anchor);
    }

    /**
     * Places the glyph so that its width midpoint and the line height midpoint land on x, y.
     */
    public final void drawCentered(Graphics graphics, int glyph, int x, int y, int unused) {
        x -= sheet.getBoundWidth(glyph, 0) >> 1;
        y -= sheet.getLineHeight() >> 1;
        if(glyph >= 0) {
            sheet.drawAnimated(graphics, glyph, 0, x, y, 0);
        }

    }

    /**
     * Follows the Graphics anchor bits: RIGHT (8) shifts by the full width and HCENTER (1) by
     * half; BOTTOM (32) shifts by the line height and VCENTER (2) by half; otherwise the line is
     * drawn left/top aligned. The returned width includes the spacing after the last space or
     * glyph.
     */
    public final int drawChars(Graphics graphics, char[] chars, int x, int y, int anchor) {
        if((anchor & 8) > 0) {
            x -= this.measureWidth(chars);
        } else if((anchor & 1) > 0) {
            x -= this.measureWidth(chars) >> 1;
        }

        if((anchor & 32) > 0) {
            y -= sheet.getLineHeight();
        } else if((anchor & 2) > 0) {
            y -= sheet.getLineHeight() >> 1;
        }

        int startX = x;
        int i = 0;

        while(i < chars.length) {
            char c;
            // Newlines are skipped without moving the pen.
            if((c = chars[i]) == 10) {
                ++i;
            } else {
                if(c == 32) {
                    x += sheet.getSpaceWidth() + sheet.getLetterSpacing();
                    ++i;
                } else {
                    int glyph;
                    if((glyph = indexOfChar(c)) >= 0) {
                        sheet.drawAnimated(graphics, glyph, 0, x, y, 0);
                        x += sheet.getBoundWidth(glyph, 0) + sheet.getLetterSpacing();
                    }

                    ++i;
                }
            }
        }

        return x - startX;
    }

    /**
     * Limits drawing to the overlap of the box with the current clip, draws each line one line
     * height lower starting at y + offsetY, and restores the caller's clip at the end.
     */
    public final void drawLines(Graphics graphics, char[][] text, int x, int y, int width, int height, int offsetY, int anchor) {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // Intersects the box x, y, width, height with the current clip; visibleHeight is the same
        // height that is given to the new clip.
        int left = x > clipX?x:clipX;
        int top = y > clipY?y:clipY;
        int visibleHeight = y + height < clipY + clipHeight?y + height - top:clipY + clipHeight - top;
        int newClipWidth = x + width < clipX + clipWidth?x + width - left:clipX + clipWidth - left;
        int newClipHeight = y + height < clipY + clipHeight?y + height - top:clipY + clipHeight - top;
        graphics.setClip(left, top, newClipWidth, newClipHeight);
        int lineAnchor;
        // Moves x to the box centre or right edge and passes HCENTER, RIGHT or LEFT (4) to
        // drawChars, with no vertical bit, so each line is drawn from its top.
        if((anchor & 1) == 1) {
            x += width >> 1;
            lineAnchor = 1;
        } else if((anchor & 8) == 8) {
            x += width;
            lineAnchor = 8;
        } else {
            lineAnchor = 4;
        }

        for(int i = 0; i < text.length; ++i) {
            // Skips lines whose bottom does not reach below the visible top, such as lines
            // scrolled above the box.
            if(y + offsetY + sheet.getLineHeight() > top) {
                this.drawChars(graphics, text[i], x, y + offsetY, lineAnchor);
            }

            offsetY += sheet.getLineHeight();
            // Stops once the next line would start below the visible bottom.
            if(y + offsetY > top + visibleHeight) {
                break;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
