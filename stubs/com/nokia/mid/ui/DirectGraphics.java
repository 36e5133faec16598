/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no served package holds and the host
 * lacks: only the member the game calls. It ships in the game jar.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon of the nPoints points (x + xOffset, y + yOffset) in the ARGB colour. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
