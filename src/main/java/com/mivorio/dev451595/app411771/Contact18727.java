package com.mivorio.dev451595.app411771;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Contact
 */

public class Contact18727 extends MivorioActivity {
    /**
     * Helper used to check the active theme
     */
    private static MivorioActivity.ThemeHelper themeHelper = new ThemeHelper();

    // Action bar items
    private MenuItem addContactItem;

    int activityIndex = -1;

    private int lastIndex = -1;

    /**
     * Return the next key for a phone field
     *
     * @param currentKey Current key for a phone field
     * @return Next key for a phone field
     */
    private static String nextPhoneKey(String currentKey) {
        // Keys advance "" -> "phone" -> "secondary_phone" -> "tertiary_phone", the same strings as
        // ContactsContract.Intents.Insert.PHONE, SECONDARY_PHONE and TERTIARY_PHONE. Any other
        // input, including "tertiary_phone" itself, returns "tertiary_phone", so the sequence
        // stays on the last slot instead of failing. A null argument throws NullPointerException.
        String key;

        // For the first phone number field, set key to "phone"
        if (currentKey.equals("")) {
            key = "phone";
        } else {

            // For the second phone number field, set the key to "secondary_phone"
            if (currentKey.equals("phone")) {
                key = "secondary_phone";
            } else {
                if (currentKey.equals("secondary_phone")) {
                    key = "tertiary_phone";
                } else {
                    key = "tertiary_phone";     // Just in case
                }
            }
        }
        return key;
    }

    /**
     * Return the next key for a phone type value
     *
     * @param currentTypeKey Current key for a phone type value
     * @return Next key for a phone type value
     */
    private static String nextPhoneTypeKey(String currentTypeKey) {
        // Mirrors nextPhoneKey for the type extras. Callers advance both keys together so that
        // each number and its type share the same slot, e.g. "secondary_phone" with
        // "secondary_phone_type".
        String phoneTypeKey;

        // For the first phone number, set the type key to "phone_type"
        if (currentTypeKey.equals("")) {
            phoneTypeKey = "phone_type";
        } else {

            // For the second phone number, set the type key to "secondary_phone_type"
            if (currentTypeKey.equals("phone_type")) {
                phoneTypeKey = "secondary_phone_type";
            } else {
                if (currentTypeKey.equals("secondary_phone_type")) {

                    // For the third phone number, set the type key to "tertiary_phone_type"
                    phoneTypeKey = "tertiary_phone_type";
                } else {
                    phoneTypeKey = "tertiary_phone_type";   // Just in case
                }
            }
        }
        return phoneTypeKey;
    }

