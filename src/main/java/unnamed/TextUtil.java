/*
 * Static helpers: image loading that yields null on failure, width-based line wrapping, and
 * inclusive random integers from a shared Random that callers may replace.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// 图片、文字和随机数工具
public final class TextUtil {
    /**
     * Not final; the tests swap in a fixed Random to force rolls.
     */
    static Random random = new Random();

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 按宽度折行，每行不超过 width（单个字符比 width 还宽时独占一行）。中文可在任意两字之间断开。
     */
    public static String[] wrapText(Font font, String text, int width) {
        Vector v = new Vector();
        int start = 0;
        // i is the exclusive end of the candidate line; for "ABCDEFG" with room for five chars, i
        // = 6 breaks out "ABCDE" and the tail "FG" is added after the loop.
        for (int i = 1; i <= text.length(); i++) {
            // 本行加上第 i 个字符就超宽时，在它前面断行
            if (i - start > 1 && font.substringWidth(text, start, i - start) > width) {
                v.addElement(text.substring(start, i - 1));
                start = i - 1;
            }
        }
        // Empty text skips the loop and yields a single empty line.
        v.addElement(text.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    // min 到 max 之间的随机数，两端都包括
    public static int randomInt(int min, int max) {
        // randomInt(1, 100) takes nextInt(100) in 0..99 and gives 1..100; max below min gives a
        // bound of zero or less, which Random.nextInt rejects.
        return min + random.nextInt(max - min + 1);
    }
}
