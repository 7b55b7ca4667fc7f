package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator's Headless host with the default device's key codes.
public class CraftScreenTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    static int[] startCounts;
    static int startGold;

    MIDlet midlet;
    GameHost host;
    CraftScreen screen;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "unnamed.CraftMIDlet"});
        for (int i = 0; !(MIDletBridge.getCurrentMIDlet() instanceof CraftMIDlet); i++) {
            assertTrue("MIDlet did not start", i < 200);
            Thread.sleep(10);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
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

    // Presses each key and waits for the frame that reads it.
    void press(int... keys) throws Exception {
        for (int key : keys) {
            host.keyPressed(key);
            for (int i = 0; ; i++) {
                synchronized (host) {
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
        synchronized (host) {
            return f.get(screen);
        }
    }

    int getInt(String field) throws Exception {
        return ((Integer) get(field)).intValue();
    }

    @Test
    public void startOpensTheMainMenu() throws Exception {
        assertSame(host, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, getInt("state"));
        assertEquals(0, getInt("menuIndex"));
        assertEquals(176, GameData.screenWidth);
        assertEquals(220, GameData.screenHeight);
        press(LEFT); // the loop runs update and paint on the main menu
    }

    @Test
    public void mainMenuWrapsAtBothEnds() throws Exception {
        press(UP);
        assertEquals(1, getInt("menuIndex"));
        press(DOWN);
        assertEquals(0, getInt("menuIndex"));
    }

    @Test
    public void leaveAndRightSoftKeyEndTheMidlet() throws Exception {
        press(DOWN, FIRE); // 离开
        assertNull(host.scene);
        assertNull(UiRenderer.iconImage);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        start();
        press(RSOFT);
        assertNull(host.scene);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
