package app.ids.one;

import androidx.annotation.IdRes;

/**
 * Holds a view id resource value.
 */

public abstract class ResourceIdsOne {

    /**
     * Callers inline this compile-time constant, so recompile them after changing it.
     */
    @IdRes
    public static final int resourceId = 2131296857;
}
