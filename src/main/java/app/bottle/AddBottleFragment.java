/*
 * Builds the form for registering one bottle, fills it from local wine profile and country tables,
 * and posts it to a server endpoint as a URL-encoded form. onCreateView hides rows according to
 * "add_*" flags in the "settings" preferences. It also chains the property, vintage, appellation
 * and profile spinners so each selection reloads the next list, and decodes scanned URLs typed
 * into the gencode field. submit() checks the required fields and starts AddBottleTask, which
 * reads the widgets and preferences, sends the request, then reports the server's answer and
 * resets fields according to further preferences. The date and time dialogs all report to the
 * fragment itself, so whichever dialog is still showing decides which timestamp field is updated.
 */
package app.bottle;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import app.util.StringUtils;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import app.bottle.store.CountryDao;
import app.bottle.store.WineProfileRecord;
import app.bottle.store.WineProfileDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the listener for all four date and time dialogs it creates. onDateSet and onTimeSet tell
 * the exit flow from the prepared flow by checking which stored dialog is still showing, so both
 * flows share one pair of callbacks.
 */
public class AddBottleFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Holds only the toast built when the request returns nothing; every other message in this
     * class uses a local toast instead.
     */
    public Toast resultToast = null;
    public Spinner statusSpinner;
    public Spinner crdSpinner;
    public Spinner packagingSpinner;
    public Spinner propertySpinner;
    public Spinner vintageSpinner;
    public Spinner appellationSpinner;
    public Spinner wineProfileSpinner;
    /**
     * Opened and closed around each query rather than kept open: every listener below calls open()
     * first and closes the helper right after reading its cursor.
     */
    public WineProfileDao wineDb;
    public Spinner volumeSpinner;
    public EditText uidInput;
    public EditText numBottleInput;
    public EditText numLotInput;
    public EditText numBoxInput;
    public EditText refIntInput;
    public EditText numCaisseInput;
    public EditText exitAtInput;
    public EditText preparedAtInput;
    public EditText refClientInput;
    public EditText refImporterInput;
    public EditText refOrderInput;
    public EditText gencodeInput;
    public EditText refCaseInput;
    public EditText refPalletInput;
    public ImageButton eraseNumBottleButton;
    public ImageButton eraseNumLotButton;
    public ImageButton eraseNumBoxButton;
    public ImageButton eraseRefIntButton;
    public ImageButton eraseNumCaisseButton;
    public ImageButton changeExitAtButton;
    public ImageButton changePreparedAtButton;
    public ImageButton eraseRefClientButton;
    public ImageButton eraseRefImporterButton;
    public ImageButton eraseRefOrderButton;
    public ImageButton eraseGencodeButton;
    public ImageButton eraseRefCaseButton;
    public ImageButton eraseRefPalletButton;
    public Switch newLabellingSwitch;
    public LinearLayout statusLayout;
    public LinearLayout crdLayout;
    public LinearLayout numBottleLayout;
    public LinearLayout numLotLayout;
    public LinearLayout numBoxLayout;
    public LinearLayout refIntLayout;
    public LinearLayout numCaisseLayout;
    public LinearLayout exitAtLayout;
    public LinearLayout preparedAtLayout;
    public LinearLayout refClientLayout;
    public LinearLayout refImporterLayout;
    public LinearLayout refOrderLayout;
    public LinearLayout gencodeLayout;
    public LinearLayout countryLayout;
    public LinearLayout refCaseLayout;
    public LinearLayout refPalletLayout;
    public LinearLayout packagingLayout;
    /**
     * Rebuilt on every AddBottleTask run from that run's parameter list; if UTF-8 is reported
     * unsupported it keeps whatever value the previous run left.
     */
    public UrlEncodedFormEntity formBody;
    /**
     * doInBackground maps the selected status back to a code by comparing label text, not
     * positions, so the labels here must match the strings it compares against.
     */
    public ArrayList<String> statusLabels;
    /**
     * Distinct property names from the WineProfile table. The gencode watcher looks up a decoded
     * profile's property here to get the spinner position to select.
     */
    public ArrayList<String> properties;
    /**
     * Vintages for the currently selected property, newest first. It is replaced each time a
     * property is chosen and read later by the delayed vintage selection in the gencode watcher.
     */
    public ArrayList<Integer> vintages;
    /**
     * Appellations for the selected property and vintage, rebuilt whenever the vintage changes and
     * read by the delayed appellation selection.
     */
    public ArrayList<String> appellations;
    /**
     * Profile names matching the current property, vintage and appellation, rebuilt when the
     * appellation changes.
     */
    public ArrayList<String> profileNames;
    /**
     * Volume labels in "N cl" form. The gencode watcher finds its selection by exact label, and
     * doInBackground strips the " cl" suffix before sending, so both depend on this exact format.
     */
    public ArrayList<String> volumes;
    /**
     * Identifier of the chosen wine profile, sent as idProfil. It stays 0 until the profile
     * spinner's listener resolves a selected name to a record.
     */
    public int profileId = 0;
    /**
     * Position sent with the bottle. The pair counts as unset when both values are 0, and it is
     * sent only together with non-null city and countryName.
     */
    public double latitude;
    public double longitude;
    public String city;
    public String countryName;
    /**
     * Kept as fields so onDateSet and onTimeSet can check which dialog is showing and so route the
     * picked value to the right calendar and text field.
     */
    public DatePickerDialog exitAtDatePicker;
    public TimePickerDialog exitAtTimePicker;
    public DatePickerDialog preparedAtDatePicker;
    public TimePickerDialog preparedAtTimePicker;
    /**
     * Receives the picked date first and the picked time second; only after the time is set is the
     * combined value formatted into the text field.
     */
    public Calendar exitAtCalendar;
    public Calendar preparedAtCalendar;
    public SearchableSpinner countrySpinner;
    public CountryDao countryDb;
    /**
     * Index 0 is a placeholder "undefined" entry inserted after loading, so position 0 in the
     * country spinner means no country was chosen.
     */
    public List<String> countries;

    /**
     * Finds every widget, applies the visibility preferences, loads spinner data from the local
     * databases, wires all listeners and prefills both timestamp fields with the current time. The
     * database-backed lists are only loaded while the fragment is attached to an activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_pro_adding, container, false);

        // The host must be a MainActivity because of the casts; the toolbar icon, title and back
        // arrow are changed only while attached.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_new_mini);
            ((MainActivity)getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_adding)));
            ((MainActivity)getActivity()).showBackArrow();
        }

        uidInput = (EditText) v.findViewById(R.id.editTextUid);
        propertySpinner = (Spinner) v.findViewById(R.id.spinnerProperty);
        vintageSpinner = (Spinner) v.findViewById(R.id.spinnerVintage);
        appellationSpinner = (Spinner) v.findViewById(R.id.spinnerAppellation);
        wineProfileSpinner = (Spinner) v.findViewById(R.id.spinnerProfilVin);
        volumeSpinner = (Spinner) v.findViewById(R.id.spinnerVolume);
        crdSpinner = (Spinner) v.findViewById(R.id.spinnerCRD);
        statusSpinner = (Spinner) v.findViewById(R.id.spinnerStatus);
        numBottleInput = (EditText) v.findViewById(R.id.editTextNumBottle);
        numLotInput = (EditText) v.findViewById(R.id.editTextNumLot);
        numBoxInput = (EditText) v.findViewById(R.id.editTextNumBox);
        refIntInput = (EditText) v.findViewById(R.id.editTextRefInt);
        numCaisseInput = (EditText) v.findViewById(R.id.editTextNumCaisse);
        exitAtInput = (EditText) v.findViewById(R.id.editTextExitAt);
        preparedAtInput = (EditText) v.findViewById(R.id.editTextPreparedAt);
        refClientInput = (EditText) v.findViewById(R.id.editTextRefClient);
        refImporterInput = (EditText) v.findViewById(R.id.editTextRefImporter);
        refOrderInput = (EditText) v.findViewById(R.id.editTextRefOrder);
        gencodeInput = (EditText) v.findViewById(R.id.editTextGencode);
        countrySpinner = (SearchableSpinner) v.findViewById(R.id.spinnerCountry);
        refCaseInput = (EditText) v.findViewById(R.id.editTextRefCaisse);
        refPalletInput = (EditText) v.findViewById(R.id.editTextRefPalette);
        packagingSpinner = (Spinner) v.findViewById(R.id.spinnerPackaging);
        newLabellingSwitch = (Switch) v.findViewById(R.id.switchNewLabelling);
        eraseNumBottleButton = (ImageButton) v.findViewById(R.id.imageButtonEraseNumBottle);
        eraseNumLotButton = (ImageButton) v.findViewById(R.id.imageButtonEraseNumLot);
        eraseNumBoxButton = (ImageButton) v.findViewById(R.id.imageButtonEraseNumBox);
        eraseRefIntButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefInt);
        eraseNumCaisseButton = (ImageButton) v.findViewById(R.id.imageButtonEraseNumCaisse);
        changeExitAtButton = (ImageButton) v.findViewById(R.id.imageButtonChangeExitAt);
        changePreparedAtButton = (ImageButton) v.findViewById(R.id.imageButtonChangePreparedAt);
        eraseRefClientButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefClient);
        eraseRefImporterButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefImporter);
        eraseRefOrderButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefOrder);
        eraseGencodeButton = (ImageButton) v.findViewById(R.id.imageButtonEraseGencode);
        eraseRefCaseButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefCaisse);
        eraseRefPalletButton = (ImageButton) v.findViewById(R.id.imageButtonEraseRefPalette);

        // Apply color filter to edit text fields
        int color = Color.parseColor("#9D162E");
        // Gives every text field the same tinted background; SRC_ATOP keeps the drawable's shape
        // and paints it in the single color.
        numBottleInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        numLotInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        numBoxInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refIntInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        numCaisseInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        exitAtInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        preparedAtInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refClientInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refImporterInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refOrderInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        gencodeInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refCaseInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        refPalletInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Manage visibility of fields
        statusLayout = (LinearLayout) v.findViewById(R.id.linearLayoutStatus);
        crdLayout = (LinearLayout) v.findViewById(R.id.linearLayoutCRD);
        numBottleLayout = (LinearLayout) v.findViewById(R.id.linearLayoutNumBottle);
        numLotLayout = (LinearLayout) v.findViewById(R.id.linearLayoutNumLot);
        numBoxLayout = (LinearLayout) v.findViewById(R.id.linearLayoutNumBox);
        refIntLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefInt);
        numCaisseLayout = (LinearLayout) v.findViewById(R.id.linearLayoutNumCaisse);
        exitAtLayout = (LinearLayout) v.findViewById(R.id.linearLayoutExitAt);
        preparedAtLayout = (LinearLayout) v.findViewById(R.id.linearLayoutPreparedAt);
        refClientLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefClient);
        refImporterLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefImporter);
        refOrderLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefOrder);
        gencodeLayout = (LinearLayout) v.findViewById(R.id.linearLayoutGencode);
        countryLayout = (LinearLayout) v.findViewById(R.id.linearLayoutCountry);
        refCaseLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefCaisse);
        refPalletLayout = (LinearLayout) v.findViewById(R.id.linearLayoutRefPallet);
        packagingLayout = (LinearLayout) v.findViewById(R.id.linearLayoutPackaging);
        
        // Each row stays visible unless its flag is stored as false, so a missing flag means
        // shown, except exit_at and prepared_at, which default to hidden. doInBackground reads the
        // same keys with the same defaults, so a row hidden here is not sent.
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            if (!preferences.getBoolean("add_status", true)) {
                statusLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_crd", true)) {
                crdLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_num_bottle", true)) {
                numBottleLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_num_lot", true)) {
                numLotLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_num_box", true)) {
                numBoxLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_int", true)) {
                refIntLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_num_caisse", true)) {
                numCaisseLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_exit_at", false)) {
                exitAtLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_prepared_at", false)) {
                preparedAtLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_client", true)) {
                refClientLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_importer", true)) {
                refImporterLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_order", true)) {
                refOrderLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_gencode", true)) {
                gencodeLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_country", true)) {
                countryLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_case", true)) {
                refCaseLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_ref_pallet", true)) {
                refPalletLayout.setVisibility(View.GONE);
            }
            if (!preferences.getBoolean("add_packaging", true)) {
                packagingLayout.setVisibility(View.GONE);
            }

            // Initialize database
    		wineDb = new WineProfileDao(getActivity());
    		// The open connection is reached through the public database field for a raw query,
    		// then closed through the helper.
    		wineDb.open();

            // Fill spinners
            properties = new ArrayList<>();
            // GROUP BY returns each property once, so the spinner shows no duplicates even when
            // many profiles share a property.
            Cursor cursor = wineDb.database.rawQuery("SELECT property FROM WineProfile GROUP BY property", null);
            ArrayList<String> propertiesList = new ArrayList<>();
            // Standard cursor walk; an empty table leaves the list empty and the property spinner
            // with nothing to select.
            for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
                propertiesList.add(cursor.getString(0));
            }
            cursor.close();
            properties = propertiesList;

            // Close database
            wineDb.helper.close();

            // Initiate countries
            countryDb = new CountryDao(getActivity());
            countryDb.open();

            // Country names come from the column matching the device language: the French column
            // for "fr" in any case, the English one for every other language.
            String languageToLoad  = Locale.getDefault().getLanguage();
            countries = new ArrayList<>();
            if (languageToLoad.equalsIgnoreCase("fr")) {
            	countries = countryDb.listCountries("country_fr");
            } else {
            	countries = countryDb.listCountries("country_en");
            }
            // Inserted after loading so the placeholder is always at position 0, which
            // doInBackground and the erase-country option both treat as no country.
            countries.add(0, getString(R.string.undefined));
            
            // Close database
            countryDb.helper.close();
        }

        // Initiate volumes
        volumes = new ArrayList<>();
        // The order is fixed: the default selection below uses index 2, and the gencode watcher
        // matches these strings exactly.
        volumes.add("37.5 cl");
        volumes.add("73 cl");
        volumes.add("75 cl");
        volumes.add("148 cl");
        volumes.add("150 cl");
        volumes.add("300 cl");
        volumes.add("500 cl");
        volumes.add("600 cl");
        volumes.add("900 cl");
        volumes.add("1200 cl");
        volumes.add("1500 cl");
        volumes.add("1800 cl");
        volumes.add("2700 cl");

        ArrayAdapter<String> adapterProperty = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, properties);
        propertySpinner.setAdapter(adapterProperty);

        ArrayAdapter<String> adapterVolume = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, volumes);
        volumeSpinner.setAdapter(adapterVolume);
        // Index 2 is "75 cl", the volume shown before any scan or user choice.
        volumeSpinner.setSelection(2);

        // Wine Property spinner
        propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Reloads vintages for the chosen property. Setting a new adapter on vintageSpinner
            // gives it a fresh selection, which lets its own listener reload appellations in turn,
            // so one property change ripples down the whole chain.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                wineDb.open();
                ArrayList<Integer> vintagesList = new ArrayList<>();
                // Grouping by vintage yields each year once, and ordering DESC puts the newest
                // vintage first, so it becomes the default selection.
                Cursor cursor = wineDb.database.query("WineProfile", new String[]{"vintage"}, "property = ?", new String[]{propertySpinner.getSelectedItem().toString()}, "vintage", null, "vintage DESC");
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    vintagesList.add(cursor.getInt(0));
                }
                cursor.close();
                vintages = vintagesList;
                wineDb.helper.close();
                ArrayAdapter<Integer> adapterVintage = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, vintages);
                vintageSpinner.setAdapter(adapterVintage);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Vintage spinner
        vintageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Reloads appellations for the selected property and vintage. The vintage is parsed
            // back from the spinner's label, which works because this spinner's items are the
            // integers loaded by the property listener.
            @Override
            public void onItemSelected(AdapterView<?>arg0, View arg1, int arg2, long arg3) {
                wineDb.open();
                int vintage = Integer.parseInt(vintageSpinner.getSelectedItem().toString());
                String property = propertySpinner.getSelectedItem().toString();
                ArrayList<String> appellationsList = new ArrayList<>();
                // Grouping by appellation removes duplicates; with no ordering clause the rows
                // come back in the database's grouping order.
                Cursor cursor = wineDb.database.query("WineProfile", new String[]{"appellation"}, "vintage = ? AND property = ?", new String[]{String.valueOf(vintage), property}, "appellation", null, null);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    appellationsList.add(cursor.getString(0));
                }
                cursor.close();
                appellations = appellationsList;
                wineDb.helper.close();
                ArrayAdapter<String> adapterAppellation = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, appellations);
                appellationSpinner.setAdapter(adapterAppellation);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Appellation spinner
        appellationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Loads every profile row matching the three current selections and keeps only each
            // row's name for the last spinner.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
                wineDb.open();
                String property = propertySpinner.getSelectedItem().toString();
                int vintage = Integer.parseInt(vintageSpinner.getSelectedItem().toString());
                String appellation = appellationSpinner.getSelectedItem().toString();
                ArrayList<String> profileNamesList = new ArrayList<>();
                // Null columns select every column, which readWineProfile needs to build a
                // complete record from each row.
                Cursor cursor = wineDb.database.query("WineProfile", null, "property = ? AND vintage = ? AND appellation = ? ", new String[]{property, String.valueOf(vintage), appellation}, null, null, null);
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    profileNamesList.add(wineDb.readWineProfile(cursor).profileName);
                }
                cursor.close();
                profileNames = profileNamesList;
                wineDb.helper.close();
                ArrayAdapter<String> adapterProfileWine = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, profileNames);
                wineProfileSpinner.setAdapter(adapterProfileWine);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Wine profile spinner
        wineProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Resolves the selected name back to its record and stores its id; this listener is
            // the only place in the class where profileId changes.
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                wineDb.open();
                WineProfileRecord profile = wineDb.findWineProfileByName(wineProfileSpinner.getSelectedItem().toString());
                wineDb.helper.close();
                profileId = profile.profileId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Get status labels
        statusLabels = new ArrayList<>();
        // Position 0 is the "undefined" label; doInBackground maps it to status -1 and then leaves
        // the status out of the request.
        statusLabels.add(getString(R.string.undefined));
        statusLabels.add(getString(R.string.bottle_stock));
        statusLabels.add(getString(R.string.bottle_circulation));
        statusLabels.add(getString(R.string.bottle_consumed));
        statusLabels.add(getString(R.string.bottle_factitious));
        statusLabels.add(getString(R.string.bottle_stolen));
        ArrayAdapter<String> adapterStatus = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, statusLabels);
        statusSpinner.setAdapter(adapterStatus);
        // Starting on "undefined" means no status is sent unless the user picks one.
        statusSpinner.setSelection(0);

        // Fill Tax CRD spinner
        ArrayAdapter<CharSequence> adapterCrd = ArrayAdapter.createFromResource(v.getContext(), R.array.tax_crd, R.layout.spinner_row);
        // Position 0 of the CRD array stands for no value; doInBackground skips it and sends every
        // other position minus 1, and Pro users must pick a non-zero position to submit.
        crdSpinner.setAdapter(adapterCrd);

        // Fill Packaging spinner
        ArrayAdapter<CharSequence> adapterPackaging = ArrayAdapter.createFromResource(v.getContext(), R.array.packaging, R.layout.spinner_row);
        // Packaging uses the same shift: position 0 is skipped and position n is sent as n minus
        // 1.
        packagingSpinner.setAdapter(adapterPackaging);

        // Fill Country spinner
        ArrayAdapter<String> adapterCountry = new ArrayAdapter<>(v.getContext(), R.layout.spinner_row, countries);
        // The searchable spinner opens a dialog; its title and closing button text are set here.
        countrySpinner.setAdapter(adapterCountry);
        countrySpinner.setTitle(getString(R.string.select_country));
        countrySpinner.setPositiveButton(getString(R.string.close));

        // QR-Code URL recognition
        gencodeInput.addTextChangedListener(new TextWatcher() {
            
        	// Runs after every edit but only acts when the trimmed text starts with one of two
        	// known URL prefixes. It then sets the volume and bottle number, selects the matching
        	// property, vintage, appellation and profile, and finally clears the field.
        	@Override 
            public void afterTextChanged(Editable gencode) {
                if (gencode.toString().trim().startsWith("http://m.winery.example/") || gencode.toString().trim().startsWith("http://www.winery.example/")) {
                    // The prefixes and the ".html" suffix are removed by plain replacement from
                    // the untrimmed text, so what remains is the code between them.
                    String gencodeModified = gencode.toString().replace("http://m.winery.example/", "");
                    gencodeModified = gencodeModified.replace("http://www.winery.example/", "");
                    gencodeModified = gencodeModified.replace(".html", "");
                    // Worked example: after the prefix and ".html" are stripped, "2015B-123" gives
                    // gencodeYear "2015B", wineYear "2015", the volume code "B" in volumeCode,
                    // and wineNumBottle "123". Only the text between the first and second '-'
                    // becomes the bottle number.
                    String gencodeYear = gencodeModified.split("\\-")[0];
                    // wineYear is always the first four characters. The letters left in
                    // volumeCode between them and the first '-' choose the volume below. The
                    // profile is later looked up by wineYear.
                    String wineYear = gencodeModified.substring(0, 4);
                    String volumeCode = gencodeYear.replace(wineYear, "").trim();
                    // The bottle number goes straight into the bottle number field; no numeric
                    // check is made here.
                    String wineNumBottle = gencodeModified.split("\\-")[1];

                    // Calculate bottle Volume
                    double volumeValue = 0;
                    if (volumeCode.equalsIgnoreCase("D")) {
                        volumeValue = 37.5;
                    } else if (volumeCode.equalsIgnoreCase("BV")) {
                        volumeValue = 73;
                    } else if (volumeCode.equalsIgnoreCase("B")) {
                        volumeValue = 75;
                    } else if (volumeCode.equalsIgnoreCase("MV")) {
                        volumeValue = 148;
                    } else if (volumeCode.equalsIgnoreCase("M")) {
                        volumeValue = 150;
                    } else if (volumeCode.equalsIgnoreCase("DM")) {
                        volumeValue = 300;
                    } else if (volumeCode.equalsIgnoreCase("J")) {
                        volumeValue = 500;
                    } else if (volumeCode.equalsIgnoreCase("I")) {
                        volumeValue = 600;
                    } else if (volumeCode.equalsIgnoreCase("SA")) {
                        volumeValue = 900;
                    } else if (volumeCode.equalsIgnoreCase("BA")) {
                        volumeValue = 1200;
                    } else if (volumeCode.equalsIgnoreCase("NA")) {
                        volumeValue = 1500;
                    } else if (volumeCode.equalsIgnoreCase("ME")) {
                        volumeValue = 1800;
                    }

                    DecimalFormat truncateFloat;
                    // "##.#" keeps at most one decimal and drops a zero fraction: 75 gives "75"
                    // and 37.5 gives "37.5", matching the list labels.
                    truncateFloat = new DecimalFormat("##.#");
                    String wineVolume = truncateFloat.format(volumeValue);
                    wineVolume += " cl";
                    // In a locale with a comma separator 37.5 prints as "37,5"; replacing the
                    // comma gives "37.5 cl", which is how the list entry is written.
                    wineVolume = wineVolume.replace(",", ".");
                    int wineVolumePosition = volumes.indexOf(wineVolume);
                    volumeSpinner.setSelection(wineVolumePosition);
                    numBottleInput.setText(wineNumBottle);

                    // The database is opened and closed just for this single lookup, like in the
                    // spinner listeners.
                    wineDb.open();
                    WineProfileRecord profile = wineDb.findWineProfileByName(wineYear);
                    wineDb.helper.close();
                    if (profile != null) {
                        // Selecting the property fires the property listener, which rebuilds
                        // vintages asynchronously from the point of view of this method.
                        int propertyPosition = properties.indexOf(profile.property);
                        propertySpinner.setSelection(propertyPosition);

                        final int vintage = profile.vintage;
                        // The 300, 600 and 900 ms delays stagger the three selections so each
                        // spinner's listener has time to rebuild the list that the next indexOf
                        // reads; selecting earlier would search the previous lists.
                        Handler vintageHandler = new Handler();
                        vintageHandler.postDelayed(new Runnable() {
                            public void run() {
                                // indexOf compares the boxed vintage with the Integer entries
                                // loaded by the property listener.
                                int vintagePosition = vintages.indexOf(vintage);
                                vintageSpinner.setSelection(vintagePosition);
                            }
                        }, 300);


                        final String appellation = profile.appellation;
                        Handler appellationHandler = new Handler();
                        appellationHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Runs after the vintage step, reading the appellations rebuilt by
                                // the vintage listener.
                                int appellationPosition = appellations.indexOf(appellation);
                                appellationSpinner.setSelection(appellationPosition);
                            }
                        }, 600);


                        final String profileName = profile.profileName;
                        Handler profileHandler = new Handler();
                        profileHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Last step of the chain, reading the profile names rebuilt by the
                                // appellation listener; the profile listener then sets profileId.
                                int profilePosition = profileNames.indexOf(profileName);
                                wineProfileSpinner.setSelection(profilePosition);
                            }
                        }, 900);

                    } else {
                        // With no matching profile only the volume and bottle number are kept from
                        // the scan; the profile spinners stay as they were.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.error_unknown_profile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // Clearing the field fires afterTextChanged again with empty text, which fails
                    // the prefix test, so the watcher does not loop.
                    gencodeInput.setText("");
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Erase numBottle button
        eraseNumBottleButton.setOnClickListener(new View.OnClickListener() {
            // Each erase button in this group only empties its paired text field; no other field
            // or selection is reset.
            @Override
            public void onClick(View v) {
                numBottleInput.setText("");
            }
        });

        // Erase numLot button
        eraseNumLotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numLotInput.setText("");
            }
        });

        // Erase numBox button
        eraseNumBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numBoxInput.setText("");
            }
        });

        // Erase refInt button
        eraseRefIntButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refIntInput.setText("");
            }
        });
        
        // Erase numCaisse button
        eraseNumCaisseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numCaisseInput.setText("");
            }
        });
        
        // Change exit_at button
        changeExitAtButton.setOnClickListener(new View.OnClickListener() {
            // Opens a date picker set to today; storing it in exitAtDatePicker is what lets
            // onDateSet know this is the exit flow and follow it with a time picker.
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
            	final Calendar now = Calendar.getInstance();
            	exitAtDatePicker = new DatePickerDialog(getActivity(), AddBottleFragment.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            	exitAtDatePicker.show();
            }
        });
        
        // Change prepared_at button
        changePreparedAtButton.setOnClickListener(new View.OnClickListener() {
            // Same as the exit flow, but storing the dialog in preparedAtDatePicker routes the
            // picked date and time to the prepared timestamp.
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View v) {
            	final Calendar now = Calendar.getInstance();
            	preparedAtDatePicker = new DatePickerDialog(getActivity(), AddBottleFragment.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            	preparedAtDatePicker.show();
            }
        });
        
        // Erase refClient button
        eraseRefClientButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refClientInput.setText("");
            }
        });
        
        // Erase refImporter button
        eraseRefImporterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refImporterInput.setText("");
            }
        });
        
        // Erase refOrder button
        eraseRefOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refOrderInput.setText("");
            }
        });
        
        // Erase gencode button
        eraseGencodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gencodeInput.setText("");
            }
        });
        
        // Erase refCase button
        eraseRefCaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refCaseInput.setText("");
            }
        });
        
        // Erase refPallet button
        eraseRefPalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refPalletInput.setText("");
            }
        });

    	// Both calendars start at the current moment; only dates and times chosen in the dialogs
    	// change them afterwards.
    	exitAtCalendar = Calendar.getInstance();
    	preparedAtCalendar = Calendar.getInstance();
    	Date nowDate = new Date();
    	// Uses the same "yyyy-MM-dd HH:mm" pattern as onTimeSet and the reset after a successful
    	// send, so these fields always hold one format.
    	String nowDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nowDate);
    	exitAtInput.setText(nowDateTime);
    	preparedAtInput.setText(nowDateTime);
        
        return v;
    }

    /**
     * Validates the form and starts a new AddBottleTask. Required are a non-empty uid and
     * non-blank selections in the property, vintage, appellation and profile spinners; Pro mode
     * adds further checks below. Failing any check shows the same fill-fields toast.
     */
    public void submit() {
        // Check that required fields are present
        if (!StringUtils.textEquals(uidInput, "") && propertySpinner.getSelectedItem() != null && !propertySpinner.getSelectedItem().toString().trim().equalsIgnoreCase("") && !vintageSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("") && !appellationSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("") && !wineProfileSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("")) {
            // Preferences cannot be read without an activity, so nothing is sent while detached.
            if (getActivity() == null) {
                return;
            }
            SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The stored Pro email decides the mode: only an address ending with the fixed domain
            // suffix counts as Pro.
            String email = preferences.getString("emailPro", "").toString();

            // Check if user is Pro or not. In Pro, numBottle, numLot and CRD are required
            // Not Pro
            if (!email.endsWith("winerymail.example")) {

                // If uid+profile is valid, submit the bottle
                new AddBottleTask().execute();

            } else {	// Pro

                // Pro mode also needs a bottle number, a lot number and a CRD choice other than
                // the first entry.
                if(!StringUtils.textEquals(numBottleInput, "") && !StringUtils.textEquals(numLotInput, "") && (crdSpinner.getSelectedItemPosition() != 0)){

                    // If uid+profile is valid, number bottle and number lot exist, work on it
                    new AddBottleTask().execute();

                } else {	// Display error

                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.fill_fields),
                            Toast.LENGTH_SHORT
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
        } else {	// Display error

            Toast toast = Toast.makeText(
                    getActivity().getApplicationContext(),
                    getResources().getString(R.string.fill_fields),
                    Toast.LENGTH_SHORT
            );
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }
    }
    
    /**
     * Sends one bottle. doInBackground gathers the parameters and posts them, returning the raw
     * response text or an empty builder when nothing was read; onPostExecute then interprets it on
     * the UI thread.
     */
    public class AddBottleTask extends AsyncTask<URL, Integer, StringBuilder> {
    	
    	@Override
    	public StringBuilder doInBackground (URL... params) {
            // A new HTTP client is created for every run; nothing is shared between requests.
            DefaultHttpClient httpclient = new DefaultHttpClient();

            SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Setup parameters
            List<NameValuePair> parameters = new ArrayList<>();
            // Required values
            String paramNameUid = "bottles[0][uid]";
            // Every key uses index 0 of a "bottles" array, so each request carries exactly one
            // bottle.
            String paramUid = StringUtils.textOf(uidInput);
            parameters.add(new BasicNameValuePair(paramNameUid, paramUid));

            String paramNameProfileId = "bottles[0][idProfil]";
            // Sent as "0" when no profile has been resolved yet.
            String paramProfileId = String.valueOf(profileId);
            parameters.add(new BasicNameValuePair(paramNameProfileId, paramProfileId));

            String paramNameVolume = "bottles[0][volume]";
            // Turns the label into a bare number: "37.5 cl" becomes "37.5" and "75 cl" becomes
            // "75".
            String paramWineProfileVolume = volumeSpinner.getSelectedItem().toString().trim().replace(" cl", "").replace(",", ".");
            parameters.add(new BasicNameValuePair(paramNameVolume, paramWineProfileVolume));

            // Optional values
            if (preferences.getBoolean("add_crd", true)) {
                if (crdSpinner.getSelectedItemPosition() != 0) {
                    String paramNameCrd = "bottles[0][crd]";
                    // Position 3 in the CRD spinner is sent as "2"; position 0 was filtered out
                    // just above.
                    String paramCrd = String.valueOf((crdSpinner.getSelectedItemPosition() - 1));
                    parameters.add(new BasicNameValuePair(paramNameCrd, paramCrd));
                }
            }

            // Each optional text field follows this pattern: it is sent only if its row is enabled
            // in preferences, with the same default as in onCreateView, and its text is non-empty.
            if (preferences.getBoolean("add_num_bottle", true)) {
                if (!StringUtils.textEquals(numBottleInput, "")) {
                    String paramNameNumBottle = "bottles[0][numBottle]";
                    String paramNumBottle = StringUtils.textOf(numBottleInput);
                    parameters.add(new BasicNameValuePair(paramNameNumBottle, paramNumBottle));
                }
            }

            if (preferences.getBoolean("add_num_lot", true)) {
                if (!StringUtils.textEquals(numLotInput, "")) {
                    String paramNameNumLot = "bottles[0][numLot]";
                    String paramNumLot = StringUtils.textOf(numLotInput);
                    parameters.add(new BasicNameValuePair(paramNameNumLot, paramNumLot));
                }
            }

            if (preferences.getBoolean("add_num_box", true)) {
                if (!StringUtils.textEquals(numBoxInput, "")) {
                    String paramNameNumBox = "bottles[0][num_box]";
                    String paramNumBox = StringUtils.textOf(numBoxInput);
                    parameters.add(new BasicNameValuePair(paramNameNumBox, paramNumBox));
                }
            }

            if (preferences.getBoolean("add_ref_int", true)) {
                if (!StringUtils.textEquals(refIntInput, "")) {
                    String paramNameRefInt = "bottles[0][refInt]";
                    String paramRefInt = StringUtils.textOf(refIntInput);
                    parameters.add(new BasicNameValuePair(paramNameRefInt, paramRefInt));
                }
            }

            if (preferences.getBoolean("add_num_caisse", true)) {
                if (!StringUtils.textEquals(numCaisseInput, "")) {
                    String paramNameNumCaisse = "bottles[0][numCaisse]";
                    String paramNumCaisse = StringUtils.textOf(numCaisseInput);
                    parameters.add(new BasicNameValuePair(paramNameNumCaisse, paramNumCaisse));
                }
            }

            // The default false matches the default hidden state of the exit row, so the timestamp
            // is sent only when the user turned the row on.
            if (preferences.getBoolean("add_exit_at", false)) {
                if (!StringUtils.textEquals(exitAtInput, "")) {
                    String paramNameExitAt = "bottles[0][exitAt]";
                    String paramExitAt = StringUtils.textOf(exitAtInput);
                    parameters.add(new BasicNameValuePair(paramNameExitAt, paramExitAt));
                }
            }

            // Same opt-in rule as the exit timestamp, using the prepared row's flag.
            if (preferences.getBoolean("add_prepared_at", false)) {
                if (!StringUtils.textEquals(preparedAtInput, "")) {
                    String paramNamePreparedAt = "bottles[0][preparedAt]";
                    String paramPreparedAt = StringUtils.textOf(preparedAtInput);
                    parameters.add(new BasicNameValuePair(paramNamePreparedAt, paramPreparedAt));
                }
            }

            if (preferences.getBoolean("add_ref_client", true)) {
                if (!StringUtils.textEquals(refClientInput, "")) {
                    String paramNameRefClient = "bottles[0][refClient]";
                    String paramRefClient = StringUtils.textOf(refClientInput);
                    parameters.add(new BasicNameValuePair(paramNameRefClient, paramRefClient));
                }
            }

            if (preferences.getBoolean("add_ref_importer", true)) {
                if (!StringUtils.textEquals(refImporterInput, "")) {
                    String paramNameRefImporter = "bottles[0][refImporter]";
                    String paramRefImporter = StringUtils.textOf(refImporterInput);
                    parameters.add(new BasicNameValuePair(paramNameRefImporter, paramRefImporter));
                }
            }

            if (preferences.getBoolean("add_ref_order", true)) {
                if (!StringUtils.textEquals(refOrderInput, "")) {
                    String paramNameRefOrder = "bottles[0][refCmd]";
                    String paramRefOrder = StringUtils.textOf(refOrderInput);
                    parameters.add(new BasicNameValuePair(paramNameRefOrder, paramRefOrder));
                }
            }

            if (preferences.getBoolean("add_gencode", true)) {
                if (!StringUtils.textEquals(gencodeInput, "")) {
                    String paramNameGencode = "bottles[0][gencode]";
                    String paramGencode = StringUtils.textOf(gencodeInput);
                    parameters.add(new BasicNameValuePair(paramNameGencode, paramGencode));
                }
            }
            
            if (preferences.getBoolean("add_country", true)) {
                if (countrySpinner.getSelectedItemPosition() != 0) {
                    String paramNameCountry = "bottles[0][country]";
                    // Takes the two characters before the last one and trims them; for an entry
                    // ending in "(FR)" this sends "FR". The placeholder at position 0 never
                    // reaches this line.
                    String paramCountry = countrySpinner.getSelectedItem().toString().substring(countrySpinner.getSelectedItem().toString().length()-3, countrySpinner.getSelectedItem().toString().length() - 1).trim();
                    parameters.add(new BasicNameValuePair(paramNameCountry, paramCountry));
                }
            }

            if (preferences.getBoolean("add_ref_case", true)) {
                if (!StringUtils.textEquals(refCaseInput, "")) {
                    String paramNameRefCase = "bottles[0][refCaisse]";
                    String paramRefCase = StringUtils.textOf(refCaseInput);
                    parameters.add(new BasicNameValuePair(paramNameRefCase, paramRefCase));
                }
            }

            if (preferences.getBoolean("add_ref_pallet", true)) {
                if (!StringUtils.textEquals(refPalletInput, "")) {
                    String paramNameRefPallet = "bottles[0][refPalette]";
                    String paramRefPallet = StringUtils.textOf(refPalletInput);
                    parameters.add(new BasicNameValuePair(paramNameRefPallet, paramRefPallet));
                }
            }

            // The switch has no preference flag. When checked it sends "1"; when unchecked the key
            // is left out rather than sent as 0.
            if (newLabellingSwitch.isChecked()) {
                String paramNameNewLabelling = "bottles[0][newLabelling]";
                String paramNewLabelling = "1";
                parameters.add(new BasicNameValuePair(paramNameNewLabelling, paramNewLabelling));
            }

            if (preferences.getBoolean("add_packaging", true)) {
                if (packagingSpinner.getSelectedItemPosition() != 0) {
                    String paramNamePackaging = "bottles[0][packaging]";
                    // Same position-minus-one mapping as CRD: position 2 is sent as "1".
                    String paramPackaging = String.valueOf((packagingSpinner.getSelectedItemPosition() - 1));
                    parameters.add(new BasicNameValuePair(paramNamePackaging, paramPackaging));
                }
            }

            if (preferences.getBoolean("add_status", true)) {
                // "In circulation" keeps status 0
                int bottleStatus = 0;
                // Status codes come from the label text: consumed gives 1, stock 2, stolen 3,
                // factitious 99, and any other label, meaning "undefined", gives -1.
                if (!statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_circulation))) {
                    if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_consumed))) {
                        bottleStatus = 1;
                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stock))) {
                        bottleStatus = 2;
                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stolen))) {
                        bottleStatus = 3;
                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_factitious))) {
                        bottleStatus = 99;
                    } else {
                        bottleStatus = -1;
                    }
                }
                
                // -1 marks the "undefined" label, and in that case the status key is omitted.
                if (bottleStatus != -1) {
                	String paramNameStatus = "bottles[0][bottleStatus]";
                    String paramStatus = String.valueOf(bottleStatus);
                    parameters.add(new BasicNameValuePair(paramNameStatus, paramStatus));
                }
            }

            // Add latitude and longitude
            if (latitude != 0 || longitude != 0) {
                if (city != null && countryName != null) {
                    String paramNameLat = "lat";
                    String paramLat = String.valueOf(latitude);
                    parameters.add(new BasicNameValuePair(paramNameLat, paramLat));

                    String paramNameLong = "lng";
                    String paramLong = String.valueOf(longitude);
                    parameters.add(new BasicNameValuePair(paramNameLong, paramLong));

                    String paramNameCity = "city";
                    String paramCity = city;
                    parameters.add(new BasicNameValuePair(paramNameCity, paramCity));

                    String paramNameCountry = "country";
                    String paramCountry = countryName;
                    parameters.add(new BasicNameValuePair(paramNameCountry, paramCountry));
                }
            }
            
            try {
				// The form is encoded as UTF-8 whatever charset the response is read with below.
				formBody = new UrlEncodedFormEntity(parameters, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            
            // Auth token
            String authTokenPro = preferences.getString("tokenPro", "");
            
            // Build request
            StringBuilder response = new StringBuilder();
            // The endpoint is the fixed base and API path with the token from preferences appended
            // as a query parameter; an empty stored token still produces a request.
            String url = StringUtils.concat(new StringBuilder(), "https://wid.example/", "api/producer/addbottles?auth_token=", authTokenPro);
            HttpPost post = new HttpPost(url);
            post.setEntity(formBody);
            
            try {
				HttpResponse httpResponse = httpclient.execute(post);
				
				// Entity
				InputStream in = httpResponse.getEntity().getContent();
				// The response body is decoded as Windows-1252, so non-ASCII characters in the
				// reply are read in that charset rather than UTF-8.
				InputStreamReader inputStream = new InputStreamReader(in, "Windows-1252");
				BufferedReader r = new BufferedReader(inputStream);
				String line;
				try {
					// Lines are joined back with "\n"; a failed request and an empty body both
					// leave the builder empty, which onPostExecute treats as no connection.
					while ((line = r.readLine()) != null) {
						response.append(line + "\n");
					}
				} finally {
					r.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

            return response;
        }

        /**
         * Interprets the response: an empty body shows a connection message, otherwise the JSON
         * success flag and the error text of the data entries choose which toast to show and which
         * fields to reset.
         */
        @Override
        public void onPostExecute(StringBuilder builder) {

            // Nothing to show once the user has left the form.
            if (getActivity() == null) {
                return;
            }

            // Covers both a request that failed and a reply with an empty body, since both leave
            // the builder empty.
            if (builder.toString().isEmpty()) {		// Case request fail
                // Build result message
                resultToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
                resultToast.setGravity(Gravity.CENTER, 0, 0);
                resultToast.show();
            } else {	// Case JSON data
                JSONObject jsonResponse;
                boolean success = false;
                String errorMsg = "";
                String uid = "";
                int idProfil = 0;
                float volume = 0;

                try {
                    jsonResponse = new JSONObject(builder.toString());
                    // Boolean.valueOf is true only for "true" in any case; a missing key gives ""
                    // and so false.
                    success = Boolean.valueOf(jsonResponse.optString("success"));
                } catch (JSONException e) {
                    Log.d("JsonAddBottleSuccess", e.toString());
                }

                // Parsed a second time so that a reply without "data" does not stop success from
                // being read in the block above.
                try {
                    jsonResponse = new JSONObject(builder.toString());
                    // A reply without a data array (a plain error) throws here and reads as no entry.
                    JSONArray jsonMainNode = jsonResponse.getJSONArray("data");

                    // Process each JSON elements
                    for (int i = 0; i < jsonMainNode.length(); i++) {
                        JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                        uid = jsonChildNode.optString("uid");
                        idProfil = jsonChildNode.optInt("idProfil");
                        volume = (float) jsonChildNode.optDouble("volume", 0);
                        errorMsg = jsonChildNode.optString("error");
                    }

                } catch (JSONException e) {
                    Log.d("JsonAddBottleData", e.toString());
                }

                // On success the uid is always cleared so the next tag can be entered, while other
                // fields are cleared only when their row and their erase option are both enabled.
                if (success) {
                	
                    // Reset uid field
                    uidInput.setText("");

                    SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                    if (preferences.getBoolean("add_num_bottle", true)) {
                    	// Increment
                        if (preferences.getBoolean("add_increment_num_bottle", false)) {
                        	// Adds one to a numeric bottle number, so "41" becomes "42"; text that
                        	// does not parse as an int is left unchanged because the exception is
                        	// ignored.
                        	try {
                                int value = Integer.valueOf(numBottleInput.getText().toString()) + 1;
                                numBottleInput.setText(String.valueOf(value));
                            } catch (Exception e) {}
                        }
                    	
                    	// Erase
                        if (preferences.getBoolean("add_erase_num_bottle", false)) {
                            numBottleInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_num_lot", true)) {
                        if (preferences.getBoolean("add_erase_num_lot", false)) {
                            numLotInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_num_box", true)) {
                        if (preferences.getBoolean("add_erase_num_box", false)) {
                            numBoxInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_ref_int", true)) {
                        if (preferences.getBoolean("add_erase_ref_int", false)) {
                            refIntInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_num_caisse", true)) {
                        if (preferences.getBoolean("add_erase_num_caisse", false)) {
                            numCaisseInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_exit_at", false)) {
                        // For timestamps, "erase" resets the field to the current time in the
                        // usual pattern rather than emptying it.
                        if (preferences.getBoolean("add_erase_exit_at", false)) {                            
                        	Date nowDate = new Date();
                        	String nowDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nowDate);
                        	exitAtInput.setText(nowDateTime);
                        }
                    }

                    if (preferences.getBoolean("add_prepared_at", false)) {
                        if (preferences.getBoolean("add_erase_prepared_at", false)) {
                        	Date nowDate = new Date();
                        	String nowDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(nowDate);
                        	preparedAtInput.setText(nowDateTime);
                        }
                    }

                    if (preferences.getBoolean("add_ref_client", true)) {
                        if (preferences.getBoolean("add_erase_ref_client", false)) {
                            refClientInput.setText("");
                        }
                    }

                    if (preferences.getBoolean("add_ref_importer", true)) {
                        if (preferences.getBoolean("add_erase_ref_importer", false)) {
                            refImporterInput.setText("");
                        }                    	
                    }

                    if (preferences.getBoolean("add_ref_order", true)) {
                        if (preferences.getBoolean("add_erase_ref_order", false)) {
                            refOrderInput.setText("");
                        }                    	
                    }

                    if (preferences.getBoolean("add_gencode", true)) {
                        if (preferences.getBoolean("add_erase_gencode", false)) {
                            gencodeInput.setText("");
                        }                    	
                    }

                    if (preferences.getBoolean("add_country", true)) {
                        if (preferences.getBoolean("add_erase_country", false)) {
                        	// Resetting the country means selecting the placeholder at position 0,
                        	// which doInBackground does not send.
                        	countrySpinner.setSelection(0);
                        }                    	
                    }

                    if (preferences.getBoolean("add_ref_case", true)) {
                        if (preferences.getBoolean("add_erase_ref_case", false)) {
                            refCaseInput.setText("");
                        }                    	
                    }

                    if (preferences.getBoolean("add_ref_pallet", true)) {
                        if (preferences.getBoolean("add_erase_ref_pallet", false)) {
                            refPalletInput.setText("");
                        }                    	
                    }

                    // Build and display result message
                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_add_ok),
                            Toast.LENGTH_SHORT
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();


                    // After a successful add the host activity navigates to the Pro home only when
                    // this option is on; otherwise the form stays open for the next bottle.
                    if (preferences.getBoolean("add_home", false)) {
                        ((MainActivity)getActivity()).navigateTo("home_pro", null, 2);
                    }

                } else if (!success && errorMsg.trim().equalsIgnoreCase("This uid is already in use")) {

                    // Build result message
                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_add_exist),
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (!success && errorMsg.trim().equalsIgnoreCase("Tag does not exist")) {

                    // Build result message
                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_add_no_exist),
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (!success && errorMsg.trim().equalsIgnoreCase("This bottle is owned by someone else")) {

                    // Build result message
                    Toast toast = Toast.makeText(
                            getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_add_exist),
                            Toast.LENGTH_LONG
                    );
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the transition animator given by nextAnim and refreshes the options menu when it ends,
     * so the menu is rebuilt once the transition finishes.
     */
    @Override
	public Animator onCreateAnimator(int transit, boolean enter, final int nextAnim)
	{
		final Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
		anim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation) {
				getActivity().invalidateOptionsMenu();
			}
		});
		return anim;
	}

	/**
	 * Stores the picked date in the calendar of whichever date dialog is still showing, then opens
	 * that flow's time picker. The check relies on the originating dialog still reporting
	 * isShowing() while this callback runs.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Only used to start the time picker at the current hour and minute.
		Calendar now = Calendar.getInstance();
	
		if (exitAtDatePicker != null && exitAtDatePicker.isShowing()) {
			exitAtCalendar.set(year, month, day);
		    // Opens a 24-hour time picker whose result arrives in onTimeSet, which tells the flows
		    // apart again by the showing dialog.
		    exitAtTimePicker = new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
		    exitAtTimePicker.show();
		}
		if (preparedAtDatePicker != null && preparedAtDatePicker.isShowing()) {
			preparedAtCalendar.set(year, month, day);
		    preparedAtTimePicker = new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
		    preparedAtTimePicker.show();
		}
	}
	/**
	 * Combines the chosen time with the date stored earlier and writes the result into the
	 * matching text field. Calendar.set with five arguments leaves the seconds untouched, but the
	 * pattern shows only minutes, so they never appear.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	
		if (exitAtTimePicker != null && exitAtTimePicker.isShowing()) {
			exitAtCalendar.set(exitAtCalendar.get(Calendar.YEAR), exitAtCalendar.get(Calendar.MONTH), exitAtCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);		
			// Same pattern as the initial value and the post-send reset, so the sent text always
			// has the form year-month-day hour:minute.
			String nowDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(exitAtCalendar.getTime());
	    	exitAtInput.setText(nowDateTime);
		}
		if (preparedAtTimePicker != null && preparedAtTimePicker.isShowing()) {
			preparedAtCalendar.set(preparedAtCalendar.get(Calendar.YEAR), preparedAtCalendar.get(Calendar.MONTH), preparedAtCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);		
			String nowDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(preparedAtCalendar.getTime());
	    	preparedAtInput.setText(nowDateTime);
		}
	}
}
