package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图像绘制
public final class ImageDrawer {
    /**
     * 把图像中 (srcX, srcY, w, h) 的区域画在 x, y（左上角）。
     */
    public static void drawRegion(Graphics g, Image image, int x, int y, int srcX, int srcY,
            int w, int h) {
        // 0: 不旋转不翻转
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
