/*
 * Holds the program's shared state as statics: screen size, font metrics, gold, and the equipment
 * and material tables, whose Item counts are the player's stock. Each table entry's id equals its
 * position. Material i's description names equipment i + 12, and the last two materials raise the
 * success rate. The key queries read the bit mask that GameHost.keyPressed fills and resetKeys
 * clears, so a press reads as held until the end of the frame that consumes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// 游戏数据和按键状态
public final class GameData {
    /**
     * Zero until GameHost's constructor copies the canvas size in.
     */
    public static int screenWidth;

    public static int screenHeight;

    public static Font font = Font.getDefaultFont();

    public static int lineHeight = font.getHeight();

    /**
     * Starting gold; the tests expect the 琥珀戟 recipe to take 500 of it and the 风雷戟 recipe to cost
     * 2000.
     */
    public static int gold = 1500; // 金币

    // 装备：12 种可合成的装备，然后是 12 种合成结果
    public static Item[] equipments = {
        new Item("琥珀戟", 1, 0, 1, 2, "镶着琥珀的长戟，攻击+20"),
        new Item("风雷戟", 3, 1, 1, 1, "挥动时隐有风雷之声，攻击+45"),
        new Item("乾坤戟", 5, 2, 1, 0, "名匠所铸的重戟，攻击+80"),
        new Item("兽骨头", 1, 3, 1, 1, "兽骨打磨的头盔，防御+8"),
        new Item("幽兰头", 3, 4, 1, 0, "带着兰香的头冠，防御+18"),
        new Item("流光头", 5, 5, 1, 0, "流光闪动的头盔，防御+30"),
        new Item("黑皮甲", 1, 6, 1, 1, "黑色兽皮缝成的护甲，防御+15"),
        new Item("轻革铠", 3, 7, 1, 0, "轻便的皮革铠甲，防御+32"),
        new Item("银龙甲", 5, 8, 1, 0, "银鳞如龙的铠甲，防御+55"),
        new Item("猎者鞋", 1, 9, 1, 1, "猎人穿的软鞋，速度+3"),
        new Item("翡翠鞋", 3, 10, 1, 0, "缀有翡翠的鞋子，速度+6"),
        new Item("青龙鞋", 5, 11, 1, 0, "绣着青龙的鞋子，速度+10"),
        new Item("赤霞戟", 2, 12, 1, 0, "戟刃如赤霞，攻击+35"),
        new Item("定光戟", 4, 13, 1, 0, "寒光凝定不散，攻击+65"),
        new Item("沧海戟", 6, 14, 1, 0, "势如沧海的神戟，攻击+120"),
        new Item("封天头", 2, 15, 1, 0, "坚不可摧的头盔，防御+14"),
        new Item("幻天头", 4, 16, 1, 0, "幻光流转的头冠，防御+26"),
        new Item("镇魂头", 6, 17, 1, 0, "可镇邪魂的头盔，防御+45"),
        new Item("真武甲", 2, 18, 1, 0, "真武之名的护甲，防御+25"),
        new Item("乾坤玉甲", 4, 19, 1, 0, "玉片缀成的宝甲，防御+48"),
        new Item("赤炼鬼甲", 6, 20, 1, 0, "赤火炼成的鬼甲，防御+80"),
        new Item("屠龙鞋", 2, 21, 1, 0, "屠龙勇士的战靴，速度+5"),
        new Item("雪龙鞋", 4, 22, 1, 0, "踏雪无痕的靴子，速度+9"),
        new Item("金虹锦鞋", 6, 23, 1, 0, "金线织成的锦鞋，速度+15")
    };

    // 材料：id 0 到 11 是合成材料，其余是提高成功率的附加材料
    public static Item[] materials = {
        new Item("铁块", 7, 0, 3, 12, "合成赤霞戟的材料"),
        new Item("银块", 8, 1, 3, 5, "合成定光戟的材料"),
        new Item("金块", 9, 2, 3, 0, "合成沧海戟的材料"),
        new Item("丝", 10, 3, 3, 3, "合成封天头的材料"),
        new Item("蚕丝", 11, 4, 3, 0, "合成幻天头的材料"),
        new Item("天蛛丝", 12, 5, 3, 0, "合成镇魂头的材料"),
        new Item("薄皮", 13, 6, 3, 6, "合成真武甲的材料"),
        new Item("粗皮", 14, 7, 3, 0, "合成乾坤玉甲的材料"),
        new Item("细皮", 15, 8, 3, 0, "合成赤炼鬼甲的材料"),
        new Item("线", 16, 9, 3, 5, "合成屠龙鞋的材料"),
        new Item("银丝线", 17, 10, 3, 0, "合成雪龙鞋的材料"),
        new Item("金丝线", 18, 11, 3, 0, "合成金虹锦鞋的材料"),
        new Item("琥珀", 19, 12, 3, 5, "合成时放入，每个成功率+5%"),
        new Item("龙之石", 20, 13, 3, 3, "合成时放入，每个成功率+20%")
    };

    public static boolean isUpPressed() {
        // Each game action owns bit 1 << action, so several keys pressed within one frame can all
        // read true.
        return isPressed(1 << Canvas.UP);
    }

    public static boolean isDownPressed() {
        return isPressed(1 << Canvas.DOWN);
    }

    public static boolean isLeftPressed() {
        return isPressed(1 << Canvas.LEFT);
    }

    public static boolean isRightPressed() {
        return isPressed(1 << Canvas.RIGHT);
    }

    public static boolean isFirePressed() {
        return isPressed(1 << Canvas.FIRE);
    }

    /**
     * Soft keys have no game action, so they use the fixed high bits that GameHost defines.
     */
    public static boolean isLeftSoftPressed() {
        return isPressed(GameHost.KEY_LEFT_SOFT);
    }

    public static boolean isRightSoftPressed() {
        return isPressed(GameHost.KEY_RIGHT_SOFT);
    }

    /**
     * True when any bit of key is set; the mask is read without taking the host lock.
     */
    private static boolean isPressed(int key) {
        return (GameHost.keys & key) != 0;
    }
}
