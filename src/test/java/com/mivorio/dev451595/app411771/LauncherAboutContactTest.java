/*
 * Drives the About and Contact screens through Robolectric, always opening them by title from the
 * launcher with AppTestSupport.openFromLauncher. Each test then checks the texts and visibilities
 * the screen sets, and the intents its buttons, rows and menu items start. Started intents are
 * popped from the activity's shadow with getNextStartedActivity, so a test sees exactly the intent
 * the screen built. Failure-path tests first turn on checkActivities on the application shadow, so
 * a start that nothing resolves fails, and then assert the toast the screen shows instead. Every
 * test opens its own screen and depends on no other.
 */
package com.mivorio.dev451595.app411771;

import static com.mivorio.dev451595.app411771.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherAboutContactTest {

    /**
     * The Robolectric application, used for its shadow (to switch on checkActivities) and to read
     * the expected toast strings from resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The view is looked up by id with no null check, so an id that is not in the activity's
     * layout makes the test throw instead of returning some visibility.
     */
    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launcherListsScreensAndOpensAbout() throws Exception {
        Activity about = AppTestSupport.openFromLauncher("About Us");
        assertTrue(about instanceof About41060);
        // The action-bar title must match the launcher entry the screen was opened from.
        assertEquals("About Us", ((About41060) about).getSupportActionBar().getTitle());
    }

    @Test
    public void aboutShowsSetStringsAndButtons() throws Exception {
        Activity about = AppTestSupport.openFromLauncher("About Us");
        assertEquals("Mivorio Radio", text(about, R.id.name));
        assertEquals("Music, talk and podcasts", text(about, R.id.title));
        // trim means only the content is compared; any surrounding whitespace in the shown text is
        // ignored.
        assertEquals("We play music and talk around the clock.", text(about, R.id.description).trim());
        assertEquals(View.VISIBLE, visibility(about, R.id.buttonLayout));
        assertEquals(View.VISIBLE, visibility(about, R.id.aboutUsFacebook));
        // Buttons are shown or hidden one by one inside a visible buttonLayout: Facebook is
        // VISIBLE, while Google Plus is GONE and takes no space.
        assertEquals(View.GONE, visibility(about, R.id.aboutUsGooglePlus));

        // A social button starts a plain ACTION_VIEW on its web URL. getNextStartedActivity
        // removes that intent, so a second call would return the next start or null.
        about.findViewById(R.id.aboutUsTwitter).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/twitter", view.getDataString());
    }

    @Test
    public void aboutButtonWithNoAppShowsToast() throws Exception {
        Activity about = AppTestSupport.openFromLauncher("About Us");
        // From here on, Robolectric fails any start that no activity resolves. The screen must
        // catch that and show the toast checked below.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.aboutUsWebsite).performClick();
        assertEquals(app.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutAppUriOpensScreenOrFails() throws Exception {
        About41060 about = (About41060) AppTestSupport.openFromLauncher("About Us");
        // A URL in the app's own scheme starts the named screen in the app. That is why the
        // component class is checked here and not a view action.
        about.openUrl("mivorio://Contact18727");
        assertEquals(Contact18727.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // An unknown screen name starts nothing, so the next started activity is null. A toast
        // then quotes the whole URL.
        about.openUrl("mivorio://Nowhere");
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upFromAboutAndContactReturnsToLauncher() throws Exception {
        for (String title : new String[]{"About Us", "Contact Us"}) {
            Activity screen = AppTestSupport.openFromLauncher(title);
            // android.R.id.home is the Up button. Both screens must start Dashboard000 explicitly
            // and also finish themselves.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Dashboard000.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void contactShowsSetRowsOnly() throws Exception {
        Activity contact = AppTestSupport.openFromLauncher("Contact Us");
        assertEquals("Mivorio Radio", text(contact, R.id.title));
        assertEquals("+1 555 0101", text(contact, R.id.phone2));
        assertEquals("Studio", text(contact, R.id.phone2Label));
        assertEquals(View.VISIBLE, visibility(contact, R.id.phone3Layout));
        assertEquals(View.GONE, visibility(contact, R.id.phone4Layout));
        // INVISIBLE keeps the icon's space in its row, unlike GONE, which is used for a whole row
        // that is not set, such as phone4Layout.
        assertEquals(View.INVISIBLE, visibility(contact, R.id.phone2Icon));
        assertEquals(View.VISIBLE, visibility(contact, R.id.phoneSeparator));
        assertEquals(View.VISIBLE, visibility(contact, R.id.websiteSeparator));
        // The address lines are joined by a newline; trim drops any surrounding whitespace.
        assertEquals("1 Main Street\nSpringfield", text(contact, R.id.addressText).trim());
        assertEquals(View.VISIBLE, visibility(contact, R.id.description));
    }

    @Test
    public void contactRowsDialMailOpenAndMap() throws Exception {
        Activity contact = AppTestSupport.openFromLauncher("Contact Us");
        contact.findViewById(R.id.phone1Layout).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart drops the tel: scheme and decodes the rest, so the number compares
        // with its spaces and + exactly as shown.
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.emailLayout).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:studio@example.com", mail.getDataString());

        contact.findViewById(R.id.websiteLayout).performClick();
        assertEquals("https://www.example.com/", shadowOf(contact).getNextStartedActivity().getDataString());

        contact.findViewById(R.id.addressLayout).performClick();
        Intent map = shadowOf(contact).getNextStartedActivity();
        // The map intent is a geo URI with fixed coordinates and a q= query. Only its start and
        // end are checked, so the encoded address in the middle is left free.
        assertTrue(map.getDataString().startsWith("geo:40.7128,-74.0060?q="));
        // The scheme-specific part is decoded, so the place name in parentheses ends the query as
        // plain text.
        assertTrue(map.getData().getSchemeSpecificPart().endsWith("(Mivorio Radio)"));
    }

    @Test
    public void contactRowWithNoAppShowsToast() throws Exception {
        Activity contact = AppTestSupport.openFromLauncher("Contact Us");
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.phone1Layout).performClick();
        // Each row has its own failure toast: the dialer one for phone rows and the map one for
        // the address.
        assertEquals(app.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        contact.findViewById(R.id.addressLayout).performClick();
        assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactFillsInsertIntent() throws Exception {
        Activity contact = AppTestSupport.openFromLauncher("Contact Us");
        // clickMenuItem returns true only when the activity handles the item, so an add_contact
        // item that is missing or ignored fails here.
        assertTrue(shadowOf(contact).clickMenuItem(R.id.add_contact));
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Contact Us", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // These plain keys are ContactsContract.Intents.Insert's phone extras. The first and third
        // numbers carry an int Phone type, while the second carries a custom String label, the
        // same one shown in phone2Label.
        assertEquals("+1 555 0100", insert.getStringExtra("phone"));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra("phone_type", -1));
        assertEquals("Studio", insert.getStringExtra("secondary_phone_type"));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK, insert.getIntExtra("tertiary_phone_type", -1));
        assertEquals("studio@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("1 Main Street\nSpringfield", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL).trim());
        // phone4's row is GONE, so no fourth number may reach the contact.
        assertFalse(insert.hasExtra("quaternary_phone"));
    }

    @Test
    public void addContactWithNoContactsAppShowsToast() throws Exception {
        Activity contact = AppTestSupport.openFromLauncher("Contact Us");
        shadowOf(app).checkActivities(true);
        shadowOf(contact).clickMenuItem(R.id.add_contact);
        // The Contacts-app failure path uses the same checkActivities setup as the other toast
        // tests.
        assertEquals(app.getString(R.string.contacts_app_not_available), ShadowToast.getTextOfLatestToast());
    }
}
