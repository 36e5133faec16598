package unnamed;

/**
 * Maps a device key code to the game's key code; ScreenConfig holds the one in use.
 */
public abstract class KeyHandler
{
    /**
     * Called with the device's own key code; returns the game's code for it.
     */
    public abstract char mapKey(int inputKey);
}
