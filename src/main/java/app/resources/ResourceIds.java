/*
 * Holds three integer constants that a static initializer block assigns once.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2131296526;
        secondId = 2131296764;
        thirdId = 2131296860;
    }
}
