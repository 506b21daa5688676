package app.ids.two;

import androidx.annotation.StringRes;

/**
 * Holds a string resource value.
 */

public abstract class ResourceIdsTwo {

    @StringRes
    public static final int resourceId = 2131820598;
}
