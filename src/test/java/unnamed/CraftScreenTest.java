/*
 * Launches the MIDlet in a headless emulator before each test, reaches the running CraftScreen
 * through the host's scene field, and reads its private fields by reflection under the host lock
 * so that no read lands mid-frame. Keys go straight to GameHost.keyPressed, and each press waits
 * until a frame clears the mask. GameData is static and shared by every launch, so start() records
 * the first stock and gold once and restores them before every test. Grid positions used below
 * follow GRID, and RIGHT, LEFT and FIRE steer the cursor.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator's Headless host with the default device's key codes.
public class CraftScreenTest {
    /**
     * -5, -6 and -7 are the codes that GameHost.keyPressed treats as fire and the two soft keys;
     * the arrow codes go through getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    // The grid at the start stock: bases in stock, then materials in stock.
    static final String[] GRID = {"琥珀戟", "风雷戟", "兽骨头", "黑皮甲", "猎者鞋",
            "铁块", "银块", "丝", "薄皮", "线", "琥珀", "龙之石"};

    // Every roll is 1.
    static final Random LOWEST_ROLL = new Random() {
        public int nextInt(int bound) {
            return 0;
        }
    };

    /**
     * Static, so the first test's values survive the new test instance JUnit makes for each test.
     */
    static int[] startCounts;
    static int startGold;

    MIDlet midlet;
    GameHost host;
    CraftScreen screen;

    @Before
    public void start() throws Exception {
        // The system class loader lets this test cast to GameHost and CraftScreen and share
        // GameData's statics with the running MIDlet.
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.CraftMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet(); // startApp has run; the display follows
        // Waits up to 200 tries of 10 ms for the display to show the host.
        for (int i = 0; !(Display.getDisplay(midlet).getCurrent() instanceof GameHost); i++) {
            assertTrue("the MIDlet shows no GameHost", i < 200);
            Thread.sleep(10);
        }
        host = (GameHost) Display.getDisplay(midlet).getCurrent();
        screen = (CraftScreen) host.scene;
        // Every test starts from the start stock and gold.
        Item[] all = allItems();
        if (startCounts == null) {
            startCounts = new int[all.length];
            for (int i = 0; i < all.length; i++) {
                startCounts[i] = all[i].getCount();
            }
            startGold = GameData.gold;
        }
        for (int i = 0; i < all.length; i++) {
            // Count has no setter, so adding the difference sets it back to the saved start value.
            all[i].addCount(startCounts[i] - all[i].getCount());
        }
        GameData.gold = startGold;
    }

    static Item[] allItems() {
        Item[] all = new Item[GameData.equipments.length + GameData.materials.length];
        System.arraycopy(GameData.equipments, 0, all, 0, GameData.equipments.length);
        System.arraycopy(GameData.materials, 0, all, GameData.equipments.length, GameData.materials.length);
        return all;
    }

    static Item item(String name) {
        for (Item item : allItems()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    // Presses each key and waits for the frame that reads it.
    void press(int... keys) throws Exception {
        for (int key : keys) {
            // Called on the test thread; keyPressed locks the host just as a frame does.
            host.keyPressed(key);
            for (int i = 0; ; i++) {
                synchronized (host) {
                    // A zero mask means a frame's update has run and cleared the keys; 400 tries
                    // of 5 ms allow two seconds.
                    if (GameHost.keys == 0) {
                        break;
                    }
                }
                assertTrue("no frame read the key: the game loop stopped", i < 400);
                Thread.sleep(5);
            }
        }
    }

    Object get(String field) throws Exception {
        Field f = CraftScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        // Reads under the host lock, so a field is never seen midway through update.
        synchronized (host) {
            return f.get(screen);
        }
    }

    int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    // The wrapped message of the info panel, joined.
    String message() throws Exception {
        // lines holds the info panel text after wrapping; joining it removes the wrap points.
        return String.join("", (String[]) get("lines"));
    }

    // Moves the grid cursor to index with left and right, then presses fire.
    void fireOn(int index) throws Exception {
        // Each LEFT or RIGHT moves the cursor by one cell, so the loops land exactly on index.
        while (getInt("cursor") < index) {
            press(RIGHT);
        }
        while (getInt("cursor") > index) {
            press(LEFT);
        }
        press(FIRE);
    }

    /**
     * Used for results reached only after some frames, not on the keypress itself; it allows up to
     * 10 s.
     */
    void waitForState(int state) throws Exception {
        for (int i = 0; getInt("state") != state; i++) {
            assertTrue("state " + getInt("state") + " never became " + state, i < 1000);
            Thread.sleep(10);
        }
    }

    @Test
    public void startOpensTheMainMenu() throws Exception {
        assertTrue(midlet instanceof CraftMIDlet);
        // slots is non-null only after setState(0), so this shows startApp ran both steps.
        assertNotNull(get("slots")); // setState(0) has run after enter()
        assertEquals(0, getInt("state"));
        assertEquals(0, getInt("menuIndex"));
        // The default device's canvas is 176 by 220 in full-screen mode.
        assertEquals(176, GameData.screenWidth);
        assertEquals(220, GameData.screenHeight);
        // The press returns only once a frame has consumed it, which proves the loop is running.
        press(LEFT); // the loop runs update and paint on the main menu
    }

    @Test
    public void mainMenuWrapsAtBothEnds() throws Exception {
        // From index 0, UP goes to 1 and DOWN comes back to 0, so the menu wraps over its two
        // entries.
        press(UP);
        assertEquals(1, getInt("menuIndex"));
        press(DOWN);
        assertEquals(0, getInt("menuIndex"));
    }

    @Test
    public void leaveAndRightSoftKeyEndTheMidlet() throws Exception {
        press(DOWN, FIRE); // 离开
        // Leaving clears the scene and releases the icon image, and the emulator no longer runs
        // this MIDlet.
        assertNull(host.scene);
        assertNull(UiRenderer.iconImage);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // Launches a fresh MIDlet in the same test, and the right soft key leaves it too.
        start();
        press(RSOFT);
        assertNull(host.scene);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void gridListsTheStockEightAPage() throws Exception {
        press(FIRE); // 合成
        assertEquals(1, getInt("state"));
        Vector items = (Vector) get("items");
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Item) items.elementAt(i)).name;
        }
        assertArrayEquals(GRID, names);
        assertEquals(item("琥珀戟").toString(), message());

        // DOWN steps two cells: 0, 1 by RIGHT, then 3, 5, 7, all on page 0.
        press(RIGHT, DOWN, DOWN, DOWN); // 1, 3, 5, 7
        assertEquals(7, getInt("cursor"));
        assertEquals(0, getInt("page"));
        // 7 + 2 = 9 falls past the eight cells of page 0 and lands on page 1.
        press(DOWN);
        assertEquals(9, getInt("cursor"));
        assertEquals(1, getInt("page"));
        assertEquals(item("线").toString(), message());
        press(LEFT, LEFT);
        assertEquals(7, getInt("cursor"));
        assertEquals(0, getInt("page"));

        // Four frames pass in 200 ms, enough for the description scroll to move.
        int offset = getInt("scrollOffset");
        Thread.sleep(200);
        assertTrue("the description scrolls", getInt("scrollOffset") != offset);
    }

    @Test
    public void placingBaseShowsItsRecipe() throws Exception {
        press(FIRE);
        fireOn(0); // 琥珀戟
        // The base fills the first slot and the panel shows its recipe: one 琥珀戟 and five 铁块 give
        // 赤霞戟.
        assertEquals(0, getInt("firstSlot"));
        assertEquals("赤霞戟=琥珀戟*1+铁块*5", message());
        fireOn(1); // 风雷戟
        // A second base is refused with a message, and the first stays placed.
        assertEquals(0, getInt("firstSlot"));
        assertEquals("取回装备重新放入", message());
    }

    @Test
    public void placingMaterialNeedsBaseAndFive() throws Exception {
        press(FIRE);
        // A material with no base is refused; 丝 has 3 in stock, under the 5 a recipe takes.
        fireOn(5); // 铁块
        assertEquals("请放入装备", message());
        assertEquals(-1, getInt("secondSlot"));
        fireOn(0);
        fireOn(7); // 丝, 3 in stock
        assertEquals("材料不足", message());
        assertEquals(-1, getInt("secondSlot"));
        fireOn(5);
        assertEquals(5, getInt("secondSlot"));
        // A second material is refused, and 铁块 keeps the second slot.
        fireOn(6); // 银块
        assertEquals("取回材料重新放入", message());
        assertEquals(5, getInt("secondSlot"));
    }

    @Test
    public void stonePopupCountsFromZeroToStock() throws Exception {
        press(FIRE);
        fireOn(0);
        // A stone opens a popup for its quantity, starting at 0.
        fireOn(11); // 龙之石, 3 in stock
        assertTrue((Boolean) get("adjusting"));
        assertEquals(0, getInt("quantity"));
        // Four steps each way stop at the stock of 3 and at 0.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, getInt("quantity"));
        press(UP, UP, UP, UP);
        assertEquals(0, getInt("quantity"));
        // RIGHT raises the count to 1 and the right soft key drops the popup without placing the
        // stone.
        press(RIGHT, RSOFT); // cancel
        assertFalse((Boolean) get("adjusting"));
        assertEquals(-1, getInt("thirdSlot"));
        assertEquals(11, getInt("cursor"));

        // FIRE reopens the popup at 0, two RIGHTs make 2, and FIRE places 龙之石 with that count.
        press(FIRE, RIGHT, RIGHT, FIRE); // confirm 2
        assertFalse((Boolean) get("adjusting"));
        assertEquals(11, getInt("thirdSlot"));
        assertEquals(2, getInt("quantity"));

        // The cursor moves left to 琥珀; with a stone already placed, the third slot is refused.
        fireOn(10); // a second stone opens no popup
        assertFalse((Boolean) get("adjusting"));
        assertEquals(2, getInt("quantity"));
        assertEquals("取回附加材料重新放入", message());
    }

    @Test
    public void fireOnPlacedEntryTakesItBack() throws Exception {
        press(FIRE);
        fireOn(0);
        fireOn(5);
        fireOn(10); // 琥珀
        // RIGHT, FIRE confirms one 琥珀; FIRE again on the same cell takes it back.
        press(RIGHT, FIRE);
        assertEquals(10, getInt("thirdSlot"));
        press(FIRE);
        assertEquals(-1, getInt("thirdSlot"));
        // Taking back works for each slot in turn, leaving all three empty.
        fireOn(5);
        assertEquals(-1, getInt("secondSlot"));
        fireOn(0);
        assertEquals(-1, getInt("firstSlot"));
    }

    @Test
    public void confirmAsksOnlyForRecipe() throws Exception {
        press(FIRE);
        fireOn(0);
        // 薄皮 is not 琥珀戟's recipe material, so confirming shows state 6 with the mismatch message.
        fireOn(8); // 薄皮 does not go with 琥珀戟
        press(LSOFT);
        assertEquals(6, getInt("state"));
        assertEquals("合成材料不符", message());
        // FIRE closes the message and empties the slots.
        press(FIRE);
        assertEquals(1, getInt("state"));
        assertEquals(-1, getInt("firstSlot"));

        fireOn(0);
        fireOn(5);
        press(LSOFT);
        // A matching pair asks to confirm; the right soft key cancels, empties the slots and
        // leaves gold at 1500.
        assertEquals(2, getInt("state")); // 确定合成吗？
        press(RSOFT);
        assertEquals(1, getInt("state"));
        assertEquals(-1, getInt("firstSlot"));
        assertEquals(-1, getInt("secondSlot"));
        assertEquals(1500, GameData.gold);
    }

    @Test
    public void craftTakesStockAndStonesRaiseRoll() throws Exception {
        // Set before the craft starts, so its roll uses the forced minimum.
        TextUtil.random = LOWEST_ROLL;
        press(FIRE);
        fireOn(0);
        fireOn(5);
        // The first LSOFT asks and the second confirms; state 5 is the failed craft.
        press(LSOFT, LSOFT);
        waitForState(5);
        // A failed craft still takes one base, five material and 500 gold: 2 to 1, 12 to 7, 1500
        // to 1000.
        assertEquals(1, item("琥珀戟").getCount());
        assertEquals(7, item("铁块").getCount());
        assertEquals(1000, GameData.gold);
        assertEquals(0, item("赤霞戟").getCount());
        press(FIRE);
        assertEquals(1, getInt("state"));
        assertEquals(-1, getInt("firstSlot"));

        // 3 龙之石 add 60: the lowest roll passes the 50% recipe.
        fireOn(0);
        // Second craft: three stones and the same recipe; success takes the stones too, giving 0,
        // 2, 0 and 500 gold.
        fireOn(5);
        fireOn(11);
        press(RIGHT, RIGHT, RIGHT, FIRE, LSOFT, LSOFT);
        waitForState(4);
        assertEquals(0, item("琥珀戟").getCount());
        assertEquals(2, item("铁块").getCount());
        assertEquals(0, item("龙之石").getCount());
        assertEquals(500, GameData.gold);
        assertEquals(1, item("赤霞戟").getCount());
        // resultId holds the crafted item's level, which is 2 for 赤霞戟.
        assertEquals(item("赤霞戟").level, getInt("resultId"));
        press(FIRE);
        assertEquals(1, getInt("state"));
        // 琥珀戟 is now at zero, so the grid starts with 风雷戟.
        assertEquals("风雷戟", ((Item) ((Vector) get("items")).elementAt(0)).name);
    }

    // The rules the jobs rest on.

    @Test
    public void goldShortOfCostCraftsNothing() throws Exception {
        press(FIRE);
        // The 2000 cost is over the 1500 in hand, so confirming goes to state 7.
        fireOn(1); // 风雷戟 + 银块 costs 2000
        fireOn(6);
        press(LSOFT, LSOFT);
        assertEquals(7, getInt("state")); // 金币不足
        press(FIRE);
        assertEquals(1, getInt("state"));
        // Nothing is taken: stock and gold stay at their start values.
        assertEquals(1, item("风雷戟").getCount());
        assertEquals(5, item("银块").getCount());
        assertEquals(1500, GameData.gold);
    }

    @Test
    public void stonesLeftOutAreNotTaken() throws Exception {
        TextUtil.random = LOWEST_ROLL;
        press(FIRE);
        fireOn(0);
        fireOn(5);
        fireOn(11);
        // The popup was cancelled with a count of 1, so no stone is placed.
        press(RIGHT, RSOFT); // popup cancelled with a count of 1
        fireOn(10);
        press(RIGHT, FIRE, FIRE); // 琥珀 placed, then taken back
        press(LSOFT, LSOFT);
        waitForState(5);
        // After the failed craft, both extra materials keep their full stock of 3 and 5.
        assertEquals(3, item("龙之石").getCount());
        assertEquals(5, item("琥珀").getCount());
    }

    @Test
    public void animationRestartsAfterItsLastFrame() {
        // Loads the bank from test resources; the loop counts calls until the last frame.
        SpriteBank bank = new SpriteBank("/U_Icon00");
        int frames = 0;
        do {
            bank.animate(0, 1);
            frames++;
        } while (!bank.isFinished());
        bank.animate(0, 1);
        // One more call after the last frame goes back to frame 0.
        assertFalse(bank.isFinished());
        assertTrue(frames > 1);
    }

    @Test
    public void wrapTextKeepsEveryLineWithinWidth() {
        Font font = GameData.font;
        String text = "合成时放入，每个成功率+5%，可以放入多个";
        // The width fits exactly the first five chars, so the text must wrap.
        int width = font.stringWidth("合成时放入");
        String[] lines = TextUtil.wrapText(font, text, width);
        assertEquals(text, String.join("", lines));
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            if (i < lines.length - 1) { // each line is as full as it can be
                // Each line is as long as it can be: one more char from the next line would pass
                // the width.
                assertTrue(font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > width);
            }
        }
    }
}
