/*
 * A mutable inventory entry; count is the only field with methods, and the tests reset it through
 * addCount.
 */
package unnamed;

// 道具：装备或材料
public final class Item {
    public String name;

    public int level; // 等级，也是图标帧（0 到 20）

    public int id;

    public int state; // 1 装备，3 材料

    private int count; // 持有数量

    private String description;

    public Item(String name, int level, int id, int state, int count, String description) {
        this.name = name;
        this.level = level;
        this.id = id;
        this.state = state;
        this.count = count;
        this.description = description;
    }

    public final int getCount() {
        return count;
    }

    /**
     * n may be negative; the tests add the difference from a saved start count to restore stock.
     */
    public final void addCount(int n) {
        count += n;
    }

    public final void subtractCount(int n) {
        count -= n;
    }

    // 信息面板显示的描述
    public String toString() {
        return name + "：" + description;
    }
}
