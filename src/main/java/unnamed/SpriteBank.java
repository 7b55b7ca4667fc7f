/*
 * Loads one image and parses its companion text into sprites over that image plus frame sequences,
 * then plays one action at a time. A single parse cursor runs through the text in the fixed order
 * that the class Javadoc gives; after that the text is dropped. animate moves the current frame
 * forward, and draw paints the sprite index that frame holds.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵包：name + ".png" 是图像，name + ".txt" 是数据。
 * 
 * <p>数据是以空白分隔的整数，# 到行尾是注释：精灵数，每个精灵的图像区域 x y w h、矩形数和各矩形
 * x y w h（相对于屏幕中心）；然后动作数，每个动作的帧数和每帧所画的精灵下标。
 */
public final class SpriteBank {
    private Image image;

    private Sprite[] sprites;

    private int[][] actions; // 每个动作的帧序列

    private int action; // 当前动作

    private int frame; // 当前帧

    private String data; // 读取中的数据

    private int pos; // 读取位置

    public SpriteBank(String name) {
        image = TextUtil.loadImage(name + ".png");
        StringBuffer sb = new StringBuffer();
        try {
            // Each byte becomes one char; the parser only needs the ASCII digits, minus signs and
            // the comment and line marks.
            InputStream in = getClass().getResourceAsStream(name + ".txt");
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        data = sb.toString();
        // The parse order is fixed: every count read here sizes the array that the following reads
        // fill.
        sprites = new Sprite[nextInt()];
        for (int i = 0; i < sprites.length; i++) {
            int srcX = nextInt();
            int srcY = nextInt();
            int w = nextInt();
            int h = nextInt();
            LayoutRect[] rects = new LayoutRect[nextInt()];
            for (int j = 0; j < rects.length; j++) {
                rects[j] = new LayoutRect(nextInt(), nextInt(), nextInt(), nextInt());
            }
            sprites[i] = new Sprite(image, srcX, srcY, w, h, rects);
        }
        actions = new int[nextInt()][];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new int[nextInt()];
            for (int j = 0; j < actions[i].length; j++) {
                actions[i][j] = nextInt();
            }
        }
        // The raw text is dropped once parsed; pos is left at its end.
        data = null;
    }

    private int nextInt() {
        // 跳过空白和注释
        char c;
        // Anything other than a digit or '-' is skipped; a '#' jumps to its newline, which the
        // pos++ then passes.
        while ((c = data.charAt(pos)) != '-' && !Character.isDigit(c)) {
            if (c == '#') {
                pos = data.indexOf('\n', pos);
            }
            pos++;
        }
        // The first char, either a digit or the sign, is taken unchecked: in " 12 -3" the first
        // call reads "12" and the next reads "-3".
        int start = pos++;
        while (pos < data.length() && Character.isDigit(data.charAt(pos))) {
            pos++;
        }
        return Integer.parseInt(data.substring(start, pos));
    }

    public final Sprite getSprite(int i) {
        return sprites[i];
    }

    /**
     * 播放动作：换了动作或上一次已播完时从第一帧开始，否则前进 step 帧，停在最后一帧。
     */
    public final void animate(int newAction, int step) {
        // With a 4-frame action and step 1, calls give frames 1, 2, 3 from the start, then 0
        // again; step 2 gives 2, 3 because of the clamp.
        if (newAction != action || isFinished()) {
            action = newAction;
            frame = 0;
        } else {
            frame = Math.min(frame + step, actions[action].length - 1);
        }
    }

    // 是否已到最后一帧
    public final boolean isFinished() {
        // With no animate call yet, this checks frame 0 of action 0, so action 0 must exist.
        return frame == actions[action].length - 1;
    }

    // 以 x, y 为中心画当前帧
    public final void draw(Graphics g, int x, int y) {
        sprites[actions[action][frame]].draw(g, x, y);
    }

    /**
     * After this the bank holds no data, and draw or animate can no longer be used.
     */
    public final void release() {
        image = null;
        sprites = null;
        actions = null;
    }
}
