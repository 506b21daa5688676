package app.connection;

/**
 * One row of a gauge editor: the gauge's name, its slot (below 200 a params index, 200-299 a
 * register, 300 and up a GPS value) and its dashboard type (0 Digital, 1 Linear, 2 Round, or -1
 * where no type is given).
 */
public class GaugeItem {
    private final String name;
    private final int slot;
    private final int type;

    public GaugeItem(String name, int slot) {
        this(name, slot, -1);
    }

    public GaugeItem(String name, int slot, int type) {
        this.name = name;
        this.slot = slot;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getSlot() {
        return slot;
    }

    public int getType() {
        return type;
    }
}