    /**
     * Return the Activity title for analytics
     *
     * @return Activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Contact18727_activity_title);
    }

    /**
     * Return the Activity type for analytics
     *
     * @return Activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Contact";
    }

    /**
     * Return whether the Activity handles a custom window color
     *
     * @return Flag specifying whether to handle window color
     */

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return the names of the parent classes of this Activity
     *
     * @return Parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return whether the Activity is a detail Activity
     *
     * @return Flag specifying whether the Activity is a detail Activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check whether the material theme is active and therefore whether a parent activity is
     * reachable
     *
     * @return Reachability status of parent activity
     */
    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only while the material theme is active.
        return themeHelper.isThemeActive(this, "material");
    }

    /**
     * Return whether the Activity's toolbar is enabled
     *
     * @return True if toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /***************************************************************************
     * Lifecycle Methods
     ***************************************************************************/

    /**
     * Override onBackPressed
     * <p/>
     * Performs the normal back button action
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Set up the Activity
     *
     * @param savedInstanceState Bundle object containing saved values
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the activity index once
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.getActivityIndex(this);
        }

        // Set toolbar title (if any)
        setToolbarTitle(R.string.Contact18727_activity_title);


        // Retrieve the Activity parameters
        String mainTitle = getString(R.string.Contact18727_title);
        // An empty resource string disables its item. Visibility is only ever set to VISIBLE in
        // this method, so a disabled item keeps whatever visibility the layout gives it.
        String phone1 = getString(R.string.Contact18727_phone1);
        boolean phone1Enabled = (!phone1.equals(""));
        String phone2 = getString(R.string.Contact18727_phone2);
        boolean phone2Enabled = (!phone2.equals(""));
        String phone3 = getString(R.string.Contact18727_phone3);
        boolean phone3Enabled = (!phone3.equals(""));
        String phone4 = getString(R.string.Contact18727_phone4);
        boolean phone4Enabled = (!phone4.equals(""));
        String email = getString(R.string.Contact18727_email);
        boolean emailEnabled = (!email.equals(""));
        String website = getString(R.string.Contact18727_website_url);
        boolean websiteEnabled = (!website.equals(""));
        String address = getString(R.string.Contact18727_address_text);
        boolean addressEnabled = (!address.equals(""));
        // The anonymous click listeners below can capture only final locals, so these copies are
        // taken.
        final String finalAddress = address;
        final String finalTitle = mainTitle;

        String description = getString(R.string.Contact18727_description);
        boolean descriptionEnabled = (!description.equals(""));

        // Set the main title
        if (!mainTitle.equals("")) {
            TextView titleField = (TextView) findViewById(R.id.title);
            if (titleField != null) {
                titleField.setText(mainTitle);
                titleField.setVisibility(View.VISIBLE);
            }
        }

        // Set the first phone item
        if (phone1Enabled) {
            RelativeLayout phone1Layout = (RelativeLayout) findViewById(R.id.phone1Layout);
            TextView phone1Field = (TextView) findViewById(R.id.phone1);
            TextView phone1LabelField = (TextView) findViewById(R.id.phone1Label);
            findViewById(R.id.phone1Icon);
            // A row is filled and made clickable only if its layout exists. Missing child views
            // are skipped one by one without hiding the row.
            if (phone1Layout != null) {
                phone1Layout.setVisibility(View.VISIBLE);
                if (phone1Field != null) {
                    phone1Field.setText(phone1);
                }
                String phone1Label = getString(R.string.Contact18727_phone1_label);
                if (phone1LabelField != null) {
                    phone1LabelField.setText(phone1Label);
                }
                final String finalPhone1 = phone1;
                phone1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.dialPhone(Contact18727.this, finalPhone1);
                    }
                });
            }
        }

        // Set the second phone item
        if (phone2Enabled) {
            RelativeLayout phone2Layout = (RelativeLayout) findViewById(R.id.phone2Layout);
            TextView phone2Field = (TextView) findViewById(R.id.phone2);
            TextView phone2LabelField = (TextView) findViewById(R.id.phone2Label);
            ImageView phone2IconField = (ImageView) findViewById(R.id.phone2Icon);
            if (phone2Layout != null) {
                phone2Layout.setVisibility(View.VISIBLE);
                if (phone2Field != null) {
                    phone2Field.setText(phone2);
                }
                String phone2Label = getString(R.string.Contact18727_phone2_label);
                if (phone2LabelField != null) {
                    phone2LabelField.setText(phone2Label);
                }
                if (phone2IconField != null) {
                    // Only the first enabled phone row shows its icon, so a single icon heads the
                    // phone group. Phone1's icon visibility is never changed here.
                    if (!phone1Enabled) {
                        phone2IconField.setVisibility(View.VISIBLE);
                    }
                }
                final String finalPhone2 = phone2;
                phone2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.dialPhone(Contact18727.this, finalPhone2);
                    }
                });
            }
        }

        // Set the third phone item
        if (phone3Enabled) {
            RelativeLayout phone3Layout = (RelativeLayout) findViewById(R.id.phone3Layout);
            TextView phone3Field = (TextView) findViewById(R.id.phone3);
            TextView phone3LabelField = (TextView) findViewById(R.id.phone3Label);
            ImageView phone3IconField = (ImageView) findViewById(R.id.phone3Icon);
            if (phone3Layout != null) {
                phone3Layout.setVisibility(View.VISIBLE);
                if (phone3Field != null) {
                    phone3Field.setText(phone3);
                }
                String phone3Label = getString(R.string.Contact18727_phone3_label);
                if (phone3LabelField != null) {
                    phone3LabelField.setText(phone3Label);
                }
                if (phone3IconField != null) {
                    // Shown only when neither earlier phone row is enabled.
                    if (!phone1Enabled && !phone2Enabled) {
                        phone3IconField.setVisibility(View.VISIBLE);
                    }
                }
                final String finalPhone3 = phone3;
                phone3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.dialPhone(Contact18727.this, finalPhone3);
                    }
                });
            }
        }

        // Set the fourth phone item
        if (phone4Enabled) {
            RelativeLayout phone4Layout = (RelativeLayout) findViewById(R.id.phone4Layout);
            TextView phone4Field = (TextView) findViewById(R.id.phone4);
            TextView phone4LabelField = (TextView) findViewById(R.id.phone4Label);
            ImageView phone4IconField = (ImageView) findViewById(R.id.phone4Icon);
            if (phone4Layout != null) {
                phone4Layout.setVisibility(View.VISIBLE);
                if (phone4Field != null) {
                    phone4Field.setText(phone4);
                }
                String phone4Label = getString(R.string.Contact18727_phone4_label);
                if (phone4LabelField != null) {
                    phone4LabelField.setText(phone4Label);
                }
                if (phone4IconField != null) {
                    // Shown only when no earlier phone row is enabled.
                    if (!phone1Enabled && !phone2Enabled && !phone3Enabled) {
                        phone4IconField.setVisibility(View.VISIBLE);
                    }
                }
                final String finalPhone4 = phone4;
                phone4Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.dialPhone(Contact18727.this, finalPhone4);
                    }
                });
            }
        }

        // Set phone item separator
        if ((phone1Enabled || phone2Enabled || phone3Enabled || phone4Enabled) &&
                (emailEnabled || websiteEnabled || addressEnabled)) {
            // Only display the divider if there are more lines to follow
            View phoneSeparator = findViewById(R.id.phoneSeparator);
            if (phoneSeparator != null) {
                phoneSeparator.setVisibility(View.VISIBLE);
            }
        }

        // Set the email item
        if (emailEnabled) {
            RelativeLayout emailLayout = (RelativeLayout) findViewById(R.id.emailLayout);
            TextView emailField = (TextView) findViewById(R.id.email);
            findViewById(R.id.emailIcon);
            if (emailLayout != null) {
                emailLayout.setVisibility(View.VISIBLE);
                if (emailField != null) {
                    emailField.setText(email);
                }
                final String finalEmail = email;
                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentHelper.sendEmail(Contact18727.this, finalEmail, "", "");
                    }
                });
                // The divider under a section appears only when some later section is enabled, so
                // the list never ends with a divider.
                if (websiteEnabled || addressEnabled) {
                    // Only display the divider if there are more lines to follow
                    View emailSeparator = findViewById(R.id.emailSeparator);
                    if (emailSeparator != null) {
                        emailSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Set the website item
        if (websiteEnabled) {
            RelativeLayout websiteLayout = (RelativeLayout) findViewById(R.id.websiteLayout);
            TextView websiteField = (TextView) findViewById(R.id.website);
            findViewById(R.id.websiteIcon);
            if (websiteLayout != null) {
                websiteLayout.setVisibility(View.VISIBLE);
                if (websiteField != null) {
                    websiteField.setText(website);
                }
                final String finalWebsite = website;
                websiteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                        IntentHelper.openUrl(Contact18727.this, finalWebsite);
                        }
                        catch (ActivityNotFoundException anf) // No app found to open URL
                        {
                            // When no app can open the URL, a short toast is shown instead of
                            // letting the exception escape the click handler.
                            Toast.makeText(Contact18727.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The address is the only section that can follow the website.
                if (addressEnabled) {
                    // Only display the divider if there are more lines to follow
                    View websiteSeparator = findViewById(R.id.websiteSeparator);
                    if (websiteSeparator != null) {
                        websiteSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Set the address item
        if (addressEnabled) {
            RelativeLayout addressLayout = (RelativeLayout) findViewById(R.id.addressLayout);
            TextView addressField = (TextView) findViewById(R.id.addressText);
            findViewById(R.id.addressIcon);
            if (addressLayout != null) {
                addressLayout.setVisibility(View.VISIBLE);
                if (addressField != null) {
                    // interprets the HTM tags to format the text
                    addressField.setText(Html.fromHtml(finalAddress));
                }
                // Show the map with a named location - if the title is empty, use the formatted
                // address as the name
                final String finalCoordinateName;
                if (finalTitle.equals("")) {
                    // toString drops the HTML formatting so the map name is plain text. This means
                    // the name is never empty when an address is shown.
                    finalCoordinateName = Html.fromHtml(finalAddress).toString();
                } else {
                    finalCoordinateName = finalTitle;
                }

                // Retrieve the address coordinates
                final String addressCoordinates = getString(R.string.Contact18727_address_coordinates);

                addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Launch the map using the coordinates, if provided, otherwise the address
                        if (!addressCoordinates.equals("")) {
                            IntentHelper.showMapAtCoordinates(Contact18727.this, addressCoordinates, finalCoordinateName);
                        } else {
                            // The address is reduced to plain text on every click, separately from
                            // the formatted text shown in the row.
                            IntentHelper.showMapAtAddress(Contact18727.this, Html.fromHtml(finalAddress).toString(), finalCoordinateName);
                        }
                    }
                });
            }
        }

        if (descriptionEnabled) {
            // Enable the description
            TextView descriptionField = (TextView) findViewById(R.id.description);
            View descriptionSeparator = findViewById(R.id.descriptionSeparator);
            if (phone1Enabled || phone2Enabled || phone3Enabled || phone4Enabled ||
                    emailEnabled || websiteEnabled || addressEnabled) {
                // Only display the divider if other items precede the description
                if (descriptionSeparator != null) {
                    // The description divider appears only when at least one item is shown above
                    // it.
                    descriptionSeparator.setVisibility(View.VISIBLE);
                }
            }
            if (descriptionField != null) {
                descriptionField.setVisibility(View.VISIBLE);
                // interprets the HTM tags to format the text
                descriptionField.setText(Html.fromHtml(description));
            }
        }

        // If the layout has no contentAdLayout, findViewById returns null and null is passed on.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set up the contents of the options menu for the Activity
     *
     * @param menu Options menu entries
     * @return Flag specifying whether the menu has been successfully created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Use the menu specified in the menu resource file
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact_us_options_menu, menu);
        // The add-contact item is kept after inflation. The superclass is called last, once this
        // menu is already in place.
        addContactItem = menu.findItem(R.id.add_contact);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reload the content ad after a delayed ad load
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // The ad is reloaded after the superclass finishes its delayed-load handling, into the
        // same container that onCreate uses.
        AdLoader.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up the Activity prior to destruction
     */
    @Override
    protected void onDestroy() {
        // Complete normal processing
        super.onDestroy();
    }

    /**
     * Respond to item selection in the options menu
     *
     * @param item Selected menu item
     * @return True if the item selection is valid
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the "add contact" item
        boolean returnValue;        // Item selection response result
        // Only the add-contact item is handled here. Every other item is passed to the superclass.
        if (item.getItemId() == R.id.add_contact) {

            // Both keys start empty so that the first call to nextPhoneKey and nextPhoneTypeKey
            // yields "phone" and "phone_type".
            String phoneKey = "";

            String phoneTypeKey = "";

            // Build the intent for inserting a new contact
            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            String displayName = getString(R.string.Contact18727_activity_title);
            // The activity title is used as both the contact name and the company. An empty title
            // adds neither extra.
            if (!displayName.equals("")) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, displayName);
            }

            String phone;               // Destination phone number
            String phoneLabel;          // Phone number label from layout
            int phoneType;              // Phone type specifier
            phone = getString(R.string.Contact18727_phone1);

            // Keep track of the number of phone fields copied to ensure that no more than
            // three phone fields are defined
            int fieldCount = 0;
            if (!phone.equals("")) {
                phoneLabel = getString(R.string.Contact18727_phone1_label);
                phoneKey = nextPhoneKey(phoneKey);          // "phone";
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);      // "phone_type"

                intent.putExtra(phoneKey, phone);

                // A non-zero result is a ContactsContract phone type and is sent as an int.
                // Otherwise the raw label string is sent under the same type key.
                phoneType = labelToPhoneType(phoneLabel);
                // The same int-or-label rule is applied to every phone slot below.
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phoneLabel);
                }
                // Counts phone numbers actually written so that the fourth number knows whether a
                // slot is still free.
                fieldCount++;
            }

            // Copy the second phone number
            phone = getString(R.string.Contact18727_phone2);
            if (!phone.equals("")) {
                phoneLabel = getString(R.string.Contact18727_phone2_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                intent.putExtra(phoneKey, phone);

                phoneType = labelToPhoneType(phoneLabel);
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phoneLabel);
                }
                fieldCount++;
            }

            // Copy the third phone number
            phone = getString(R.string.Contact18727_phone3);
            if (!phone.equals("")) {
                phoneLabel = getString(R.string.Contact18727_phone3_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);

                intent.putExtra(phoneKey, phone);

                phoneType = labelToPhoneType(phoneLabel);
                if (phoneType != 0) {
                    intent.putExtra(phoneTypeKey, phoneType);
                } else {
                    intent.putExtra(phoneTypeKey, phoneLabel);
                }

                // Only increment up to the maximum field count
                if (fieldCount < 3) {
                    fieldCount++;
                }
            }

            // Copy the fourth phone number if a phone field is still free
            if (fieldCount < 3) {
                phone = getString(R.string.Contact18727_phone4);
                if (!phone.equals("")) {
                    phoneLabel = getString(R.string.Contact18727_phone4_label);

                    // Local keys are used here so that phoneKey and phoneTypeKey still name the
                    // last slot that was actually written.
                    String key = nextPhoneKey(phoneKey);
                    String typeKey = nextPhoneTypeKey(phoneTypeKey);

                    intent.putExtra(key, phone);

                    phoneType = labelToPhoneType(phoneLabel);
                    if (phoneType != 0) {
                        intent.putExtra(typeKey, phoneType);
                    } else {
                        intent.putExtra(typeKey, phoneLabel);
                    }
                }
            }

            // Add the email address, if supplied, with work as its type
            String email = getString(R.string.Contact18727_email);
            if (!email.equals("")) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                // The work email type is fixed and does not depend on any label resource.
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            // Add the postal address, if available, with work as its type
            String postal = getString(R.string.Contact18727_address_text);
            if (!postal.equals("")) {
                // The address resource is HTML, so it is reduced to plain text before being stored
                // as a postal address.
                String postalAddress = Html.fromHtml(postal).toString();
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postalAddress);
                // The postal type is always work, just like the email.
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }

            // Try to display the proper UI for adding the contact
            try {
                // If no app handles ACTION_INSERT, a toast is shown instead. The item is reported
                // as handled either way.
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, R.string.contacts_app_not_available,
                        Toast.LENGTH_SHORT).show();
            }

            // Set the return value
            returnValue = true;
        } else {

            // Call the parent class to handle menu option selection
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Complete normal processing when the Activity is paused
     */
    @Override
    protected void onPause() {

        // Complete normal processing
        super.onPause();
    }

    /**
     * Complete normal processing when the Activity is resumed
     */
    @Override
    protected void onResume() {

        // Complete normal processing
        super.onResume();
    }

    /**
     * Complete normal processing when the Activity is started
     */
    @Override
    protected void onStart() {

        // Complete normal processing
        super.onStart();
    }

    /**
     * Complete normal processing when the Activity is stopped
     */
    @Override
    protected void onStop() {

        // Complete normal processing
        super.onStop();
    }

    /**
     * Handle changing of the toolbar
     * - set up the color of the icons
     *
     * @param lightVibrantSwatchRgb Color applied to the icons
     * @param textColor             Text colour for the icons, or -1 (not used here)
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchRgb, int textColor) {
        // do nothing if we have an empty color from the palette
        if (lightVibrantSwatchRgb != 0) {
            // check all following fields and change the color if we have an icon
            ImageView phone1Icon = (ImageView) findViewById(R.id.phone1Icon);
            // A swatch value of 0 is fully transparent black, and the check above treats it as "no
            // color" so that icons are not made invisible. SRC_IN keeps each icon's shape from its
            // alpha and replaces its colors with the swatch color. Every icon is tinted whether or
            // not its row is visible.
            if (phone1Icon != null) {
                phone1Icon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView phone2Icon = (ImageView) findViewById(R.id.phone2Icon);
            if (phone2Icon != null) {
                phone2Icon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView phone3Icon = (ImageView) findViewById(R.id.phone3Icon);
            if (phone3Icon != null) {
                phone3Icon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView phone4Icon = (ImageView) findViewById(R.id.phone4Icon);
            if (phone4Icon != null) {
                phone4Icon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
            if (emailIcon != null) {
                emailIcon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView websiteIcon = (ImageView) findViewById(R.id.websiteIcon);
            if (websiteIcon != null) {
                websiteIcon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }

            ImageView addressIcon = (ImageView) findViewById(R.id.addressIcon);
            if (addressIcon != null) {
                addressIcon.setColorFilter(lightVibrantSwatchRgb, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Set up the initial content view for the Activity
     */
    @Override
    protected void setContentView() {
        // Display the R.layout.contact_us_main ContentView
        setContentView(R.layout.contact_us_main);
    }

    /**
     * Return the phone type based on the phone label
     *
     * @param phoneLabel Phone number label
     * @return Phone number type
     */
    private int labelToPhoneType(String phoneLabel) {
        int phoneType;

        // If the label is "work" return work for the type
        if (phoneLabel.equals(getString(R.string.contact_us_phone_label_work))) {
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_home))) {

            // If the label is "home" return home for the label
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_mobile))) {

            // If the label is "mobile" return mobile for the label
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if (phoneLabel.equals(getString(R.string.contact_us_phone_label_fax))) {

            // If the label is "fax" return fax for the label
            phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else {
            // Use work as the default label
            if (phoneLabel.equals("")) {
                // An empty label counts as work, so a number with no label still gets a standard
                // type.
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
            } else {
                // A result of 0 means the label matched none of the known labels, and callers then
                // send the label text itself as the type. Matching is exact and case-sensitive
                // against the localized resource strings, so a label that differs only in case
                // also ends up here.
                phoneType = 0;
            }
        }
        return phoneType;
    }
}
