// Stand-in for the SDK's resource lookup by name (PaintOverlay finds its views through it).
package com.belnenex.api.utils;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the resource type/name in the app's own package, 0 when there is none. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
