package app.ids.three;

import androidx.annotation.IdRes;

/**
 * Holds two view id resource values.
 */

public abstract class ResourceIdsThree {

    /**
     * Callers inline this constant, so recompile them after any change.
     */
    @IdRes
    public static final int firstResourceId = 2131296716;

    @IdRes
    public static final int secondResourceId = 2131296835;
}
