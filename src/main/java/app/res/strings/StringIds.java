/*
 * Holds one int constant, id, for other code to reference.
 */
package app.res.strings;

public abstract class StringIds {
    public static final int id = 2131296855;
}
