/*
 * Shows a form that attaches reference details (lot, box, case, dates, client, importer, order,
 * barcode, country, pallet, packaging, CRD and status) to a box identified by a UID, and posts
 * them to a producer or retailer endpoint. onCreateView binds the views, fills the status,
 * country, CRD and packaging spinners, hides each field row whose "associate_box_*" setting is
 * off, and fills both date fields with the current time. Each date button opens a date dialog
 * whose callback opens a time dialog, and onTimeSet writes the combined value back into the
 * matching field. AddRefBoxTask reads the same settings and fields to build the form and sends it
 * in the background. Its onPostExecute turns the JSON reply into a toast, clears fields and can
 * navigate home.
 */
package app.bottle;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import app.bottle.store.CountryDao;

import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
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
 * Implements both picker listeners itself, so one onDateSet and one onTimeSet serve the exit and
 * prepared dialogs alike. Which field a callback belongs to is read from which dialog field is
 * non-null and still showing. The view fields are public and assigned in onCreateView, so they
 * stay null until the view exists, and AddRefBoxTask reads them directly when it runs.
 */
public class AddRefBoxFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    // Request
    public UrlEncodedFormEntity requestBody;

    // UID
    public EditText uidField;

    // Spinners
    public Spinner statusSpinner;
    /**
     * Filled from the tax_crd array in onCreateView. Its position 0 counts as no choice, and any
     * other position p is posted as p - 1.
     */
    public Spinner crdSpinner;
    /**
     * Filled from the packaging array and posted with the same p - 1 offset as the CRD spinner,
     * with position 0 left out.
     */
    public Spinner packagingSpinner;

    // EditTexts
    public EditText numLotInput;
    public EditText numBoxInput;
    public EditText refIntInput;
    public EditText numCaisseInput;
    /**
     * Holds the exit time as yyyy-MM-dd HH:mm. onCreateView sets it to the current time and
     * onTimeSet overwrites it, and it is posted only when associate_box_exit_at is true.
     */
    public EditText exitAtInput;
    /**
     * Same format and life cycle as exitAtInput, driven by the prepared dialogs and the
     * associate_box_prepared_at setting.
     */
    public EditText preparedAtInput;
    public EditText refClientInput;
    public EditText refImporterInput;
    public EditText refOrderInput;
    public EditText gencodeInput;
    /**
     * Its entries come from CountryDao with an "undefined" entry pushed to the front. The posted
     * country code is cut from the end of the selected entry's text rather than looked up.
     */
    public SearchableSpinner countrySpinner;
    public EditText refPalletInput;

    // LinearLayouts
    public LinearLayout statusLayout;
    /**
     * Each layout wraps one field row and is set to GONE in onCreateView when its setting is off.
     * Hiding only changes what is shown; doInBackground re-reads the same settings to decide what
     * to post.
     */
    public LinearLayout crdLayout;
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
    public LinearLayout refPalletLayout;
    public LinearLayout packagingLayout;

    // ImageButtons
    public ImageButton eraseNumLotButton;
    public ImageButton eraseNumBoxButton;
    public ImageButton eraseRefIntButton;
    public ImageButton eraseNumCaisseButton;
    /**
     * Unlike the erase buttons around it, this button and the next open a date dialog instead of
     * clearing text.
     */
    public ImageButton changeExitAtButton;
    public ImageButton changePreparedAtButton;
    public ImageButton eraseRefClientButton;
    public ImageButton eraseRefImporterButton;
    public ImageButton eraseRefOrderButton;
    public ImageButton eraseGencodeButton;
    public ImageButton eraseRefPalletButton;

    // Toast
    public Toast toast;

    // Calendar
    public Calendar exitCalendar;
    /**
     * Together with exitCalendar, holds the date chosen in onDateSet until onTimeSet adds the hour
     * and minute. Both start at the current time in onCreateView.
     */
    public Calendar preparedCalendar;

    // Exit date and time pickers
    public TimePickerDialog exitTimePicker;
    /**
     * Kept in a field so onDateSet can tell, through isShowing, whether the exit dialog raised the
     * callback. Every press of the exit button replaces it with a new dialog.
     */
    public DatePickerDialog exitDatePicker;

    // Prepared date and time pickers
    public TimePickerDialog preparedTimePicker;
    /**
     * Same role for the prepared date. Both date dialogs share this fragment as their listener, so
     * this field is the only thing that tells them apart.
     */
    public DatePickerDialog preparedDatePicker;

    /*
    ArrayList
     */
    // Status
    public ArrayList<String> statusOptions;

    /*
    Database
     */
    // Country
    public CountryDao database;
    /**
     * Index 0 is the added "undefined" entry, so the entry at index i of the CountryDao list sits
     * at i + 1 here.
     */
    public List<String> countries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_pro_adding_refs_box, container, false);

        // The toolbar setup casts the host to MainActivity, so a different host activity would
        // throw a ClassCastException. The block is skipped when no activity is attached.
        if (getActivity() != null) {

            // Menu
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_box_fill);

            // Set title bar
            String titleActivity = getResources().getString(R.string.menu_adding_refs_box);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(titleActivity));

            // Show back button on toolbar
            ((MainActivity) getActivity()).showBackArrow();
        }

        // Link TextEdits to XML
        uidField = (EditText) view.findViewById(R.id.editTextUid);

        // Link Spinners to XML
        statusSpinner = (Spinner) view.findViewById(R.id.spinnerStatus);
        crdSpinner = (Spinner) view.findViewById(R.id.spinnerCRD);

        // EditTexts
        numLotInput = (EditText) view.findViewById(R.id.editTextNumLot);
        numBoxInput = (EditText) view.findViewById(R.id.editTextNumBox);
        refIntInput = (EditText) view.findViewById(R.id.editTextRefInt);
        numCaisseInput = (EditText) view.findViewById(R.id.editTextNumCaisse);
        exitAtInput = (EditText) view.findViewById(R.id.editTextExitAt);
        preparedAtInput = (EditText) view.findViewById(R.id.editTextPreparedAt);
        refClientInput = (EditText) view.findViewById(R.id.editTextRefClient);
        refImporterInput = (EditText) view.findViewById(R.id.editTextRefImporter);
        refOrderInput = (EditText) view.findViewById(R.id.editTextRefOrder);
        gencodeInput = (EditText) view.findViewById(R.id.editTextGencode);
        countrySpinner = (SearchableSpinner) view.findViewById(R.id.spinnerCountry);
        refPalletInput = (EditText) view.findViewById(R.id.editTextRefPalette);
        packagingSpinner = (Spinner) view.findViewById(R.id.spinnerPackaging);

        // ImageButtons
        eraseNumLotButton = (ImageButton) view.findViewById(R.id.imageButtonEraseNumLot);
        eraseNumBoxButton = (ImageButton) view.findViewById(R.id.imageButtonEraseNumBox);
        eraseRefIntButton = (ImageButton) view.findViewById(R.id.imageButtonEraseRefInt);
        eraseNumCaisseButton = (ImageButton) view.findViewById(R.id.imageButtonEraseNumCaisse);
        changeExitAtButton = (ImageButton) view.findViewById(R.id.imageButtonChangeExitAt);
        changePreparedAtButton = (ImageButton) view.findViewById(R.id.imageButtonChangePreparedAt);
        eraseRefClientButton = (ImageButton) view.findViewById(R.id.imageButtonEraseRefClient);
        eraseRefImporterButton = (ImageButton) view.findViewById(R.id.imageButtonEraseRefImporter);
        eraseRefOrderButton = (ImageButton) view.findViewById(R.id.imageButtonEraseRefOrder);
        eraseGencodeButton = (ImageButton) view.findViewById(R.id.imageButtonEraseGencode);
        eraseRefPalletButton = (ImageButton) view.findViewById(R.id.imageButtonEraseRefPalette);

        // Set colors
        int color = Color.parseColor("#9D162E");
        // The same tint goes on every text field's background. SRC_ATOP keeps the drawable's shape
        // and replaces its colour.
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
        refPalletInput.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Get Layouts
        statusLayout = (LinearLayout) view.findViewById(R.id.linearLayoutStatus);
        crdLayout = (LinearLayout) view.findViewById(R.id.linearLayoutCRD);
        numLotLayout = (LinearLayout) view.findViewById(R.id.linearLayoutNumLot);
        numBoxLayout = (LinearLayout) view.findViewById(R.id.linearLayoutNumBox);
        refIntLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRefInt);
        numCaisseLayout = (LinearLayout) view.findViewById(R.id.linearLayoutNumCaisse);
        exitAtLayout = (LinearLayout) view.findViewById(R.id.linearLayoutExitAt);
        preparedAtLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPreparedAt);
        refClientLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRefClient);
        refImporterLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRefImporter);
        refOrderLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRefOrder);
        gencodeLayout = (LinearLayout) view.findViewById(R.id.linearLayoutGencode);
        countryLayout = (LinearLayout) view.findViewById(R.id.linearLayoutCountry);
        refPalletLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRefPallet);
        packagingLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPackaging);

        // Status array
        statusOptions = new ArrayList<>();
        // This order sets the spinner positions: 0 undefined, 1 stock, 2 circulation, 3 consumed,
        // 4 factitious, 5 stolen. doInBackground maps the status by its displayed text, not by
        // position, so stock at position 1 is posted as code 2.
        statusOptions.add(getString(R.string.undefined));
        statusOptions.add(getString(R.string.bottle_stock));
        statusOptions.add(getString(R.string.bottle_circulation));
        statusOptions.add(getString(R.string.bottle_consumed));
        statusOptions.add(getString(R.string.bottle_factitious));
        statusOptions.add(getString(R.string.bottle_stolen));

        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(view.getContext(), R.layout.spinner_row, statusOptions);
        statusSpinner.setAdapter(statusAdapter);

        // Set default value to "undefined"
        statusSpinner.setSelection(0);

        /*
        Database
         */
        database = new CountryDao(getActivity());
        // The DAO is opened before the countries are listed and its helper is closed right after,
        // so the country list is read once each time the view is created.
        database.open();

        // Get default language
        countries = new ArrayList<>();
        // Picks the French column when the device language is French. Any other language falls
        // back to the English column.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {

            countries = database.listCountries("country_fr");

        } else {
            countries = database.listCountries("country_en");

        }

        // Add first line "Undefined"
        countries.add(0, getString(R.string.undefined));
        database.helper.close();

        // Built after the "undefined" entry is inserted, so position 0 in the spinner is that
        // entry. doInBackground skips position 0, and the erase-country step in onPostExecute
        // resets to it.
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(view.getContext(), R.layout.spinner_row, countries);
        countrySpinner.setAdapter(countryAdapter);

        // Title and close-button text for the searchable spinner's pop-up list.
        countrySpinner.setTitle(getString(R.string.select_country));
        countrySpinner.setPositiveButton(getString(R.string.close));

        // Show fields only if the option is activated in the settings
        if (getActivity() != null) {

            // SharedPreferences
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            // profilePro 2 hides the status row whatever the status setting says. Profile 1 hides
            // it only when associate_box_status is off (next block), and any other profile always
            // shows it.
            if (sharedPreferences.getInt("profilePro", 0) == 2) { // Retailer profil
                statusLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_status", true)) {
                if (sharedPreferences.getInt("profilePro", 0) == 1) { // Producer profil
                    statusLayout.setVisibility(View.GONE);
                }
            }

            // Each remaining check hides one row when its setting is false. The default passed to
            // getBoolean applies when the key was never saved, so most rows show until the user
            // turns them off.
            if (!sharedPreferences.getBoolean("associate_box_crd", true)) {
                crdLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_num_lot", true)) {
                numLotLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_num_box", true)) {
                numBoxLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_ref_int", true)) {
                refIntLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_num_caisse", true)) {
                numCaisseLayout.setVisibility(View.GONE);
            }

            // Unlike the rows around them, the exit and prepared dates default to false, so they
            // stay hidden until the setting is turned on. doInBackground uses the same false
            // default, so with the setting unset they are never posted.
            if (!sharedPreferences.getBoolean("associate_box_exit_at", false)) {
                exitAtLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_prepared_at", false)) {
                preparedAtLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_ref_client", true)) {
                refClientLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_ref_importer", true)) {
                refImporterLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_ref_order", true)) {
                refOrderLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_gencode", true)) {
                gencodeLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_country", true)) {
                countryLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_ref_pallet", true)) {
                refPalletLayout.setVisibility(View.GONE);
            }

            if (!sharedPreferences.getBoolean("associate_box_packaging", true)) {
                packagingLayout.setVisibility(View.GONE);
            }

        }

        // Define values for CRD spinner
        ArrayAdapter<CharSequence> crdAdapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.tax_crd, R.layout.spinner_row);
        // The first item of tax_crd sits at position 0, which doInBackground treats as no choice.
        // Reordering the array changes the numbers posted for every other item.
        crdSpinner.setAdapter(crdAdapter);

        // Define values for packaging spinner
        ArrayAdapter<CharSequence> packagingAdapter = ArrayAdapter.createFromResource(view.getContext(),
                R.array.packaging, R.layout.spinner_row);
        // Same position rule as CRD. Position 3 is posted as packaging 2.
        packagingSpinner.setAdapter(packagingAdapter);

        /*
        Buttons
         */
        // Erase numLot
        eraseNumLotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each erase button only empties its own field. Settings, other fields and the
                // spinners are left as they are.
                numLotInput.setText("");
            }
        });

        // Erase numBox
        eraseNumBoxButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                numBoxInput.setText("");
            }
        });

        // Erase refInt
        eraseRefIntButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refIntInput.setText("");
            }
        });

        // Erase numCaisse
        eraseNumCaisseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                numCaisseInput.setText("");
            }
        });

        // Change exitAt
        changeExitAtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The date dialog opens on today's date, not on the date already shown in
                // exitAtInput. Calendar.MONTH is zero-based, which is what DatePickerDialog
                // expects.
                Calendar calendar = Calendar.getInstance();
                // A new dialog is stored in exitDatePicker on each press so onDateSet can
                // recognise it through isShowing.
                exitDatePicker = new DatePickerDialog(
                        getActivity(),
                        AddRefBoxFragment.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)
                );
                exitDatePicker.show();
            }
        });

        // Change preparedAt
        changePreparedAtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same flow as the exit button. Storing the dialog in preparedDatePicker sends the
                // chosen date to preparedCalendar in onDateSet.
                Calendar calendar = Calendar.getInstance();
                preparedDatePicker = new DatePickerDialog(
                        getActivity(),
                        AddRefBoxFragment.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)
                );
                preparedDatePicker.show();
            }
        });

        // Erase refClient
        eraseRefClientButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refClientInput.setText("");
            }
        });

        // Erase refImporter
        eraseRefImporterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refImporterInput.setText("");
            }
        });

        // Erase refOrder
        eraseRefOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refOrderInput.setText("");
            }
        });

        // Erase gencode
        eraseGencodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gencodeInput.setText("");
            }
        });

        // Erase refPallet
        eraseRefPalletButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refPalletInput.setText("");
            }
        });

        // Initialize calendars
        exitCalendar = Calendar.getInstance();
        // Both calendars start at the current time and change only through the picker callbacks.
        preparedCalendar = Calendar.getInstance();

        // Default displays
        Date date = new Date();
        // onTimeSet uses the same pattern, so the starting value and a picked value look alike.
        // For example, 9 hours and 5 minutes show as 09:05 after the date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String currentDateTime = dateFormat.format(date);

        // Both fields start with the same value. Whether either is posted depends on the exit and
        // prepared settings read in doInBackground.
        exitAtInput.setText(currentDateTime);
        preparedAtInput.setText(currentDateTime);

        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // Loads whichever animator resource the transaction asked for. A listener then refreshes
        // the options menu once the animation ends, after the transition has finished.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                getActivity().invalidateOptionsMenu();
            }
        });

        return animator;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Used only for the current hour and minute that the time dialog opens on.
        Calendar calendar = Calendar.getInstance();

        // isShowing decides which dialog this call belongs to. If both date dialogs were showing,
        // both blocks would run.
        if (exitDatePicker != null && exitDatePicker.isShowing()) {

            // monthOfYear is zero-based, as Calendar.set expects, so it is stored unchanged. The
            // hour and minute of exitCalendar are set later in onTimeSet.
            exitCalendar.set(year, monthOfYear, dayOfMonth);

            // Time Picker - exitAt
            exitTimePicker = new TimePickerDialog(
                    getActivity(),
                    AddRefBoxFragment.this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            );
            // Opening the time dialog here chains the two steps. exitAtInput changes only after a
            // time is also picked; cancelling the time dialog keeps the old text while
            // exitCalendar already holds the new date.
            exitTimePicker.show();

        }

        if (preparedDatePicker != null && preparedDatePicker.isShowing()) {

            // Same as the exit branch, for preparedCalendar and the prepared time dialog.
            preparedCalendar.set(year, monthOfYear, dayOfMonth);

            // Time Picker - Prepared at
            preparedTimePicker = new TimePickerDialog(
                    getActivity(),
                    AddRefBoxFragment.this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            );
            preparedTimePicker.show();

        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Exit and prepared are told apart by which time dialog is showing, as in onDateSet.
        if (exitTimePicker != null && exitTimePicker.isShowing()) {

            // Reads back the date stored by onDateSet and adds the chosen hour and minute. Seconds
            // keep their earlier value but are not part of the shown text.
            exitCalendar.set(
                    exitCalendar.get(Calendar.YEAR),
                    exitCalendar.get(Calendar.MONTH),
                    exitCalendar.get(Calendar.DAY_OF_MONTH),
                    hourOfDay,
                    minute
            );

            // With hour 14 and minute 5 picked, the field reads the stored date followed by 14:05.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentExitAt = dateFormat.format(exitCalendar.getTime());
            exitAtInput.setText(currentExitAt);
        }

        if (preparedTimePicker != null && preparedTimePicker.isShowing()) {

            // Same combination for the prepared date, then formatted with the same pattern into
            // preparedAtInput.
            preparedCalendar.set(
                    preparedCalendar.get(Calendar.YEAR),
                    preparedCalendar.get(Calendar.MONTH),
                    preparedCalendar.get(Calendar.DAY_OF_MONTH),
                    hourOfDay,
                    minute
            );

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String currentPreparedAt = dateFormat.format(preparedCalendar.getTime());
            preparedAtInput.setText(currentPreparedAt);
        }
    }

    /**
     * Builds the form from the current field values and posts it. The result is empty when the
     * activity is detached, no pro profile is chosen or the request throws.
     */
    public class AddRefBoxTask extends AsyncTask<URL, Void, StringBuilder> {

        /**
         * Reads the field and spinner values and the settings when it runs. The UID is always
         * sent, even when empty. Each optional field is added only when its setting is on (with
         * the same defaults as onCreateView) and it holds a value. Returns the response body line
         * by line, or an empty builder when no activity is attached, the profile has no endpoint,
         * or the request fails before any line is read.
         */
        @Override
        public StringBuilder doInBackground(URL... params) {

            String line;
            StringBuilder result = new StringBuilder();

            DefaultHttpClient client = new DefaultHttpClient();

            // Without an attached activity no settings can be read, so nothing is posted and the
            // empty result is returned.
            if (getActivity() != null) {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                List<NameValuePair> formData = new ArrayList<>();

                // The key names the first entry of refCaisses, so the form carries a single box
                // per request.
                String uid = StringUtils.textOf(uidField);
                formData.add(new BasicNameValuePair("refCaisses[0][uid]", uid));

                // The position check skips the placeholder at 0. For example, position 2 posts crd
                // 1.
                if (sharedPreferences.getBoolean("associate_box_crd", true) && crdSpinner.getSelectedItemPosition() != 0) {

                    String crd = String.valueOf((crdSpinner.getSelectedItemPosition() - 1)); // Position 0 means no selection
                    formData.add(new BasicNameValuePair("crd", crd));

                }

                // A text field is added only when its setting is on and textEquals does not match
                // its text to "". A cleared field is left out of the form rather than sent blank.
                if (sharedPreferences.getBoolean("associate_box_num_lot", true) && !StringUtils.textEquals(numLotInput, "")) {

                    String numLot = StringUtils.textOf(numLotInput);
                    formData.add(new BasicNameValuePair("numLot", numLot));

                }

                if (sharedPreferences.getBoolean("associate_box_num_box", true) && !StringUtils.textEquals(numBoxInput, "")) {

                    String numBox = StringUtils.textOf(numBoxInput);
                    formData.add(new BasicNameValuePair("num_box", numBox));

                }

                if (sharedPreferences.getBoolean("associate_box_ref_int", true) && !StringUtils.textEquals(refIntInput, "")) {

                    String refInt = StringUtils.textOf(refIntInput);
                    formData.add(new BasicNameValuePair("refInt", refInt));

                }

                if (sharedPreferences.getBoolean("associate_box_num_caisse", true) && !StringUtils.textEquals(numCaisseInput, "")) {

                    String numCaisse = StringUtils.textOf(numCaisseInput);
                    formData.add(new BasicNameValuePair("numCaisse", numCaisse));

                }

                // The false default matches onCreateView, where this row stays hidden until the
                // setting is on, so the time filled in at start is not sent by default.
                if (sharedPreferences.getBoolean("associate_box_exit_at", false) && !StringUtils.textEquals(exitAtInput, "")) {

                    String exitAt = StringUtils.textOf(exitAtInput);
                    formData.add(new BasicNameValuePair("exitAt", exitAt));

                }

                if (sharedPreferences.getBoolean("associate_box_prepared_at", false) && !StringUtils.textEquals(preparedAtInput, "")) {

                    String preparedAt = StringUtils.textOf(preparedAtInput);
                    formData.add(new BasicNameValuePair("preparedAt", preparedAt));

                }

                if (sharedPreferences.getBoolean("associate_box_ref_client", true) && !StringUtils.textEquals(refClientInput, "")) {

                    String refClient = StringUtils.textOf(refClientInput);
                    formData.add(new BasicNameValuePair("refClient", refClient));

                }

                if (sharedPreferences.getBoolean("associate_box_ref_importer", true) && !StringUtils.textEquals(refImporterInput, "")) {

                    String refImporter = StringUtils.textOf(refImporterInput);
                    formData.add(new BasicNameValuePair("refImporter", refImporter));

                }

                if (sharedPreferences.getBoolean("associate_box_ref_order", true) && !StringUtils.textEquals(refOrderInput, "")) {

                    String refOrder = StringUtils.textOf(refOrderInput);
                    // The order reference is posted as refCmd, and the pallet reference later as
                    // refPalette, so form keys do not always match the field names.
                    formData.add(new BasicNameValuePair("refCmd", refOrder));

                }

                if (sharedPreferences.getBoolean("associate_box_gencode", true) && !StringUtils.textEquals(gencodeInput, "")) {

                    String gencode = StringUtils.textOf(gencodeInput);
                    formData.add(new BasicNameValuePair("gencode", gencode));

                }

                // Get iso 2 letters of the selected country
                if (sharedPreferences.getBoolean("associate_box_country", true) && countrySpinner.getSelectedItemPosition() != 0) {

                    // Takes the two characters just before the last character of the entry's text.
                    // For an entry ending in "(FR)", with length n, substring(n - 3, n - 1) yields
                    // "FR".
                    String country = countrySpinner.getSelectedItem().toString().substring(countrySpinner.getSelectedItem().toString().length() - 3, countrySpinner.getSelectedItem().toString().length() - 1).trim();
                    formData.add(new BasicNameValuePair("country", country));

                }

                if (sharedPreferences.getBoolean("associate_box_ref_pallet", true) && !StringUtils.textEquals(refPalletInput, "")) {

                    String refPallet = StringUtils.textOf(refPalletInput);
                    formData.add(new BasicNameValuePair("refPalette", refPallet));

                }

                // Same offset as CRD: position 3 posts packaging 2, and position 0 sends nothing.
                if (sharedPreferences.getBoolean("associate_box_packaging", true) && packagingSpinner.getSelectedItemPosition() != 0) {

                    String packaging = String.valueOf((packagingSpinner.getSelectedItemPosition() - 1)); // Position 0 means no selection
                    formData.add(new BasicNameValuePair("packaging", packaging));

                }

                if (sharedPreferences.getBoolean("associate_box_status", true)) {

                    // Matching is by displayed text, so reordering statusOptions does not change
                    // the codes. Selecting stock yields 2, and the undefined entry matches no
                    // branch and stays -1.
                    int bottleStatus = -1;

                    if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_circulation))) {
                        bottleStatus = 0;

                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_consumed))) {
                        bottleStatus = 1;

                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stock))) {
                        bottleStatus = 2;

                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stolen))) {
                        bottleStatus = 3;

                    } else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_factitious))) {
                        bottleStatus = 99;

                    }

                    // -1 mean "undefined" in the list
                    if (bottleStatus != -1) {

                        String postStatus = String.valueOf(bottleStatus);
                        formData.add(new BasicNameValuePair("bottleStatus", postStatus));

                    }
                }


                try {
                    // requestBody is a fragment field, so every run of this task shares it. Each
                    // run overwrites it here before it is attached to the request below.
                    requestBody = new UrlEncodedFormEntity(formData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The token goes into the URL as a query parameter, not into the body. An unset
                // token leaves auth_token without a value.
                String tokenPro = sharedPreferences.getString("tokenPro", "");
                HttpPost httpRequest = null;

                // profilePro picks the endpoint: 1 for producer, 2 for retailer. The same setting
                // controls whether the status row is shown in onCreateView.
                if (sharedPreferences.getInt("profilePro", 0) == 1) { // Producer profil

                    String postURL = StringUtils.concat(new StringBuilder(), "https://api.example/",
                            "api/producer/addreferencescases?auth_token=", tokenPro);

                    httpRequest = new HttpPost(postURL);

                } else if (sharedPreferences.getInt("profilePro", 0) == 2) { // Retailer profil

                    String postURL = StringUtils.concat(new StringBuilder(), "https://api.example/",
                            "api/retailer/addreferencescases?auth_token=", tokenPro);

                    httpRequest = new HttpPost(postURL);

                } else { // Any other profile has no endpoint: nothing is sent, and the empty result reads as no connection

                    return result;

                }

                // Add body to request
                httpRequest.setEntity(requestBody);

                try {

                    // A non-2xx status is only logged. Its body is still read and passed to
                    // onPostExecute like any other reply.
                    HttpResponse response = client.execute(httpRequest);
                    Log.d("request_status", Integer.toString(response.getStatusLine().getStatusCode()) + " " + response.getStatusLine().getReasonPhrase());

                    // Read JSON Stream
                    InputStream inputStream;
                    inputStream = response.getEntity().getContent();

                    // The body is decoded as Windows-1252, and each line gets a trailing newline,
                    // which JSON parsing later skips as whitespace.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "Windows-1252"));

                    while ((line = reader.readLine()) != null) {
                        result.append(line + "\n");
                    }

                } catch (ClientProtocolException e) {
                    // On a protocol or IO failure, any lines already read stay in result. A
                    // failure before the first line leaves it empty, which onPostExecute shows as
                    // no connection.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Runs on the main thread with the text from doInBackground. Empty text gives the
         * no-Internet toast. Otherwise success and each entry's error are read from the JSON. A
         * success clears the chosen fields and shows its own toast, and a known error text picks
         * one of three messages.
         */
        @Override
        public void onPostExecute(StringBuilder txt) {

            Log.d("txt", txt.toString());
            Toast selectedToast;

            // Nothing to show once the user has left the page.
            if (getActivity() == null) {
                return;
            }

            // Display toast from JSON
            if (txt.toString().isEmpty()) {

                // No Internet
                toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
                // Empty text means every request step failed, no pro profile was chosen, or the
                // activity was detached in doInBackground, since the result stays empty in all three.
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The toast is shown at the end of the method, as the error toasts are. The toast
                // field also keeps a reference to it.
                selectedToast = toast;

            } else {

                // Stays false when the text is not JSON, so such replies fall through to the error
                // matching with an empty error.
                boolean success = false;

                // JSON
                try {
                    JSONObject jsonObject = new JSONObject(txt.toString());
                    // optString returns an empty string for an absent key, and Boolean.valueOf is
                    // true only for "true" in any letter case. A JSON boolean true and the string
                    // "TRUE" both count as success.
                    success = Boolean.valueOf(jsonObject.optString("success"));

                } catch (JSONException e1) {
                    Log.d("JsonAddRefBoxSuccess", e1.toString());

                }

                // Declared outside the try so the matching below can read it even when parsing the
                // data array fails.
                String error = "";

                // JSON - Data
                try {
                    // A reply without a data array (a plain error) throws here and reads as no entry.
                    JSONArray jsonArray = new JSONObject(txt.toString()).getJSONArray("data");
                    String uid = "";
                    String volume = "";
                    int profil = 0;

                    // Each entry overwrites uid and error, so with several entries only the last
                    // entry's error is matched below.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        uid = object.optString("uid");
                        error = object.optString("error");

                        if (success) {
                            profil = object.optInt("idProfil");
                            volume = object.optString("volume");

                            float volumeFloat = (float) object.optDouble("volume", 0);

                        }
                    }

                } catch (JSONException e) {
                    Log.d("JsonAddRefBoxData", e.toString());

                }

                // Clears the UID so the next box can be entered. Other fields are cleared only
                // when both the field's setting and its erase setting are on.
                if (success) {

                    // Erase new UID number
                    uidField.setText("");

                    if (getActivity() != null) {

                        // SharedPreferences
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                        // The erase settings default to false, so fields keep their values between
                        // submissions unless asked. numCaisse, the two dates, CRD, packaging and
                        // status are not reset here.
                        if (sharedPreferences.getBoolean("associate_box_num_lot", true) && sharedPreferences.getBoolean("associate_box_erase_num_lot", false)) {
                            numLotInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_num_box", true) && sharedPreferences.getBoolean("associate_box_erase_num_box", false)) {
                            numBoxInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_ref_int", true) && sharedPreferences.getBoolean("associate_box_erase_ref_int", false)) {
                            refIntInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_ref_client", true) && sharedPreferences.getBoolean("associate_box_erase_ref_client", false)) {
                            refClientInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_ref_importer", true) && sharedPreferences.getBoolean("associate_box_erase_ref_importer", false)) {
                            refImporterInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_ref_order", true) && sharedPreferences.getBoolean("associate_box_erase_ref_order", false)) {
                            refOrderInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_gencode", true) && sharedPreferences.getBoolean("associate_box_erase_gencode", false)) {
                            gencodeInput.setText("");
                        }

                        if (sharedPreferences.getBoolean("associate_box_country", true) && sharedPreferences.getBoolean("associate_box_erase_country", false)) {
                            // Country resets to position 0, the "undefined" entry, so the next
                            // post leaves country out.
                            countrySpinner.setSelection(0);
                        }

                        if (sharedPreferences.getBoolean("associate_box_ref_pallet", true) && sharedPreferences.getBoolean("associate_box_erase_ref_pallet", false)) {
                            refPalletInput.setText("");
                        }

                        // The success toast is shown here because the method returns before the
                        // shared show at the end.
                        Toast okToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_ok), Toast.LENGTH_SHORT);
                        okToast.setGravity(Gravity.CENTER, 0, 0);
                        okToast.show();

                        // Redirect to home if the setting is enabled
                        if (sharedPreferences.getBoolean("associate_box_home", false)) {
                            ((MainActivity) getActivity()).navigateTo("home_pro", null, 2);
                        }
                    }

                    // Returning skips the error matching and the final show, so only the success
                    // toast appears.
                    return;

                }

                // Errors are trimmed and compared ignoring case. && binds tighter than ||, so this
                // branch runs for either UID text when success is false.
                if (!success && error.trim().equalsIgnoreCase("This uid is not in use") || !success && error.trim().equalsIgnoreCase("UID not found")) { // UID does not exist

                    selectedToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_no_exist), Toast.LENGTH_LONG);
                    selectedToast.setGravity(Gravity.CENTER, 0, 0);

                } else if (!success && error.trim().equalsIgnoreCase("This bottle is owned by someone else")) { // Not associated with this profil

                    // Matches the whole trimmed error text, so any extra wording in the reply
                    // falls through to the later branches.
                    selectedToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_not_own), Toast.LENGTH_LONG);
                    selectedToast.setGravity(Gravity.CENTER, 0, 0);

                } else if (!success && error.trim().contains("Only") && error.trim().contains("inserted")) { // No rights

                    // Matches any error containing both "Only" and "inserted", whatever comes
                    // between them.
                    selectedToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_no_rights), Toast.LENGTH_LONG);
                    selectedToast.setGravity(Gravity.CENTER, 0, 0);

                } else { // Unknown error

                    // Any other error returns without a toast. This includes the empty error left
                    // by a non-JSON or partial reply.
                    return;

                }

            }

            // Display selected temporary toast
            selectedToast.show();
        }


    }

}
