/*
 * Stand-in for the Nokia UI API's DirectUtils, which no served package holds and the host lacks:
 * only the member the game calls. The translucent fill is done with MIDP 2.0 alone, through an
 * RGB image with alpha drawn onto the Graphics. It ships in the game jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[i] + xOffset);
                    maxX = Math.max(maxX, xPoints[i] + xOffset);
                    minY = Math.min(minY, yPoints[i] + yOffset);
                    maxY = Math.max(maxY, yPoints[i] + yOffset);
                }
                int w = maxX - minX, h = maxY - minY;
                if (nPoints < 3 || w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                // Even-odd rule, sampled at each pixel's centre.
                for (int y = 0; y < h; y++) {
                    double py = minY + y + 0.5;
                    for (int x = 0; x < w; x++) {
                        double px = minX + x + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            double xi = xPoints[i] + xOffset, yi = yPoints[i] + yOffset;
                            double xj = xPoints[j] + xOffset, yj = yPoints[j] + yOffset;
                            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[y * w + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
