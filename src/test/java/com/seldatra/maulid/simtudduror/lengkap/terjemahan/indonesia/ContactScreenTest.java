/*
 * Robolectric tests for the contact screen: open() builds a new screen for each test, and the
 * tests read its texts and visibilities, tap rows or pick menu items, then inspect the activity it
 * starts through the shadow. Two tests turn on activity checking so the started intent finds no
 * app, and they expect a toast instead.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactScreenTest {

    private Contact33642 screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(Contact33642.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Clicks the view and returns the next activity the screen started, or null when nothing was
     * started.
     */
    private Intent tap(int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void showsEachDetailWithOneLeadingPhoneIcon() {
        assertEquals("Sample Office", text(R.id.title));
        assertEquals("+1 555 0100", text(R.id.phone1));
        assertEquals("Reception", text(R.id.phone3Label));
        assertEquals("Home", text(R.id.phone4Label));
        assertEquals(View.VISIBLE, shown(R.id.phone1Icon));
        // Only the first phone row shows its icon; later rows keep the icon's space as INVISIBLE.
        assertEquals(View.INVISIBLE, shown(R.id.phone2Icon));
        assertEquals(View.INVISIBLE, shown(R.id.phone4Icon));
        for (int id : new int[] {R.id.phone4Layout, R.id.emailLayout, R.id.websiteLayout, R.id.addressLayout,
                R.id.phoneSeparator, R.id.emailSeparator, R.id.websiteSeparator, R.id.descriptionSeparator}) {
            assertEquals(View.VISIBLE, shown(id));
        }
        assertEquals("12 Sample Street\nSample Town", text(R.id.addressText));
        assertEquals("Opening hours\nMonday to Friday, 9:00 to 17:00", text(R.id.description).trim());
        // The content ad layout is GONE, taking no space.
        assertEquals(View.GONE, shown(R.id.contentAdLayout));
    }

    @Test
    public void tapsDialMailBrowseAndMap() {
        Intent dial = tap(R.id.phone2Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dialing uses ACTION_DIAL with a tel: URI, so the number opens in the dialer without
        // being called.
        assertEquals("tel:+1 555 0101", Uri(dial));
        assertEquals("mailto:office@example.com", Uri(tap(R.id.emailLayout)));
        assertEquals("http://www.example.com", Uri(tap(R.id.websiteLayout)));
        Intent map = tap(R.id.addressLayout);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map URI carries the coordinates twice, the second time with the place name in
        // brackets.
        assertEquals("geo:-6.2000,106.8166?q=-6.2000,106.8166(Sample%20Office)", Uri(map));
    }

    /**
     * Decodes the data URI, then encodes the space in the place name again so the map check
     * compares one form: "(Sample Office)" becomes "(Sample%20Office)".
     */
    private static String Uri(Intent intent) {
        return android.net.Uri.decode(intent.getData().toString()).replace("Sample Office", "Sample%20Office");
    }

    @Test
    public void websiteWithNoBrowserSaysSo() {
        // With activity checking on, starting an intent no activity can handle fails, so the
        // website tap starts nothing and shows a toast.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertNull(tap(R.id.websiteLayout));
        assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactFillsTheInsertScreen() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        Intent insert = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The name and the company extras both carry "Contact".
        assertEquals("Contact", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Contact", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("+1 555 0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The first phone goes in as a work number and the second as mobile.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
        // A label that matches no known type goes in as the label text itself.
        assertEquals("Reception", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE));
        assertEquals("+1 555 0102", insert.getStringExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals("office@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("12 Sample Street\nSample Town", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        // The address goes in as a work address.
        assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK,
                insert.getIntExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, 0));
    }

    @Test
    public void addContactWithNoContactsAppSaysSo() {
        shadowOf(screen.getApplication()).checkActivities(true);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.add_contact));
        assertEquals(screen.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarColourTintsIconsAndUpGoesToTheLauncher() {
        // Non-null colour filters show the icons were tinted.
        assertNotNull(((ImageView) screen.findViewById(R.id.phone1Icon)).getColorFilter());
        assertNotNull(((ImageView) screen.findViewById(R.id.addressIcon)).getColorFilter());
        // Up starts MainActivity and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
