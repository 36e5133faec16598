/*
 * Holds the shared screen size, 176 by 220 by default, and the key handler that mapChar uses to
 * turn key codes into characters.
 */
package unnamed;

public final class ScreenConfig {
    public static KeyHandler keyHandler = new KeyMapper();
    public static int width = 176;
    public static int height = 220;

    public static final char mapChar(int key) {
        return keyHandler.mapKey(key);
    }
}
