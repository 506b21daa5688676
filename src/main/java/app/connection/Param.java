package app.connection;

import java.text.DecimalFormat;

/**
 * One value that a gauge can show: an OBD-II mode 01 PID, an ECU register or a GPS reading. code
 * is the PID or register in hex, length the count of raw bytes in the reply (A, or 256A+B), and
 * the value shown is raw * scale + offset. max is the full scale of the gauge bar.
 */
public class Param {
    private final String name;
    private final String code;
    private final int length;
    private final float scale;
    private final float offset;
    private final float max;
    private final String unit;
    private boolean available;
    private float value;

    public Param(String name, String code, int length, float scale, float offset, float max, String unit) {
        this.name = name;
        this.code = code;
        this.length = length;
        this.scale = scale;
        this.offset = offset;
        this.max = max;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Reads the raw bytes at the start of hex (A, or 256A+B for two bytes) and stores the scaled
     * value. Returns false, keeping the old value, when hex is too short.
     */
    public boolean setRaw(String hex) {
        if (hex == null || hex.length() < length * 2) return false;
        value = Integer.parseInt(hex.substring(0, length * 2), 16) * scale + offset;
        return true;
    }

    /** The bar position, 0 to 100 percent of max. */
    public int getPercent() {
        return (int) Math.max(0, Math.min(100, value * 100 / max));
    }

    @Override
    public String toString() {
        return new DecimalFormat("0.#").format(value) + " " + unit;
    }
}
