/*
 * A full-screen GameCanvas that owns the only scene and runs it on its own thread, doing update
 * then paint each frame and flushing after. Key events OR bits into a static mask under the same
 * lock as a frame, so a press can't land halfway through one. Clearing scene, through changeScene
 * or the MIDlet's destroyApp, makes the loop return. The constructor also builds a tiled
 * background that covers the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

// 场景管理器，也是全屏画布；按键记录到下一帧结束
public final class GameHost extends GameCanvas implements Runnable {
    // 软键没有游戏动作，记在游戏动作之上的位
    static final int KEY_LEFT_SOFT = 1 << 16;

    static final int KEY_RIGHT_SOFT = 1 << 17;

    /**
     * Static, so GameData reads it without a host reference; bit 0 is set by any key whose game
     * action is 0.
     */
    static int keys; // 上一帧以来按下的键，每个游戏动作一位

    public TiledLayer background; // 地图背景

    Scene scene; // 当前场景

    private MIDlet midlet;

    public GameHost(MIDlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        GameData.screenWidth = getWidth();
        GameData.screenHeight = getHeight();
        // 用地图块铺满屏幕
        Image tile = TextUtil.loadImage("/map.png");
        int w = tile.getWidth();
        int h = tile.getHeight();
        // The +1 column and row cover a partial tile: a 16-pixel tile on a 176-pixel width gives
        // 176 / 16 + 1 = 12 columns.
        background = new TiledLayer(getWidth() / w + 1, getHeight() / h + 1, tile, w, h);
        background.fillCells(0, 0, background.getColumns(), background.getRows(), 1);
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Key codes -6 and -7 become the soft-key bits, and -5 is forced to FIRE instead of going
        // through getGameAction.
        if (keyCode == -6) {
            keys |= KEY_LEFT_SOFT;
        } else if (keyCode == -7) {
            keys |= KEY_RIGHT_SOFT;
        } else {
            keys |= 1 << (keyCode == -5 ? FIRE : getGameAction(keyCode));
        }
    }

    // 每帧 update 结束时清除按键
    public static void resetKeys() {
        keys = 0;
    }

    // 切换场景。没有其他场景，所以释放当前场景后结束 MIDlet（-1 即离开）
    public final void changeScene(int id) {
        // The scene is released before being cleared; the loop's second null check then skips
        // paint if this ran inside update.
        scene.release();
        scene = null;
        midlet.notifyDestroyed();
    }

    // 游戏循环：每帧当前场景的 update，然后 paint，约每秒 20 帧
    public final void run() {
        Graphics g = getGraphics();
        while (true) {
            // 按键事件和一帧的 update、paint 互斥
            synchronized (this) {
                if (scene == null) {
                    return;
                }
                scene.update();
                // Covers an update that left the scene, so paint never runs on a null scene.
                if (scene == null) {
                    return; // 已离开
                }
                scene.paint(g);
            }
            // Flush and sleep happen outside the lock, so key events are not blocked while the
            // frame is shown or during the wait.
            flushGraphics();
            try {
                // The 50 ms wait excludes the frame's own work, so the real rate stays a little
                // under 20 frames per second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop just as a cleared scene does.
                return;
            }
        }
    }
}
