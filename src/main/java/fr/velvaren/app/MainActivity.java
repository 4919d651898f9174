/*
 * Hosts every page of the app as a fragment in one container, drives the toolbar menu and the side
 * drawer, and routes NFC tag scans and location lookups to the page that needs them. navigateTo is
 * the one path forward between pages: it records the destination in the shared
 * WidApplication.sessionText, swaps the fragment and invalidates the options menu, so
 * onPrepareOptionsMenu picks the toolbar buttons from that string. A consumer scan on the
 * identification page runs readNfcTag, then launchGps(1), then LocationLookupTask, whose
 * onPostExecute starts the fragment's data task chosen by tagKind. In the pro profile a scan
 * instead reaches handleScannedUid after a short delay, which fills in whichever pro page is
 * current. The "settings" preferences ("profile", "connectedPro") and the static location fields
 * are read by nearly every method, so their values at call time decide each branch.
 */
package fr.velvaren.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import app.bottle.AboutUsFragment;
import app.bottle.AddBottleFragment;
import app.bottle.AddRefBoxFragment;
import app.bottle.AddRefsFragment;
import app.bottle.BottleDocsFragment;
import app.bottle.BottleFragment;
import app.bottle.BottleInfoFragment;
import app.bottle.BottleTrackingFragment;
import app.bottle.BoxDetailsFragment;
import app.bottle.DeleteBottleListener;
import app.bottle.DeleteBottlesFragment;
import app.bottle.DeleteConfirmListener;
import app.bottle.DialogDismissListener;
import app.bottle.DismissDialogListener;
import app.bottle.DismissListener;
import app.bottle.ExitDialogListener;
import app.bottle.ExitListener;
import app.bottle.HomeFragment;
import app.bottle.IdentificationFragment;
import app.bottle.LocationFragment;
import app.bottle.LogoutListener;
import app.bottle.NfcSettingsListener;
import app.bottle.NonAuthenticFragment;
import app.bottle.ProBottleDetailsFragment;
import app.bottle.ProfileFragment;
import app.bottle.ProIdentificationFragment;
import app.bottle.ProLoginFragment;
import app.bottle.ProProfileFragment;
import app.bottle.ProSettingsFragment;
import app.bottle.TrackingFragment;
import app.bottle.IdentificationKoTimer;
import app.bottle.SocialFragment;
import app.bottle.SocialLoginFragment;
import app.bottle.SocialRegisterFragment;
import app.bottle.TutorialFragment;
import app.bottle.VineyardFragment;
import app.bottle.ViewPagerFragment;
import app.bottle.VinothequeFragment;
import app.bottle.WebsiteFragment;
import app.bottle.WidApplication;
import app.bottle.store.BottleDao;
import app.bottle.store.WineProfileDao;
import app.support.BottleProfilesTask;
import app.support.CancelListener;
import app.support.CustomAlertBuilder;
import app.support.GpsSettingsListener;
import app.support.LocationService;
import app.support.SharedState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Main Activity that instantiates all Fragments & the Left Navigation Menu
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Drawer & Navigation Menu
    public DrawerLayout drawerLayout;
    /**
     * Ties the toolbar's navigation button to the drawer. It is re-synced in onPostCreate, on
     * configuration changes and after every menu rebuild, and showBackArrow and
     * showDrawerIndicator switch its indicator off and on.
     */
    public androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    public NavigationView navigationView;
    /**
     * Drawer header. Tapping it opens social_pro or user_profile, and navigateTo and
     * resetNavHighlight recolor it to show whether a drawer page is selected.
     */
    public LinearLayout userProfileLayout;
    /**
     * navigateTo writes the connected pro's first and last name here, or the menu_pro label in
     * upper case in the consumer profile.
     */
    public TextView userProfileText;
    /**
     * Shows a fixed label followed by the versionName read in onCreate.
     */
    public TextView footerText;

    // NFC
    public NfcAdapter nfcAdapter;
    /**
     * Sends tag intents back to this same activity instance (single top), so scans made while it
     * is in front arrive in onNewIntent.
     */
    public PendingIntent nfcPendingIntent;
    /**
     * Last scanned tag, kept so readNfcTag can open an Ndef connection to it after building the
     * UID.
     */
    public Tag nfcTag;
    /**
     * Set by readNfcTag before a consumer scan. After the location lookup, 0 starts BottleDataTask and 1
     * starts CaseDataTask.
     */
    public int tagKind = 0; // 1 == refs

    // GPS
    public static LocationService locationHelper;
    /**
     * Reset to 0 by each launchGps and filled by LocationLookupTask from a background thread. A
     * value of 0 means no fix yet, which readNfcTag uses to pick its longer wait.
     */
    public static double latitude, longitude;
    /**
     * null until a lookup resolves them. They are passed as they stand to the non-authentic form
     * and to the pro pages, so they can still be null there.
     */
    public static String city,country;
    /**
     * 0 for the lookup started in onCreate, 1 for one started by a consumer scan. Only 1 lets
     * LocationLookupTask start a data task, and only 1 lets launchGps reload the identification
     * page when no location is available.
     */
    public int gpsRequestMode; // detect the call context of gps request

    // Cellar
    public BottleDao cellarDatabase;
    /**
     * Bottle count written into the title of the drawer's second item by refreshCellarCount.
     */
    public int wineCount;
    /**
     * 1 while the back arrow shows, 0 with the drawer icon. The toolbar navigation listener reads
     * it to choose between Back and opening the drawer.
     */
    public int navigationState;

    /**
     * On app launch
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PackageInfo pInfo = null;

        // App version in footer
        try {
            // Flag 0 asks only for the basic package info, which already holds versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        footerText = (TextView) findViewById(R.id.footer_item);
        // Footer text is a fixed label, a space, then the manifest versionName.
        footerText.setText("Cellartag " + pInfo.versionName);

        // Left Navigation Menu
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both drawer callbacks invalidate the options menu. onPrepareOptionsMenu then rebuilds
        // the toolbar buttons and re-syncs the toggle each time the drawer opens or closes.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(MainActivity.this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }
        };
        // The toggle must be the drawer listener for its icon to follow the drawer.
        // setDrawerListener replaces any earlier listener rather than adding one.
        drawerLayout.setDrawerListener(drawerToggle);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer item taps are handled in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // Title wine count
        refreshCellarCount();

        // Request access to the embedded GPS
        if (ContextCompat.checkSelfPermission(MainActivity.this,  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Request code 0. Fine and coarse location are requested together because readNfcTag
            // handles a scan only when both are granted.
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        // NFC initialization
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the activity shows a toast and finishes here. GPS, the drawer
        // header listener, the toolbar listener and the first page are then never set up.
        if (nfcAdapter == null) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.activate_nfc), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
            return;
        }
        // Request code and flags are 0. FLAG_ACTIVITY_SINGLE_TOP makes a tag seen while this
        // activity is on top arrive through onNewIntent instead of starting a new instance.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
        try {
            filter.addDataType("*/*");
        }catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        // GPS
        launchGps(0);

        // Left Navigation User Profile
        userProfileLayout = (LinearLayout) findViewById(R.id.linearLayoutUserProfile);
        userProfileText = (TextView) findViewById(R.id.textViewUserProfile);
        // Without a connected pro the tap opens social_pro, which navigateTo maps to
        // ProProfileFragment. Otherwise it opens user_profile (ProfileFragment). Both are main
        // pages, so navigateTo clears the back stack for them.
        userProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                if(!settings.getBoolean("connectedPro",false))
                {
                    navigateTo("social_pro",null,0);
                }
                else
                {
                    navigateTo("user_profile",null,0);
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        // Toolbar navigation item
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Replaces the toggle's own click handling. With navigationState 1 (back arrow shown)
            // the button acts as Back, otherwise it opens the drawer.
            @Override
            public void onClick(View view) {
                if (navigationState == 1) {
                    onBackPressed();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        //  Default display
        navigationView.getMenu().getItem(0).setChecked(true);
        // The pro home page opens only when profile is 1 and a pro is connected. Every other case,
        // including profile 1 without a connected pro, starts on identification. Mode 0 means no
        // slide animation.
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if(settings.getInt("profile",0)==1 && settings.getBoolean("connectedPro",false))
        {
            navigateTo("home_pro",null,0);
        }
        else
        {
            navigateTo("identification",null,0);
        }
    }

    /**
     * Back navigation: close the drawer, ask before leaving a main page, or go back
     */
    @Override
    public void onBackPressed() {
        // Hide the soft keyboard
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // With the drawer open, Back only closes it and leaves the page and sessionText unchanged.
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawer(GravityCompat.START);
        } else {
            new Bundle().putString("uid", WidApplication.lastScannedUid);
            // These eight main pages are the same ones navigateTo treats as back-stack roots. On
            // them Back asks before leaving. Elsewhere super.onBackPressed pops the back stack, or
            // finishes the activity when the stack is empty.
            if (!WidApplication.sessionText.equalsIgnoreCase("identification") && !WidApplication.sessionText.equalsIgnoreCase("vinotheque")
                    && !WidApplication.sessionText.equalsIgnoreCase("tutorial") && !WidApplication.sessionText.equalsIgnoreCase("about_us")
                    && !WidApplication.sessionText.equalsIgnoreCase("home_pro") && !WidApplication.sessionText.equalsIgnoreCase("settings_pro")
                    && !WidApplication.sessionText.equalsIgnoreCase("social_pro") && !WidApplication.sessionText.equalsIgnoreCase("user_profile")) {
                super.onBackPressed();
            } else {
                // Exit app alert
                CustomAlertBuilder alert = new CustomAlertBuilder(this);
                // The exit dialog only offers the choice. ExitDialogListener handles Yes and
                // DialogDismissListener handles Cancel, and both get this activity.
                alert.iconView.setImageResource(R.drawable.icon_exit);
                String msg_title = getResources().getString(R.string.exit_title);
                alert.titleView.setText(msg_title);
                alert.titleView.setTextColor(Color.parseColor("#9D162E"));
                alert.titleDivider.setBackgroundColor(Color.parseColor("#9D162E"));
                String msg_content = getResources().getString(R.string.exit_content);
                alert.messageView.setText(msg_content);
                alert.setPositiveButton(android.R.string.yes, new ExitDialogListener(this))
                        .setNegativeButton(android.R.string.cancel, new DialogDismissListener(this)).show();
            }

            // Restore the current session from the displayed fragment
            Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_container);
            // navigateTo sets sessionText only when moving forward, so after a back step it is
            // rebuilt here from the fragment now in the container. A fragment class not tested
            // here, such as BottleInfoFragment or ViewPagerFragment, leaves the previous value.
            // The toolbar menu then still follows the page that was left.
            if (fragment instanceof IdentificationFragment) {
                WidApplication.sessionText = "identification";
            } else if (fragment instanceof VinothequeFragment) {
                WidApplication.sessionText = "vinotheque";
            } else if (fragment instanceof TutorialFragment) {
                WidApplication.sessionText = "tutorial";
            } else if (fragment instanceof AboutUsFragment) {
                WidApplication.sessionText = "about_us";
            } else if (fragment instanceof HomeFragment) {
                WidApplication.sessionText = "home_pro";
            }
            if (fragment instanceof ProIdentificationFragment) {
                WidApplication.sessionText = "identification_pro";
            }
            if (fragment instanceof ProBottleDetailsFragment) {
                WidApplication.sessionText = "bottle_details_pro";
            } else if (fragment instanceof ProSettingsFragment) {
                WidApplication.sessionText = "settings_pro";
            } else if (fragment instanceof ProProfileFragment) {
                WidApplication.sessionText = "social_pro";
            } else if (fragment instanceof ProfileFragment) {
                WidApplication.sessionText = "user_profile";
            } else if (fragment instanceof BottleFragment) {
                WidApplication.sessionText = "bottle";
            }
            // Rebuilds the toolbar buttons from the restored sessionText.
            invalidateOptionsMenu();
        }
    }

    /**
     * Toolbar buttons management
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the non-authentic report with the last resolved city and country, which are null
        // if no lookup has succeeded. Mode 1 slides the page in and keeps it on the back stack.
        if(item.getItemId() == R.id.action_non_authentic) {
            // Pass potential stored geolocation to Non-Authentic fragment
            Bundle args;
            args = new Bundle();
            args.putString("city", city);
            args.putString("country", country);
            MainActivity.this.navigateTo("bottle_non_authentic", args, 1);
            return true;

        } else if(item.getItemId() == R.id.action_filter) {
            VinothequeFragment fragment = (VinothequeFragment) getFragmentManager().findFragmentByTag("vinotheque");
            // Toggles the filter panel. Any visibility other than GONE, INVISIBLE included, counts
            // as shown and becomes GONE.
            if(fragment.filtersLayout.getVisibility() == View.GONE) {
                fragment.filtersLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.filtersLayout.setVisibility(View.GONE);
            }
            return true;

        } else if(item.getItemId() == R.id.action_delete) {
            // Delete bottle alert
            MainActivity activity = this;
            // Nothing is deleted here. The dialog only asks, and DeleteBottleListener acts on Yes.
            String msg_title = getResources().getString(R.string.delete_bottle_title);
            String msg_content = getResources().getString(R.string.delete_bottle_content);
            CustomAlertBuilder alert = new CustomAlertBuilder(activity);
            alert.iconView.setImageResource(R.drawable.icon_trash);
            alert.titleView.setText(msg_title);
            alert.titleView.setTextColor(Color.parseColor("#9D162E"));
            alert.titleDivider.setBackgroundColor(Color.parseColor("#9D162E"));
            alert.messageView.setText(msg_content);
            alert.setPositiveButton(android.R.string.yes, new DeleteBottleListener(activity))
                    .setNegativeButton(android.R.string.cancel, new DialogDismissListener(activity)).show();
            return true;
        } else if(item.getItemId() == R.id.action_send) {
            // Required before sending: UID, city, country and name must be non-empty, and the
            // product place must not be position 7 with an empty other-place field.
            NonAuthenticFragment fragment = (NonAuthenticFragment) getFragmentManager().findFragmentByTag("bottle_non_authentic");
            // Check all filled fields
            if (!fragment.uidInput.getText().toString().equals("") && !fragment.cityEdit.getText().toString().equals("") &&
                    !fragment.countryEdit.getText().toString().equals("") && !fragment.nameEdit.getText().toString().equals("") &&
                            !(fragment.placeSpinner.getSelectedItemPosition() == 7 && fragment.placeOtherEdit.getText().toString().equalsIgnoreCase(""))) {
                // All required fields are filled
                if(fragment.productTypeSpinner.getSelectedItemPosition() == 0) {
                    // Spinner position 0 maps to wine. Every other position maps to spirit.
                    fragment.productType = "wine";
                } else {
                    fragment.productType = "spirit";
                }
                // Takes the database value at the same index as the displayed place. The
                // product_place_database array must therefore list its entries in the same order
                // as the place spinner.
                fragment.boughtAt = (fragment.getResources().getStringArray(R.array.product_place_database))[fragment.placeSpinner.getSelectedItemPosition()];

                // Complete date
                Date dateToSend = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
                // Pattern Z prints the formatter's zone offset, which is the device default zone,
                // not GMT, because a Date carries no zone. A device at UTC+2 yields +0200.
                SimpleDateFormat dateFormat = new SimpleDateFormat("Z");
                String dateString = dateFormat.format(dateToSend);
                // The sent value is the entered date text, then a fixed noon time, then that
                // offset. Entered text D becomes DT12:00:00+0200 on such a device.
                fragment.date = fragment.dateEdit.getText().toString() + "T12:00:00" + dateString;

                // Display notification toast
                Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.sending_msg), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Create Base64 image if existing
                if(fragment.hasPhoto == 1) {
                    // hasPhoto 1 means a picture is attached. The file is read and encoded at
                    // send time.
                    Bitmap bitmap = null;
                    try {
                        bitmap = new app.image.BitmapLoader(fragment.getActivity()).decodeRotatedBitmap(NonAuthenticFragment.photoFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A picture that cannot be read is left out of the report.
                    if (bitmap != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Re-encodes the decoded, rotated picture as JPEG at quality 100.
                        // Base64.DEFAULT then inserts line breaks into the encoded text.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] b = baos.toByteArray();
                        // photoBase64 keeps whatever it held before when the bitmap could not be
                        // decoded.
                        fragment.photoBase64 = Base64.encodeToString(b, Base64.DEFAULT);
                    }
                }
                // Send non-authentic bottle declaration data
                fragment.new SubmitTask().execute();
            } else {
                // Missing at least one required field
                Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.fill_fields), Toast.LENGTH_SHORT);
                // One toast covers any missing field, without saying which one.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            return true;
        } else if(item.getItemId() == R.id.action_logout) {
            // Display logout alert
            MainActivity activity = this;
            // Logout happens only through LogoutListener on Yes. DismissListener just closes the
            // dialog.
            String msg_title = getResources().getString(R.string.logout_app_title);
            String msg_content = getResources().getString(R.string.logout_app_content);

            CustomAlertBuilder alert = new CustomAlertBuilder(activity);
            alert.titleView.setText(msg_title);
            alert.titleView.setTextColor(Color.parseColor("#9D162E"));
            alert.titleDivider.setBackgroundColor(Color.parseColor("#9D162E"));
            alert.messageView.setText(msg_content);
            alert.setPositiveButton(android.R.string.yes, new LogoutListener(activity))
                .setNegativeButton(android.R.string.cancel, new DismissListener(activity)).show();

            return true;
        } else if(item.getItemId() == R.id.action_switch_profile) {
            // Flips the stored profile between 0 and 1 and opens the matching home page with a
            // slide.
            String destination="identification";
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            //switch profiles
            if(settings.getInt("profile",0)==1)
            {
                editor.putInt("profile", 0);
                destination="identification";
            }
            else
            {
                editor.putInt("profile", 1);
                destination="home_pro";
            }
            // commit stores the new profile before navigateTo runs, and navigateTo reads profile
            // to choose which drawer items to show. Switching to 1 without connectedPro matches
            // neither drawer branch there, so the items stay as they were.
            editor.commit();
            //navigate to proper home page
            MainActivity.this.navigateTo(destination,null,1);
            return true;
        }  else if(item.getItemId() == R.id.action_tracking) {
            //navigate to tracking
            MainActivity.this.navigateTo("bottle_tracking_pro",null,1);
            return true;
        } else if(item.getItemId() == R.id.action_save) {
            // Each of the three branches serves one add page, and only the current session's
            // branch runs. The two refs pages need a UID, scanned or typed, before their server
            // task starts. AddBottleFragment.submit gets no check here.
            if(WidApplication.sessionText.equalsIgnoreCase("add_pro"))
            {
                AddBottleFragment fragment = (AddBottleFragment) getFragmentManager().findFragmentByTag("add_pro");
                fragment.submit();
            }
            if(WidApplication.sessionText.equalsIgnoreCase("add_refs_pro"))
            {
                AddRefsFragment fragment = (AddRefsFragment) getFragmentManager().findFragmentByTag("add_refs_pro");
                //call add refs on server
                if (!fragment.uidField.getText().toString().equals("")) {
                    fragment.new AddRefsTask().execute();
                }
                else
                {
                    // Checks that the fragment is still attached before reading its activity for
                    // the toast.
                    if (fragment.getActivity() != null) {
                        // Display notification toast
                        Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.fill_fields), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }
            }
            if(WidApplication.sessionText.equalsIgnoreCase("add_refs_box_pro"))
            {
                AddRefBoxFragment fragment = (AddRefBoxFragment) getFragmentManager().findFragmentByTag("add_refs_box_pro");
                //call add ref box on server
                if (!fragment.uidField.getText().toString().equals("")) {
                    fragment.new AddRefBoxTask().execute();
                }
                else
                {
                    if (fragment.getActivity() != null) {
                        // Display notification toast
                        Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.fill_fields), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

            }
            return true;
        } else if(item.getItemId() == R.id.action_reset) {
            // Resets the add form to defaults. Spinners go to position 0, text fields are emptied,
            // and both date fields get the current time formatted yyyy-MM-dd HH:mm in the device
            // zone.
            if(WidApplication.sessionText.equalsIgnoreCase("add_pro")) {
                AddBottleFragment fragment = (AddBottleFragment) getFragmentManager().findFragmentByTag("add_pro");
                //reset fields
                Date now = new Date();
                SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = spdf.format(now);

                fragment.newLabellingSwitch.setChecked(false);

                fragment.statusSpinner.setSelection(0);
                fragment.crdSpinner.setSelection(0);
                fragment.numBottleInput.setText("");
                fragment.numBoxInput.setText("");
                fragment.numLotInput.setText("");
                fragment.refIntInput.setText("");
                fragment.numCaisseInput.setText("");
                fragment.exitAtInput.setText(date);
                fragment.preparedAtInput.setText(date);
                fragment.refClientInput.setText("");
                fragment.refImporterInput.setText("");
                fragment.refOrderInput.setText("");
                fragment.gencodeInput.setText("");
                fragment.refCaseInput.setText("");
                fragment.refPalletInput.setText("");

                fragment.packagingSpinner.setSelection(0);
                fragment.countrySpinner.setSelection(0);
            }
            // Same reset for the bottle refs form, whose field names differ from the add form's.
            if(WidApplication.sessionText.equalsIgnoreCase("add_refs_pro")) {
                AddRefsFragment fragment = (AddRefsFragment) getFragmentManager().findFragmentByTag("add_refs_pro");
                //reset fields
                Date now = new Date();
                SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = spdf.format(now);

                fragment.statusSpinner.setSelection(0);
                fragment.crdSpinner.setSelection(0);
                fragment.numBottleField.setText("");
                fragment.numLotField.setText("");
                fragment.numBoxField.setText("");
                fragment.refIntField.setText("");
                fragment.numCaseField.setText("");
                fragment.exitAtField.setText(date);
                fragment.preparedAtField.setText(date);
                fragment.refClientField.setText("");
                fragment.refImporterField.setText("");
                fragment.refOrderField.setText("");

                fragment.gencodeField.setText("");
                fragment.refCaseField.setText("");
                fragment.refPalletField.setText("");

                fragment.packagingSpinner.setSelection(0);
                fragment.countrySpinner.setSelection(0);
            }
            // Same reset for the box refs form, which has no bottle number or case reference
            // field.
            if(WidApplication.sessionText.equalsIgnoreCase("add_refs_box_pro")) {
                AddRefBoxFragment fragment = (AddRefBoxFragment) getFragmentManager().findFragmentByTag("add_refs_box_pro");
                //reset fields
                Date now = new Date();
                SimpleDateFormat spdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String date = spdf.format(now);
                fragment.statusSpinner.setSelection(0);
                fragment.crdSpinner.setSelection(0);
                fragment.numLotInput.setText("");
                fragment.numBoxInput.setText("");
                fragment.refIntInput.setText("");
                fragment.numCaisseInput.setText("");
                fragment.exitAtInput.setText(date);
                fragment.preparedAtInput.setText(date);
                fragment.refClientInput.setText("");
                fragment.refImporterInput.setText("");
                fragment.refOrderInput.setText("");

                fragment.gencodeInput.setText("");
                fragment.refPalletInput.setText("");

                fragment.packagingSpinner.setSelection(0);
                fragment.countrySpinner.setSelection(0);
            }
            return true;
        }
        else  if(item.getItemId() == R.id.action_sync) {
            // Shows a long toast before the profiles download starts.
            Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.update_profiles_producer), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            SharedState state= new SharedState();
            // Assigns the static WineProfileDao before BottleProfilesTask starts with the new
            // state and this activity.
            SharedState.database = new WineProfileDao(this);
            new BottleProfilesTask(state,this).execute();
            return true;
        }
        // Items not matched above, including the home button, go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update Toolbar buttons (upon users actions)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The menu is cleared and rebuilt on every invalidateOptionsMenu call, so its contents
        // depend only on sessionText and the profile at that moment.
        menu.clear();

        // Check current menu page to prepare menu
        if(WidApplication.sessionText.equalsIgnoreCase("identification")) {
            getMenuInflater().inflate(R.menu.main, menu);
        } else if(WidApplication.sessionText.equalsIgnoreCase("bottle")) {
            getMenuInflater().inflate(R.menu.delete, menu);
        } else if(WidApplication.sessionText.equalsIgnoreCase("bottle_non_authentic")) {
            getMenuInflater().inflate(R.menu.send, menu);
        } else if(WidApplication.sessionText.equalsIgnoreCase("vinotheque")) {
            getMenuInflater().inflate(R.menu.vinotheque, menu);
        }
        else if(WidApplication.sessionText.equalsIgnoreCase("user_profile")) {

                 getMenuInflater().inflate(R.menu.logout, menu);

        } else if(WidApplication.sessionText.equalsIgnoreCase("home_pro")) {

                getMenuInflater().inflate(R.menu.empty, menu);
        }

        // This second chain runs whatever the first one matched and always inflates exactly one
        // resource. A page served by the first chain therefore also gets R.menu.empty inflated
        // into the same menu.
        if(WidApplication.sessionText.equalsIgnoreCase("bottle_details_pro")) {

            getMenuInflater().inflate(R.menu.tracking, menu);

        } else if(WidApplication.sessionText.equalsIgnoreCase("add_pro")||WidApplication.sessionText.equalsIgnoreCase("add_refs_pro")||WidApplication.sessionText.equalsIgnoreCase("add_refs_box_pro")) {
            getMenuInflater().inflate(R.menu.save, menu);

        }else if(WidApplication.sessionText.equalsIgnoreCase("settings_pro")&&settings.getInt("profile",0)==1) {
            getMenuInflater().inflate(R.menu.sync, menu);

        }
        else {
            getMenuInflater().inflate(R.menu.empty, menu);
        }
        // The page has set its toolbar icon by now; on a main page that cleared the drawer button.
        drawerToggle.syncState();
        Log.d("menu",WidApplication.sessionText);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set toolbar title
     */
    public void setToolbarTitle(String title) {
        // Prefixes the title with one space.
        getSupportActionBar().setTitle(" "+title);
    }


    /**
     * Create Toolbar navigation menu icon option
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Starts with the empty menu. The real buttons come from onPrepareOptionsMenu, which
        // clears this one on each rebuild.
        getMenuInflater().inflate(R.menu.empty, menu);
        return true;
    }

    /**
     * Switch from drawer icon to back arrow
     */
    public void showBackArrow() {
        // Turning off the drawer indicator lets the up arrow show. navigationState 1 makes the
        // toolbar button call onBackPressed.
        drawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        navigationState = 1;
    }

    /**
     * Switch from back arrow to drawer icon
     */
    public void showDrawerIndicator() {
        // Reverse of showBackArrow: the drawer icon returns and the toolbar button opens the
        // drawer again.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerToggle.setDrawerIndicatorEnabled(true);
        navigationState = 0;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up does exactly what Back does, including the exit prompt on main pages.
        onBackPressed();
        return true;
    }

    /**
     * GPS -- launch GPS thread
     */
    public void launchGps(int mode) {
        // Called with 0 from onCreate and with 1 from readNfcTag for a valid consumer scan.
        Log.d("launchGPS","get geoloc");

        // GPS initialization; the previous holder's updates stop
        if (locationHelper != null) {
            locationHelper.stopUpdates();
        }
        // Each call creates a fresh helper bound to this activity, which is also the context used
        // by the dialog below.
        locationHelper = new LocationService(MainActivity.this);
        // Clearing the statics makes 0 and null mean "not resolved yet" until LocationLookupTask
        // finishes. A pro scan in that window takes readNfcTag's longer 1 s wait.
        latitude = 0.0;
        longitude = 0.0;
        city = null;
        country = null;

        // Define call context mode
        gpsRequestMode = 0;
        // Any mode other than 1 counts as 0.
        if(mode == 1) {
            gpsRequestMode = 1;
        }

        // locationAvailable is read right after construction. When it is false no lookup runs, and
        // the statics stay at 0 and null.
        if(locationHelper.locationAvailable) {
            // Recover User & City location
            new LocationLookupTask().execute();
        } else {
            // Display warning alert to enable GPS
            AlertDialog.Builder alert = new AlertDialog.Builder(locationHelper.context);
            alert.setTitle(locationHelper.context.getResources().getString(R.string.activate_gps_title));
            alert.setMessage(locationHelper.context.getResources().getString(R.string.activate_gps_content));

            // Both buttons receive the helper: GpsSettingsListener for the settings button and
            // CancelListener for cancel.
            alert.setPositiveButton(locationHelper.context.getResources().getString(R.string.settings), new GpsSettingsListener(locationHelper));
            alert.setNegativeButton(locationHelper.context.getResources().getString(R.string.cancel), new CancelListener(locationHelper));
            alert.show();

            // If no GPS enabled & gps request in identification page --> Display no internet
            if(gpsRequestMode == 1 && this.getSharedPreferences("settings",MODE_PRIVATE).getInt("profile",0)==0) {
                // With no location for a consumer scan, the identification page is reloaded at
                // once, since no lookup will run to reach onPostExecute.
                IdentificationFragment fragment = (IdentificationFragment) MainActivity.this.getFragmentManager().findFragmentByTag("identification");
                fragment.reloadPage();
            }
        }
    }

    /**
     * Async GPS request task
     */
    public class LocationLookupTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the main thread and writes the shared static fields directly. Returns "ok" only
         * when both coordinates are non-zero and both city and country were resolved.
         */
        @Override
        protected String doInBackground(String... params) {
            Log.d("launchGPS","in");
            // Get user coordinates
            if(locationHelper.lastLocation != null) {
                locationHelper.latitude = locationHelper.lastLocation.getLatitude();
            }
            latitude = locationHelper.latitude;
            if(locationHelper.lastLocation != null) {
                locationHelper.longitude = locationHelper.lastLocation.getLongitude();
            }
            longitude = locationHelper.longitude;

            // A coordinate of exactly 0 counts as no fix, so the task returns "ko" without any
            // geocoding.
            if(latitude != 0 && longitude != 0) {
                // Convert coordinates
                Geocoder geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
                try {
                    // Asks for at most one address. An I/O failure or an empty list leaves city
                    // and country null, which sends the task to the web request below.
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() != 0) {
                        city = addresses.get(0).getLocality();
                        country = addresses.get(0).getCountryName();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If first option failed try google location API
                if(city == null || country == null) {
                    // Fallback to the public Google Maps geocoding web service, used only when the
                    // platform geocoder left either name null.
                    org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet("https://maps.google.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=true&key=YOUR_GOOGLE_MAPS_API_KEY");

                    org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
                    StringBuilder result = new StringBuilder();

                    try {
                        // Reads the response body one byte at a time and appends each byte as one
                        // char. A network failure leaves the builder empty.
                        InputStream is = httpClient.execute(request).getEntity().getContent();
                        int ch;
                        while ((ch = is.read()) != -1) {
                            result.append((char) ch);
                        }
                        is.close();

                    } catch (IOException e) {
                    }
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // An empty or invalid body makes this constructor throw JSONException. The
                        // catch below then leaves city and country as they were.
                        jsonObject = new JSONObject(result.toString());
                        // If status is success
                        if (jsonObject.getString("status").equalsIgnoreCase("OK")) {
                            JSONArray results = jsonObject.getJSONArray("results");
                            // Only the first result is used. Its address components are scanned in
                            // order, so a later locality or country component overwrites an
                            // earlier one.
                            JSONObject firstResult = results.getJSONObject(0);
                            JSONArray address_components = firstResult.getJSONArray("address_components");
                            for (int index = 0; index < address_components.length(); index++) {
                                JSONObject object = address_components.getJSONObject(index);
                                String longName = object.getString("long_name");
                                String firstType = "";

                                JSONArray types = object.getJSONArray("types");
                                // A component is classified by its first type alone. A component
                                // whose first type is neither locality nor country is ignored.
                                firstType = types.getString(0);
                                if (!TextUtils.isEmpty(longName) || !longName.equals(null) || longName.length() > 0 || longName != "") {
                                    if (firstType.equalsIgnoreCase("locality")) {
                                        // Get city name
                                        city = longName;
                                    } else if (firstType.equalsIgnoreCase("country")) {
                                        // Get country name
                                        country = longName;
                                    }
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If either name is still missing after both attempts, the result is "ko".
                    if(city == null || country == null) {
                        return "ko";
                    }
                }
            } else {
                return "ko";
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once the lookup has finished.
            Log.d("launchGPS",result+" "+gpsRequestMode);
            // If no GPS enabled & gps request in identification page --> Display no internet
            if(MainActivity.this.getSharedPreferences("settings",MODE_PRIVATE).getInt("profile",0)==0) {
                // Does nothing in the pro profile, nor when the user has left the identification
                // page before the lookup ended.
                IdentificationFragment fragment = (IdentificationFragment) MainActivity.this.getFragmentManager().findFragmentByTag("identification");
                // Nothing happens in the pro profile or once the identification page is gone.
                // Neither case gets a retry.
                if (fragment == null) {
                    return;
                }
                // An "ok" from the startup lookup (mode 0) ends silently. An "ok" from a scan with
                // coordinates starts the data task. Every other outcome shows the no-internet
                // view: "ko" in either mode, or "ok" after another launchGps has cleared the
                // coordinates.
                if (result.equalsIgnoreCase("ok")) {
                    if (gpsRequestMode != 1) {
                        return;
                    }
                    // If request in identification page
                    if (latitude != 0.0 && longitude != 0.0) {
                        // Update scan
                        IdentificationFragment.latitude = latitude;
                        IdentificationFragment.longitude = longitude;
                        IdentificationFragment.city = city;
                        IdentificationFragment.country = country;

                        // manage nfc tag
                        if (tagKind == 0) {
                            // tagKind was set by readNfcTag before it called launchGps(1). 0
                            // fetches bottle data and 1 fetches case data.
                            fragment.new BottleDataTask().execute();
                        } else {
                            fragment.new CaseDataTask().execute();
                        }
                        return;
                    }
                }
                fragment.showNoInternet();
            }
        }
    }

    /**
     * Drawer item tap: opens the item's page and closes the drawer
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer item opens a main page without animation, so the back stack is cleared. An
        // unmatched id only closes the drawer.
        if (item.getItemId() == R.id.nav_identification) {
            navigateTo("identification", null, 0);
        } else if (item.getItemId() == R.id.nav_vinotheque) {
            navigateTo("vinotheque", null, 0);
        } else if (item.getItemId() == R.id.nav_tutorial) {
            navigateTo("tutorial", null, 0);
        } else if (item.getItemId() == R.id.nav_home) {
            navigateTo("home_pro", null, 0);
        } else if (item.getItemId() == R.id.nav_settings) {
            navigateTo("settings_pro", null, 0);
        } else if (item.getItemId() == R.id.nav_about_us) {
            navigateTo("about_us", null, 0);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Left navigation menu management
     */
    public void navigateTo(String destination, Bundle args, int mode) {
        // -1 means the destination string was not recognised. No fragment is then created,
        // sessionText is left unchanged, and only an error is logged.
        int fragmentId = -1;
        Fragment fragment = null;
        SharedPreferences settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Show the navigation items of the current profile
        if (settings.getInt("profile", 0) == 0) {
            // Drawer items by index, as the items checked in the second switch show: 0
            // identification, 1 vinotheque, 2 tutorial, 3 pro home, 4 pro settings, 5 about us.
            // The consumer profile shows 0, 1, 2 and 5.
            navigationView.getMenu().getItem(0).setVisible(true);
            navigationView.getMenu().getItem(1).setVisible(true);
            navigationView.getMenu().getItem(2).setVisible(true);
            navigationView.getMenu().getItem(3).setVisible(false);
            navigationView.getMenu().getItem(4).setVisible(false);
            navigationView.getMenu().getItem(5).setVisible(true);
            userProfileText.setText(getString(R.string.menu_pro).toUpperCase());
        } else if (settings.getInt("profile", 0) == 1 && settings.getBoolean("connectedPro", false)) {
            // A connected pro sees items 3, 4 and 5. The header shows first name, space, last
            // name, so an empty last name leaves a trailing space.
            navigationView.getMenu().getItem(0).setVisible(false);
            navigationView.getMenu().getItem(1).setVisible(false);
            navigationView.getMenu().getItem(2).setVisible(false);
            navigationView.getMenu().getItem(3).setVisible(true);
            navigationView.getMenu().getItem(4).setVisible(true);
            navigationView.getMenu().getItem(5).setVisible(true);
            userProfileText.setText(settings.getString("firstNamePro", "") + " " + settings.getString("lastNamePro", ""));
        }
        // Selected color for the header. Pages outside the drawer call resetNavHighlight below,
        // which replaces it with another color.
        userProfileLayout.setBackgroundColor(Color.parseColor("#9D162E"));

        // Hide the soft keyboard
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // Defined destination to fragment page
        switch(destination) {
            // Maps each destination tag to a fixed index. The same tag becomes the fragment
            // transaction tag, which is how the rest of this class finds pages with
            // findFragmentByTag.
            case "box_details_pro":
                fragmentId = 0;
                break;
            case "social_pro":
                fragmentId = 1;
                break;
            case "bottle_pdf":
                fragmentId = 2;
                break;
            case "bottle_official_docs":
                fragmentId = 3;
                break;
            case "social_login":
                fragmentId = 4;
                break;
            case "bottle":
                fragmentId = 5;
                break;
            case "bottle_non_authentic":
                fragmentId = 6;
                break;
            case "add_pro":
                fragmentId = 7;
                break;
            case "bottle_pairing":
                fragmentId = 8;
                break;
            case "bottle_visual":
                fragmentId = 9;
                break;
            case "vinotheque":
                fragmentId = 10;
                break;
            case "social":
                fragmentId = 11;
                break;
            case "bottle_more_info":
                fragmentId = 12;
                break;
            case "bottle_tracking_pro":
                fragmentId = 13;
                break;
            case "home_pro":
                fragmentId = 14;
                break;
            case "bottle_details_pro":
                fragmentId = 15;
                break;
            case "add_refs_box_pro":
                fragmentId = 16;
                break;
            case "social_register":
                fragmentId = 17;
                break;
            case "tutorial":
                fragmentId = 18;
                break;
            case "identification":
                fragmentId = 19;
                break;
            case "settings_pro":
                fragmentId = 20;
                break;
            case "bottle_history":
                fragmentId = 21;
                break;
            case "bottle_vine":
                fragmentId = 22;
                break;
            case "identification_pro":
                fragmentId = 23;
                break;
            case "bottle_winemaking":
                fragmentId = 24;
                break;
            case "bottle_cartography":
                fragmentId = 25;
                break;
            case "user_profile":
                fragmentId = 26;
                break;
            case "website":
                fragmentId = 27;
                break;
            case "add_refs_pro":
                fragmentId = 28;
                break;
            case "about_us":
                fragmentId = 29;
                break;
            case "bottle_tracking":
                fragmentId = 30;
                break;
            case "delete_pro":
                fragmentId = 31;
                break;
            case "location":
                fragmentId = 32;
                break;
            case "bottle_vineyard":
                fragmentId = 33;
                break;
            case "social_login_pro":
                fragmentId = 34;
                break;
        }

        // Create host activity fragment
        switch (fragmentId) {
            // Creates the fragment. Drawer pages mark their own item checked, and pages reached
            // from the header clear all highlights. Several destinations share a class:
            // BottleInfoFragment serves five, BottleDocsFragment two and ViewPagerFragment two.
            // Those info and docs pages set the toolbar title and up icon here.
            case 0:
                fragment = new BoxDetailsFragment();
                break;
            case 1:
                resetNavHighlight();
                fragment = new ProProfileFragment();
                break;
            case 2:
                // Title and up icon are set before the fragment is created, so they already apply
                // when it is shown.
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_notepad);
                setToolbarTitle(getString(R.string.menu_wine_sheet));
                fragment = new BottleDocsFragment();
                break;
            case 3:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_docs);
                setToolbarTitle(getString(R.string.menu_official_docs));
                fragment = new BottleDocsFragment();
                break;
            case 4:
                resetNavHighlight();
                fragment = new SocialLoginFragment();
                break;
            case 5:
                fragment = new BottleFragment();
                break;
            case 6:
                fragment = new NonAuthenticFragment();
                break;
            case 7:
                fragment = new AddBottleFragment();
                break;
            case 8:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_glass);
                setToolbarTitle(getString(R.string.menu_pairing));
                fragment = new BottleInfoFragment();
                break;
            case 9:
                fragment = new ViewPagerFragment();
                break;
            case 10:
                navigationView.getMenu().getItem(1).setChecked(true);
                fragment = new VinothequeFragment();
                break;
            case 11:
                resetNavHighlight();
                fragment = new SocialFragment();
                break;
            case 12:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_info);
                setToolbarTitle(getString(R.string.menu_more_info));
                fragment = new BottleInfoFragment();
                break;
            case 13:
                fragment = new BottleTrackingFragment();
                break;
            case 14:
                navigationView.getMenu().getItem(3).setChecked(true);
                fragment = new HomeFragment();
                break;
            case 15:
                fragment = new ProBottleDetailsFragment();
                break;
            case 16:
                fragment = new AddRefBoxFragment();
                break;
            case 17:
                resetNavHighlight();
                fragment = new SocialRegisterFragment();
                break;
            case 18:
                navigationView.getMenu().getItem(2).setChecked(true);
                fragment = new TutorialFragment();
                break;
            case 19:
                navigationView.getMenu().getItem(0).setChecked(true);
                fragment = new IdentificationFragment();
                break;
            case 20:
                navigationView.getMenu().getItem(4).setChecked(true);
                fragment = new ProSettingsFragment();
                break;
            case 21:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_history);
                setToolbarTitle(getString(R.string.menu_history));
                fragment = new BottleInfoFragment();
                break;
            case 22:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_vine);
                setToolbarTitle(getString(R.string.menu_vine));
                fragment = new BottleInfoFragment();
                break;
            case 23:
                fragment = new ProIdentificationFragment();
                break;
            case 24:
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_winemaking);
                setToolbarTitle(getString(R.string.menu_winemaking));
                fragment = new BottleInfoFragment();
                break;
            case 25:
                fragment = new ViewPagerFragment();
                break;
            case 26:
                resetNavHighlight();
                fragment = new ProfileFragment();
                break;
            case 27:
                fragment = new WebsiteFragment();
                break;
            case 28:
                fragment = new AddRefsFragment();
                break;
            case 29:
                navigationView.getMenu().getItem(5).setChecked(true);
                fragment = new AboutUsFragment();
                break;
            case 30:
                fragment = new TrackingFragment();
                break;
            case 31:
                fragment = new DeleteBottlesFragment();
                break;
            case 32:
                fragment = new LocationFragment();
                break;
            case 33:
                fragment = new VineyardFragment();
                break;
            case 34:
                resetNavHighlight();
                fragment = new ProLoginFragment();
                break;
        }

        // Add corresponding fragment
        if (fragment != null) {
            // Setup arguments
            fragment.setArguments(args);

            // Set current session fragment
            WidApplication.sessionText = destination;

            // Replace separate fragments
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // Any non-zero mode adds the slide animations: one pair for entering and exiting, and
            // the reverse pair used when the entry is popped.
            if(mode != 0) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left);
            }
            // The destination string is the tag, so findFragmentByTag(destination) returns this
            // fragment later.
            ft.replace(R.id.frame_container, fragment, destination);
            // Main pages empty the back stack first, calling popBackStackImmediate once per entry
            // until the count reaches 0, so Back on them reaches the exit prompt rather than an
            // older page. Other pages are pushed, so Back returns to the previous one.
            if(destination.equalsIgnoreCase("identification") || destination.equalsIgnoreCase("vinotheque") || destination.equalsIgnoreCase("tutorial") || destination.equalsIgnoreCase("about_us")||destination.equalsIgnoreCase("social_pro")||destination.equalsIgnoreCase("home_pro")||destination.equalsIgnoreCase("settings_pro")||destination.equalsIgnoreCase("user_profile")) {
                // Main pages clear the back stack
                FragmentManager fm = getFragmentManager();
                while (true) {
                    if (fm.getBackStackEntryCount() == 0)
                        break;
                    fm.popBackStackImmediate();
                }
            } else {
                ft.addToBackStack(null);
            }
            // commitAllowingStateLoss lets navigation run even after state has been saved.
            // executePendingTransactions applies the change at once, so the new fragment is
            // attached before the menu is rebuilt.
            ft.commitAllowingStateLoss();
            manager.executePendingTransactions();
            invalidateOptionsMenu();
        }else {
            Log.e("MainActivity", "Error in creating fragment");
        }
    }

    /**
     * Used for pages outside the drawer list. It switches the header to its other color and
     * unchecks all six drawer items, so none looks selected.
     */
    public final void resetNavHighlight()
    {
        userProfileLayout.setBackgroundColor(Color.parseColor("#8D142A"));
        navigationView.getMenu().getItem(0).setChecked(false);
        navigationView.getMenu().getItem(1).setChecked(false);
        navigationView.getMenu().getItem(2).setChecked(false);
        navigationView.getMenu().getItem(3).setChecked(false);
        navigationView.getMenu().getItem(4).setChecked(false);
        navigationView.getMenu().getItem(5).setChecked(false);

    }


    /**
     * Opens the bottle store, counts bottles, closes the helper, then writes the count into item
     * 1's title. With 12 bottles the title is the vinotheque label followed by " (12)". A new
     * BottleDao is created on every call.
     */
    public void refreshCellarCount() {
        // Retrieve the number of bottles stored from dedicated database
        cellarDatabase = new BottleDao(this);
        cellarDatabase.open();
        this.wineCount = cellarDatabase.countBottles();
        cellarDatabase.dbHelper.close();

        // Refresh bottles count title
        navigationView.getMenu().getItem(1).setTitle(getString(R.string.menu_vinotheque) + " (" + wineCount + ")");
    }

    /**
     * Manage Activity global events
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the toggle icon with the drawer state restored in onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle, then re-syncs its icon.
        drawerToggle.onConfigurationChanged(newConfig);
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the toolbar buttons from the current sessionText when the activity returns to
        // the front.
        invalidateOptionsMenu();

        if (nfcAdapter != null) {
            // A disabled adapter brings up a dialog whose buttons lead to NfcSettingsListener or
            // ExitListener. Foreground dispatch is enabled in both cases.
            if (!nfcAdapter.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.activate_nfc));
                builder.setPositiveButton(android.R.string.ok, new NfcSettingsListener(this));
                builder.setNegativeButton(android.R.string.cancel, new ExitListener(this));
                builder.create().show();
            }
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in front. onPause must disable this again.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }

        // getIntent() keeps returning the launching intent because onNewIntent does not replace
        // it, so a launch by an NDEF tag is read once and then replaced by an empty intent.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // Handles a launch caused by a tag. Clearing the intent afterwards keeps a later
            // resume from reading the same tag again.
            readNfcTag(getIntent());
            setIntent(new Intent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Single-top tag intents arrive here while the activity is in front.
        readNfcTag(intent);
    }

    public final void readNfcTag(Intent intent) {
        // Expects the tag in EXTRA_TAG. Both dispatch routes deliver tag intents.
        nfcTag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // Get uid
        byte[] nfcTagByteArray = nfcTag.getId();
        StringBuilder buf = new StringBuilder();
        // Walks the ID bytes from last to first and writes each as two hex digits. ID bytes 01 AB
        // 0F give "0FAB01". A byte below 0x10 gets a leading zero, so 0x0F becomes "0F" rather
        // than "F".
        for (int i = nfcTagByteArray.length; --i >= 0; ) {
            int b = nfcTagByteArray[i] & 0xff;
            if (b < 0x10) {
                buf.append('0');
            }
            buf.append(Integer.toHexString(b));
        }
        final String uid = buf.toString().toUpperCase();

        // Do we have gps permission
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            SharedPreferences settings = this.getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Any profile other than 0 takes the pro path. handleScannedUid then handles the UID
            // after a delay, for whatever page is current when the delay ends.
            if(settings.getInt("profile",0)!=0)
            {
                // With no coordinates yet (both 0, as right after launchGps resets them) the
                // lookup gets 1 s, otherwise 200 ms. The wait is fixed and does not check whether
                // the lookup has finished.
                if (latitude == 0 && longitude == 0) {
                    // Wait until the GPS is done processing
                    new CountDownTimer(1000, 1) {
                        @Override
                        public void onTick(long millisUntilFinished) { }
                        @Override
                        public void onFinish() {
                            handleScannedUid(MainActivity.this, uid);

                        }
                    }.start();
                }
                else
                {
                    // The Handler is created on the main thread, so the runnable runs there.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleScannedUid(MainActivity.this, uid);

                        }
                    }, 200);
                }
                return;
            }
            else {
                // In the consumer profile, scans are handled only on the identification page.
                // Elsewhere a toast says the page is wrong.
                if (WidApplication.sessionText.equalsIgnoreCase("identification")) {
                    // lastScannedUid holds the last scanned UID; handleScannedUid sets it as well.
                    WidApplication.lastScannedUid = uid;

                    Bundle bundle = new Bundle();
                    bundle.putString("uid", uid);
                    // error stays 0 unless the tag is rejected. 99 is the only rejection value
                    // used, and it sends the tag to IdentificationKoTimer instead of a location lookup.
                    int error = 0;

                    // The prefix is the first six hex digits of the reversed UID. The prefixes in
                    // this branch set tagKind 0 and those in the next branch set tagKind 1. Any
                    // other prefix sets error 99.
                    if (uid.substring(0, 6).equalsIgnoreCase("E00401") || uid.substring(0, 6).equalsIgnoreCase("E0163C") || uid.substring(0, 6).equalsIgnoreCase("E00223")) {
                        // tagKind is read later in LocationLookupTask.onPostExecute to choose
                        // BottleDataTask (0) or CaseDataTask (1), so it must be set before launchGps(1)
                        // below.
                        tagKind = 0;
                        Uri targetUrl = Uri.parse("https://cellartag.example/get/app");
                        Uri targetUrlFull = Uri.parse("https://www.cellartag.example/get/app");
                        Uri targetUrlCheck = Uri.parse("https://cellartag.example/get/app?uid=" + uid);
                        Uri targetUrlCheckFull = Uri.parse("https://www.cellartag.example/get/app?uid=" + uid);

                        // There are four accepted contents: the app address with or without the
                        // www host, each with or without this UID as a query parameter. A stored
                        // message that equals none of them rejects the tag.
                        NdefMessage message = new NdefMessage(NdefRecord.createUri(targetUrl));
                        NdefMessage message_full = new NdefMessage(NdefRecord.createUri(targetUrlFull));
                        NdefMessage message_check = new NdefMessage(NdefRecord.createUri(targetUrlCheck));
                        NdefMessage message_check_full = new NdefMessage(NdefRecord.createUri(targetUrlCheckFull));

                        Ndef ndefTag = Ndef.get(nfcTag);
                        // The tag keeps error 0 and goes on to the lookup in any of these cases:
                        // it has no Ndef support, connecting or reading fails, or it holds no
                        // message.
                        if (ndefTag != null) {
                            try {
                                ndefTag.connect();

                                try {
                                    NdefMessage messageCurrent = ndefTag.getNdefMessage();
                                    if (messageCurrent != null) {
                                        // Case of wrong url
                                        if (!messageCurrent.equals(message) && !messageCurrent.equals(message_full) && !messageCurrent.equals(message_check) && !messageCurrent.equals(message_check_full)) {
                                            error = 99;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (FormatException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Closed in its own try, so a failed read still closes the
                                    // connection.
                                    ndefTag.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (uid.substring(0, 6).equalsIgnoreCase("E00402") || uid.substring(0, 6).equalsIgnoreCase("E0165C")) {
                        // Same address check as the bottle branch. Only tagKind differs.
                        tagKind = 1;

                        Uri targetUrl = Uri.parse("https://cellartag.example/get/app");
                        Uri targetUrlFull = Uri.parse("https://www.cellartag.example/get/app");
                        Uri targetUrlCheck = Uri.parse("https://cellartag.example/get/app?uid=" + uid);
                        Uri targetUrlCheckFull = Uri.parse("https://www.cellartag.example/get/app?uid=" + uid);

                        NdefMessage message = new NdefMessage(NdefRecord.createUri(targetUrl));
                        NdefMessage message_full = new NdefMessage(NdefRecord.createUri(targetUrlFull));
                        NdefMessage message_check = new NdefMessage(NdefRecord.createUri(targetUrlCheck));
                        NdefMessage message_check_full = new NdefMessage(NdefRecord.createUri(targetUrlCheckFull));

                        Ndef ndefTag = Ndef.get(nfcTag);
                        if (ndefTag != null) {
                            try {
                                ndefTag.connect();

                                try {
                                    NdefMessage messageCurrent = ndefTag.getNdefMessage();
                                    if (messageCurrent != null) {
                                        // Case of wrong url
                                        if (!messageCurrent.equals(message) && !messageCurrent.equals(message_full) && !messageCurrent.equals(message_check) && !messageCurrent.equals(message_check_full)) {
                                            error = 99;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (FormatException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    ndefTag.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Unknown tag type
                        error = 99;
                    }
                    IdentificationFragment fragment = (IdentificationFragment) getFragmentManager().findFragmentByTag("identification");
                    Log.d("launch identification", "ok");
                    // reloadPage runs first. The JavaScript identification() call with the
                    // identification_check text runs only while the fragment is attached.
                    fragment.reloadPage();
                    if (fragment.isAdded()) {
                        fragment.webView.loadUrl("javascript:identification('" + fragment.getString(R.string.identification_check) + "');");
                    }

                    // bottleUid is set before launchGps(1) and before IdentificationKoTimer starts, so it
                    // already holds this UID when either of them runs.
                    IdentificationFragment.bottleUid = uid;
                    // A valid tag records the request time and starts the mode-1 lookup, whose
                    // onPostExecute starts the data task. A rejected tag starts
                    // IdentificationKoTimer with 1000 and 1 and runs no lookup.
                    if(error!=99) {
                        // Start Identification Webview fragment
                        fragment.lastRequestTime = Calendar.getInstance().getTime();
                        if (fragment.isAdded()) {
                            ((MainActivity) fragment.getActivity()).launchGps(1);
                        }
                    }
                    else{
                        new IdentificationKoTimer(fragment,1000, 1).start();
                    }
                }
            else
            {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nfc_wrong_fragment), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

    } else {
            // Without both location permissions the scan is dropped. Permissions are requested
            // again with code 0, and a toast appears at the bottom, offset 10 px upward.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_gps), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
            toast.show();
        }

    }

    /**
     * Runs after the delay set in readNfcTag, so sessionText is read when the delay ends, not at
     * scan time. If the page changes in between, the UID goes to the new page. The static
     * coordinates and place names are used as they stand at that moment. Sessions not listed below
     * only record the UID in lastScannedUid.
     */
    public static void handleScannedUid(MainActivity activity, String uid) {
        // Recorded for every session, including sessions with no branch below.
        WidApplication.lastScannedUid = uid;
        // On the pro home page the scan only shows the select_menu_scan toast.
        if(WidApplication.sessionText.equalsIgnoreCase("home_pro")) {
            Toast toast = Toast.makeText(activity.getApplicationContext(),activity.getResources().getString(R.string.select_menu_scan),  Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else if(WidApplication.sessionText.equalsIgnoreCase("identification_pro")) {
            // uid, latitude and longitude go to static fields of the page, and city and country to
            // the instance. The webview is reloaded before the check call.
            ProIdentificationFragment fragment = (ProIdentificationFragment) activity.getFragmentManager().findFragmentByTag("identification_pro");
            ProIdentificationFragment.uid = uid;
            ProIdentificationFragment.latitude = latitude;
            ProIdentificationFragment.longitude = longitude;
            fragment.city = city;
            fragment.country = country;
            fragment.loadMessageIntoWebView();
            if (fragment.isAdded()) {
                ProIdentificationFragment.webView.loadUrl("javascript:identification('" + fragment.getString(R.string.identification_check) + "');");
            }
            // The two prefixes that give tagKind 1 in readNfcTag select the case fetch here and
            // also set caseUid. Every other UID is fetched as a bottle.
            if (!ProIdentificationFragment.uid.startsWith("E00402") && !ProIdentificationFragment.uid.startsWith("E0165C")) {
                // REF BOTTLE
                fragment.new BottleFetchTask().execute();
            } else {
                // REF CASE
                WidApplication.caseUid = ProIdentificationFragment.uid;
                fragment.new BoxFetchTask().execute();
            }
        }
        else if(WidApplication.sessionText.equalsIgnoreCase("add_pro")) {
            // Copies the current location statics into the form. They may still be 0 or null if
            // the lookup has not finished.
            AddBottleFragment fragment = (AddBottleFragment) activity.getFragmentManager().findFragmentByTag("add_pro");
            fragment.latitude = latitude;
            fragment.longitude = longitude;
            fragment.city = city;
            fragment.countryName = country;
            // A case-prefixed UID fills the case reference. Any other UID fills the bottle UID,
            // and is submitted at once when the stored pro email ends with one fixed domain
            // suffix. Otherwise the user submits with Save.
            if (uid.startsWith("E00402") || uid.startsWith("E0165C")) {
                // REF CASE
                fragment.refCaseInput.setText(uid);
            }
            else {
                // REF BOTTLE
                fragment.uidInput.setText(uid);
                if (fragment.getActivity() != null) {
                    SharedPreferences settings = fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String email_profile = settings.getString("emailPro", "");
                    if (email_profile.endsWith("estate-customer.example"))
                        fragment.submit();
                }
            }

        }
        else if(WidApplication.sessionText.equalsIgnoreCase("add_refs_pro")) {
            AddRefsFragment fragment = (AddRefsFragment) activity.getFragmentManager().findFragmentByTag("add_refs_pro");
            //copy uid to active field
            if (fragment.getActivity() != null) {
                SharedPreferences settings = fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // associate_ref_case defaults to true, so a case UID fills refCaseField unless
                // that setting is false, in which case a toast refuses it. Bottle UIDs always fill
                // uidField.
                if (uid.startsWith("E00402") || uid.startsWith("E0165C")) {
                    // REF CASE
                    if (settings.getBoolean("associate_ref_case", true))
                        fragment.refCaseField.setText(uid);
                    else{
                        // Display alert
                        Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.tag_not_bottle), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                else {
                    // REF BOTTLE
                    fragment.uidField.setText(uid);
                }
            }

        }
        else if(WidApplication.sessionText.equalsIgnoreCase("add_refs_box_pro")) {
            AddRefBoxFragment fragment = (AddRefBoxFragment) activity.getFragmentManager().findFragmentByTag("add_refs_box_pro");
            //copy uid to active field
            if (uid.startsWith("E00402") || uid.startsWith("E0165C")) {
                // REF BOX
                fragment.uidField.setText(uid);

            }
            else {

                // Display alert
                if (fragment.getActivity() != null) {
                    Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.tag_not_box), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }

        }
        else if(WidApplication.sessionText.equalsIgnoreCase("delete_pro")) {
            DeleteBottlesFragment fragment = (DeleteBottlesFragment) activity.getFragmentManager().findFragmentByTag("delete_pro");
            // The static bottleUid is set before reloadWebView and the JavaScript call with the
            // deletion_check text. The dialog then shows the UID and leaves the deletion to
            // DeleteConfirmListener.
            DeleteBottlesFragment.bottleUid = uid;
            fragment.reloadWebView();

            if (fragment.isAdded()) {
                fragment.webView.loadUrl("javascript:identification('" + fragment.getString(R.string.deletion_check) + "');");
            }
            if (fragment.getActivity() != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getActivity());
                alert.setTitle(fragment.getResources().getString(R.string.title_dialog_delete));
                alert.setMessage("UID: " + uid + "\n\n" + fragment.getResources().getString(R.string.msg_dialog_delete));

                alert.setPositiveButton(android.R.string.yes, new DeleteConfirmListener(fragment));
                alert.setNegativeButton(android.R.string.cancel, new DismissDialogListener(fragment));

                alert.create().show();
            }
        }

    }

    /**
     * NFC
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with enableForegroundDispatch in onResume, because foreground dispatch may only be
        // active while the activity is resumed.
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // locationHelper is static. An instance destroyed after a newer instance replaced the
        // helper leaves the newer one's updates running.
        if (locationHelper != null && locationHelper.context == this) {
            locationHelper.stopUpdates();
        }
    }
}
