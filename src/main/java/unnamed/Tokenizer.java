/*
 * Splits a string on one separator character and returns the pieces in order through nextToken,
 * with count giving how many remain. Empty pieces between separators are kept but an empty last
 * piece is not, so "a,,b," gives "a", "", "b".
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Tokenizer
{
    public Vector tokens;
    public Enumeration enumeration;
    public int count = 0;
    public Tokenizer(String str, char sc)
    {
        // Split the string
        split(str, sc);
    }
    private void split(String str, char sc)
    {
        tokens = new Vector();
        int i = 0;
        int li = str.indexOf(sc);
        while (li >= 0)
        {
            String column = str.substring(i, li);
            tokens.addElement(column);
            i = li + 1;
            li = str.indexOf(sc, i);
        }
        if (!str.substring(i).equals(""))
            tokens.addElement(str.substring(i));
        // Get enumeration of tokens
        count = tokens.size();
        enumeration = tokens.elements();
    }
    /**
     * Calling past the last token throws NoSuchElementException from the Enumeration, and count
     * goes below zero.
     */
    public final String nextToken()
    {
        count--;
        return (String) enumeration.nextElement();
    }
}
