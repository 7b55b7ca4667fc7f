/*
 * A plain value holder that a sprite carries as its layout list; nothing here checks sizes.
 */
package unnamed;

// 坐标和长宽，坐标相对于屏幕中心
public final class LayoutRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public LayoutRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
