package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Context;

/**
 * The app's name, as the manifest's application label gives it.
 */
public final class AppTitle {

    private AppTitle() {
    }

    /**
     * The string resource id of the application label (android:label in the manifest); 0 when
     * the label is plain text rather than a resource.
     */
    public static int getId(Context context) {
        if(context == null) {
            return 0;
        }
        // labelRes is 0 when android:label is a literal string, which get() then treats as
        // unresolved.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with resource id; when id is 0 or -1 (not resolved), the application label as
     * the package manager gives it.
     */
    public static String get(Context context, int id) {
        if(context == null) {
            return "";
        }
        // Both 0 and -1 mean no resource; getString on them would throw
        // Resources.NotFoundException.
        if(id != 0 && id != -1) {
            return context.getString(id);
        }
        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        // Callers never get null; a missing label gives "".
        return label != null ? label.toString() : "";
    }
}
