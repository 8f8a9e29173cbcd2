package com.elvolio;

import android.content.Context;

/**
 * Screen facts that layouts adapt to, read from resources so that qualifiers choose them.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True on large screens (a sw600dp qualifier), where columns follow the width.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The reference width in pixels: 1080 on a 3x phone.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
