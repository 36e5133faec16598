package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for whatever the shared GameView shows; the blank screen is set first so the view always
 * has a screen to forward to.
 */
public abstract class Screen
{
    public static GameView view = new GameView();
    public static ColorScreen blankScreen = new ColorScreen();
    public boolean repaintEnabled = true;
    static
    {
        view.screen = blankScreen;
    }
    public abstract void paint(Graphics g);
    public static final void setScreen(Screen screen)
    {
        view.screen = screen;
    }
    public void onShow()
    {
        // Do nothing by default
    }
    public void onHide()
    {
        // Do nothing by default
    }
    public void onKeyPressed(int keyCode)
    {
        // Do nothing by default
    }
    public void onKeyReleased(int keyCode)
    {
        // Do nothing by default
    }
    /**
     * Skips repaint requests while repaintEnabled is false.
     */
    public final void requestRepaint()
    {
        if (repaintEnabled)
            view.repaint();
    }
}
