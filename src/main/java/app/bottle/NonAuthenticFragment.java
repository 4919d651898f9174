/*
 * Collects a report on a bottle judged not authentic (tag UID, product name, place and date of
 * purchase, city, country, comment and an optional photo) and posts it to the server. onCreateView
 * must run first: it wires the views, fills in defaults from IdentificationFragment.bottleUid, the
 * arguments and today's date, and reads the device token that SubmitTask appends to the request
 * URL. Photos come from the system camera, which writes into the shared photoFile through a
 * FileProvider Uri; onActivityResult then shows the picture and raises hasPhoto. SubmitTask sends
 * a URL-encoded form in the background, keeps the HTTP status in responseCode, and turns that
 * status and the JSON reply into a toast.
 */
package app.bottle;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.BufferedReader;
import java.io.File;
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

import org.json.JSONException;
import org.json.JSONObject;

public class NonAuthenticFragment extends Fragment implements DatePickerDialog.OnDateSetListener
{
    public EditText uidInput;
    public EditText nameEdit;
    public EditText placeOtherEdit;
    public EditText cityEdit;
    public EditText countryEdit;
    public EditText commentEdit;
    public EditText dateEdit;
    public ImageButton dateButton;
    public Spinner productTypeSpinner;
    public Spinner placeSpinner;
    public LinearLayout placeLayout;
    public ImageView photoView;
    public ImageButton photoButton;
    public ImageButton eraseNameButton;
    public ImageButton eraseCityButton;
    public ImageButton eraseCountryButton;
    public String city;
    public String country;
    /**
     * Reset to an empty string on each view creation; SubmitTask sends it under the image key only
     * when hasPhoto is 1.
     */
    public String photoBase64;
    /**
     * Stays 0 until the camera returns RESULT_OK, then becomes 1.
     */
    public int hasPhoto = 0;
    /**
     * Static, so every instance shares one capture target; onCreateView reassigns it to the same
     * path each time.
     */
    public static File photoFile;
    public String productType = "";
    public String date;
    public String boughtAt = null;
    public org.apache.http.client.entity.UrlEncodedFormEntity formEntity;
    /**
     * Written by SubmitTask in the background and read in onPostExecute; it stays 0 until a
     * response arrives, which onPostExecute treats as no connection.
     */
    public int responseCode;
    /**
     * Both storage permissions are requested together by openCamera when write access is missing.
     */
    public static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Read from the private settings preferences in onCreateView; empty when the key is absent.
     */
    public String deviceToken;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_bottle_non_authentic, container, false);

        if (getActivity() != null)
        {
            ((MainActivity) getActivity()).showBackArrow();
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_not_verified_logo);
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.menu_non_authentic));

        }

        // get datas passed by Bundle
        Bundle bundle = getArguments();

        // Arguments are optional: without them, or without a key, city and country stay null and
        // their fields keep the layout's defaults.
        if (bundle != null)
        {
            city = bundle.getString("city", null);
            country = bundle.getString("country", null);
        }
        else
        {
            city = null;
            country = null;
        }

        // get fields
        uidInput = (EditText) rootView.findViewById(R.id.editTextUid);
        nameEdit = (EditText) rootView.findViewById(R.id.editTextName);
        placeOtherEdit = (EditText) rootView.findViewById(R.id.editTextPlaceOther);
        cityEdit = (EditText) rootView.findViewById(R.id.editTextCity);
        countryEdit = (EditText) rootView.findViewById(R.id.editTextCountry);
        commentEdit = (EditText) rootView.findViewById(R.id.editTextComment);
        productTypeSpinner = (Spinner) rootView.findViewById(R.id.spinnerProductType);
        placeSpinner = (Spinner) rootView.findViewById(R.id.spinnerPlace);
        placeLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutPlace);
        photoView = (ImageView) rootView.findViewById(R.id.imageView);
        dateEdit = (EditText) rootView.findViewById(R.id.editTextDate);
        dateButton = (ImageButton) rootView.findViewById(R.id.imageButtonDate);
        photoButton = (ImageButton) rootView.findViewById(R.id.imageButtonPhoto);
        eraseNameButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseName);
        eraseCityButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseCity);
        eraseCountryButton = (ImageButton) rootView.findViewById(R.id.imageButtonEraseCountry);

        // The UID field starts with the last scanned tag.
        uidInput.setText(IdentificationFragment.bottleUid);

        if (city != null)
        {
            cityEdit.setText(city);
        }

        if (country != null)
        {
            countryEdit.setText(country);
        }


        // The same tint is laid over the backgrounds of the four text fields; SRC_ATOP recolours
        // only where the background already draws.
        int colorBordeaux = Color.parseColor("#9D162E");
        nameEdit.getBackground().setColorFilter(colorBordeaux, PorterDuff.Mode.SRC_ATOP );
        placeOtherEdit.getBackground().setColorFilter(colorBordeaux, PorterDuff.Mode.SRC_ATOP );
        cityEdit.getBackground().setColorFilter(colorBordeaux, PorterDuff.Mode.SRC_ATOP );
        countryEdit.getBackground().setColorFilter(colorBordeaux, PorterDuff.Mode.SRC_ATOP );

        String[] productTypes = getResources().getStringArray(R.array.product_type);
        // The order of this array matters, because the listener below keys on position 7.
        String[] places = getResources().getStringArray(R.array.product_place);

        ArrayAdapter<String> productTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, productTypes);
        ArrayAdapter<String> placeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, places);
        productTypeSpinner.setAdapter(productTypeAdapter);
        placeSpinner.setAdapter(placeAdapter);

        // position 7 shows the field for another place
        placeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 7)
                {
                    placeLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hiding the field keeps its text, and SubmitTask sends that text whenever it
                    // is non-empty, whatever place is selected.
                    placeLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        File sdDir = Environment.getExternalStorageDirectory();
        // The capture target sits under the external storage root, and the leading dot follows the
        // hidden-file convention; FileProvider.getUriForFile in openCamera throws unless the
        // provider's configured paths cover this location.
        photoFile = new File(sdDir.getAbsolutePath() + "/DCIM/Camera/.image_app.jpg");
        photoBase64 = "";

        Calendar newCalendar = Calendar.getInstance();
        // Built once from today's year, month and day and reused on every click, with this
        // fragment receiving onDateSet.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Prefilled in the same year-month-day form that onDateSet writes.
        dateEdit.setText(dateFormat.format(new Date()));

        dateButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                datePickerDialog.show();
            }
        });

        photoButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Below API 23 the second test is false, so the camera opens at once, since
                // permissions are granted at install there. On newer versions a missing camera
                // permission is requested with code 5 instead of opening the camera.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
                }
                else
                {
                    openCamera();
                }
            }
        });

        eraseNameButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nameEdit.setText("");
            }
        });

        eraseCityButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cityEdit.setText("");
            }
        });

        eraseCountryButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                countryEdit.setText("");
            }
        });

        // Read once per view creation, so a token saved later is only picked up when the view is
        // rebuilt.
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        deviceToken = settings.getString("deviceToken", "");

        return rootView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // Builds the year-month-day text by hand. The day gets a leading zero below 10, and
        // monthOfYear, which the picker counts from 0, is raised by one and padded the same way.
        // Example: year y, monthOfYear 4 and dayOfMonth 9 give y-05-09.
        StringBuilder dateFrom = new StringBuilder();

        if (dayOfMonth < 10)
        {
            dateFrom.append("0");
            dateFrom.append(dayOfMonth);
        }
        else
        {
            dateFrom.append(dayOfMonth);
            dateFrom.append("");
        }

        String dateFromStr = dateFrom.toString();

        int month = monthOfYear + 1;
        String monthStr = month < 10 ? "0" + month : "" + month;

        dateEdit.setText(year + "-" + monthStr + "-" + dateFromStr);
    }

    public void openCamera()
    {
        // Only write access to external storage is checked. When it is missing, both storage
        // permissions are requested and the camera is not started on this call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Requested through the activity, so the result goes to the activity's
            // onRequestPermissionsResult rather than to this fragment's.
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
        else
        {
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full-size picture into photoFile instead of
            // returning a thumbnail in the result intent.
            cam.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "fr.velvaren.app.provider", photoFile));

            // Request code 0 is the value onActivityResult compares against.
            startActivityForResult(cam, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        final int CAMERA = 0;

        if (requestCode == CAMERA)
        {
            // A cancelled capture leaves the previous preview and hasPhoto as they were.
            if (resultCode == Activity.RESULT_OK)
            {
                // Decodes the full-size file. hasPhoto becomes 1 even if decoding returns null, in
                // which case the preview is cleared.
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                hasPhoto = 1;
                photoView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Reads the fragment's views and fields directly, so the fragment's view must exist while the
     * task runs.
     */
    public class SubmitTask extends AsyncTask<URL, Integer, StringBuilder>
    {
        @Override
        public StringBuilder doInBackground(URL... arg0)
        {
            // Returned even when the request fails, holding whatever lines were read, possibly
            // none.
            StringBuilder out = new StringBuilder();
            List<org.apache.http.message.BasicNameValuePair> params = new ArrayList<org.apache.http.message.BasicNameValuePair>();
            org.apache.http.impl.client.AbstractHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();

            String keyComment = "plabs_bundle_producerbundle_bottlenonauthentic[comment]";
            String valueComment = commentEdit.getText().toString();
            params.add(new org.apache.http.message.BasicNameValuePair(keyComment, valueComment));

            String keyPhoto = "plabs_bundle_producerbundle_bottlenonauthentic[image]";

            // The image parameter is present only after a successful capture.
            if (hasPhoto == 1)
            {
                String valuePhoto = photoBase64;

                params.add(new org.apache.http.message.BasicNameValuePair(keyPhoto, valuePhoto));
            }

            String keyUid = "plabs_bundle_producerbundle_bottlenonauthentic[uid]";
            String valueUid = uidInput.getText().toString();

            params.add(new org.apache.http.message.BasicNameValuePair(keyUid, valueUid));

            String keyCity = "plabs_bundle_producerbundle_bottlenonauthentic[city]";
            String valueCity = cityEdit.getText().toString();

            params.add(new org.apache.http.message.BasicNameValuePair(keyCity, valueCity));

            String keyCountry = "plabs_bundle_producerbundle_bottlenonauthentic[country]";
            String valueCountry = countryEdit.getText().toString();

            params.add(new org.apache.http.message.BasicNameValuePair(keyCountry, valueCountry));

            String keyDate = "plabs_bundle_producerbundle_bottlenonauthentic[date]";
            String valueDate = date;

            params.add(new org.apache.http.message.BasicNameValuePair(keyDate, valueDate));

            String keyProductType = "plabs_bundle_producerbundle_bottlenonauthentic[productType]";

            String valueProductType = productType;

            params.add(new org.apache.http.message.BasicNameValuePair(keyProductType, valueProductType));

            String keyName = "plabs_bundle_producerbundle_bottlenonauthentic[spiritAppellation]";

            String valueName = nameEdit.getText().toString();

            params.add(new org.apache.http.message.BasicNameValuePair(keyName, valueName));

            String keyPlace = "plabs_bundle_producerbundle_bottlenonauthentic[boughtAt]";
            String valuePlace = boughtAt;

            params.add(new org.apache.http.message.BasicNameValuePair(keyPlace, valuePlace));

            // The other-place text is added only when it is non-empty.
            if (!placeOtherEdit.getText().toString().equalsIgnoreCase(""))
            {
                String keyPlaceOther = "plabs_bundle_producerbundle_bottlenonauthentic[boughtAtOther]";
                String valuePlaceOther = placeOtherEdit.getText().toString();

                params.add(new org.apache.http.message.BasicNameValuePair(keyPlaceOther, valuePlaceOther));
            }

            // encode the form parameters
            try
            {
                // UTF-8 is a charset every Java platform must support, so this catch is not
                // expected to run; if it did, formEntity would keep its earlier value.
                formEntity = new org.apache.http.client.entity.UrlEncodedFormEntity(params, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            // The device token travels as the access_token query parameter; an empty token still
            // adds the parameter, with no value.
            String url = "https://api.example/api/bottle/non_authentic?access_token=" + deviceToken;

            org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(url);

            // send post data
            request.setEntity(formEntity);

            org.apache.http.HttpResponse response = null;

            try
            {
                // execute throws on connection and protocol failures, and then responseCode is not
                // updated by this run.
                response = client.execute(request);

                responseCode = response.getStatusLine().getStatusCode();

                InputStream is = response.getEntity().getContent();
                // The body is decoded as Windows-1252 whatever charset the response declares, and
                // each line gets a trailing newline, so non-empty text always ends with one.
                InputStreamReader isr = new InputStreamReader(is, "Windows-1252");
                BufferedReader bfr = new BufferedReader(isr);

                try
                {
                    String line;

                    while ((line = bfr.readLine()) != null)
                    {
                        out.append(line + "\n");
                    }
                }
                finally
                {
                    // Closing the reader closes the response stream and releases the connection.
                    bfr.close();
                }
            }
            catch (org.apache.http.client.ClientProtocolException e)
            {
                // Failures are only logged; onPostExecute detects them through responseCode and an
                // empty or partial body.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return out;
        }

        @Override
        public void onPostExecute(StringBuilder text)
        {
            Log.d("text", text.toString());
            String textJson = text.toString();

            // getActivity() is null once the fragment is detached (the user left the form).
            if (getActivity() == null)
            {
                return;
            }

            // The application context lets the toast outlive the fragment, which is leaving on
            // success.
            Context context = getActivity().getApplicationContext();
            CharSequence toastMsg = "";
            int duration = Toast.LENGTH_SHORT;

            // The status decides the message: 0 means no response reached this task, 500 asks for
            // a retry, and any other status is judged by the JSON body.
            if (responseCode == 0)
            {
                toastMsg = getResources().getString(R.string.msg_no_internet);
                Toast toast = Toast.makeText(context, toastMsg, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else if (responseCode == 500)
            {
                toastMsg = getResources().getString(R.string.server_error_retry);
                Toast toast = Toast.makeText(context, toastMsg, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            else
            {
                Boolean success = false;

                try
                {
                    JSONObject json = new JSONObject(textJson);
                    // optString yields an empty string for a missing key and the text form of any
                    // other value, and Boolean.valueOf is true only for true in any letter case.
                    // So a success value of true counts, while a value of 1, or a body that is not
                    // JSON, leaves success false and shows the retry message.
                    success = Boolean.valueOf(json.optString("success"));
                }
                catch (JSONException e)
                {
                    Log.d("JsonNonAuthSuccess", e.toString());
                }

                if (success)
                {
                    toastMsg = getResources().getString(R.string.msg_sent);

                    Toast toast = Toast.makeText(context, toastMsg, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    ((MainActivity) getActivity()).onBackPressed();
                }
                else if (!success)
                {
                    toastMsg = getResources().getString(R.string.server_error_retry);
                    Toast toast = Toast.makeText(context, toastMsg, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }
}
