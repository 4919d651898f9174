/*
 * Shows a form for attaching reference data to one bottle identified by its UID, then posts that
 * data to a server and reacts to the reply. onCreateView binds the views, fills the status,
 * country, CRD and packaging lists, hides rows according to the "settings" preferences and
 * prefills both timestamp fields with the current time. The two timestamp buttons chain a date
 * dialog into a time dialog through the shared onDateSet and onTimeSet callbacks. When run,
 * AddRefsTask reads the form and sends only enabled, non-empty values as bottles[0][...] pairs to
 * an endpoint chosen by profile. Its onPostExecute parses the JSON reply, resets fields as the
 * preferences ask and shows a toast; because visibility and sending read the same preference keys
 * with the same defaults, the two must be changed together.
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

import app.bottle.store.CountryDao;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fragment is the listener for all four of its date and time dialogs; the shared callbacks
 * tell the exit and prepared timestamps apart by checking which stored dialog is currently
 * showing.
 */
public class AddRefsFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {


    /**
     * Row containers, one per optional field; onCreateView hides them from preferences, and the
     * task checks the same keys, so a hidden row's value is never sent.
     */
    public LinearLayout statusLayout;
    public LinearLayout crdLayout;
    public LinearLayout numBottleLayout;
    public LinearLayout numLotLayout;
    public LinearLayout numBoxLayout;
    public LinearLayout refIntLayout;
    public LinearLayout numCaseLayout;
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
     * uidField holds the bottle UID, which the task always sends; each other field is optional and
     * is emptied by its matching erase button.
     */
    public EditText uidField, numBottleField, numLotField, numBoxField, refIntField, numCaseField, exitAtField, preparedAtField, refClientField, refImporterField, refOrderField, gencodeField, refCaseField, refPalletField;

    public ImageButton eraseNumBottleButton, eraseNumLotButton, eraseNumBoxButton, eraseRefIntButton, eraseNumCaseButton;
    /**
     * Unlike the erase buttons, these two open the date dialog that starts the timestamp picking
     * chain.
     */
    public ImageButton changeExitAtButton, changePreparedAtButton;
    public ImageButton eraseRefClientButton, eraseRefImporterButton, eraseRefOrderButton, eraseGencodeButton;
    public ImageButton eraseRefCaseButton, erasePalletButton;

    public Spinner statusSpinner, crdSpinner, packagingSpinner;
    public SearchableSpinner countrySpinner;

    /**
     * Used only while building the country list; its database is closed as soon as the list is
     * loaded.
     */
    public CountryDao countryDb;

    /**
     * Labels for the status spinner; their display order differs from the numeric codes the task
     * sends, and the task finds the code by comparing the selected label text.
     */
    public ArrayList<String> statusOptions;
    /**
     * Country labels with a placeholder at index 0, so spinner position 0 means no country chosen.
     */
    public List<String> countries;
    /**
     * Holds the no-connection toast built in onPostExecute.
     */
    public Toast toast;

    /**
     * Encoded request body, written in doInBackground and attached to the POST later in the same
     * call.
     */
    public UrlEncodedFormEntity requestForm;

    /**
     * Kept as fields so onDateSet and onTimeSet can call isShowing on them to learn which
     * timestamp the callback belongs to.
     */
    public DatePickerDialog exitAtDatePicker;
    public TimePickerDialog exitAtTimePicker;
    /**
     * Carries the chosen date from onDateSet to onTimeSet, which then adds hour and minute on top
     * of it.
     */
    public Calendar exitAtCalendar;
    public DatePickerDialog preparedAtDatePicker;
    public TimePickerDialog preparedAtTimePicker;
    public Calendar preparedAtCalendar;

    /**
     * Views are bound before preferences are applied, because the visibility calls go through the
     * layout fields set earlier in this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pro_adding_refs, container, false);

        // The toolbar is set up only while attached; the casts assume the host activity is a
        // MainActivity.
        if (getActivity() != null) {
            (((MainActivity) this.getActivity())).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_bottle);
            (((MainActivity) this.getActivity())).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_adding_refs_bottle)));
            ((MainActivity) this.getActivity()).showBackArrow();
        }


        /** UI **/

        uidField = (EditText) rootView.findViewById(R.id.editTextUid);

