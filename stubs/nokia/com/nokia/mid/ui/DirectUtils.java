// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: its
// DirectGraphics and images, done through MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Mirrors the image, or turns it a quarter counter-clockwise.
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : manipulation == ROTATE_90 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }

    /** A mutable image filled with the colour; the emulator's mutable images are opaque, so the alpha is not kept. */
    public static Image createImage(int width, int height, int argbColor) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
