// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: the drawing
// calls the game makes, done through MIDP 2.0 in DirectUtils.getDirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