        statusSpinner = (Spinner) rootView.findViewById(R.id.spinnerStatus);
        crdSpinner = (Spinner) rootView.findViewById(R.id.spinnerCRD);

        numBottleField = (EditText) rootView.findViewById(R.id.editTextNumBottle);
        numLotField = (EditText) rootView.findViewById(R.id.editTextNumLot);
        numBoxField = (EditText) rootView.findViewById(R.id.editTextNumBox);
        refIntField = (EditText) rootView.findViewById(R.id.editTextRefInt);
        numCaseField = (EditText) rootView.findViewById(R.id.editTextNumCaisse);
        exitAtField = (EditText) rootView.findViewById(R.id.editTextExitAt);
        preparedAtField = (EditText) rootView.findViewById(R.id.editTextPreparedAt);
        refClientField = (EditText) rootView.findViewById(R.id.editTextRefClient);
        refImporterField = (EditText) rootView.findViewById(R.id.editTextRefImporter);
        refOrderField = (EditText) rootView.findViewById(R.id.editTextRefOrder);
        gencodeField = (EditText) rootView.findViewById(R.id.editTextGencode);
        countrySpinner = (SearchableSpinner) rootView.findViewById(R.id.spinnerCountry);
        refCaseField = (EditText) rootView.findViewById(R.id.editTextRefCaisse);
        refPalletField = (EditText) rootView.findViewById(R.id.editTextRefPalette);
        packagingSpinner = (Spinner) rootView.findViewById(R.id.spinnerPackaging);

        eraseNumBottleButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseNumBottle);
        eraseNumLotButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseNumLot);
        eraseNumBoxButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseNumBox);
        eraseRefIntButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefInt);
        eraseNumCaseButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseNumCaisse);
        changeExitAtButton = (ImageButton) rootView.findViewById(R.id.imageButtonChangeExitAt);
        changePreparedAtButton = (ImageButton) rootView.findViewById(R.id.imageButtonChangePreparedAt);
        eraseRefClientButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefClient);
        eraseRefImporterButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefImporter);
        eraseRefOrderButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefOrder);
        eraseGencodeButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseGencode);
        eraseRefCaseButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefCaisse);
        erasePalletButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseRefPalette);

        // One shared tint laid over each text field's background; SRC_ATOP keeps the drawable's
        // shape and recolours its visible pixels.
        int colorWine = Color.parseColor("#9D162E");

        numBottleField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        numLotField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        numBoxField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refIntField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        numCaseField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        exitAtField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        preparedAtField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refClientField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refImporterField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refOrderField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        gencodeField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refCaseField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);
        refPalletField.getBackground().setColorFilter(colorWine, PorterDuff.Mode.SRC_ATOP);


        // Associate views
        statusLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutStatus);
        crdLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutCRD);
        numBottleLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutNumBottle);
        numLotLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutNumLot);
        numBoxLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutNumBox);
        refIntLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefInt);
        numCaseLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutNumCaisse);
        exitAtLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutExitAt);
        preparedAtLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutPreparedAt);
        refClientLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefClient);
        refImporterLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefImporter);
        refOrderLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefOrder);
        gencodeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutGencode);
        countryLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutCountry);
        refCaseLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefCaisse);
        refPalletLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutRefPallet);
        packagingLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutPackaging);


        /** Initialization**/


        // Status list
        statusOptions = new ArrayList<>();
        // Both this list and the task's status mapping use getString on the same resources, so the
        // label comparison keeps matching in any language.
        statusOptions.add(getString(R.string.undefined));
        statusOptions.add(getString(R.string.bottle_stock));
        statusOptions.add(getString(R.string.bottle_circulation));
        statusOptions.add(getString(R.string.bottle_consumed));
        statusOptions.add(getString(R.string.bottle_factitious));
        statusOptions.add(getString(R.string.bottle_stolen));
        ArrayAdapter statusAdapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinner_row, statusOptions);
        statusSpinner.setAdapter(statusAdapter);
        // Position 0, the undefined label, maps to -1 in the task, so by default no status is
        // sent.
        statusSpinner.setSelection(0);


        // Countries list
        countryDb = new CountryDao(getActivity());
        countryDb.open();
        countries = new ArrayList<>();
        // The column is picked by device language: "fr" reads country_fr and any other language
        // reads country_en.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")) {
            countries = countryDb.listCountries("country_fr");
        } else {
            countries = countryDb.listCountries("country_en");
        }
        // The placeholder goes in after loading so that the task can skip position 0 as no
        // country.
        countries.add(0, getString(R.string.undefined));
        // The database is closed through the DAO's field once the labels are copied into the
        // adapter's list.
        countryDb.database.close();

        ArrayAdapter countryAdapter = new ArrayAdapter<>(rootView.getContext(), R.layout.spinner_row, countries);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setTitle(getString(R.string.select_country));
        countrySpinner.setPositiveButton(getString(R.string.close));


        // Associate views
        if (this.getActivity() != null) {
            // The "settings" file holds the profile type, the associate_* row switches and the
            // after-success reset switches; the task reads the same file.
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            // Profile 2 always hides the status row; profile 1 hides it only when associate_status
            // is false; any other profile keeps it shown.
            if (settings.getInt("profilePro", 0) == 2)
                statusLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_status", true) && settings.getInt("profilePro", 0) == 1)
                statusLayout.setVisibility(View.GONE);


            // Each row defaults to shown except exit and prepared dates, which default to hidden;
            // the task uses the same defaults, so what is shown matches what is sent.
            if (!settings.getBoolean("associate_crd", true))
                crdLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_num_bottle", true))
                numBottleLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_num_lot", true))
                numLotLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_num_box", true))
                numBoxLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_int", true))
                refIntLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_num_caisse", true))
                numCaseLayout.setVisibility(View.GONE);

            // Default false here, so the exit date row stays hidden until the preference is
            // switched on.
            if (!settings.getBoolean("associate_exit_at", false))
                exitAtLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_prepared_at", false))
                preparedAtLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_client", true))
                refClientLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_importer", true))
                refImporterLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_order", true))
                refOrderLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_gencode", true))
                gencodeLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_country", true))
                countryLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_case", true))
                refCaseLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_ref_pallet", true))
                refPalletLayout.setVisibility(View.GONE);

            if (!settings.getBoolean("associate_packaging", true))
                packagingLayout.setVisibility(View.GONE);

        }


        // CRD
        ArrayAdapter crdAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.tax_crd, R.layout.spinner_row);
        // The task sends the selected position minus one and skips position 0, so the array's
        // first entry acts as none.
        crdSpinner.setAdapter(crdAdapter);


        // Packaging
        ArrayAdapter packagingAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.packaging, R.layout.spinner_row);
        // Same rule as CRD: position 0 is skipped, and position n is sent as n minus one.
        packagingSpinner.setAdapter(packagingAdapter);


        // On click callbacks
        eraseNumBottleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Only empties the text; nothing else is reset and no preference is checked.
                numBottleField.setText("");
            }
        });

        eraseNumLotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                numLotField.setText("");
            }
        });

        eraseNumBoxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                numBoxField.setText("");
            }
        });

        eraseRefIntButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refIntField.setText("");
            }
        });

        eraseNumCaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                numCaseField.setText("");
            }
        });

        changeExitAtButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Calendar calendar = Calendar.getInstance();
                // Opens at today's date with the fragment as listener; keeping the dialog in
                // exitAtDatePicker lets onDateSet recognise it and follow up with the time dialog.
                exitAtDatePicker = new DatePickerDialog(getActivity(), AddRefsFragment.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                exitAtDatePicker.show();
            }
        });

        changePreparedAtButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Calendar calendar = Calendar.getInstance();
                // Same flow as the exit date, routed to preparedAtCalendar by the
                // preparedAtDatePicker check in onDateSet.
                preparedAtDatePicker = new DatePickerDialog(getActivity(), AddRefsFragment.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                preparedAtDatePicker.show();
            }
        });


        eraseRefClientButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refClientField.setText("");
            }
        });

        eraseRefImporterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refImporterField.setText("");
            }
        });

        eraseRefOrderButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refOrderField.setText("");
            }
        });

        eraseGencodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                gencodeField.setText("");
            }
        });

        eraseRefCaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refCaseField.setText("");
            }
        });

        erasePalletButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                refPalletField.setText("");
            }
        });


        // Dates
        exitAtCalendar = Calendar.getInstance();
        // Both calendars start at the current moment; only their date, hour and minute are
        // replaced later, and the format drops seconds.
        preparedAtCalendar = Calendar.getInstance();

        Date date = new Date();
        // This pattern is shared with onTimeSet and the reset after success; the task sends the
        // field text unchanged, so all of them must use the same pattern. For example 9:05 in the
        // morning is written as 09:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String stringDate = simpleDateFormat.format(date);

        // Both fields start at the current time; they are sent only if their row preference is on.
        exitAtField.setText(stringDate);
        preparedAtField.setText(stringDate);


        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Loads whichever animator resource the fragment transaction passes in.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Refreshes the options menu only once the transition has finished.
                getActivity().invalidateOptionsMenu();
            }
        });

        return animator;
    }


    /**
     * Both date dialogs land here; the isShowing checks send the date to the right calendar.
     * DatePicker gives a zero-based month and Calendar.set takes a zero-based month, so it is
     * passed through unchanged.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();

        if (exitAtDatePicker != null && exitAtDatePicker.isShowing()) {
            exitAtCalendar.set(year, month, day);
            // The time dialog opens at the current hour and minute in 24-hour mode, with the
            // fragment again as listener so onTimeSet receives the result.
            exitAtTimePicker = new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            exitAtTimePicker.show();
        }

        // Checked separately rather than with else, so each dialog is matched only by its own
        // isShowing state.
        if (preparedAtDatePicker != null && preparedAtDatePicker.isShowing()) {
            preparedAtCalendar.set(year, month, day);
            preparedAtTimePicker = new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            preparedAtTimePicker.show();
        }
    }


    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (exitAtTimePicker != null && exitAtTimePicker.isShowing()) {
            // Keeps the day chosen in onDateSet and adds the hour and minute; for example hour 14
            // and minute 5 give text ending in "14:05".
            exitAtCalendar.set(exitAtCalendar.get(Calendar.YEAR), exitAtCalendar.get(Calendar.MONTH), exitAtCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String stringDate = simpleDateFormat.format(exitAtCalendar.getTime());
            exitAtField.setText(stringDate);
        }

        // Same merge for the prepared timestamp, written back in the same pattern used to prefill
        // the field.
        if (preparedAtTimePicker != null && preparedAtTimePicker.isShowing()) {
            preparedAtCalendar.set(preparedAtCalendar.get(Calendar.YEAR), preparedAtCalendar.get(Calendar.MONTH), preparedAtCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String stringDate = simpleDateFormat.format(preparedAtCalendar.getTime());
            preparedAtField.setText(stringDate);
        }
    }


    /**
     * Runs the request off the main thread and shows the outcome; an empty result means nothing
     * was sent or the request failed.
     */
    public class AddRefsTask extends AsyncTask<URL, Void, StringBuilder> {

        /**
         * Builds bottles[0][key] pairs from each enabled, non-empty field, encodes them as UTF-8,
         * posts them to the profile's endpoint and returns the reply body as text.
         */
        public StringBuilder doInBackground(URL... links) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpRequest = null;
            HttpResponse httpResponse;
            StringBuilder responseText = new StringBuilder();

            // With no attached activity there are no preferences to read, so the empty builder is
            // returned and later shown as no connection.
            if (getActivity() != null) {
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                // POST DATA
                List formData = new ArrayList<>();

                // The UID is added with no check, even when it is empty.
                String uid = uidField.getText().toString();
                formData.add(new BasicNameValuePair("bottles[0][uid]", uid));

                // Position 0 is the none entry and is skipped; position 3, for example, is sent as
                // "2".
                if (settings.getBoolean("associate_crd", true) && crdSpinner.getSelectedItemPosition() != 0) {
                    String crd = String.valueOf(crdSpinner.getSelectedItemPosition() - 1);
                    formData.add(new BasicNameValuePair("bottles[0][crd]", crd));
                }

                // Each text field follows this rule: sent only when its row switch is on, with the
                // same default as in onCreateView, and its text is not empty.
                if (settings.getBoolean("associate_num_bottle", true) && !numBottleField.getText().toString().equals("")) {
                    String numBottle = numBottleField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][numBottle]", numBottle));
                }

                if (settings.getBoolean("associate_num_lot", true) && !numLotField.getText().toString().equals("")) {
                    String numLot = numLotField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][numLot]", numLot));
                }

                if (settings.getBoolean("associate_num_box", true) && !numBoxField.getText().toString().equals("")) {
                    String numBox = numBoxField.getText().toString();
                    // Keys are sent exactly as written and their spelling is not uniform; this one
                    // uses an underscore, unlike its neighbours.
                    formData.add(new BasicNameValuePair("bottles[0][num_box]", numBox));
                }

                if (settings.getBoolean("associate_ref_int", true) && !refIntField.getText().toString().equals("")) {
                    String refInt = refIntField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][refInt]", refInt));
                }

                if (settings.getBoolean("associate_num_caisse", true) && !numCaseField.getText().toString().equals("")) {
                    String numCaisse = numCaseField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][numCaisse]", numCaisse));
                }

                // Defaults to false here, matching the hidden-by-default exit date row.
                if (settings.getBoolean("associate_exit_at", false) && !exitAtField.getText().toString().equals("")) {
                    String exitAt = exitAtField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][exitAt]", exitAt));
                }

                if (settings.getBoolean("associate_prepared_at", false) && !preparedAtField.getText().toString().equals("")) {
                    String preparedAt = preparedAtField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][preparedAt]", preparedAt));
                }

                if (settings.getBoolean("associate_ref_client", true) && !refClientField.getText().toString().equals("")) {
                    String refClient = refClientField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][refClient]", refClient));
                }

                if (settings.getBoolean("associate_ref_importer", true) && !refImporterField.getText().toString().equals("")) {
                    String refImporter = refImporterField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][refImporter]", refImporter));
                }

                if (settings.getBoolean("associate_ref_order", true) && !refOrderField.getText().toString().equals("")) {
                    String refOrder = refOrderField.getText().toString();
                    // The order reference field is sent under the refCmd key.
                    formData.add(new BasicNameValuePair("bottles[0][refCmd]", refOrder));
                }

                if (settings.getBoolean("associate_gencode", true) && !gencodeField.getText().toString().equals("")) {
                    String gencode = gencodeField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][gencode]", gencode));
                }

                if (settings.getBoolean("associate_country", true) && countrySpinner.getSelectedItemPosition() != 0) {
                    // Takes the two characters that end one before the label's last character,
                    // then trims them: for a label "Xyz (AB)" of length 8, substring(5, 7) gives
                    // "AB".
                    String country = countrySpinner.getSelectedItem().toString().substring(countrySpinner.getSelectedItem().toString().length() - 3, countrySpinner.getSelectedItem().toString().length() - 1).trim();
                    formData.add(new BasicNameValuePair("bottles[0][country]", country));
                }

                if (settings.getBoolean("associate_ref_case", true) && !refCaseField.getText().toString().equals("")) {
                    String refCase = refCaseField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][refCaisse]", refCase));
                }

                if (settings.getBoolean("associate_ref_pallet", true) && !refPalletField.getText().toString().equals("")) {
                    String refPallet = refPalletField.getText().toString();
                    formData.add(new BasicNameValuePair("bottles[0][refPalette]", refPallet));
                }

                if (settings.getBoolean("associate_packaging", true) && packagingSpinner.getSelectedItemPosition() != 0) {
                    // Same rule as CRD: position 0 is skipped, and position n is sent as n minus
                    // one.
                    String packaging = String.valueOf(packagingSpinner.getSelectedItemPosition() - 1);
                    formData.add(new BasicNameValuePair("bottles[0][packaging]", packaging));
                }

                // Only the row switch is checked here, not the profile, so a hidden status row
                // still sends whatever is selected.
                if (settings.getBoolean("associate_status", true)) {
                    int status = -1;
                    // Compared case-insensitively with the same resources used to build the list:
                    // circulation 0, consumed 1, stock 2, stolen 3, factitious 99; the undefined
                    // label keeps -1 and no status is sent.
                    if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_circulation)))
                        status = 0;
                    else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_consumed)))
                        status = 1;
                    else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stock)))
                        status = 2;
                    else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_stolen)))
                        status = 3;
                    else if (statusSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.bottle_factitious)))
                        status = 99;

                    if (status != -1) {
                        String bottleStatus = String.valueOf(status);
                        formData.add(new BasicNameValuePair("bottles[0][bottleStatus]", bottleStatus));
                    }
                }

                try {
                    // Encodes the pairs as a URL-encoded form body in UTF-8.
                    requestForm = new UrlEncodedFormEntity(formData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // REQUEST
                String token = settings.getString("tokenPro", "");

                // Profile 1 posts to the producer path and profile 2 to the retailer path, with
                // the stored token appended as the auth_token query parameter.
                if (settings.getInt("profilePro", 0) == 1)
                    httpRequest = new HttpPost("https://bottles.example/" + "api/producer/addreferences?auth_token=" + token);
                else if (settings.getInt("profilePro", 0) == 2)
                    httpRequest = new HttpPost("https://bottles.example/" + "api/retailer/addreferences?auth_token=" + token);
                // Any other profile has no endpoint: nothing is sent, and the empty result reads as
                // no connection.
                else
                    return responseText;

                // The body built above becomes the POST entity.
                httpRequest.setEntity(requestForm);

                try {
                    // The status code is only logged; any reply body, including an error status's
                    // body, is read and handed to onPostExecute for parsing.
                    httpResponse = httpClient.execute(httpRequest);
                    Log.d("request_status", Integer.toString(httpResponse.getStatusLine().getStatusCode()) + " " + httpResponse.getStatusLine().getReasonPhrase());
                    InputStream in = httpResponse.getEntity().getContent();
                    // The body is decoded as Windows-1252 and each line gets a "\n", so a reply
                    // with any lines never yields an empty result.
                    InputStreamReader inputStreamReader = new InputStreamReader(in, "Windows-1252");
                    BufferedReader reader = new BufferedReader(inputStreamReader);

                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseText.append(line + "\n");
                    }
                } catch (ClientProtocolException e) {
                    // Failures are only logged; if nothing was read, the empty result shows the
                    // no-connection toast.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return responseText;
        }


        /**
         * Sorts the reply into four outcomes: empty gives the no-connection toast, success resets
         * fields and shows a success toast, a known error shows its own toast, and any other reply
         * shows nothing.
         */
        public void onPostExecute(StringBuilder result) {
            Log.d("resultAddingRefs", result.toString());
            Toast message;

            // Nothing to show once the user has left the page.
            if (getActivity() == null)
                return;

            if (result.toString().isEmpty()) {
                if (getActivity() != null) {
                    toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    message = toast;
                } else
                    return;
            } else {
                boolean success = false;
                String uid = "", error = "";

                try {
                    // Boolean.valueOf is true only for "true" in any case; a missing key gives ""
                    // and so false, and an unparseable body leaves the default false.
                    success = Boolean.valueOf(new JSONObject(result.toString()).optString("success"));
                } catch (JSONException e) {
                    Log.d("JsonAddBottleSuccess", e.toString());
                }

                try {
                    JSONObject jsonObject = null;
                    // A reply without a data array (a plain error) throws here and reads as no entry.
                    JSONArray dataJSONArray = new JSONObject(result.toString()).getJSONArray("data");

                    // uid and error are overwritten on each pass, so after the loop they hold the
                    // last entry's values; with one bottle sent, that is the only entry.
                    for (int i = 0; i < dataJSONArray.length(); i++) {
                        jsonObject = dataJSONArray.getJSONObject(i);
                        uid = jsonObject.optString("uid");
                        error = jsonObject.optString("error");

                        if (success) {
                            int idProfil = jsonObject.optInt("idProfil");
                            float volume = (float) jsonObject.optDouble("volume", 0);
                        }
                    }

                } catch (JSONException e) {
                    Log.d("JsonAddBottleData", e.toString());
                }

                if (success) {
                    // The UID is always cleared for the next bottle; the other fields follow their
                    // reset preferences.
                    uidField.setText("");

                    if (getActivity() != null) {
                        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                        if (settings.getBoolean("associate_num_bottle", true)) {
                            if (settings.getBoolean("associate_increment_num_bottle", false)) {
                                try {
                                    // The increment runs before the erase: "41" becomes "42";
                                    // empty or non-numeric text throws and is left unchanged; if
                                    // erase is also on, the field ends up empty.
                                    int num = Integer.valueOf(numBottleField.getText().toString()) + 1;
                                    numBottleField.setText(String.valueOf(num));
                                } catch (Exception e) {
                                }
                            }

                            if (settings.getBoolean("associate_erase_num_bottle", false))
                                numBottleField.setText("");
                        }

                        if (settings.getBoolean("associate_num_lot", true) && settings.getBoolean("associate_erase_num_lot", false))
                            numLotField.setText("");

                        if (settings.getBoolean("associate_num_box", true) && settings.getBoolean("associate_erase_num_box", false))
                            numBoxField.setText("");

                        if (settings.getBoolean("associate_ref_int", true) && settings.getBoolean("associate_erase_ref_int", false))
                            refIntField.setText("");

                        if (settings.getBoolean("associate_num_caisse", true) && settings.getBoolean("associate_erase_num_caisse", false))
                            numCaseField.setText("");

                        // Date fields are reset to the current time rather than emptied, so the
                        // next submission still has a value to send.
                        if (settings.getBoolean("associate_exit_at", false) && settings.getBoolean("associate_erase_exit_at", false)) {
                            Date date = new Date();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String stringDate = simpleDateFormat.format(date);
                            exitAtField.setText(stringDate);
                        }

                        if (settings.getBoolean("associate_prepared_at", false) && settings.getBoolean("associate_erase_prepared_at", false)) {
                            Date date = new Date();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            String stringDate = simpleDateFormat.format(date);
                            preparedAtField.setText(stringDate);
                        }

                        if (settings.getBoolean("associate_ref_client", true) && settings.getBoolean("associate_erase_ref_client", false))
                            refClientField.setText("");

                        if (settings.getBoolean("associate_ref_importer", true) && settings.getBoolean("associate_erase_ref_importer", false))
                            refImporterField.setText("");

                        if (settings.getBoolean("associate_ref_order", true) && settings.getBoolean("associate_erase_ref_order", false))
                            refOrderField.setText("");

                        if (settings.getBoolean("associate_gencode", true) && settings.getBoolean("associate_erase_gencode", false))
                            gencodeField.setText("");

                        // The country goes back to the placeholder; CRD, packaging and status keep
                        // their selections after success.
                        if (settings.getBoolean("associate_country", true) && settings.getBoolean("associate_erase_country", false))
                            countrySpinner.setSelection(0);

                        if (settings.getBoolean("associate_ref_case", true) && settings.getBoolean("associate_erase_ref_case", false))
                            refCaseField.setText("");

                        if (settings.getBoolean("associate_ref_pallet", true) && settings.getBoolean("associate_erase_ref_pallet", false))
                            refPalletField.setText("");


                        // The success toast is shown here because the return below skips the
                        // shared message.show at the end.
                        Toast toastOK = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_ok), Toast.LENGTH_SHORT);
                        toastOK.setGravity(Gravity.CENTER, 0, 0);
                        toastOK.show();

                        // Go back home
                        if (settings.getBoolean("associate_home", false))
                            ((MainActivity) getActivity()).navigateTo("home_pro", null, 2);
                    }
                    return;
                } else if ((!success && error.trim().equalsIgnoreCase("This uid is not in use")) || (!success && error.trim().equalsIgnoreCase("UID not found"))) {
                    message = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_no_exist), Toast.LENGTH_LONG);
                    message.setGravity(Gravity.CENTER, 0, 0);
                } else if (!success && error.trim().equalsIgnoreCase("This bottle is owned by someone else")) {
                    message = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_not_own), Toast.LENGTH_LONG);
                    message.setGravity(Gravity.CENTER, 0, 0);
                } else if (!success && error.trim().contains("Only") && error.trim().contains("inserted")) {
                    message = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_add_refs_no_rights), Toast.LENGTH_LONG);
                    message.setGravity(Gravity.CENTER, 0, 0);
                } else
                    return;
            }

            // Each branch that reaches here has assigned message, so it is never shown
            // uninitialised.
            message.show();
        }
    }
}
