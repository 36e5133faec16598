/*
 * Paints a loading screen. The background is white when no logo image exists and black otherwise.
 * Mode 1 centers the logo; without a logo, a title string is drawn near the bottom. Mode 0 adds
 * the level number, difficulty text and total score at the top. A framed red progress bar is drawn
 * last, and any exception during painting is swallowed.
 */
package unnamed;

import com.veldator.snowboardfury.GameMIDlet;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Screen
{
    public int mode;
    public LoadingScreen(int mode)
    {
        this.mode = mode;
    }
    public final void paint(Graphics g)
    {
        try
        {
            g.setColor(GameMIDlet.imageLogo == null ? 0xFFFFFF : 0);
            // The clip is set to the full screen here and again before the bar, since the font
            // drawing uses drawRegion and the clip may change between the two.
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
            if (mode == 1 && GameMIDlet.imageLogo != null)
                g.drawImage(GameMIDlet.imageLogo, ScreenConfig.width >> 1, ScreenConfig.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (GameMIDlet.imageLogo == null)
                GameMIDlet.textFont.drawString(g, GameMIDlet.gameTexts[0], ScreenConfig.width >> 1, ScreenConfig.height - 40 - GameMIDlet.textFont.lineSpacing, Graphics.HCENTER | Graphics.BOTTOM);
            if (mode == 0)
            {
                GameMIDlet.textFont.drawString(g, GameMIDlet.gameTexts[1] + " " + (GameMIDlet.currentLevel + 1), ScreenConfig.width >> 1, 2, Graphics.HCENTER | Graphics.TOP);
                // Difficulty text is looked up at gameTexts index 2 plus difficulty.
                GameMIDlet.textFont.drawString(g, GameMIDlet.gameTexts[2 + GameMIDlet.difficulty], ScreenConfig.width >> 1, 4 + GameMIDlet.textFont.lineSpacing, Graphics.HCENTER | Graphics.TOP);
                GameMIDlet.textFont.drawString(g, GameMIDlet.totalScore + " " + GameMIDlet.gameTexts[5], ScreenConfig.width >> 1, 6 + (GameMIDlet.textFont.lineSpacing << 1), Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
            SnowboardRun.drawBox(g, (ScreenConfig.width >> 2) - 1, ScreenConfig.height - 21, (ScreenConfig.width >> 1) + 2, 7, 0xFF68B3F8, 1);
            g.setColor(0xFF0000);
            // Half the screen width is scaled by progress; for example, a width of 240 and
            // progress 50 give a 60-pixel bar.
            g.fillRect(ScreenConfig.width >> 2, ScreenConfig.height - 20, progress * (ScreenConfig.width >> 1) / 100, 5);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Percent complete, read by paint; 100 fills the bar across half the screen width.
     */
    public int progress;
}
