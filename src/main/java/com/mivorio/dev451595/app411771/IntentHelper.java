/*
 * Static helpers that each build an intent and start it. openUrl lets a missing viewer throw,
 * while dialPhone, sendEmail and the map helpers go through start(), which shows a toast instead.
 * openAppUri maps a URI to one of the screen_classes. createIntent only builds the SMS intent and
 * does not start it.
 */
package com.mivorio.dev451595.app411771;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens URLs and hands phone numbers, e-mail addresses and places to the apps that show them.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens the URL in the app that views it; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context, such as a service or the
            // application, requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen that an app URI (mivorio:ScreenClass) names; false when there is none.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String screen = uri.getSchemeSpecificPart().replaceFirst("^//", "");
        for (String className : activity.getResources().getStringArray(R.array.screen_classes)) {
            // Matches on the whole simple name after a dot: "Screen" finds "x.y.Screen" but not
            // "x.y.MyScreen". The first match in the array wins.
            if (className.endsWith("." + screen)) {
                try {
                    activity.startActivity(new Intent(activity, Class.forName(className)));
                    return true;
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The intent that writes a message for an sms:/smsto: URI ("sms:number?body=text"): SENDTO the
     * number under the link's scheme, with the body as the message's text.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Splits the still-encoded part so that an encoded "?" or "&" inside the number or body is
        // not taken as a separator. The limit of 2 keeps any later "?" inside the query.
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            // "smsto:555?body=Hi%20there" gives SENDTO smsto:555 with sms_body "Hi there". Other
            // parameters are ignored.
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }

    public static void dialPhone(Activity activity, String phone) {
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)), R.string.dialer_not_available);
    }

    public static void sendEmail(Activity activity, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(activity, intent, R.string.no_email_clients_configured);
    }

    /**
     * Shows a map at "latitude,longitude" with the label on its pin.
     */
    public static void showMapAtCoordinates(Activity activity, String coordinates, String label) {
        // Map apps show the "lat,lng(label)" query as a labelled pin. It is encoded so that spaces
        // and brackets in the label survive.
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
        start(activity, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    /**
     * Shows a map searched for the address; the label is the place's name, used where the address
     * itself is empty.
     */
    public static void showMapAtAddress(Activity activity, String address, String label) {
        // 0,0 with a q parameter asks the map app to search the text. A blank or whitespace-only
        // address searches for the label instead.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address.trim().isEmpty() ? label : address));
        start(activity, new Intent(Intent.ACTION_VIEW, uri), R.string.no_app_found_to_open_map_location);
    }

    /**
     * Turns a missing handler into a short toast with the given message instead of a crash.
     */
    private static void start(Activity activity, Intent intent, int failureMessage) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
