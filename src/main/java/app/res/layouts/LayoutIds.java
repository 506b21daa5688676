/*
 * Holds one int constant, id, for other code to reference.
 */
package app.res.layouts;

public abstract class LayoutIds {
    public static final int id = 2131296858;
}
