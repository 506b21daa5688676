package app.connection;

/**
 * One gauge of the dashboard: its slot and type, as in GaugeItem, and its place and size on the
 * screen in pixels.
 */
public class DashItem {
    private final int slot;
    private final int type;
    private final float x;
    private final float y;
    private final int width;
    private final int height;

    public DashItem(int slot, int type, float x, float y, int width, int height) {
        this.slot = slot;
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getSlot() {
        return slot;
    }

    public int getType() {
        return type;
    }
}
