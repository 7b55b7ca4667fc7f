/*
 * Runs an equipment crafting scene: a two-entry menu leads to a grid where the player picks a base
 * equipment item, a material needing five units and an optional extra stone with a chosen
 * quantity, then confirms, pays gold and gets a random success or failure. setState switches among
 * eight integer states, reloads layout rectangles from the sprite bank and, on entering the grid,
 * clears every selection. update reads the GameData key flags once per frame and changes the
 * cursor, the page and the three slot indices, and paint reads the same fields to draw. Selections
 * are indices into the items Vector that refreshItems rebuilds, so they mean something only until
 * the next rebuild. enter must run before any setState or paint because both read iconPack, and
 * release drops it again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 装备合成界面
public final class CraftScreen implements Scene{
    // 当前状态
    private int state;

    /**
     * 主菜单。
     */
    private static final int STATE_MAINMENU = 0;

    /**
     * The item grid where base, material and extra are picked; while adjusting is true it also
     * hosts the quantity popup.
     */
    private static final int STATE_STARTGAME = 1;

    /**
     * Confirmation popup, entered from the grid only after recipeIndex found a match for the
     * chosen base and material.
     */
    private static final int STATE_ASK = 2;

    /**
     * Plays the sprite bank animation, then rolls the outcome and consumes the items once, guarded
     * by done.
     */
    private static final int STATE_CRAFT = 3;

    /**
     * Entered from STATE_CRAFT after its 50-frame wait when the roll succeeded; fire or either
     * soft key returns to the grid.
     */
    private static final int STATE_SUCCESS = 4;

    /**
     * Entered from STATE_CRAFT after its 50-frame wait when the roll failed; it takes the same
     * keys as STATE_SUCCESS.
     */
    private static final int STATE_FAILED = 5;
    
    /**
     * The chosen base and material match none of the twelve recipes; setState writes the mismatch
     * text into the info panel.
     */
    private static final int STATE_NONE = 6;

    /**
     * Entered from STATE_ASK when gold is below the cost of the matched recipe; any of the three
     * keys returns to the grid.
     */
    private static final int STATE_NO_MONEY = 7;


    //坐标和长宽等
    private LayoutRect[] slots; // 所有坐标和长宽
    
    // ===================== 弹出框 =======================
    private LayoutRect[] popupSlots; // 所有坐标和长宽
    
    // 放入装备的显示框
    private static final int SLOT_BASE = 19;

    // 放入合成材料的显示框
    private static final int SLOT_MATERIAL = 20;

    // 合成结果的显示框
    private static final int SLOT_RESULT = 22;

    // ===================== 主菜单相关 ==========================

    /**
     * 菜单选项：合成、离开。
     */
    private final String[] menuLabels = {"合成", "离开"};

    // 当前选中主菜单
    private int menuIndex;

    /**
     *  图标坐标
     */
    private int cursor;

    /**
     *  当前图标页
     */
    private int page;

    // ============================== 合成相关 =====================================
    private int firstSlot = -1; // 放入的装备在列表中的下标，没有选为-1

    /**
     * Only accepted for an item of state 3 whose id is 0..11 and whose count is at least 5, and
     * only after a base is chosen.
     */
    private int secondSlot = -1; // 放入的合成材料在列表中的下标，没有选为-1

    /**
     * Set only when the quantity popup is confirmed with a quantity above 0, for a state-3 item
     * whose id is outside 0..11.
     */
    private int thirdSlot = -1; // 放入的附加材料在列表中的下标，没有选为-1

    /**
     * Kept between 0 and the stock of the item under the cursor; at craft time it raises the roll
     * and sets how many stones are subtracted.
     */
    private int quantity = 0; // 附加材料的数量

    /**
     * While true, update handles only the popup keys and returns early, so the cursor cannot move
     * and the popup item stays the one under the cursor.
     */
    private boolean adjusting = false; // 是否正在选择附加材料数量

    /**
     * Looked up from the cost table when STATE_ASK is confirmed and subtracted from gold once the
     * craft finishes; it is set back to 0 on every frame after done.
     */
    private int requiredCost = 0;// 每次合成扣除的金钱要求

    /**
     * Cycles 0..4 while the popup is open and shifts both arrows inward by that many pixels.
     */
    private int tick; // 数量选择箭头的动画偏移

    /**
     * Counts frames after done; at 50 it goes back to 0 and the scene moves to the success or
     * failure state.
     */
    private int progressTicks; // 合成完成后的等待帧数

    /**
     * Makes the outcome roll and the item subtraction happen once per craft; only entering the
     * grid clears it.
     */
    private boolean done = false; // 是否完成合成

    /**
     * Also decides whether the result box is drawn, so the crafted icon stays visible until the
     * grid is entered again.
     */
    private boolean success = false; // 是否合成成功

    /**
     * Holds the level of the crafted equipment, which selects its frame in the icon strip.
     */
    private int resultId; // 成功时取得的道具图标帧
 
    /**
     * Wrapped lines for the info panel; null leaves the panel empty, and setState nulls it on
     * every state change.
     */
    private String[] lines; // 绘制的字符串

    /**
     * Created by enter; the code here uses its sprites 7, 8, 10 and 11, plus its own draw and
     * animation calls.
     */
    private SpriteBank iconPack; // 图标资源

    /**
     * Supplies the map background that paint draws first, and changeScene, which leaves this
     * scene.
     */
    private GameHost host;         // 场景管理器
    /**
     * Stores only the host; the sprite bank, layouts and item list are prepared later by enter and
     * setState.
     */
    public CraftScreen(GameHost host) {this.host = host;}
    
    /**
     * Grid order: craftable equipment first, then materials; an element's index is its cell number
     * across all pages.
     */
    private Vector items = new Vector(); //容器

    /**
     * Loaded the first time the grid is entered and kept until release.
     */
    private Image selectImage; // 选中标记图片

    /**
     * Pixels the info text has scrolled; every paint adds 2, so the speed follows the paint rate,
     * not update.
     */
    private int scrollOffset = 0; // 滚动偏移量

    /**
     * Copy of lines.length, used by drawInfoPanel to know when the text has scrolled fully out.
     */
    private int lineCount = 0; // 行数
    
    /**
     * Leaves firstSlot, secondSlot and thirdSlot alone in every branch except STATE_STARTGAME, so
     * STATE_ASK and STATE_CRAFT can still read the chosen items.
     */
    public final void setState(int newState) {
        state = newState;
        // Clearing here empties the info panel on each change unless the new branch writes a
        // message, so STATE_ASK and the result states show no scrolling text.
        lines = null;
        slots = null;
        switch (state) {
            case STATE_MAINMENU:
                // In sprite 7's rectangles, entries 0 and 1 frame the labels and entries 2 and 3
                // are the highlight positions read by paint.
                menuIndex = 0;
                //   背景组
                slots = iconPack.getSprite(7).getRects(); 
                break;
                
            case STATE_STARTGAME:
                // Loaded once and reused on later entries; only release drops it.
                if (selectImage == null) {
                    selectImage = TextUtil.loadImage("/select.png");
                }
                //     背景组
                slots = iconPack.getSprite(8).getRects(); 
                // 弹出框
                popupSlots = iconPack.getSprite(10).getRects();
                // Resetting the cursor, page, slots and flags discards any earlier selection, so
                // backing out of STATE_ASK or finishing a craft always starts from an empty bench.
                cursor = 0;
                page = 0;

                firstSlot = -1;
                secondSlot = -1;
                thirdSlot = -1;
                quantity = 0;
                adjusting = false;
                success = false;
                done = false;

                // items is null after release, so a scene that is entered again needs a new Vector
                // here.
                if (items == null) {
                    items = new Vector();
                }

                // refreshItems must run before updateDescription, which reads
                // items.elementAt(cursor); after a craft the rebuild also drops items whose count
                // fell to 0.
                refreshItems();
                updateDescription();
                break;

            case STATE_ASK:
                //     背景组
                slots = iconPack.getSprite(8).getRects(); 
                break;
                
            case STATE_CRAFT:
                //     背景组
                slots = iconPack.getSprite(8).getRects(); 
                break;
                
            case STATE_SUCCESS:
                //     背景组
                slots = iconPack.getSprite(8).getRects(); 
                break;
                
            case STATE_FAILED:
                //     背景组
                slots = iconPack.getSprite(8).getRects(); 
                break;

            case STATE_NONE:
                //  背景组
                slots = iconPack.getSprite(8).getRects();
                // Must come after slots is reloaded, because setMessage reads slots[0].width to
                // wrap the text.
                setMessage("合成材料不符");
                break;
            
            case STATE_NO_MONEY:
                //  背景组
                slots = iconPack.getSprite(8).getRects();
                break;
        }
    }
    
    /**
     * Rebuilds the list: equipment counts only if its name is one of the twelve bases and its
     * count is above 0, and every material with a positive count is added after it. Example: one
     * base in stock, then one material at 5 and another at 0, gives a two-element list with the
     * base at index 0.
     */
    private void refreshItems() {
        if (items.size() > 0) {
            items.removeAllElements();
        }
        // The equipment loop runs before the materials loop, which puts bases in the first cells
        // of the grid.
        for (int i = 0; i < GameData.equipments.length; i ++) {
            String name = GameData.equipments[i].name;
            // The same twelve names appear in update's bases and recipes arrays and in
            // recipeIndex; equipment whose name is missing here never shows in the grid.
            String[] bases = {"琥珀戟", "风雷戟", "乾坤戟", "兽骨头", "幽兰头", "流光头",
                    "黑皮甲", "轻革铠", "银龙甲", "猎者鞋", "翡翠鞋", "青龙鞋"};
            boolean craftable = false;
            for (int j = 0; j < bases.length; j ++) {
                if (name.equals(bases[j])) {
                    craftable = true;
                    break;
                }
            }
            // Equipment with a zero count is skipped, so a base used up by a craft drops out of
            // the grid after the next rebuild.
            if (craftable) {
                if (GameData.equipments[i].getCount() > 0) {
                    items.addElement(GameData.equipments[i]);
                }
            }
        }
        // Materials are not filtered by name, so stones used as extras show up here next to recipe
        // materials.
        for (int i = 0; i < GameData.materials.length; i ++) {
            if (GameData.materials[i].getCount() > 0) {
                items.addElement(GameData.materials[i]);
            }
        }
    }

    /**
     * 设置绘制剪切区域，坐标相对于屏幕中心。
     * 
     * @param g
     *            图形上下文对象
     * @param x
     *            区域横坐标
     * @param y
     *            区域纵坐标
     * @param w
     *            区域宽度
     * @param h
     *            区域高度
     */
    private void setClipRegion(Graphics g, int x, int y, int w, int h) {
        // Turns centre-relative coordinates into screen coordinates: on a 240×320 screen, x = -50
        // and y = -40 become 70 and 120.
        g.setClip(GameData.screenWidth / 2 + x, GameData.screenHeight / 2 + y, w, h);
    }

    /**
     * The main menu draws sprite 7 and two labels; every other state draws sprite 8, a title, the
     * gold amount, the current page of up to eight icons, the cursor, a scrollbar and then an
     * overlay chosen by state.
     */
    public final void paint(Graphics g) {
        switch (state) {
            
            case STATE_MAINMENU:
                host.background.paint(g); // 绘制独立的地图背景

                // 边框
                iconPack.getSprite(7).draw(g, GameData.screenWidth >> 1,
                        GameData.screenHeight >> 1);

                // 边框选择框
                Sprite selectionSpr = iconPack.getSprite(11);
                // The highlight uses the rectangles after the labels: with two labels, menuIndex 1
                // reads slots[3].
                selectionSpr.draw(g, GameData.screenWidth / 2
                        + slots[menuIndex + menuLabels.length].x,
                        GameData.screenHeight / 2
                                + slots[menuIndex + menuLabels.length].y);

                g.setFont(GameData.font);
                
                for (int i = 0; i < menuLabels.length; i++) {
                    // The selected label gets the dark colour and the rest the light one;
                    // drawSlotText clips each label to its own rectangle.
                    drawSlotText(g, GameData.font,
                            menuIndex == i ? 0x282d1d : 0x91a26d,
                            menuLabels[i], i);
                }
                break;

            default:
                // 背景主组
                host.background.paint(g); // 绘制独立的地图背景
                iconPack.getSprite(8).draw(g, GameData.screenWidth >> 1,
                        GameData.screenHeight >> 1);

                // The title rectangle is the third from last, so it depends on the length of
                // sprite 8's layout.
                drawSlotText(g, GameData.font, 0x91a26d,
                        "合成", slots.length - 3); // 标题

                // 绘制金币
                UiRenderer.drawNumber(g, GameData.gold, GameData.screenWidth / 2 +
                slots[1].x + slots[1].width, GameData.screenHeight / 2 + slots[1].y + slots[1].height, 
                0); // 金币值显示
                // 仅显示8个
                int begin8 = page * 8;
                // The page window is [page*8, min((page+1)*8, size)); page 1 with 13 items draws
                // elements 8..12.
                int end8 = ((page + 1) * 8 < items.size()) ?
                 (page + 1) * 8 : items.size();
                int index = 0;
                for (int i = begin8; i < end8; i++) {
                    // Cell rectangles are 2..9 and the mark rectangle for a cell sits 8 after it
                    // (10..17); element 10 uses cell 4 and mark 12.
                    index = i % 8 + 2;
                // 绘制每个道具
                int frameW = UiRenderer.iconImage.getWidth() / 21;
                int ITEM_HEIGHT = UiRenderer.iconImage.getHeight();
                int itemX = GameData.screenWidth / 2 + slots[index].x;
                int itemY = GameData.screenHeight / 2 + slots[index].y;
                // The icon strip is cut into 21 equal frames and an item's level picks its frame:
                // level 3 in a 210-pixel strip starts at x = 30.
                int frameX = frameW * ((Item) items.elementAt (i)).level;

                ImageDrawer.drawRegion(g, UiRenderer.iconImage, itemX, itemY, frameX, 0, frameW,
                        ITEM_HEIGHT); // 图标
                
                // The count is anchored at the bottom-right corner of the cell's rectangle.
                UiRenderer.drawNumber(g, ((Item) items.elementAt(i)).getCount(),
                itemX + slots[index].width, itemY + slots[index].height,
                1);  // 数量
                
                int stateX = GameData.screenWidth / 2 + slots[index+8].x;
                int stateY = GameData.screenHeight / 2 + slots[index+8].y;
                // A cell never carries two of the three selections, because update clears a slot
                // the cursor already holds before it assigns a new one.
                if(firstSlot == i) g.drawImage(selectImage, stateX, stateY, 0);  // 已选择装备
                if(secondSlot == i) g.drawImage(selectImage, stateX, stateY, 0);  // 已选择合成材料
                if(thirdSlot == i) g.drawImage(selectImage, stateX, stateY, 0);  // 已选择附加材料
                } 

                // 光标框
                index = cursor % 8 + 8 + 2;
                // The cursor rectangle reuses the mark rectangles: cursor 9 gives 9 % 8 + 8 + 2 =
                // 11.
                g.setColor(0xfff0ff00);
                
                g.drawRect(
                    GameData.screenWidth / 2 + slots[index].x,
                    GameData.screenHeight / 2 + slots[index].y,
                    slots[index].width, slots[index].height
                );

                // The item count is rounded up to an even number, and half of that is the number
                // of two-item rows: 7 items give 8, that is 4 rows.
                int totalRows = (items.size() % 2 == 0) ?
                 items.size() : items.size() + 1;

                // 滚动条
                if (totalRows > 0) {
                    // Thumb height is the track height split by rows, with integer division: an
                    // 80-pixel track and 4 rows give 20, and cursor 5 sits in row 2 at offset 40.
                    int rectHeight = slots[18].height / (totalRows >> 1);
                    int rectX = GameData.screenWidth / 2 + slots[18].x + 1;
                    int rectY = GameData.screenHeight / 2 + slots[18].y + (cursor / 2) * rectHeight;
                    // The thumb is clipped to the track, so rounding cannot spill it out, and the
                    // full-screen clip is restored right after.
                    setClipRegion(g, slots[18].x, slots[18].y, slots[18].width, slots[18].height);
                    g.setColor(0xff978650);
                    g.fillRect(rectX, rectY, 1, rectHeight);
                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                }

                switch (state) {
                    case STATE_STARTGAME:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                    
                        // The quantity popup is drawn after the grid and boxes, so it covers them.
                        if (adjusting) {
                        //  背景组
                        iconPack.getSprite(10).draw(g, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
                        
                        // 绘制左右箭头
                        int a1x = GameData.screenWidth / 2 + popupSlots[0].x + 10 + tick;
                        // The left arrow moves right and the right arrow moves left by tick, so
                        // the pair pulses inward over five frames.
                        int a2x = GameData.screenWidth / 2 + popupSlots[0].x + 
                        popupSlots[0].width - 10 - tick;
                        int ay = GameData.screenHeight / 2 + popupSlots[0].y + popupSlots[0].height - GameData.lineHeight;
                        // Each triangle has its tip at ay - 8 and its 8-pixel-wide base from ay to
                        // ay - 16, pointing outward.
                        int ay1 = ay - 8;
                        int a2y = ay - 16;
                        g.setColor(0xffffff);
                        g.fillTriangle(a1x, ay1, 
                        a1x + 8, ay, a1x + 8, a2y);
                        g.fillTriangle(a2x, ay1, 
                        a2x - 8, ay, a2x - 8, a2y);

                        g.setFont(GameData.font);
                        g.setColor(0x91a26d);
                        g.drawString("选择数量", GameData.screenWidth >> 1, GameData.screenHeight / 2 + 
                        popupSlots[0].y + GameData.lineHeight, Graphics.HCENTER | Graphics.TOP);
                        // The quantity's bottom edge sits on the same line as the arrows' lower
                        // corners.
                        g.drawString("" + quantity, GameData.screenWidth >> 1, 
                        ay, Graphics.HCENTER | Graphics.BOTTOM);
                    }

                        break;

                    case STATE_ASK:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        // drawWrappedText draws sprite 10 itself, so these overlays need no
                        // separate background call.
                        drawWrappedText(g, GameData.font,
                         0x91a26d, "确定合成吗？"); // 标题
                        break;

                    case STATE_CRAFT:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        // The animation is drawn only until done; during the 50-frame wait after
                        // it, only the panel and boxes are shown.
                        if (!done) {
                           iconPack.draw(g, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
                        }
                        break;

                    case STATE_SUCCESS:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        drawWrappedText(g, GameData.font, 0x91a26d, "合成成功，请查看背包"); // 标题
                        break;

                    case STATE_FAILED:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        drawWrappedText(g, GameData.font, 
                        0x91a26d, "合成失败"); // 标题
                        break;
                        
                    case STATE_NONE:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        break;

                    case STATE_NO_MONEY:
                        drawInfoPanel(g);
                        drawSelectionBoxes(g);
                        drawWrappedText(g, GameData.font, 0x91a26d, "金币不足"); // 标题
                        break;
                }
                break;

            
        }
    }
    
    /**
     * 绘制信息面板，滚动显示描述信息。
     * 
     * @param g
     *            图形上下文
     */
    private void drawInfoPanel(Graphics g) {
        // Scrolls the wrapped lines upward inside slots[0]: the text starts just below the panel
        // and moves up 2 pixels per paint.
        g.setFont(GameData.font);
        g.setColor(0x91a26d);
        int MSG_X = GameData.screenWidth / 2 + slots[0].x + 10;
        int MSG_Y = GameData.screenHeight / 2 + slots[0].y + 5;
        int MSG_W = slots[0].width;
        int MSG_H = slots[0].height;
        scrollOffset += 2;
        // Wraps once the last line has left the top: a 60-pixel panel with 3 lines of 15 restarts
        // when the offset passes 105.
        if (scrollOffset > MSG_H + lineCount * GameData.lineHeight) {
            scrollOffset = 0;
        }
        setClipRegion(g, slots[0].x, slots[0].y, MSG_W, MSG_H);
        for (int i = 0; lines != null && i < lines.length; i++) {
            // At offset 0 line i sits MSG_H + i * lineHeight below the panel top, so it is hidden
            // by the clip until it scrolls in.
            g.drawString(lines[i], MSG_X, MSG_Y + MSG_H + i * GameData.lineHeight - scrollOffset,
                    0);
        }
        // Later drawing in paint expects no clip, so the full screen is restored.
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * Centres text horizontally on the screen, not on the rectangle, and vertically inside the
     * rectangle using GameData.font's height whatever font is passed.
     */
    private void drawSlotText(Graphics g, Font font,
    int color, String text, int slot) {
        setClipRegion(g, slots[slot].x, slots[slot].y,
                slots[slot].width,
                slots[slot].height);
        g.setFont(font);
        g.setColor(color);
        // Addition binds before the shift, so the whole sum is halved: screen 320, rectangle
        // height 20 and font 16 give 162, plus the rectangle's y.
        g.drawString(text, GameData.screenWidth >> 1, (GameData.screenHeight +
        slots[slot].height - GameData.font.getHeight() >> 1)
                + slots[slot].y, Graphics.HCENTER
                | Graphics.TOP);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    private void drawWrappedText(Graphics g, Font font,
     int color, String text) {
        // Draws popup sprite 10 and clips to popupSlots[0], so wrapped text never spills past the
        // popup.
        iconPack.getSprite(10).draw(g, GameData.screenWidth >> 1, GameData.screenHeight >> 1);
        setClipRegion(g, popupSlots[0].x, popupSlots[0].y, popupSlots[0].width, popupSlots[0].height);
        g.setFont(font);
        g.setColor(color);
        // Wraps the given text in the given rectangle and returns an array of strings
         String[] wrappedText = TextUtil.wrapText(font,
          text, popupSlots[0].width);
        int lineHeight = font.getHeight() + 1; 
        // Centres the block vertically: screen 320, popup 80, one line of 17 gives (320 + 80 - 17)
        // >> 1 = 191, and the popup's y is added per line.
        int startY = GameData.screenHeight + popupSlots[0].height - lineHeight * wrappedText.length >> 1;
        for (int i = 0; i < wrappedText.length; i++) {
            // Line spacing uses GameData.lineHeight, while the centring above uses the font height
            // plus 1.
            g.drawString(wrappedText[i], GameData.screenWidth >> 1,
            startY + popupSlots[0].y + i * GameData.lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /**
     * 绘制装备显示框和合成材料显示框以及合成结果显示框。
     * 
     * @param g
     *            图形上下文
     */
    private void drawSelectionBoxes(Graphics g) {
        // Slices the icon strip into 21 frames as the grid does; each box is drawn only when its
        // selection is set.
        int frameW = UiRenderer.iconImage.getWidth() / 21;
        int ITEM_HEIGHT = UiRenderer.iconImage.getHeight();
        int index;
        int itemX;
        int itemY;
        int frameX;
        // 绘制装备
        if (firstSlot != -1) {
            index = SLOT_BASE;
            frameX = frameW * ((Item) items.elementAt(firstSlot)).level;
            itemX = GameData.screenWidth / 2 + slots[index].x;
            itemY = GameData.screenHeight / 2 + slots[index].y;
            // 绘制图标
            ImageDrawer.drawRegion(g, UiRenderer.iconImage, itemX, itemY, frameX, 0, frameW,
                    ITEM_HEIGHT);
            // 绘制外框
            g.setColor(0xfff0ff00);
            // The outline is 2 pixels outside the icon rectangle on each side.
            g.drawRect(itemX - 2, itemY - 2,
                    slots[index].width + 4,
                    slots[index].height + 4);
        }
        // 绘制合成材料
        if (secondSlot != -1) {
            index = SLOT_MATERIAL;
            frameX = frameW * ((Item) items.elementAt(secondSlot)).level;
            itemX = GameData.screenWidth / 2 + slots[index].x;
            itemY = GameData.screenHeight / 2 + slots[index].y;
            // 绘制图标
            ImageDrawer.drawRegion(g, UiRenderer.iconImage, itemX, itemY, frameX, 0, frameW,
                    ITEM_HEIGHT);
            // 绘制外框，横坐标取自装备显示框
            g.setColor(0xfff0ff00);
            // Only the outline's x comes from the base box; its y and size follow the material
            // rectangle.
            g.drawRect(GameData.screenWidth / 2 + slots[SLOT_BASE].x - 2, itemY - 2,
                    slots[index].width + 4,
                    slots[index].height + 4);
        }
        // 绘制合成结果
        if (success) {
            index = SLOT_RESULT;
            // resultId holds the crafted equipment's level, so it picks the frame the same way the
            // grid does.
            frameX = frameW * resultId;
            itemX = GameData.screenWidth / 2 + slots[index].x;
            itemY = GameData.screenHeight / 2 + slots[index].y;
            // 绘制图标
            ImageDrawer.drawRegion(g, UiRenderer.iconImage, itemX, itemY, frameX, 0, frameW,
                    ITEM_HEIGHT);
            g.setColor(0xfff0ff00);
            g.drawRect(itemX - 2, itemY - 2,
                    slots[index].width + 4,
                    slots[index].height + 4);
        }
    }

    /**
     * 更新道具描述。
     * 
     * <p>在光标移动时显示当前道具的描述，并让文本从头开始滚动。
     * 
     */
    private void updateDescription() {
        // An empty list or an out-of-range cursor leaves lines as it was; entering the grid nulls
        // it first, so an empty grid has an empty panel.
        if (items == null || cursor < 0 || cursor >= items.size()) {
            // 如果道具为空，则不更新描述
            return;
        }

        // 初始化滚动偏移
        scrollOffset = 0; // 文本滚动的偏移量

        // 更新滚动文本
        setMessage(((Item) items.elementAt(cursor)).toString());
    }

    
    
    /**
     * 生成滚动文本的字符串。
     * 
     * <p>该方法根据给定的文本信息的字符串和槽的宽度来动态生成滚动文本的字符串。
     * 
     * <p>长字符串会被拆分成多行，并存储在一个字符串数组中。
     * 
     * <p>这些字符串随后会被用于在图形界面上绘制滚动文本。
     * 
     *
     */
    private void setMessage(String msg) {

        // 生成滚动文本的字符串
        lines = TextUtil.wrapText(
                GameData.font,
                msg,
                slots[0].width - 20);

        // 获取行数
        lineCount = lines.length;

    }
    
    /**
     * Handles one frame of input for the current state; the keys are reset at the end, so each
     * press is handled once.
     */
    public final void update() {
        switch (state) {
            case STATE_MAINMENU:
                    // Up and down wrap through the two entries: up from 0 goes to 1 and down from
                    // 1 goes to 0.
                    if (GameData.isUpPressed()) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = menuLabels.length - 1;
                        }
                    } else if (GameData.isDownPressed()) {
                        menuIndex++;
                        if (menuIndex > menuLabels.length - 1) {
                            menuIndex = 0;
                        }
                    } else if (GameData.isFirePressed() ||
                     GameData.isLeftSoftPressed()) {
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_STARTGAME);
                                break;
                            case 1:
                                // Leaving goes through the host; this scene's resources stay
                                // loaded until release.
                                host.changeScene(-1);
                                break;
                            default:
                                break;
                        }
                    } else if (GameData.isRightSoftPressed()) {
                        host.changeScene(-1);
                    }
                    break;

            case STATE_STARTGAME:
                    // The popup takes all input, and the break stops the grid keys from also
                    // moving the cursor.
                    if (adjusting) {
                        Item item;
                        tick++;
                        // tick runs 0..4 and then wraps.
                        if (tick > 4) {
                            tick = 0;
                        }
                        // The cursor cannot move while adjusting, so this is the item on which
                        // fire opened the popup.
                        item = ((Item) items.elementAt(cursor));
                        if (GameData.isUpPressed() || GameData.isLeftPressed()) {
                            quantity--;
                            if (quantity < 0) {
                                quantity = 0;
                            }
                        } else if (GameData.isDownPressed() || GameData.isRightPressed()) {
                            quantity++;
                            // Capped at the stock: with 3 stones the quantity stays within 0..3.
                            if (quantity > item.getCount()) {
                                quantity = item.getCount();
                            }
                        } else if (GameData.isLeftSoftPressed() || GameData.isFirePressed()) {
                            // Confirming with quantity 0 leaves no extra chosen; the popup closes
                            // in either case.
                            if (thirdSlot == -1) {
                                if (quantity > 0) {
                                    thirdSlot = cursor;
                                }
                            } else {
                                setMessage("请放入装备");
                            }
                            adjusting = false;
                        } else if (GameData.isRightSoftPressed()) {
                            // Cancelling closes the popup and sets no extra; the quantity is set
                            // back to 0 the next time the popup opens.
                            adjusting = false;
                        }
                        break;
                    }
                    // 如果 items 不为空
                    if (GameData.isUpPressed()) { // 上
                        // Every arrow key is ignored on an empty list, so cursor stays 0 there.
                        if (items.size() != 0) {
                            // The grid has two columns, so up moves one row, clamped at cell 0.
                            cursor -= 2;
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            // Landing in a page's last row (6 or 7 mod 8) means the cursor crossed
                            // back a page: cursor 9 to 7 moves page 1 to 0.
                            if(cursor % 8 == 6 || cursor % 8 == 7) {
                                page --;
                                if(page < 0) {
                                    page = 0;
                                }
                            }    
                                // The description is refreshed after each move, which also
                                // restarts the scroll.
                                updateDescription();
                            }
                    } else if (GameData.isDownPressed()) { // 下
                        if (items.size() != 0) {
                            // Down moves one row, clamped to the last item: with 9 items, cursor 7
                            // becomes 8.
                            cursor += 2;
                            if (cursor > items.size() - 1) {
                                 cursor = items.size() - 1;
                            }
                            // Landing in a page's first row turns the page forward, capped at size
                            // / 8, so 16 items allow pages 0..2.
                            if(cursor % 8 == 0 || cursor % 8 == 1) {
                                page ++;
                                if(page > (items.size() / 8)) {
                                    page = (items.size() / 8);
                                }
                            }    
                                updateDescription();
                            }
                    } else if (GameData.isLeftPressed()) { // 左
                        if (items.size() != 0) {
                        // Left steps back one cell; reaching 7 mod 8, as from 8 to 7, turns back a
                        // page.
                        cursor -= 1;
                            if (cursor < 0) {
                                cursor = 0;
                            }
                            if(cursor % 8 == 7) {
                                page --;
                                if(page < 0) {
                                    page = 0;
                                }
                            }
                                updateDescription();
                            }
                    } else if (GameData.isRightPressed()) { // 右
                        if (items.size() != 0) {
                            // Right steps forward one cell, clamped; reaching 0 mod 8, as from 7
                            // to 8, turns forward a page.
                            cursor += 1;
                            if (cursor > items.size() - 1) {
                                cursor = items.size() - 1;
                            }
                            if(cursor % 8 == 0) {
                                page ++;
                                if(page > (items.size() / 8)) {
                                    page = (items.size() / 8);
                                }
                            }    
                                updateDescription();
                            }
                    } else if (GameData.isFirePressed()) { // 确认键
                        if (items.size() != 0) {
                            // Fire selects only when the list holds fewer than 24 items; with 24
                            // or more it does nothing.
                            if (items.size() < 24) {
                                Item item = ((Item) items.elementAt(cursor));
                                // Fire on a cell that is already chosen clears it, checking base,
                                // then material, then extra.
                                if (cursor == firstSlot) {
                                    firstSlot = -1;
                                } else if (cursor == secondSlot) {
                                    secondSlot = -1;
                                } else if (cursor == thirdSlot) {
                                    thirdSlot = -1;
                                } else {
                                    // An item's state picks its role: 1 is a base and 3 a material
                                    // or extra stone; other values do nothing.
                                    switch (item.state) {
                                        case 1:
                                            // 第一次选择装备
                                            if (firstSlot == -1) {
                                                // 只要装备不为0即可选择
                                                if (item.getCount() >= 1) {
                                                    firstSlot = cursor;
                                                    
                                                    // recipes[i] is the recipe hint for the base named
                                                    // bases[i]; both arrays must stay index-aligned.
                                                    String[] recipes = {
                                                        "赤霞戟=琥珀戟*1+铁块*5",
                                                        "定光戟=风雷戟*1+银块*5",
                                                        "沧海戟=乾坤戟*1+金块*5",
                                                        "封天头=兽骨头*1+丝*5",
                                                        "幻天头=幽兰头*1+蚕丝*5",
                                                        "镇魂头=流光头*1+天蛛丝*5",
                                                        "真武甲=黑皮甲*1+薄皮*5",
                                                        "乾坤玉甲=轻革铠*1+粗皮*5",
                                                        "赤炼鬼甲=银龙甲*1+细皮*5",
                                                        "屠龙鞋=猎者鞋*1+线*5",
                                                        "雪龙鞋=翡翠鞋*1+银丝线*5",
                                                        "金虹锦鞋=青龙鞋*1+金丝线*5"
                                                    };
                                                    // Index-aligned with recipes, so bases[i] picks the
                                                    // hint recipes[i].
                                                    String[] bases = {
                                                        "琥珀戟","风雷戟","乾坤戟", 
                                                        "兽骨头", "幽兰头", "流光头",
                                                        "黑皮甲", "轻革铠", "银龙甲", 
                                                        "猎者鞋", "翡翠鞋", "青龙鞋"
                                                    };
                                                    // A state-1 item whose name matches no base gets the
                                                    // cannot-craft message, but it still stays in
                                                    // firstSlot.
                                                    boolean found = false;
                                                    for (int i = 0; i < bases.length; i ++) {
                                                        if (bases[i].equals(item.name)) {
                                                            setMessage(recipes[i]);
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!found) {
                                                        setMessage("此装备无法合成");
                                                    }
                                                    
                                                }
                                            } else {
                                                // A base is already chosen; the player must clear it
                                                // with fire before placing another.
                                                setMessage("取回装备重新放入");
                                            }
                                            break;

                                        case 3:
                                            // A material or stone needs a base first; without one
                                            // only the prompt is shown.
                                            if (firstSlot != -1) {
                                                // 非合成材料的道具作为附加材料，选择数量
                                                if (!(item.id >= 0 &&
                                                 item.id <= 11)) {
                                                    // State-3 items whose id is outside 0..11 count as
                                                    // extra stones and open the quantity popup instead
                                                    // of filling secondSlot.
                                                    if (thirdSlot != -1) {
                                                        setMessage("取回附加材料重新放入");
                                                        break;
                                                    }
                                                    // The quantity starts from 0 each time the popup
                                                    // opens.
                                                    quantity = 0;
                                                    adjusting = true;
                                                    break;
                                                }
                                                if (secondSlot == -1) {
                                                    // A material needs at least five units, the amount
                                                    // subtracted at craft time.
                                                    if (item.getCount() >= 5) {
                                                        secondSlot = cursor;
                                                    } else {
                                                        setMessage("材料不足");
                                                    }
                                                } else {
                                                    setMessage("取回材料重新放入");
                                                }
                                            } else {
                                                setMessage("请放入装备");
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    } else if (GameData.isLeftSoftPressed()) { // 确定合成键
                        // The left soft key confirms; a base and a material are required and the
                        // extra is optional.
                        if (items.size() != 0) {
                            boolean ready;
                            if (firstSlot != -1 && secondSlot != -1) {
                                ready = true;
                            } else if (firstSlot != -1 && secondSlot != -1 && thirdSlot != -1) {
                                ready = true;
                            } else {
                                ready = false;
                            }
                            if (ready) {
                                // The match decides between asking and the mismatch state; if not
                                // ready, nothing happens.
                                if (recipeIndex() != -1) {
                                    // 询问是否合成
                                    setState(STATE_ASK);
                                } else {
                                    setState(STATE_NONE);
                                }
                            }
                        }
                    } else if (GameData.isRightSoftPressed()) {
                        // Going back keeps the selections, but entering the grid again clears them
                        // through setState.
                        setState(STATE_MAINMENU);
                    }
                    break;

            case STATE_ASK:
                    if (GameData.isLeftSoftPressed() || GameData.isFirePressed()) {
                        // Cost entries follow recipeIndex order: base 风雷戟 with 银块 gives index 1
                        // and a cost of 2000.
                        int[] cost = {
                            500,   // 赤霞戟
                            2000,  // 定光戟
                            5000,  // 沧海戟
                            400,   // 封天头
                            1500,  // 幻天头
                            6000,  // 镇魂头
                            600,   // 真武甲
                            1700,  // 乾坤玉甲
                            4500,  // 赤炼鬼甲
                            700,   // 屠龙鞋
                            1400,  // 雪龙鞋
                            6500   // 金虹锦鞋
                        };
                        // This state is reached only after recipeIndex matched and the slots are
                        // unchanged since, so the index is 0..11 here.
                        requiredCost = cost[recipeIndex()];
                        if (GameData.gold >= requiredCost) {
                            setState(STATE_CRAFT);
                        } else {
                            setState(STATE_NO_MONEY);
                        }
                    } else if (GameData.isRightSoftPressed()) {
                        // Each selection is cleared before going back; setState(STATE_STARTGAME)
                        // clears them too.
                        if (firstSlot != -1) 
                        firstSlot = -1;
                        if (secondSlot != -1) 
                        secondSlot = -1;
                        if (thirdSlot != -1) 
                        thirdSlot = -1;
                        setState(STATE_STARTGAME);
                    }
                    break;

            case STATE_CRAFT:
                    // 合成动画播放完毕后计算结果
                    if (!done) {
                        // The sprite bank is advanced each frame until isFinished reports the
                        // animation is over.
                        iconPack.animate(0, 1);
                        if (iconPack.isFinished()) {
                            // Index-aligned with recipeIndex, so the matched pair names the
                            // equipment to look up.
                            String[] results = {
                                "赤霞戟", "定光戟", "沧海戟", "封天头", 
                                "幻天头", "镇魂头", "真武甲", "乾坤玉甲",  
                                "赤炼鬼甲", "屠龙鞋", "雪龙鞋", "金虹锦鞋"
                            };
                            String result = results[recipeIndex()];

                            Item stone = null;   // 附加材料
                            Item base = ((Item) items.elementAt(firstSlot));
                            Item material = ((Item) items.elementAt(secondSlot));
                            // The roll is raised by the extra stone and compared to a threshold
                            // per tier; success needs roll > threshold.
                            int roll = TextUtil.randomInt(1, 100);

                            // 附加材料提高成功率
                            if (thirdSlot != -1) {
                                stone = ((Item) items.elementAt(thirdSlot));
                                if(stone.name.equals("琥珀")) {
                                    // Each stone of the first kind adds 5 and each of the second
                                    // kind adds 20: two of the second kind give +40, so a 35
                                    // becomes 75.
                                    roll = roll + quantity * 5;
                                }else if(stone.name.equals("龙之石")) {
                                    roll = roll + quantity * 20;
                                }
                            }

                            // The tiers follow recipe index: 0, 3, 6 and 9 need over 50, then 1,
                            // 4, 7 and 10 need over 70, and 2, 5, 8 and 11 need over 80.
                            if(result.equals("赤霞戟") || 
                            result.equals("封天头") ||
                            result.equals("真武甲") ||
                            result.equals("屠龙鞋") ) {     // 基础成功率50%
                                if(roll > 50) {
                                    success = true;
                                }else {
                                    success = false;
                                }
                            }else if(result.equals("定光戟") || 
                            result.equals("幻天头") ||
                            result.equals("乾坤玉甲") ||
                            result.equals("雪龙鞋") ) {     // 基础成功率30%
                                if(roll > 70) {
                                    success = true;
                                }else {
                                    success = false;
                                }
                            }else if(result.equals("沧海戟") || 
                            result.equals("镇魂头") ||
                            result.equals("赤炼鬼甲") ||
                            result.equals("金虹锦鞋") ) {    // 基础成功率20%
                                if(roll > 80) {
                                    success = true;
                                }else {
                                    success = false;
                                }
                            }

                            // Items are used up whatever the outcome: one base, five of the
                            // material and the chosen quantity of stones.
                            base.subtractCount(1);
                            material.subtractCount(5);
                            if(stone != null) {
                                stone.subtractCount(quantity);
                            }
                            if (success) {
                                // The crafted equipment is found by name, gains one unit, gives
                                // its level to resultId and shows its description.
                                for (int i = 0; i < GameData.equipments.length; i ++) {
                                    if (GameData.equipments[i].name.equals(result)) {
                                        resultId = GameData.equipments[i].level;
                                        GameData.equipments[i].addCount(1);
                                        setMessage(GameData.equipments[i].toString());
                                        break;
                                    }
                                }
                            }
                            // 扣除金钱
                            GameData.gold -= requiredCost;
                            // Gold is clamped at 0 after the subtraction.
                            if (GameData.gold < 0) GameData.gold = 0;
                            // From the next frame the roll block is skipped, so it runs once per
                            // craft.
                            done = true;
                        }
                    }
                    
                    // Waits 50 frames after done before showing the result popup.
                    if (done) {
                        requiredCost = 0;
                        progressTicks ++;
                        if (progressTicks >= 50) {
                            progressTicks = 0;
                            if (success) {
                                setState(STATE_SUCCESS);
                            } else {
                                setState(STATE_FAILED);
                            }
                        }
                    }
                    break;

            case STATE_SUCCESS:
            case STATE_FAILED:
                // Returning to the grid rebuilds the list, so the new counts show and used-up
                // items vanish.
                if (GameData.isFirePressed()|| 
                GameData.isLeftSoftPressed() || GameData.isRightSoftPressed()) {
                    setState(STATE_STARTGAME);
                }
                break;

            case STATE_NONE:
                if (GameData.isFirePressed()|| 
                GameData.isLeftSoftPressed() || GameData.isRightSoftPressed()) {
                    setState(STATE_STARTGAME);
                }
                break;
            
            case STATE_NO_MONEY:
                if (GameData.isLeftSoftPressed() || GameData.isFirePressed()) {
                    setState(STATE_STARTGAME);
                } else if (GameData.isRightSoftPressed()) {
                    setState(STATE_STARTGAME);
                }
                break;
        }

        // The key flags are cleared after every frame, including frames where no branch read them.
        GameHost.resetKeys();
        
    }

    /**
     * Returns 0..11 for the exact base and material pair, in the order used by the recipes, cost
     * and results arrays, or -1; the extra stone does not affect it, and firstSlot and secondSlot
     * must both be set.
     */
    private int recipeIndex() {
        Item baseItem = ((Item) items.elementAt(firstSlot));
        Item materialItem = ((Item) items.elementAt(secondSlot));
        int result = -1;
        if(baseItem.name.equals("琥珀戟") && 
        materialItem.name.equals("铁块")) {
            result = 0;
        }else if(baseItem.name.equals("风雷戟") && 
        materialItem.name.equals("银块")) {
            result = 1;
        }else if(baseItem.name.equals("乾坤戟") && 
        materialItem.name.equals("金块")) {
            result = 2;
        }else if(baseItem.name.equals("兽骨头") && 
        materialItem.name.equals("丝")) {
            result = 3;
        }else if(baseItem.name.equals("幽兰头") && 
        materialItem.name.equals("蚕丝")) {
            result = 4;
        }else if(baseItem.name.equals("流光头") && 
        materialItem.name.equals("天蛛丝")) {
            result = 5;
        }else if(baseItem.name.equals("黑皮甲") && 
        materialItem.name.equals("薄皮")) {
            result = 6;
        }else if(baseItem.name.equals("轻革铠") && 
        materialItem.name.equals("粗皮")) {
            result = 7;
        }else if(baseItem.name.equals("银龙甲") && 
        materialItem.name.equals("细皮")) {
            result = 8;
        }else if(baseItem.name.equals("猎者鞋") && 
        materialItem.name.equals("线")) {
            result = 9;
        }else if(baseItem.name.equals("翡翠鞋") && 
        materialItem.name.equals("银丝线")) {
            result = 10;
        }else if(baseItem.name.equals("青龙鞋") && 
        materialItem.name.equals("金丝线")) {
            result = 11;
        }

        return result;
    }


    /**
     * 进入界面时初始化。
     * 
     */
    public final void enter() {
        // The sprite bank is built once and reused on later entries until release sets it to null.
        if(iconPack == null){
            System.out.println("执行了");
            iconPack = new SpriteBank("/U_Icon00");
        }
        // Loaded on every entry, in step with releaseResources in release.
        UiRenderer.loadResources();
    }

    /**
     * 离开界面时释放。
     * 
     */
    public final void release() {
        // After this, enter must run again before setState, since iconPack is null.
        lines = null;
        iconPack.release();
        iconPack = null;
        slots = null;
        popupSlots = null;
        // Nulled here; entering the grid again creates a new Vector.
        items = null;
        selectImage = null;
        UiRenderer.releaseResources();
    }


    
}
