/*
 * Paints the whole screen in the single color held by color, which is black by default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorScreen extends Screen
{
    public int color = 0xFF000000;
    public final void paint(Graphics g)
    {
        g.setColor(color);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
    }
}
