package unnamed;

import javax.microedition.lcdui.Graphics;

// 场景，由 GameHost 驱动：enter() 之后 setState()，每帧 update() 再 paint()，离开时 release()
public interface Scene {
    void enter();

    void setState(int newState);

    void update();

    void paint(Graphics g);

    void release();
}
