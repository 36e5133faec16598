/*
 * Loads a bitmap font from bytes and draws text with it. The input holds spacing metrics, a table
 * of rectangles on a glyph image, a list mapping each character to region indices, and then PNG
 * bytes up to the end of the stream. readFont builds the tables, can build one image per palette
 * by patching the PNG through Utils.applyPatch, and then sorts the characters so that searchGlyph
 * can binary search them. Text is drawn through drawString, drawWrapped or drawLineRange, then
 * drawLine, drawChar and drawGlyph, which copies regions out of image. layoutLines produces the
 * line entries that the wrapped and range drawers consume.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
    /**
     * Sorted in ascending order after loading; chars[i] and charRegions[i] always describe the
     * same glyph.
     */
    private char[] chars;
    /**
     * Each regions row holds x, y, width, height, x center and y center. charRegions[i] lists
     * region indices, and the width of the first region is the glyph's advance.
     */
    private short[][] charRegions, regions;
    public Image image;
    /**
     * One image per palette given to readFont; empty when the font was loaded without palettes, in
     * which case image is set directly.
     */
    private Image[] pages;
    /**
     * All in pixels; lineSpacing and spaceWidth are read unsigned but stored in bytes, so values
     * above 127 turn negative.
     */
    public byte lineSpacing, charHeight, charSpacing, spaceWidth;
    public static final BitmapFont loadFont(byte[] data)
    {
        // Open a Java stream on the data
        DataInputStream istream = new DataInputStream(new ByteArrayInputStream(data));
        return readFont(istream, null);
    }
    /**
     * Each palettes[i] becomes one selectable page; image stays null until selectPage is called.
     */
    public static final BitmapFont loadFont(byte[] data, int[][] palettes)
    {
        // Open a Java stream on the data
        DataInputStream istream = new DataInputStream(new ByteArrayInputStream(data));
        return readFont(istream, palettes);
    }
    /**
     * The read order must follow the byte layout exactly. Region and character counts are single
     * unsigned bytes, so each is at most 255. Returns null after printing the stack trace if any
     * read fails.
     */
    public static final BitmapFont readFont(DataInputStream stream, int[][] palettes)
    {
        BitmapFont ret = new BitmapFont();
        try
        {
            // Line spacing
            ret.lineSpacing = (byte) stream.readUnsignedByte();
            // Character height
            ret.charHeight = stream.readByte();
            // Inter-character spacing
            ret.charSpacing = stream.readByte();
            // Space lenght
            ret.spaceWidth = (byte) stream.readUnsignedByte();
            // Number of regions
            ret.regions = new short[stream.readUnsignedByte()][6];
            // Coordinates and sizes are unsigned (0 to 255); the two center offsets are signed
            // (-128 to 127) and shift the glyph when drawn.
            for (int i = 0; i < ret.regions.length; i++)
            {
                // X origin
                ret.regions[i][0] = (short) stream.readUnsignedByte();
                // Y origin
                ret.regions[i][1] = (short) stream.readUnsignedByte();
                // Width
                ret.regions[i][2] = (short) stream.readUnsignedByte();
                // Height
                ret.regions[i][3] = (short) stream.readUnsignedByte();
                // X center
                ret.regions[i][4] = stream.readByte();
                // Y center
                ret.regions[i][5] = stream.readByte();
            }
            // Number of characters
            short charCount = (short) stream.readUnsignedByte();
            ret.chars = new char[charCount];
            ret.charRegions = new short[charCount][];
            // Each character is a 2-byte big-endian char, followed by a count byte and that many
            // region index bytes.
            for (int i = 0; i < ret.chars.length; i++)
            {
                // Get current character
                char c = stream.readChar();
                // Get number of regions for the glyph
                short[] rc = new short[stream.readUnsignedByte()];
                // Read all region indices
                for (int j = 0; j < rc.length; j++)
                    rc[j] = (short) stream.readUnsignedByte();
                ret.chars[i] = c;
                ret.charRegions[i] = rc;
            }
            // Read in the bitmap page data
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            // Everything left in the stream is treated as the PNG; it is copied in 100-byte chunks
            // until read returns -1.
            byte[] data = new byte[100];
            int rlen = stream.read(data);
            while (rlen != -1)
            {
                bstream.write(data, 0, rlen);
                rlen = stream.read(data);
            }
            byte[] imgbuf = bstream.toByteArray();
            bstream.close();
            // Perform palette switch if requested
            if (palettes != null)
            {
                ret.pages = new Image[palettes.length];
                for (int i = 0; i < palettes.length; i++)
                {
                    // Generate palette patch
                    short[][] patch = new short[palettes[i].length][4];
                    for (int j = 0; j < palettes[i].length; j++)
                    {
                        // Each palette int packs index, red, green and blue from the high byte to
                        // the low byte. For example, 0x02FF8000 gives the row {2, 255, 128, 0},
                        // which sets palette entry 2 to orange; this row layout is what applyPatch
                        // expects.
                        patch[j][0] = (short) ((palettes[i][j] >>> 24) & 0xFF);
                        patch[j][1] = (short) ((palettes[i][j] >>> 16) & 0xFF);
                        patch[j][2] = (short) ((palettes[i][j] >>> 8) & 0xFF);
                        patch[j][3] = (short) (palettes[i][j] & 0xFF);
                    }
                    // applyPatch rewrites imgbuf in place, so each page starts from the previous
                    // page's palette; entries that a later palette does not set keep their earlier
                    // values.
                    Utils.applyPatch(imgbuf, patch);
                    ret.pages[i] = Image.createImage(imgbuf, 0, imgbuf.length);
                }
            }
            else
            {
                // With an empty array, selectPage ignores every index and image keeps the single
                // unpatched image.
                ret.pages = new Image[0];
                ret.image = Image.createImage(imgbuf, 0, imgbuf.length);
            }
            // Sort characters and their corresponding glyphs
            ret.sortGlyphs();
            return ret;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * An index outside 0 to pages.length-1 leaves the current image unchanged.
     */
    public final void selectPage(int n)
    {
        if (n < pages.length & n >= 0)
            image = pages[n];
    }
    /**
     * Draws every entry from layoutLines, starting at the given x and y. Entries with zero width
     * are skipped, but y still advances so blank lines keep their space.
     */
    public final void drawLines(Graphics g, char[] chars, int x, int y, int spacing, int linesPerPage, int hints, short[][] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i][2] != 0)
                drawLine(g, chars, x, y, hints, lines[i]);
            y += charHeight + lineSpacing;
        }
    }
    public final short[][] drawWrapped(Graphics g, String str, int x, int y, int spacing, int linesPerPage, int hints)
    {
        return drawWrapped(g, str.toCharArray(), x, y, spacing, linesPerPage, hints);
    }
    /**
     * Lays out chars to the box width spacing, then draws as many lines as fit in linesPerPage
     * pixels, minus one. For example, charHeight 10, lineSpacing 2 and linesPerPage 100 give
     * 100/12-1 = 7 lines. All lines are returned so the caller can page through them with
     * drawLineRange.
     */
    public final short[][] drawWrapped(Graphics g, char[] chars, int x, int y, int spacing, int linesPerPage, int hints)
    {
        short[][] lines = layoutLines(chars, spacing);
        int lcount = linesPerPage / (charHeight + lineSpacing) - 1;
        if (lines.length < lcount)
            lcount = lines.length;
        // With VCENTER and the figures above, y moves down by 2 + (100-84)/2 = 10, so the 7 lines
        // sit centered in the box.
        if ((hints & Graphics.BOTTOM) != 0)
            y -= lcount * (charHeight + lineSpacing);
        else if ((hints & Graphics.VCENTER) != 0)
            y += lineSpacing + ((linesPerPage - lcount * (charHeight + lineSpacing)) >> 1);
        else
            y += lineSpacing;
        // Right-align
        if ((hints & Graphics.RIGHT) != 0)
            x += spacing;
        else if ((hints & Graphics.HCENTER) != 0)
            x += spacing / 2;
        for (int i = 0; i < lcount; i++)
        {
            if (lines[i][2] != 0)
                drawLine(g, chars, x, y, hints, lines[i]);
            y += charHeight + lineSpacing;
        }
        return lines;
    }
    public final void drawLineRange(Graphics g, char[] chars, short[][] lines, int x, int y, int spacing, int hints, int first, int count)
    {
        int last = first + count;
        if (last > lines.length)
            last = lines.length;
        y += lineSpacing;
        // Right-align
        if ((hints & Graphics.RIGHT) != 0)
            x += spacing;
        else if ((hints & Graphics.HCENTER) != 0)
            x += spacing / 2;
        for (int i = first; i < last; i++)
        {
            if (lines[i][2] != 0)
                drawLine(g, chars, x, y, hints, lines[i]);
            y += charHeight + lineSpacing;
        }
    }
    /**
     * lineRegion is {first index, last index inclusive, width}, as built by layoutLines.
     */
    private void drawLine(Graphics g, char[] chars, int x, int y, int hints, short[] lineRegion)
    {
        // Right-align
        if ((hints & Graphics.RIGHT) != 0)
            x -= lineRegion[2];
        else if ((hints & Graphics.HCENTER) != 0)
            x -= lineRegion[2] / 2;
        for (int i = lineRegion[0]; i < lineRegion[1] + 1; i++)
            x += drawChar(g, chars[i], x, y) + charSpacing;
    }
    public final int drawString(Graphics g, String str, int x, int y, int hints)
    {
        return drawString(g, str.toCharArray(), x, y, hints);
    }
    /**
     * Returns the drawn width. When right or center aligned, that width is measureWidth's total,
     * which has no trailing spacing. When left aligned, it is the sum of advances, each including
     * charSpacing. For example, glyph widths 5 and 6 with charSpacing 1 return 12 when centered
     * and 13 when left aligned.
     */
    public final int drawString(Graphics g, char[] chars, int x, int y, int hints)
    {
        if ((hints & Graphics.TOP) != 0)
            y += lineSpacing;
        else if ((hints & Graphics.BOTTOM) != 0)
            y -= charHeight;
        else if ((hints & Graphics.VCENTER) != 0)
            y += lineSpacing / 2;
        int xr = 0;
        if ((hints & Graphics.RIGHT) != 0)
        {
            xr = measureWidth(chars);
            x -= xr;
        }
        else if ((hints & Graphics.HCENTER) != 0)
        {
            xr = measureWidth(chars);
            x -= xr / 2;
        }
        // A zero xr selects the left-aligned path, which accumulates the width as it draws; a
        // measured width of zero also lands here.
        if (xr == 0)
            for (int i = 0; i < chars.length; i++)
                xr += this.drawChar(g, chars[i], x + xr, y) + charSpacing;
        else
            for (int i = 0; i < chars.length; i++)
                x += this.drawChar(g, chars[i], x, y) + charSpacing;
        return xr;
    }
    /**
     * A space always returns spaceWidth without drawing, even if the table has a glyph for it. An
     * unknown character returns 0. Otherwise every region of the glyph is drawn at the same pen
     * position, and the first region's width is returned as the advance.
     */
    public final int drawChar(Graphics g, char c, int x, int y)
    {
        if (c == ' ')
            return spaceWidth;
        int n;
        if ((n = searchGlyph(c, 0, chars.length - 1)) == -1)
            return 0;
        // Get current character glyph region array
        short[] rcur = charRegions[n];
        // The width of the first region is the advance
        int ret = drawGlyph(g, regions[rcur[0]], x, y);
        // Draw all the glyph regions
        for (int i = 1; i < rcur.length; i++)
            drawGlyph(g, regions[rcur[i]], x, y);
        return ret;
    }
    /**
     * (x, y) is the pen position on the baseline. For example, with height 8, y center 1 and y =
     * 20, the region's top lands at 20-1-8 = 11, so its bottom edge sits at y minus the y center.
     */
    private int drawGlyph(Graphics g, short[] cregion, int x, int y)
    {
        x -= cregion[4];
        y -= cregion[5] + cregion[3];
        g.drawRegion(image, cregion[0], cregion[1], cregion[2], cregion[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return cregion[2];
    }
    /**
     * Sorts by character code; charRegions is permuted in step so each glyph keeps its regions.
     */
    private void sortGlyphs()
    {
        quickSort(0, chars.length - 1);
    }
    /**
     * Partitions around the middle element, scanning lo up and hi down and swapping pairs that are
     * out of place. It then recurses into whichever side still holds more than one element.
     */
    private void quickSort(int lo0, int hi0)
    {
        int lo = lo0;
        int hi = hi0;
        char midc = chars[(lo0 + hi0) / 2];
        while (true)
        {
            // The lo < hi0 and hi > lo0 checks keep both scans inside the current range.
            while (chars[lo] < midc && lo < hi0)
                lo++;
            while (midc < chars[hi] && hi > lo0)
                hi--;
            if (lo <= hi)
            {
                // Swap characters
                char tc = chars[lo];
                chars[lo] = chars[hi];
                chars[hi] = tc;
                // Swap regions
                short[] tr = charRegions[lo];
                charRegions[lo] = charRegions[hi];
                charRegions[hi] = tr;
                lo++;
                hi--;
            }
            if (lo > hi)
                break;
        }
        // If the right index has not reached the left side of array
        // Must now sort the left partition
        if (lo0 < hi)
            quickSort(lo0, hi);
        // If the left index has not reached the right side of array
        // Must now sort the right partition
        if (lo < hi0)
            quickSort(lo, hi0);
    }
    /**
     * Splits text into line entries {first, last, width}, where a line ends when the pen x lx
     * reaches lineLen, at a newline, or at the end of the text. ls is the line start and cbl==1
     * means no character has started the line yet. cbr and cbrl are the end and width of the last
     * word committed. lp marks the start of the word after a space or newline. For example, with
     * glyph width 5, charSpacing 1 and lineLen 100, "ab\ncd" yields {0,1,11} and {3,4,11}.
     */
    public final short[][] layoutLines(char[] str, int lineLen)
    {
        Vector lines = new Vector();
        int cbl = 1, ls = 0, cbr = 0, cbrl = 0, lp = 0, lx = 0;
        char c;
        // Initial parser state
        int state = '0';
        for (int i = 0; i < str.length; i++)
        {
            c = str[i];
            switch (c)
            {
                case '\n':
                    // Newline
                    state = 'N';
                    // Commit block
                    cbr = i - 1;
                    // Subtracting charSpacing drops the spacing after the block's last character
                    // from the committed width.
                    cbrl = lx - charSpacing;
                    break;
                case ' ':
                    // Space character
                    if (state == 'C')
                    {
                        // Commit block
                        cbr = i - 1;
                        // Only a space that directly follows a character ends a word; repeated
                        // spaces just add width.
                        cbrl = lx - charSpacing;
                    }
                    lx += spaceWidth + charSpacing;
                    state = 'S';
                    break;
                default:
                    // Regular character
                    if (cbl == 1)
                    {
                        // The first regular character after a reset becomes the start of the next
                        // line.
                        ls = i;
                        cbl = 0;
                    }
                    if (state == 'S')
                    {
                        // Commit suffix
                        lp = i;
                    }
                    else if (state == 'N')
                    {
                        // Commit prefix
                        lp = i;
                    }
                    lx += charWidth(c) + charSpacing;
                    state = 'C';
                    break;
            }
            // Check for end of string condition
            if (i == str.length - 1)
            {
                // Commit block as beginning of suffix
                cbr = i;
                // The last character always closes the block, and state N forces the final line
                // out.
                cbrl = lx - charSpacing;
                state = 'N';
            }
            // Check line boundary
            if (lx >= lineLen || state == 'N')
            {
                // Build the line entry
                short[] nl = new short[3];
                // If no character started the line (for example, an empty line between two
                // newlines), the entry stays {0,0,0} and the drawers skip it.
                if (cbl == 0)
                {
                    // Set initial character coordinates
                    nl[0] = (short) ls;
                    // Set final character coordinates
                    nl[1] = (short) cbr;
                    // Set line length
                    nl[2] = (short) cbrl;
                }
                // Lines are emitted in text order; after one is emitted, any word begun after cbr
                // carries over as the start of the next line.
                lines.addElement(nl);
                // Reset block pointer
                if (lp <= cbr)
                    cbl = 1;
                else
                {
                    ls = lp;
                    lx -= (lp - cbr) * spaceWidth - 2;
                }
                lx -= cbrl + charSpacing;
            }
        }
        // Copies the Vector into an array in the order the lines were added.
        short[][] ret = new short[lines.size()][];
        Enumeration i = lines.elements();
        for (int j = 0; j < ret.length; j++)
            ret[j] = (short[]) i.nextElement();
        return ret;
    }
    /**
     * Sums the glyph widths with charSpacing between neighbors only; an empty array gives 0.
     */
    public final int measureWidth(char[] chars)
    {
        if (chars.length < 1)
            return 0;
        int len = charWidth(chars[0]);
        for (int i = 1; i < chars.length; i++)
            len += charWidth(chars[i]) + charSpacing;
        return len;
    }
    /**
     * Uses the first region's width, which matches the advance drawChar returns. A character
     * missing from the table falls back to spaceWidth for a space, or else logs the code and
     * counts as 0.
     */
    private int charWidth(char c)
    {
        short[] regc;
        if ((regc = findRegion(c, 0)) == null)
        {
            if (c == ' ')
                return spaceWidth;
            System.out.println("Character " + c + " not found (code " + ((int) c) + ")");
            return 0;
        }
        return regc[2];
    }
    /**
     * index selects which of the glyph's regions to return; charWidth always asks for 0.
     */
    private short[] findRegion(char c, int index)
    {
        int n;
        if ((n = searchGlyph(c, 0, chars.length - 1)) == -1)
            return null;
        return regions[charRegions[n][index]];
    }
    /**
     * Recursive binary search over the sorted chars between lb and rb inclusive; returns the
     * index, or -1 once the range is empty.
     */
    private int searchGlyph(char c, int lb, int rb)
    {
        if (rb < lb)
            // In case no match is found
            return -1;
        else
        {
            int centerPos = (lb + rb) / 2;
            if (chars[centerPos] == c)
                return centerPos;
            else if (c < chars[centerPos])
                return searchGlyph(c, lb, centerPos - 1);
            else
                return searchGlyph(c, centerPos + 1, rb);
        }
    }
}
