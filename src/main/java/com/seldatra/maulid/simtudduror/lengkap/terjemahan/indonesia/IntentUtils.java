package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that dial, mail, browse and show maps for the contact screen.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the dialer with number filled in (ACTION_DIAL, so nothing is called without the user).
     * Returns false when number is empty or no app dials.
     */
    public static boolean dialPhone(Context context, String number) {
        if(context == null || number == null || number.length() == 0) {
            return false;
        }
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' are
        // not read as a fragment.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        return startQuietly(context, intent);
    }

    /**
     * Opens a mail app addressed to address (ACTION_SENDTO mailto:); subject and body are added
     * only when not empty. Returns false when address is empty or no app sends mail.
     */
    public static boolean sendEmail(Context context, String address, String subject, String body) {
        if(context == null || address == null || address.length() == 0) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        if(subject != null && subject.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if(body != null && body.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        return startQuietly(context, intent);
    }

    /**
     * Opens url (ACTION_VIEW); "http://" is put in front when the url has no scheme, as in
     * "www.example.com". Unlike the other methods, an ActivityNotFoundException is let through
     * so the caller can tell the user that no app opens web pages.
     */
    public static void openUrl(Context context, String url) throws ActivityNotFoundException {
        if(context == null || url == null) {
            return;
        }
        String trimmed = url.trim();
        // A blank url opens nothing and throws nothing.
        if(trimmed.length() == 0) {
            return;
        }
        Uri uri = Uri.parse(trimmed);
        // Only a missing scheme gets the prefix. "example.com:8080" parses "example.com" as its
        // scheme and is left unchanged.
        if(uri.getScheme() == null) {
            uri = Uri.parse("http://" + trimmed);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        addNewTaskFlag(context, intent);
        context.startActivity(intent);
    }

    /**
     * Shows coordinates ("lat,lng") on a map with a pin named label:
     * geo:lat,lng?q=lat,lng(label), the label left out when empty. Returns false when no
     * coordinates are given or no app shows maps.
     */
    public static boolean showMapAtCoordinates(Context context, String coordinates, String label) {
        if(context == null || coordinates == null) {
            return false;
        }
        // "1.5, 2.5" is as good as "1.5,2.5"; the geo uri wants no spaces.
        String latLng = coordinates.replaceAll("\\s", "");
        if(latLng.length() == 0) {
            return false;
        }
        String query = latLng;
        if(label != null && label.length() > 0) {
            // Spaces and '&' in the label are percent-encoded so they cannot break the query.
            query += "(" + Uri.encode(label) + ")";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + query));
        return startQuietly(context, intent);
    }

    /**
     * Searches a map for the address text: geo:0,0?q=<encoded address>. A geo uri has no label
     * for an address search, so label is not sent; the map app names the place it finds. Returns
     * false when address is empty or no app shows maps.
     */
    public static boolean showMapAtAddress(Context context, String address, String label) {
        if(context == null || address == null || address.trim().length() == 0) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address.trim())));
        return startQuietly(context, intent);
    }

    /**
     * Starts intent; false, and nothing else happens, when no installed app handles it.
     */
    private static boolean startQuietly(Context context, Intent intent) {
        // The flag is added before starting. Without it a non-activity context would throw
        // AndroidRuntimeException, which is not caught here.
        addNewTaskFlag(context, intent);
        try {
            // Only ActivityNotFoundException is caught. A SecurityException from the target app
            // still propagates.
            context.startActivity(intent);
            return true;
        } catch(ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * An activity can only be started from outside an activity as a new task.
     */
    private static void addNewTaskFlag(Context context, Intent intent) {
        if(!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
