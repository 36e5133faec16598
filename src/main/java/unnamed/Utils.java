/*
 * String helpers (loading resource text as lines, substring replacement, splitting) and an
 * in-place PNG palette patch that recomputes the chunk's CRC-32, which BitmapFont uses to recolor
 * font pages.
 */
package unnamed;

import java.util.Vector;

public final class Utils
{
    public static String[] lines;
    /**
     * Fills the static lines array from the named resource, one entry per line, with a trailing
     * "\r" stripped from each. Always returns true.
     */
    public final static boolean loadLines(String resourceName)
    {
        // Clear the old lines
        lines = null;
        // Get the contents of the text resource
        String str = new String(ResourceIndex.getInstance().getBytes(resourceName));
        // Split the text lines
        Tokenizer tok = new Tokenizer(str, '\n');
        lines = new String[tok.count];
        for (int i = 0; i < lines.length; i++)
        {
            // Get the line text
            lines[i] = tok.nextToken();
            // Cut off the CR part
            if (lines[i].endsWith("\r"))
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
        }
        return true;
    }
    /**
     * Replaces each occurrence of str from left to right. For example, ("a-b-c", "-", "+") appends
     * "a+", then "b+", then the remainder "c". An empty s or an empty str returns s unchanged.
     */
    public static final String replaceAll(String s, String str, String rpl)
    {
        if (s.length() == 0)
            return s;
        else
        {
            int lstr;
            if ((lstr = str.length()) == 0)
                return s;
            StringBuffer buf;
            buf = new StringBuffer();
            int ifnd = s.indexOf(str);
            while (ifnd != -1)
            {
                if (ifnd != 0)
                {
                    String before = s.substring(0, ifnd - lstr + str.length());
                    buf.append(before + rpl);
                }
                else
                    buf.append(rpl);
                s = s.substring(ifnd + lstr);
                ifnd = s.indexOf(str);
            }
            buf.append(s);
            return buf.toString();
        }
    }
    /**
     * Unlike Tokenizer, empty pieces become null and the last piece is always added, so "a,,b,"
     * gives {"a", null, "b", null} and "" gives {null}.
     */
    public final static String[] split(String str, char sc)
    {
        Vector lines = new Vector();
        int i = 0;
        int li = str.indexOf(sc);
        while (li >= 0)
        {
            String column = str.substring(i, li);
            if (column.equals(""))
                column = null;
            lines.addElement(column);
            i = li + 1;
            li = str.indexOf(sc, i);
        }
        String column = str.substring(i, str.length());
        if (column.equals(""))
            column = null;
        lines.addElement(column);
        String[] ret = new String[lines.size()];
        for (i = 0; i < ret.length; i++)
            ret[i] = (String) lines.elementAt(i);
        return ret;
    }
    /**
     * Walks the chunks after the 8-byte PNG signature, each laid out as a 4-byte length, a 4-byte
     * type, the data and a 4-byte CRC. It stops at the PLTE chunk and returns false if there is
     * none. Each patch row {index, r, g, b} overwrites the 3 bytes at index*3 in the palette data,
     * then the chunk's CRC is rewritten.
     */
    public final static boolean applyPatch(byte[] pngData, short[][] paletteData)
    {
        int offset = 8, chunkLen = 0;
        // Go sequentially through pngData, ignoring CRC checks and
        // searching for PLTE chunk
        while (offset < pngData.length)
        {
            // Chunk lengths are big-endian 32-bit values.
            chunkLen = (pngData[offset + 0] << 24) +
                    (pngData[offset + 1] << 16) +
                    (pngData[offset + 2] << 8) +
                    (pngData[offset + 3] & 0xFF);
            if (pngData[offset + 4] == 0x50 &&
                    pngData[offset + 5] == 0x4C &&
                    pngData[offset + 6] == 0x54 &&
                    pngData[offset + 7] == 0x45)
                break;
            offset += 8 + chunkLen + 4;
        }
        if (offset >= pngData.length)
            return false;
        offset += 8;
        for (int i = 0; i < paletteData.length; i++)
        {
            int offset2 = offset + paletteData[i][0] * 3;
            pngData[offset2] = (byte) (paletteData[i][1] & 0xFF);
            pngData[offset2 + 1] = (byte) (paletteData[i][2] & 0xFF);
            pngData[offset2 + 2] = (byte) (paletteData[i][3] & 0xFF);
        }
        // The CRC covers the 4 type bytes and the chunkLen data bytes, as PNG requires.
        long crc = crc32(pngData, offset - 4, chunkLen + 4);
        int offset2 = offset + chunkLen;
        pngData[offset2] = (byte) ((crc & 0xff000000L) >> 24);
        pngData[offset2 + 1] = (byte) ((crc & 0xff0000L) >> 16);
        pngData[offset2 + 2] = (byte) ((crc & 0xff00L) >> 8);
        pngData[offset2 + 3] = (byte) (crc & 0xffL);
        return true;
    }
    private static int[]	crc_table;
    /**
     * Standard CRC-32 as used by PNG, with the 256-entry table built once on first call. The
     * result is returned unsigned in a long.
     */
    public final static long crc32(byte[] buffer, int offset, int len)
    {
        // generate CRC table
        if (crc_table == null)
        {
            crc_table = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                int k = 8;
                while (--k >= 0)
                {
                    if ((c & 1) != 0)
                        c = 0xedb88320 ^ (c >>> 1);
                    else
                        c >>>= 1;
                }
                crc_table[n] = c;
            }
        }
        // calc CRC
        int crc = 0xffffffff;
        // After the decrement, the loop runs exactly len times, consuming buffer[offset] to
        // buffer[offset+len-1].
        len--;
        while (len >= 0)
        {
            crc = crc_table[(crc ^ buffer[offset++]) & 0xff] ^ (crc >>> 8);
            len--;
        }
        return (crc ^ 0xffffffff) & 0xffffffffL;
    }
}
