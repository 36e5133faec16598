/*
 * Full-screen canvas that forwards painting, show and hide events, and key presses and releases to
 * the Screen held in screen; pointer and key-repeat events do nothing. Every forwarding method
 * dereferences screen, and Screen.setScreen replaces it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas
{
    public Screen screen;
    public GameView()
    {
        super.setFullScreenMode(true);
    }
    public final void paint(Graphics g)
    {
        screen.paint(g);
    }
    public final void hideNotify()
    {
        screen.onHide();
    }
    public final void keyPressed(int key)
    {
        screen.onKeyPressed(key);
    }
    public final void keyReleased(int key)
    {
        screen.onKeyReleased(key);
    }
    public final void showNotify()
    {
        screen.onShow();
    }
    public final void pointerDragged(int x, int y)
    {
        // N/A
    }
    public final void pointerPressed(int x, int y)
    {
        // N/A
    }
    public final void pointerReleased(int x, int y)
    {
        // N/A
    }
    public final void keyRepeated(int keyCode)
    {
        // N/A
    }
}
