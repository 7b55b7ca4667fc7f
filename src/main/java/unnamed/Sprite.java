/*
 * Pairs a source region of a shared image with layout rectangles, and draws that region centred on
 * a given point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 精灵：图像中的一块区域，加上一组布局矩形
public final class Sprite {
    private Image image;
    private int srcX;
    private int srcY;
    private int width;
    private int height;
    private LayoutRect[] rects;

    public Sprite(Image image, int srcX, int srcY, int width, int height, LayoutRect[] rects) {
        this.image = image;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.rects = rects;
    }

    public final LayoutRect[] getRects() {
        return rects;
    }

    // 以 x, y 为中心绘制
    public final void draw(Graphics g, int x, int y) {
        // Integer halves shift the top-left: a 15-pixel width drawn at x = 88 starts at 88 - 7 =
        // 81.
        ImageDrawer.drawRegion(g, image, x - width / 2, y - height / 2, srcX, srcY, width, height);
    }
}
