/*
 * Creates the canvas host only on the first start, shows it, installs the crafting scene at its
 * main menu and starts the loop thread; destroyApp ends that loop by clearing the scene.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 打开装备合成界面，启动游戏循环
public final class CraftMIDlet extends MIDlet {
    private GameHost host;

    protected final void startApp() {
        if (host != null) {
            return; // 从暂停中恢复
        }
        host = new GameHost(this);
        Display.getDisplay(this).setCurrent(host);
        // The scene is set before the thread starts, so the loop's first null check finds it.
        host.scene = new CraftScreen(host);
        host.scene.enter();
        host.scene.setState(0); // 主菜单
        new Thread(host).start(); // 游戏循环
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Locking on the host makes the null land between frames, never in the middle of an update
        // or paint.
        synchronized (host) {
            host.scene = null; // 停止游戏循环
        }
    }
}
