/*
 * Keeps the icon image in a static that is loaded lazily and can be dropped, and draws numbers
 * from a right-bottom anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 界面公用资源和数字绘制
public final class UiRenderer {
    public static Image iconImage; // 道具图标，21 帧横排

    public static void loadResources() {
        // Repeated loads reuse the image; after releaseResources the next call reads it again.
        if (iconImage == null) {
            iconImage = TextUtil.loadImage("/icon.png");
        }
    }

    public static void releaseResources() {
        iconImage = null;
    }

    /**
     * 绘制数字，x, y 是右下角。style 0 为金币，1 为数量。
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int style) {
        g.setFont(GameData.font);
        g.setColor(style == 0 ? 0xffd700 : 0xffffff);
        // The right-bottom anchor makes numbers grow leftward from x, so wider values never pass
        // the given corner.
        g.drawString(String.valueOf(value), x, y, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
