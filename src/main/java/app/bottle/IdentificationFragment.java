/*
 * Runs a bottle identification screen. A local web page shows a loading animation, and one of two
 * background HTTP tasks asks the server about the bottle named by the static bottleUid field,
 * sending the static coordinates, city and country with it. CaseDataTask only reads a success
 * flag, a total and producer names. BottleDataTask parses the full profile, writes profile,
 * producer and bottle rows through their DAOs, and starts one FileDownloadTask for each named
 * file. Status messages reach the page as javascript: URLs, and the time elapsed since
 * lastRequestTime decides whether a message or navigation happens at once or through a timer
 * helper. The details page opens when the last download finishes, or straight away when no
 * download was started.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.bottle.store.BottleProfile;
import app.bottle.store.BottleDao;
import app.bottle.store.BottleProfileDao;
import app.bottle.store.BottleRecord;
import app.bottle.store.Producer;
import app.bottle.store.ProducerDao;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identification screen: checks a bottle, stores its profile and producer data,
 * caches the related files and then opens the bottle details.
 */
public class IdentificationFragment extends Fragment {
    /**
     * Page that shows the loading animation and every status message; the fragment drives it only
     * by loading javascript: URLs that call the page's load, status_ok, status_ko and status_alert
     * functions.
     */
    public WebView webView;
    /**
     * Hidden at start and by reloadPage; showIdentificationKo and showNoInternet make it visible,
     * and a tap replays the loading message through reloadPage.
     */
    public Button homeButton;
    /**
     * Shown only with the KO status; a tap opens the bottle_non_authentic destination and passes
     * the current static city and country.
     */
    public Button formButton;
    /**
     * Status code of the latest profile request, written on the background thread and read in
     * onPostExecute. It is set to 0 at the start of each doInBackground and stays 0 when the
     * request throws, so 0 means that no response arrived. Both request tasks write this same
     * field.
     */
    public int httpStatus;

    /**
     * Replaced by a new BottleDao each time it is used, and opened and closed around each lookup
     * or write rather than kept open.
     */
    public BottleDao bottleDao;
    /**
     * Created, opened and closed inside BottleDataTask.onPostExecute only while the profile row is
     * being written.
     */
    public BottleProfileDao bottleProfileDao;
    /**
     * Profile row as it was before the current write, or null when the profile is inserted for the
     * first time; its updatedAt decides whether bottle, label, pdf and cartography files are
     * downloaded again.
     */
    public BottleProfile bottleProfileEntity;
    /**
     * Created, opened and closed inside BottleDataTask.onPostExecute only while the producer row
     * is being written.
     */
    public ProducerDao producerDao;
    /**
     * Producer row as it was before the current write, or null when the producer is new; its
     * updatedAt decides whether the gallery images are downloaded again.
     */
    public Producer producerEntity;
    /**
     * Result of the lookup by uid, used only to choose between inserting and updating the bottle
     * row.
     */
    public BottleRecord bottleEntity;
	/**
	 * Read from the settings preferences in onCreateView, and empty when the key is absent; it is
	 * sent as access_token on every profile request, including an empty value as access_token=.
	 */
	public String deviceToken;
	/**
	 * Number of FileDownloadTask instances started for the current BottleDataTask response. It is
	 * set back to 0 before parsing and compared with completedDownloads to find the last download
	 * to finish.
	 */
	public int totalDownloads;
	/**
	 * Incremented by each FileDownloadTask result, whether the download succeeded or failed; it is
	 * set back to 0 together with totalDownloads.
	 */
	public int completedDownloads;
    /**
     * Localised loading text placed inside a single-quoted JavaScript literal; it is sent both
     * when the page finishes loading and from reloadPage.
     */
    public String loadMessage;
    /**
     * Taken from the last element of the data array; it keys the profile row and is also stored in
     * the bottle row.
     */
    public int bottleProfileId = 0;
    /**
     * Read from bottleProfile.producerId; it keys the producer row and names the producer/<id>
     * folders where the files are cached.
     */
    public int producerId = 0;
	/**
	 * Reference time for every delay check, which adds 2000 or 3000 ms to it, so it must be
	 * non-null before any onPostExecute here runs. BottleDataTask resets it right after showing
	 * the OK status, so the 3000 ms wait for the details page counts from that moment.
	 */
	public Date lastRequestTime;

	/**
	 * Static, so every instance shares it and it outlives the fragment. It goes into the request
	 * path, serves as the bottle row key, and is passed as the navigation argument uid.
	 */
	public static String bottleUid;
	/**
	 * Static coordinates appended to both request queries in Java's default double text form, for
	 * example 44.84 or 0.0 when never set.
	 */
	public static double latitude;
    public static double longitude;
    /**
     * Static location names, cleared in onCreateView. While they are still null, string
     * concatenation sends the text null in the query, and the form button passes null values in
     * its arguments.
     */
    public static String city;
    public static String country;

    /**
     * One file to fetch: remotePath is appended to the server base, localDir is relative to the
     * app files directory, and fileName is the name the file is written under there.
     */
    public static class DownloadRequest
    {
        public String remotePath;
        public String localDir;
        public String fileName;

        public DownloadRequest(String remotePath, String localDir, String fileName) {
            this.remotePath = remotePath;
            this.localDir = localDir;
            this.fileName = fileName;
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, prepares the web view and both buttons, reads the device token and
	 * clears the static city and country. It loads the loading page but starts no request itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identification, container, false);
        // The toolbar calls cast the host activity to MainActivity, so this fragment only works
        // inside that activity; the block is skipped while no activity is attached.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showDrawerIndicator();
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_search);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_identification));
        }
        webView = (WebView)view.findViewById(R.id.webView);
        // Fully transparent (0), so the layout behind the web view shows through.
        webView.setBackgroundColor(Color.TRANSPARENT); // transparent background for webview
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript has to be enabled because every status update is a javascript: URL that calls
        // a function defined by the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true also removes cached files on disk, so the asset page and its resources are
        // read fresh.
        webView.clearCache(true);
        // Single quotes become asterisks because the text is placed inside a single-quoted
        // JavaScript literal; for example it's becomes it*s, where the raw quote would end the
        // literal early and break the call.
        loadMessage = getString(R.string.identification_msg).replace("'","*");
        // The load call waits for onPageFinished because the page's load function does not exist
        // until the page has been parsed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:load(\'" + loadMessage + "\');");
            }
        });

        // Disable touch behavior (intercept touch events = don't let webview process them)
        webView.setOnTouchListener(new View.OnTouchListener() {
                // Returning true consumes every touch, so the page can be neither scrolled nor
                // tapped and shows only what the fragment sends to it.
                @Override public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

        // Load the webview with the loading page
        webView.loadUrl("file:///android_asset/www/auth_loading.html");

        // Buttons stay hidden until a status is displayed
        formButton = (Button)view.findViewById(R.id.buttonForm);
        homeButton = (Button)view.findViewById(R.id.buttonHome);
        // Both buttons start hidden, so the user sees only the animation until a KO or alert
        // status is shown.
        formButton.setVisibility(View.INVISIBLE);
        homeButton.setVisibility(View.INVISIBLE);

        // Get device token key from settings
        deviceToken = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getString("deviceToken", "");

        // Reset location
        city = null;
        country = null;

        // Button listeners
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments carry the current static city and country, which may still be
                // null.
                Bundle args = new Bundle();
                args.putString("city", city);
                args.putString("country", country);
                // Navigate only if we're still bound to main activity
                if (isAdded()) {
                    ((MainActivity) getActivity()).navigateTo("bottle_non_authentic", args, 1);
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the screen to its loading state without sending a new request.
                reloadPage();
            }
        });

		return view;
	}

    /**
     * Asks the case profile endpoint whether the uid is known and shows OK or KO from the success
     * flag and total. It writes nothing to the database or file cache itself. The URL arguments
     * given to execute are not read; all inputs come from fragment fields.
     */
    public class CaseDataTask extends AsyncTask<URL, Void, StringBuilder> {
        @Override
        protected StringBuilder doInBackground(URL... params) {
            // Reset before the request, so an exception leaves 0, which onPostExecute treats as no
            // network.
            httpStatus = 0;
            BufferedReader reader = null;
            // Get string with json response
            StringBuilder sb = new StringBuilder();
            // A new Apache client is built for each call, and the classes are written with full
            // package names.
            final org.apache.http.impl.client.AbstractHttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();

            org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(
                (("https://app-host.example/api/case/profile/" + bottleUid + "?access_token=" + deviceToken + "&plabs_bundle_memberbundle_hit[lat]=" + latitude + "&plabs_bundle_memberbundle_hit[lng]=" + longitude + "&plabs_bundle_memberbundle_hit[country]=" + country + "&plabs_bundle_memberbundle_hit[city]=" + city)
                    .replaceAll(" ", "%20")
                )
            );

            try {
                org.apache.http.HttpResponse httpResponse = httpClient.execute(request);
                // The status is stored before the body is read, so an error while reading keeps
                // the real status together with a partial body.
                httpStatus = httpResponse.getStatusLine().getStatusCode();
                InputStream content = httpResponse.getEntity().getContent();
                String line;
                // The body is decoded as Windows-1252 whatever charset the response declares, and
                // each line gets a newline back, which JSON parsing skips as whitespace.
                reader = new BufferedReader(new InputStreamReader(content, "Windows-1252"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (org.apache.http.client.ClientProtocolException e) {
                // Errors are only printed; the text read so far is returned, and httpStatus tells
                // onPostExecute what happened.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb;
        }

        /**
         * Runs on the main thread. A 404 shows KO, 0 or 500 shows the no-internet alert (at once
         * or through the timer), and 200 checks success and total. Any other status changes
         * nothing on screen.
         */
        @Override
        protected void onPostExecute(StringBuilder result) {
            JSONObject json;
            JSONArray dataArray;
            Boolean success;
            int count = 0;
            String producerName = "";

            // A 404 means the server does not know the uid, which is shown as the KO status.
            if (httpStatus == 404) {
                // Bottle not found
                showIdentificationKo(IdentificationFragment.this);
            } else if (httpStatus == 0 || httpStatus == 500) {
                // Only a missing response checks isAdded here; a 500 goes on, and showNoInternet
                // checks isAdded itself.
                if (httpStatus == 0 && !isAdded()) {
                    return;
                }
                // No Internet access
                if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                    // It has been at least 2 seconds that we sent the request, show message
                    showNoInternet();
                } else {
                    // It hasn't been 2 seconds yet, reload page
                    // Refresh the page with a 1 second timer
                    scheduleNoInternet(IdentificationFragment.this);
                }
            } else if (httpStatus == 200) {
                // Check status of the API
                try {
                    json = new JSONObject(result.toString());
                    // success is read as text and parsed with Boolean.valueOf, so only a
                    // case-insensitive true counts; a missing key gives the empty string and
                    // therefore false.
                    success = Boolean.valueOf(json.optString("success"));
                    if (success) {
                        // Bottle uid found
                        count = json.optInt("total");
                        // Display the appropriate message
                        if (count == 0 ) {
                            showIdentificationKo(IdentificationFragment.this);
                        } else {
                            // Same 2000 ms rule as the alert: an early answer shows OK through
                            // scheduleIdentificationOk instead of at once.
                            if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                                // It has been at least 2 seconds that we sent the request, show message to the user
                                showIdentificationOk(IdentificationFragment.this);
                            } else {
                                // It hasn't been 2 seconds yet, refresh the page after a 1 second timer
                                scheduleIdentificationOk(IdentificationFragment.this);
                            }
                            // Analyse json data array
                            try {
                                // When data is absent, optJSONArray returns null, the length call
                                // throws, and the catch below only logs it, so producerName stays
                                // empty.
                                dataArray = json.optJSONArray("data");
                                // Each element overwrites producerName, so only the last name is
                                // kept; entries A then B leave B.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject jsonObject = dataArray.getJSONObject(i);
                                    // getString throws when producerName is missing, which ends
                                    // the loop and keeps the name taken from the element before.
                                    producerName = jsonObject.getString("producerName");
                                }
                            } catch (Exception e) {
                                Log.d("JsonCaseData", e.toString());
                            }
                            // Continue after a 2 second timer
                            // The count and the last producer name are passed on; the 2000 ms
                            // delay follows the status display above.
                            new IdentificationTimer(IdentificationFragment.this, 2000, 1, count, producerName).start();
                        }
                    } else {
                        // An answer of success false is shown as KO, like a 404.
                        showIdentificationKo(IdentificationFragment.this);
                    }
                } catch (JSONException e) {
                    // A body that does not parse as a JSON object is only logged and leaves the
                    // loading animation on screen.
                    Log.d("JsonGetBottleSuccess", e.toString());
                }
            }
        }
    }

    /**
     * Fetches the full bottle profile, reads the data array into local values, saves them in three
     * tables, copies the referenced files into the app files directory, and then opens the bottle
     * details page. With no response it falls back to a bottle row already stored for the uid.
     */
    public class BottleDataTask extends AsyncTask<URL, Void, StringBuilder> {
        @Override
        protected StringBuilder doInBackground(URL... params) {
            // Reset for the same reason as in CaseDataTask: an exception leaves 0, which means no
            // network.
            httpStatus = 0;
            BufferedReader reader = null;
            // Get string with json response
            StringBuilder sb = new StringBuilder();
            final org.apache.http.impl.client.AbstractHttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();

            // Same query parameters and the same space escaping as CaseDataTask; only the endpoint
            // path differs.
            org.apache.http.client.methods.HttpGet request = new org.apache.http.client.methods.HttpGet(
                    (("https://app-host.example/api/bottle/profile/" + bottleUid + "?access_token=" + deviceToken + "&plabs_bundle_memberbundle_hit[lat]=" + latitude + "&plabs_bundle_memberbundle_hit[lng]=" + longitude + "&plabs_bundle_memberbundle_hit[country]=" + country + "&plabs_bundle_memberbundle_hit[city]=" + city)
                    .replaceAll(" ", "%20")
                )
            );
            
            try {
                org.apache.http.HttpResponse httpResponse = httpClient.execute(request);
                httpStatus = httpResponse.getStatusLine().getStatusCode();
                InputStream content = httpResponse.getEntity().getContent();
                String line;
                // Same Windows-1252 decoding and line joining as CaseDataTask.
                reader = new BufferedReader(new InputStreamReader(content, "Windows-1252"));
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (org.apache.http.client.ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb;
        }

        /**
         * Runs on the main thread. It handles 404 as KO, 0 with an offline fallback, 500 as an
         * alert, and 200 by parsing and saving. The many JSONObject locals hold the nested objects
         * of one data element while it is being read.
         */
        @Override
        protected void onPostExecute(StringBuilder result) {
            JSONObject json;
            JSONObject translations;
            JSONObject translation;
            JSONObject bottleProfile;
            JSONObject appellation;
            JSONObject region;
            JSONObject robe;
            JSONObject cru;
            JSONObject producer;
            JSONObject location;
            JSONObject city;
            JSONObject state;
            JSONObject country;
            JSONArray dataArray;
            JSONArray cartographyArray;
            JSONArray galleryArray;
            // Starts as false, so a JSONException while reading success sends the 200 case to
            // showNoInternet.
            Boolean success = false;
            // Declared outside the loop because the no-info check after it reads the value; it
            // keeps whatever the last data element gave.
            String typeAuth = null;

            if (httpStatus == 404) {
                // Bottle not found
                showIdentificationKo(IdentificationFragment.this);
            } else if (httpStatus == 0) {
                // A missing response after the fragment was detached ends here, before the DAO
                // needs getActivity.
                if (!isAdded()) {
                    return;
                }
                // No Internet access, use the bottle stored in the database if any
                bottleDao = new BottleDao(getActivity());
                bottleDao.open();
                BottleRecord storedBottle = bottleDao.findBottle(bottleUid);
                bottleDao.close();
                if (storedBottle != null) {
                    Bundle args = new Bundle();
                    args.putString("uid", bottleUid);
                    // OK status at once after 2000 ms, otherwise through scheduleIdentificationOk,
                    // as in the online case.
                    if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                        // It has been at least 2 seconds that we sent the request, show message
                        showIdentificationOk(IdentificationFragment.this);
                    } else {
                        // It hasn't been 2 seconds yet, refresh the page after a 1 second timer
                        scheduleIdentificationOk(IdentificationFragment.this);
                    }

                    // Store Bottle sent time
                    lastRequestTime = Calendar.getInstance().getTime();

                    if (System.currentTimeMillis() > (lastRequestTime.getTime() + 3000)) {
                        if (isAdded()) {
                            ((MainActivity) getActivity()).navigateTo("bottle", args, 1);
                            // After navigating directly, the page is reset to its loading state
                            // with both buttons hidden.
                            reloadPage();
                        }
                    } else {
                        scheduleBottleOpen(IdentificationFragment.this, args);
                    }
                } else if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                    // It has been at least 2 seconds that we sent the request, show message
                    showNoInternet();
                } else {
                    // It hasn't been 2 seconds yet, reload page after a 1 second timer
                    scheduleNoInternet(IdentificationFragment.this);
                }
            } else if (httpStatus == 500) {
                // Server error
                if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                    // It has been at least 2 seconds that we sent the request, show message
                    showNoInternet();
                } else {
                    // It hasn't been 2 seconds yet, reload page after a 1 second timer
                    scheduleNoInternet(IdentificationFragment.this);
                }
            } else if (httpStatus == 200) {
                // Check status of the API
                try {
                    json = new JSONObject(result.toString());
                    // A JSONException leaves success false, so the else branch shows the alert.
                    success = Boolean.valueOf(json.optString("success"));
                } catch (JSONException e) {
                    Log.d("JsonGetBottleSuccess", e.toString());
                }
                if (success) {
                    // Bottle uid found, first show bottle status and the 3 seconds timer
                    if (System.currentTimeMillis() > (lastRequestTime.getTime() + 2000)) {
                        // It has been at least 2 seconds that we sent the request, show message
                        showIdentificationOk(IdentificationFragment.this);
                    } else {
                        // It hasn't been 2 seconds yet, refresh the page after a 1 second timer
                        scheduleIdentificationOk(IdentificationFragment.this);
                    }

                    // Store Bottle sent time
                    lastRequestTime = Calendar.getInstance().getTime();

                    // Return before getString() and getActivity() are used below, because a detached
                    // fragment has neither resources nor an activity.
                    if (!isAdded()) {
                        return;
                    }

                    // Bottle uid found, analyse json data array
                    try {
                        // Both counters start again for this response before any download is
                        // queued.
                        totalDownloads = 0;
                        completedDownloads = 0;

                        // Seven request slots reused for producer, bottle and cartography files; a
                        // slot only holds the request just passed to execute, so reusing it does
                        // not change a task that has already started.
                        DownloadRequest downloadRequest1 = null;
                        DownloadRequest downloadRequest2 = null;
                        DownloadRequest downloadRequest3 = null;
                        DownloadRequest downloadRequest4 = null;
                        DownloadRequest downloadRequest5 = null;
                        DownloadRequest downloadRequest6 = null;
                        DownloadRequest downloadRequest7 = null;

                        JSONObject jsonObject = null;
                        // Two-letter language of the default locale, for example fr, used as the
                        // first key to try in each translations object.
                        String lang = Locale.getDefault().getLanguage();
                        String bottleImage = null;
                        String labelImage = null;
                        String producerImage1 = null;
                        String producerImage2 = null;
                        String producerImage3 = null;
                        String producerImage4 = null;
                        String producerImage5 = null;
                        String pdf = null;
                        String cartography1 = null;
                        String cartography2 = null;
                        String cartography3 = null;
                        String cartography4 = null;
                        String cartography5 = null;
                        String officialDocs = null;
                        String appellationName = null;
                        String regionName = null;
                        String cruName = null;
                        String robeName = null;
                        String bottleName = null;
                        String parcel  = null;
                        String webSite = null;
                        String pairing = null;
                        String moreInfo = null;
                        String cellarWebSite = null;
                        String history = null;
                        String vine = null;
                        String winemaking = null;
                        // Default attributes JSON, used when the first data element has no
                        // attributes key.
                        String attributes = "[{\"field\":\"uid\",\"position\":0,\"data\":\"\"}]";
                        String locationName = null;
                        String address = null;
                        String postcode = null;
                        String localisationCity = null;
                        String localisationCountry = null;
                        String localisationWebSite = null;
                        String localisationPhone = null;
                        String presentation = null;
                        String contactEmail = null;
                        // The flags are kept as 1 or 0 ints, the form passed to the DAO calls.
                        int isCommentable = 0;
                        int showTracking = 0;
                        int vintage = 0;
                        float degree = 0.0f;
                        float volume = 0.0f;
                        float localisationLatitude = 0.0f;
                        float localisationLongitude = 0.0f;
                        int newLabelling = 0;
                        int bottleStatus = 0;
                        int phoneCode = 0;
                        Date exitAt = null;
                        Date preparedAt = null;
                        Date bottleCreatedAt = null;
                        Date bottleUpdatedAt = null;
                        Date producerCreatedAt = null;
                        Date producerUpdatedAt = null;

                        // The body is parsed again to reach data. Each element overwrites the same
                        // locals, so the rows written below carry the last element's values, with
                        // attributes the one exception.
                        dataArray = new JSONObject(result.toString()).optJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            jsonObject = dataArray.getJSONObject(i);
                            // volume is read as text and parsed with Float.valueOf, so it must be
                            // present and numeric; for example 0.75 gives 0.75f.
                            volume = Float.valueOf(jsonObject.optString("volume"));
                            bottleProfileId = jsonObject.optInt("bottleProfileId");
                            // optBoolean is false for a missing key, so the flag is stored as 0.
                            if (jsonObject.optBoolean("newLabelling")) {
                                newLabelling = 1;
                            } else {
                                newLabelling = 0;
                            }
                            bottleStatus = jsonObject.optInt("bottleStatus");
                            // optString returns a JSON null as the text null, so each optional
                            // string is compared with null, ignoring case, and turned back into a
                            // Java null.
                            if (jsonObject.optString("exitAt").equalsIgnoreCase("null")) {
                                exitAt = null;
                            } else {
                                exitAt = WidApplication.parseDate(jsonObject.optString("exitAt"));
                            }
                            if (jsonObject.optString("preparedAt") != null) {
                                if (jsonObject.optString("preparedAt").equalsIgnoreCase("null")) {
                                    preparedAt = null;
                                } else {
                                    preparedAt = WidApplication.parseDate(jsonObject.optString("preparedAt"));
                                }
                            }

                            // bottleProfile and the nested objects read below must be present:
                            // optJSONObject returns null for a missing one, and the next call on
                            // it throws.
                            bottleProfile = dataArray.getJSONObject(i).optJSONObject("bottleProfile");
                            if (bottleProfile.optString("bottleImage").equalsIgnoreCase("null")) {
                                bottleImage = null;
                            } else {
                                bottleImage = bottleProfile.optString("bottleImage");
                            }
                            if (bottleProfile.optString("labelImage").equalsIgnoreCase("null")) {
                                labelImage = null;
                            } else {
                                labelImage = bottleProfile.optString("labelImage");
                            }
                            // vintage and producerId become 0 when missing or not numeric.
                            vintage = bottleProfile.optInt("vintage");
                            producerId = bottleProfile.optInt("producerId");
                            if (bottleProfile.optString("name").equalsIgnoreCase("null")) {
                                bottleName = null;
                            } else {
                                bottleName = bottleProfile.optString("name");
                            }
                            if (bottleProfile.optString("parcel").equalsIgnoreCase("null")) {
                                parcel = null;
                            } else {
                                parcel = bottleProfile.optString("parcel");
                            }
                            // A null degree becomes 0.0f; any other value must parse as a float.
                            if (bottleProfile.optString("degree").equalsIgnoreCase("null")) {
                                degree = 0.0f;
                            } else {
                                degree = Float.valueOf(bottleProfile.optString("degree"));
                            }
                            // Web site
                            if (bottleProfile.optString("webSite").equalsIgnoreCase("null")) {
                                webSite = null;
                            } else {
                                webSite = bottleProfile.optString("webSite");
                            }
                            // Comments
                            if (bottleProfile.optBoolean("isCommentable")) {
                                isCommentable = 1;
                            } else {
                                isCommentable = 0;
                            }
                            // Tracking
                            if (bottleProfile.optBoolean("showTracking")) {
                                showTracking = 1;
                            } else {
                                showTracking = 0;
                            }
                            // Type profile
                            if (bottleProfile.optString("typeAuth").equalsIgnoreCase("null")) {
                                typeAuth = null;
                            } else {
                                typeAuth = bottleProfile.optString("typeAuth");
                            }
                            // Convert dates
                            bottleCreatedAt = WidApplication.parseDate(bottleProfile.optString("createdAt"));
                            bottleUpdatedAt = WidApplication.parseDate(bottleProfile.optString("updatedAt"));
                            // Translations
                            translations = bottleProfile.optJSONObject("translations");
                            // Language order is the locale's language, then en, then fr; for
                            // example a de locale with only en and fr entries uses en. If none of
                            // them exists, translation is null and the text fields below are
                            // skipped.
                            if (translations.optJSONObject(lang) != null) {
                                // User language is defined in translations
                                translation = translations.optJSONObject(lang);
                            } else {
                                // Use English language  or French if English is not present
                                if (translations.optJSONObject("en") != null) {
                                    translation = translations.optJSONObject("en");
                                } else {
                                    translation = translations.optJSONObject("fr");
                                }
                            }

                            // Cartography images
                            if (bottleProfile.optJSONArray("cartography") != null) {
                                cartographyArray = bottleProfile.optJSONArray("cartography");
                                for (int j = 0; j < cartographyArray.length(); j++) {
                                    if (j == 0) {
                                        cartography1 = cartographyArray.getString(j);
                                    } else if (j == 1) {
                                        cartography2 = cartographyArray.getString(j);
                                    } else if (j == 2) {
                                        cartography3 = cartographyArray.getString(j);
                                    } else if (j == 3) {
                                        cartography4 = cartographyArray.getString(j);
                                    } else if (j == 4) {
                                        cartography5 = cartographyArray.getString(j);
                                    } else {
                                        // Only 5 images are supported
                                        break;
                                    }
                                }
                            }

                            // The text fields are taken only from the chosen translation, so
                            // another language's values are never mixed in.
                            if (translation != null) {
                                // PDF
                                if (translation.optString("pdf").equalsIgnoreCase("null")) {
                                    pdf = null;
                                } else {
                                    pdf = translation.optString("pdf");
                                }
                                // Official Docs
                                if (translation.optString("officialDocs").equalsIgnoreCase("null")) {
                                    officialDocs = null;
                                } else {
                                    officialDocs = translation.optString("officialDocs");
                                }
                                // Food and wine paring
                                if (translation.optString("foodAndWinePairing").equalsIgnoreCase("null")) {
                                    pairing = null;
                                } else {
                                    pairing = translation.optString("foodAndWinePairing");
                                }
                                // More info
                                if (translation.optString("moreInfo").equalsIgnoreCase("null")) {
                                    moreInfo = null;
                                } else {
                                    moreInfo = translation.optString("moreInfo");
                                }
                                // Cellar site
                                if (translation.optString("website").equalsIgnoreCase("null")) {
                                    cellarWebSite = null;
                                } else {
                                    cellarWebSite = translation.optString("website");
                                }
                                // History
                                if (translation.optString("history").equalsIgnoreCase("null")) {
                                    history = null;
                                } else {
                                    history = translation.optString("history");
                                }
                                // Vine
                                if (translation.optString("vine").equalsIgnoreCase("null")) {
                                    vine = null;
                                } else {
                                    vine = translation.optString("vine");
                                }
                                // Winemaking
                                if (translation.optString("winemaking").equalsIgnoreCase("null")) {
                                    winemaking = null;
                                } else {
                                    winemaking = translation.optString("winemaking");
                                }
                            }
                            // Appelation
                            appellation = bottleProfile.optJSONObject("appellation");
                            if (appellation.optString("name").equalsIgnoreCase("null")) {
                                appellationName = null;
                            } else {
                                appellationName = appellation.optString("name");
                            }
                            // Region
                            region = appellation.optJSONObject("region");
                            if (region.optString("name").equalsIgnoreCase("null")) {
                                regionName = null;
                            } else {
                                regionName = region.optString("name");
                            }
                            // Robe
                            robe = bottleProfile.optJSONObject("robe");
                            if (robe.optString("name").equalsIgnoreCase("null")) {
                                robeName = null;
                            } else {
                                String name = robe.optString("name");
                                if (name.equalsIgnoreCase("robe.white")) {
                                    robeName = getString(R.string.robe_white);
                                } else if (name.equalsIgnoreCase("robe.rose")) {
                                    robeName = getString(R.string.robe_rose);
                                } else {
                                    robeName = getString(R.string.robe_red);
                                }
                            }
                            // Cru
                            cru = bottleProfile.optJSONObject("cru");
                            if (cru.optString("name").equalsIgnoreCase("null")) {
                                cruName = null;
                            } else {
                                cruName = cru.optString("name");
                            }
                            // Producer
                            producer = bottleProfile.optJSONObject("producer");
                            if (producer.optString("contactEmail").equalsIgnoreCase("null")) {
                                contactEmail = null;
                            } else {
                                contactEmail = producer.optString("contactEmail");
                            }
                            // The producer updatedAt is compared with the stored producer row
                            // further down, so it must parse to a date.
                            producerCreatedAt = WidApplication.parseDate(producer.optString("createdAt"));
                            producerUpdatedAt = WidApplication.parseDate(producer.optString("updatedAt"));
                            // Same five-slot limit as the cartography list, but here an entry that
                            // reads null clears its slot.
                            if (producer.optJSONArray("gallery") != null) {
                                galleryArray = producer.optJSONArray("gallery");
                                for (int j = 0; j < galleryArray.length(); j++) {
                                    if (j == 0) {
                                        if ((galleryArray.getString(j)).equalsIgnoreCase("null")) {
                                            producerImage1 = null;
                                        } else {
                                            producerImage1 = galleryArray.getString(j);
                                        }
                                    } else if (j == 1) {
                                        if ((galleryArray.getString(j)).equalsIgnoreCase("null")) {
                                            producerImage2 = null;
                                        } else {
                                            producerImage2 = galleryArray.getString(j);
                                        }
                                    } else if (j == 2) {
                                        if ((galleryArray.getString(j)).equalsIgnoreCase("null")) {
                                            producerImage3 = null;
                                        } else {
                                            producerImage3 = galleryArray.getString(j);
                                        }
                                    } else if (j == 3) {
                                        if ((galleryArray.getString(j)).equalsIgnoreCase("null")) {
                                            producerImage4 = null;
                                        } else {
                                            producerImage4 = galleryArray.getString(j);
                                        }
                                    } else if (j == 4) {
                                        if ((galleryArray.getString(j)).equalsIgnoreCase("null")) {
                                            producerImage5 = null;
                                        } else {
                                            producerImage5 = galleryArray.getString(j);
                                        }
                                    } else {
                                        // Only 5 images are supported
                                        break;
                                    }
                                }
                            }
                            // Producer presentation
                            translations = producer.optJSONObject("translations");
                            if (translations != null) {
                                if (translations.optJSONObject(lang) != null) {
                                    translation = translations.optJSONObject(lang);
                                } else {
                                    // Use English language present and French otherwise
                                    if (translations.optJSONObject("en") != null) {
                                        translation = translations.optJSONObject("en");
                                    } else {
                                        translation = translations.optJSONObject("fr");
                                    }
                                }
                                if (translation.optString("presentation").equalsIgnoreCase("null")) {
                                    presentation = null;
                                } else {
                                    presentation = translation.optString("presentation");
                                }
                            }
                            // Localisation
                            location = producer.optJSONObject("location");
                            if (location.optString("name").equalsIgnoreCase("null")) {
                                locationName = null;
                            } else {
                                locationName = location.optString("name");
                            }
                            if (location.optString("address").equalsIgnoreCase("null")) {
                                address = null;
                            } else {
                                address = location.optString("address");
                            }
                            if (location.optString("postcode").equalsIgnoreCase("null")) {
                                postcode = null;
                            } else {
                                postcode = location.optString("postcode");
                            }
                            // Coordinates arrive as text and are stored as floats; a null becomes
                            // 0.0f.
                            if (location.optString("latitude").equalsIgnoreCase("null")) {
                                localisationLatitude = 0.0f;
                            } else {
                                localisationLatitude = Float.valueOf(location.optString("latitude"));
                            }
                            if (location.optString("longitude").equalsIgnoreCase("null")) {
                                localisationLongitude = 0.0f;
                            } else {
                                localisationLongitude = Float.valueOf(location.optString("longitude"));
                            }
                            if (location.optString("website_url").equalsIgnoreCase("null")) {
                                localisationWebSite = null;
                            } else {
                                localisationWebSite = location.optString("website_url");
                            }
                            if (location.optString("phone").equalsIgnoreCase("null")) {
                                localisationPhone = null;
                            } else {
                                localisationPhone = location.optString("phone");
                            }
                            // City
                            city = location.optJSONObject("city");
                            if (city.optString("name").equalsIgnoreCase("null")) {
                                localisationCity = null;
                            } else {
                                localisationCity = city.optString("name");
                            }
                            // Country
                            state = city.optJSONObject("state");
                            // The country is nested as location.city.state.country, and this local
                            // country also hides the static field.
                            country = state.optJSONObject("country");
                            if (country.optString("name").equalsIgnoreCase("null")) {
                                localisationCountry = null;
                            } else {
                                localisationCountry = country.optString("name");
                            }
                            // getInt throws JSONException when phoneCode is missing or not
                            // numeric; the catch below then ends the parse before anything is
                            // saved.
                            phoneCode = country.getInt("phoneCode");

                            // Bottle attributes (taken from the first bottle only)
                            if (dataArray.getJSONObject(0).has("attributes")) {
                                attributes = dataArray.getJSONObject(0).optJSONArray("attributes").toString();
                            }
                        }

                        // No information to show for this bottle, or no bottle in an empty data
                        // array. A JSON null typeAuth is null here, and is not "wid-no-info".
                        if (dataArray.length() == 0 || "wid-no-info".equalsIgnoreCase(typeAuth)) {
                            // Returning here means no row is written and no file is fetched for
                            // this response.
                            scheduleNoInfo(IdentificationFragment.this);
                             return;
                        }

                        // Save downloaded product data
                        bottleProfileDao = new BottleProfileDao(getActivity());
                        bottleProfileDao.open();
                        bottleProfileEntity = bottleProfileDao.findBottle(bottleProfileId);
                        if (bottleProfileEntity == null) {
                            // First entry
                            bottleProfileDao.insertBottle(bottleProfileId, producerId, appellationName, regionName, cruName, robeName, vintage,
                                                          bottleName, parcel, degree, null, WidApplication.lastPathSegment(labelImage), WidApplication.lastPathSegment(bottleImage),
                                                          typeAuth, webSite, WidApplication.lastPathSegment(pdf), WidApplication.lastPathSegment(cartography1),
                                                          WidApplication.lastPathSegment(cartography2), WidApplication.lastPathSegment(cartography3), WidApplication.lastPathSegment(cartography4),
                                                          WidApplication.lastPathSegment(cartography5), WidApplication.lastPathSegment(officialDocs),
                                                          pairing, moreInfo, cellarWebSite, history, vine, winemaking, isCommentable, showTracking, 
                                                          bottleCreatedAt, bottleUpdatedAt);
                        } else {
                            bottleProfileDao.updateBottle(bottleProfileId, producerId, appellationName, regionName, cruName, robeName, vintage,
                                                          bottleName, parcel, degree, null, WidApplication.lastPathSegment(labelImage), WidApplication.lastPathSegment(bottleImage),
                                                          typeAuth, webSite, WidApplication.lastPathSegment(pdf), WidApplication.lastPathSegment(cartography1),
                                                          WidApplication.lastPathSegment(cartography2), WidApplication.lastPathSegment(cartography3), WidApplication.lastPathSegment(cartography4),
                                                          WidApplication.lastPathSegment(cartography5), WidApplication.lastPathSegment(officialDocs),
                                                          pairing, moreInfo, cellarWebSite, history, vine, winemaking, isCommentable, showTracking, 
                                                          bottleCreatedAt, bottleUpdatedAt);
                        }
                        bottleProfileDao.close();

                        // Save downloaded producer data
                        producerDao = new ProducerDao(getActivity());
                        producerDao.open();
                        producerEntity = producerDao.findProducer(producerId);
                        if (producerEntity == null) {
                            // First entry
                            producerDao.insertProducer(producerId, locationName, WidApplication.lastPathSegment(producerImage1), WidApplication.lastPathSegment(producerImage2), 
                                                       WidApplication.lastPathSegment(producerImage3), WidApplication.lastPathSegment(producerImage4), WidApplication.lastPathSegment(producerImage5),
                                                       address, postcode, localisationCity, localisationCountry, localisationLatitude,
                                                       localisationLongitude, presentation, localisationWebSite, localisationPhone, phoneCode,
                                                       contactEmail, producerCreatedAt, producerUpdatedAt);
                        } else {
                            producerDao.updateProducer(producerId, locationName, WidApplication.lastPathSegment(producerImage1), WidApplication.lastPathSegment(producerImage2), 
                                                       WidApplication.lastPathSegment(producerImage3), WidApplication.lastPathSegment(producerImage4), WidApplication.lastPathSegment(producerImage5),
                                                       address, postcode, localisationCity, localisationCountry, localisationLatitude,
                                                       localisationLongitude, presentation, localisationWebSite, localisationPhone, phoneCode,
                                                       contactEmail, producerCreatedAt, producerUpdatedAt);
                        }
                        producerDao.close();

                        // Save bottle data
                        bottleDao = new BottleDao(getActivity());
                        bottleDao.open();
                        // Check if bottle exists in the database
                        bottleEntity = bottleDao.findBottle(bottleUid);
                        if (bottleEntity == null) {
                            // Bottle product not found, create it
                            bottleDao.insertBottle(bottleUid, bottleProfileId, volume, newLabelling, bottleStatus,
                                                  exitAt, preparedAt, attributes, new Date(), new Date());
                        } else {
                            // Bottle product found, update it
                            bottleDao.updateBottle(bottleUid, bottleProfileId, volume, newLabelling, bottleStatus,
                                                  exitAt, preparedAt, attributes, new Date());
                        }
                        bottleDao.close();

                        // Download images related to this product
                        File dir = new File(getActivity().getFilesDir().getPath() + "/" + "producer/" + producerId + "");
                        if(!dir.exists()) {
                            dir.mkdir();
                        }
                        dir = new File(getActivity().getFilesDir().getPath() + "/" + "producer/" + producerId + "/images");
                        if(!dir.exists()) {
                            dir.mkdir();
                        }
                        dir = new File(getActivity().getFilesDir().getPath() + "/" + "producer/" + producerId + "/pdf");
                        if(!dir.exists()) {
                            dir.mkdir();
                        }
                        dir = new File(getActivity().getFilesDir().getPath() + "/" + "producer/" + producerId + "/cartography");
                        if(!dir.exists()) {
                            dir.mkdir();
                        }

                        // A row inserted this time had no earlier version, so the stored time is 0
                        // and every named file is fetched. An existing row triggers downloads only
                        // when the server time is later; for example stored 1000 against server
                        // 2000 downloads, and equal times skip.
                        long producerUpdateTimestamp = 0;
                        if (producerEntity != null) {
                            producerUpdateTimestamp = producerEntity.getUpdatedAt().getTime();
                        }

                        if  (producerUpdateTimestamp < producerUpdatedAt.getTime()) {
                            // A blank or null name starts no task. The counter is raised before
                            // each execute, and because this method runs on the main thread, no
                            // download's onPostExecute can run before every task has been counted.
                            if (producerImage1 != null && !producerImage1.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                // The remote path uses the full gallery value, while the local
                                // name is its lastPathSegment, the same name stored in the
                                // producer row.
                                downloadRequest1 = new DownloadRequest("uploads/producer/gallery-images/" + producerId + "/gallery/" + producerImage1, "producer/" + producerId + "/images", WidApplication.lastPathSegment(producerImage1));
                                // execute on Android runs AsyncTasks one after another on a shared
                                // serial executor, so these downloads run in turn.
                                new FileDownloadTask().execute(downloadRequest1);
                            }
                            if (producerImage2 != null && !producerImage2.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest2 = new DownloadRequest("uploads/producer/gallery-images/" + producerId + "/gallery/" + producerImage2, "producer/" + producerId + "/images", WidApplication.lastPathSegment(producerImage2));
                                new FileDownloadTask().execute(downloadRequest2);
                            }
                            if (producerImage3 != null && !producerImage3.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest3 = new DownloadRequest("uploads/producer/gallery-images/" + producerId + "/gallery/" + producerImage3, "producer/" + producerId + "/images", WidApplication.lastPathSegment(producerImage3));
                                new FileDownloadTask().execute(downloadRequest3);
                            }
                            if (producerImage4 != null && !producerImage4.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest4 = new DownloadRequest("uploads/producer/gallery-images/" + producerId + "/gallery/" + producerImage4, "producer/" + producerId + "/images", WidApplication.lastPathSegment(producerImage4));
                                new FileDownloadTask().execute(downloadRequest4);
                            }
                            if (producerImage5 != null && !producerImage5.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest5 = new DownloadRequest("uploads/producer/gallery-images/" + producerId + "/gallery/" + producerImage5, "producer/" + producerId + "/images", WidApplication.lastPathSegment(producerImage5));
                                new FileDownloadTask().execute(downloadRequest5);
                            }
                        }

                        // Same timestamp rule as the producer files, this time for the bottle
                        // profile's files.
                        long bottleProfileUpdateTimestamp = 0;
                        if (bottleProfileEntity != null) {
                            bottleProfileUpdateTimestamp = bottleProfileEntity.getUpdatedAt().getTime();
                        }

                        if  (bottleProfileUpdateTimestamp < bottleUpdatedAt.getTime()) {
                            if (bottleImage != null && !bottleImage.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                // Bottle and label images are saved in the same images folder as
                                // the producer gallery.
                                downloadRequest1 = new DownloadRequest("uploads/producer/" + producerId + "/bottle-images/"  + bottleImage, "producer/" + producerId + "/images", WidApplication.lastPathSegment(bottleImage));
                                new FileDownloadTask().execute(downloadRequest1);
                            }
                            if (labelImage != null && !labelImage.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest5 = new DownloadRequest("uploads/producer/" + producerId + "/label-images/" + labelImage, "producer/" + producerId + "/images", WidApplication.lastPathSegment(labelImage));
                                new FileDownloadTask().execute(downloadRequest5);
                            }
                            if (pdf != null && !pdf.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                // PDF and official documents share the pdf folder. Two files with
                                // the same lastPathSegment result overwrite each other there.
                                downloadRequest6 = new DownloadRequest("uploads/producer/" + producerId + "/pdf/" + pdf, "producer/" + producerId + "/pdf", WidApplication.lastPathSegment(pdf));
                                new FileDownloadTask().execute(downloadRequest6);
                            }
                            if (officialDocs != null && !officialDocs.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest7 = new DownloadRequest("uploads/producer/" + producerId + "/officialDocs/" + officialDocs, "producer/" + producerId + "/pdf", WidApplication.lastPathSegment(officialDocs));
                                new FileDownloadTask().execute(downloadRequest7);
                            }
                            if (cartography1 != null && !cartography1.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                // Cartography files go to their own folder, under the name stored
                                // in the profile row.
                                downloadRequest1 = new DownloadRequest("uploads/producer/" + producerId + "/cartography-images/gallery/" + cartography1, "producer/" + producerId + "/cartography", WidApplication.lastPathSegment(cartography1));
                                new FileDownloadTask().execute(downloadRequest1);
                            }
                            if (cartography2 != null && !cartography2.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest2 = new DownloadRequest("uploads/producer/" + producerId + "/cartography-images/gallery/" + cartography2, "producer/" + producerId + "/cartography", WidApplication.lastPathSegment(cartography2));
                                new FileDownloadTask().execute(downloadRequest2);
                            }
                            if (cartography3 != null && !cartography3.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest3 = new DownloadRequest("uploads/producer/" + producerId + "/cartography-images/gallery/" + cartography3, "producer/" + producerId + "/cartography", WidApplication.lastPathSegment(cartography3));
                                new FileDownloadTask().execute(downloadRequest3);
                            }
                            if (cartography4 != null && !cartography4.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest4 = new DownloadRequest("uploads/producer/" + producerId + "/cartography-images/gallery/" + cartography4, "producer/" + producerId + "/cartography", WidApplication.lastPathSegment(cartography4));
                                new FileDownloadTask().execute(downloadRequest4);
                            }
                            if (cartography5 != null && !cartography5.trim().equalsIgnoreCase("")) {
                                totalDownloads++;
                                downloadRequest5 = new DownloadRequest("uploads/producer/" + producerId + "/cartography-images/gallery/" + cartography5, "producer/" + producerId + "/cartography", WidApplication.lastPathSegment(cartography5));
                                new FileDownloadTask().execute(downloadRequest5);
                            }
                        }

                        // This branch covers the case where no download was started (neither
                        // timestamp is newer, or no file is named), so the details page is
                        // opened directly instead of from FileDownloadTask.
                        if (totalDownloads == 0) {
                            // Show bottle details without images caching
                            Bundle args = new Bundle();
                            // Navigation is keyed by the uid alone; the details page reads the
                            // rest from the rows just saved.
                            args.putString("uid", bottleUid);

                            // The 3000 ms is counted from the reset made after the OK status, so a
                            // quick path waits through scheduleBottleOpen.
                            if (System.currentTimeMillis() > (lastRequestTime.getTime() + 3000)) {
                                // It has been at least 3 seconds that we sent the request, show bottle details
                                if (isAdded()) {
                                    ((MainActivity) getActivity()).navigateTo("bottle", args, 1);
                                }
                            } else {
                                // It hasn't been 3 seconds yet, open bottle details with a timer
                                scheduleBottleOpen(IdentificationFragment.this, args);
                            }
                        }
                        // Update the cellar count
						((MainActivity) getActivity()).refreshCellarCount();
                    } catch (JSONException e) {
                        // Any JSONException above is only logged, and the OK status already shown
                        // stays on screen.
                        Log.d("JsonStartData", e.toString());
                    }
                } else {
                    // Reached when success is false, including when the body could not be parsed.
                    showNoInternet();
                }
            }
        }
    }

    /**
     * Reload page
     */
    public void reloadPage() {
        // Navigate only if we're still bound to main activity
        if (isAdded()) {
            // Replays the loading text through the page's load function without reloading the
            // page, and hides both buttons to match the initial state; it sends no new request.
            webView.loadUrl("javascript:load(\'" + loadMessage + "\');");
            formButton.setVisibility(View.INVISIBLE);
            homeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Display identification KO
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void showIdentificationKo(IdentificationFragment fragment) {
        // Navigate only if we're still bound to main activity
        if (fragment.isAdded()) {
            // The string resource is placed directly into a single-quoted literal, so it must not
            // contain a single quote.
            fragment.webView.loadUrl("javascript:status_ko(\'" + fragment.getString(R.string.identification_check_ko) + "\');");
            // Display buttons
            fragment.homeButton.setVisibility(View.VISIBLE);
            fragment.formButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display identification OK
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void showIdentificationOk(IdentificationFragment fragment) {
        // Navigate only if we're still bound to main activity
        if (fragment.isAdded()) {
            // status_ok receives two strings, the check result and the download text, each inside
            // its own single-quoted literal.
            fragment.webView.loadUrl("javascript:status_ok(\'" + fragment.getString(R.string.identification_check_ok) + "\', \'" + fragment.getString(R.string.identification_download) + "\');");
        }
    }

    /**
     * Display alert message that no Internet connection is available
     */
    public void showNoInternet() {
        // Navigate only if we're still bound to main activity
        if (isAdded()) {
            // Only the home button appears with this alert; the form button stays hidden.
            webView.loadUrl("javascript:status_alert(\'" + getString(R.string.msg_no_internet_gps) + "\');");
            homeButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Downloads the file described by the first DownloadRequest into the files directory and, back
     * on the main thread, counts it toward completedDownloads; only params[0] is read.
     */
    public class FileDownloadTask extends AsyncTask<DownloadRequest, Void, String> {
        // Taken on the main thread when the task is made: getActivity() is null on the background
        // thread once the fragment is detached, and the files are still wanted then.
        private final File filesDir = getActivity().getFilesDir();

        @Override
        protected String doInBackground(DownloadRequest... params) {
            // The target folder is the files directory plus localDir, for example
            // producer/12/images.
            String installToDir = filesDir.getPath() + "/" + params[0].localDir;
            String result = "ok";
            File dir = new File(installToDir);

            // The folder is created again in case the fragment's earlier mkdir did not run for
            // this path; mkdir needs the parent to exist.
            if(!dir.exists()) {
                dir.mkdir();
            }

            // Download files
            URL url = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                // The remote path is appended to the fixed server base without further encoding.
                url = new URL("https://app-host.example/" + params[0].remotePath);
            } catch (MalformedURLException e) {
                 e.printStackTrace();
            }
            try {
                 // When opening fails, input stays null and the method returns ko before any file
                 // is created.
                 input = url.openStream();
            } catch (IOException e) {
                 e.printStackTrace();
            }
            if (input == null) {
                return "ko";
            }
            try {
                output = new FileOutputStream(new File(filesDir.getAbsolutePath() + "/" + params[0].localDir, params[0].fileName));
                try {
                    // Copies in 1024-byte chunks until read returns -1; a read of 0 bytes just
                    // loops again.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data, 0, data.length)) >= 0) {
                        output.write(data, 0, count);
                    }
                } finally {
                    // The inner finally closes the output even after a failed write, before the
                    // outer catch maps the error to ko.
                    output.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = "ko";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ko";
            } finally {
                try {
                    // The input is closed whether the copy succeeded or not.
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
       }

        /**
         * Counts each finished download; the one that brings completedDownloads up to
         * totalDownloads opens the details page. For example, with three files started, the third
         * completion opens it.
         */
        @Override
        protected void onPostExecute(String downloadResult)
        {
            // Any exception in this block, including one from navigation, is caught and dropped.
            try
            {
                //Check if result
                if(!downloadResult.equalsIgnoreCase("ok"))
                {
                    // A failed download is only logged; the details page still opens, and a file
                    // that did not arrive is simply absent from the folder.
                    Log.d("downloaded", "error");
                }
                // Failed downloads are counted too, so the details page is opened when the
                // last download, whatever its result, makes the two counters equal.
                completedDownloads++;
                if (completedDownloads == totalDownloads) {
                    // Open the bottle's details page
                    Bundle args = new Bundle();
                    args.putString("uid", bottleUid);

                    // Same 3000 ms rule as the no-download path, counted from the reset made after
                    // the OK status.
                    if (System.currentTimeMillis() > (lastRequestTime.getTime() + 3000)) {
                        // It has been at least 3 seconds that we sent the request, show bottle details
                        if (isAdded()) {
                            ((MainActivity) getActivity()).navigateTo("bottle", args, 1);
                        }
                    } else {
                        // It hasn't been 3 seconds yet, open bottle details with a timer
                        scheduleBottleOpen(IdentificationFragment.this, args);
                    }
                }
            }
            catch(Exception e)
            {
            }
       }
    }

    /**
     * Starts the 1 second timer that shows the no-internet alert
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void scheduleNoInternet(IdentificationFragment fragment) {
        // Used when a failed request returns within 2000 ms of lastRequestTime, so the alert does
        // not replace the loading page too soon.
        new NoInternetTimer(fragment, 1000, 1).start();
    }

    /**
     * Starts the 1 second status timer
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void scheduleIdentificationOk(IdentificationFragment fragment) {
        // Used when the OK status would otherwise come less than 2000 ms after lastRequestTime.
        new IdentificationOkTimer(fragment, 1000, 1).start();
    }

    /**
     * Starts the 2 second timer used for bottles without information
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void scheduleNoInfo(IdentificationFragment fragment) {
        // Used when the data array is empty or typeAuth is wid-no-info, after which nothing is
        // saved.
        new NoInfoTimer(fragment, 2000, 1).start();
    }


    /**
     * Display bottle details after 2 second
     * @param  fragment, the IdentificationFragment referring fragment
     */
    public static void scheduleBottleOpen(IdentificationFragment fragment, Bundle args) {
        // Used when fewer than 3000 ms have passed since lastRequestTime; args carries the uid for
        // the details page.
        new BottleDetailsTimer(fragment, 2000, 1, args).start();
    }

    // Accessors
    public BottleDao getBottleDao() {
        // The accessors below are plain reads and writes of the fields, and each setter returns
        // the value it assigned.
        return bottleDao;
    }

    public BottleDao setBottleDao(BottleDao dao) {
        return bottleDao = dao;
    }

    public String getBottleUid() {
        // Returns the static uid, which is shared by every instance.
        return bottleUid;
    }

	public int setTotalDownloads(int i) {
        return totalDownloads = i;
    }

	public int getAndIncrementDownloads() {
        // Returns the count before the increment, as postfix ++ does; for example, with 2 stored
        // it returns 2 and leaves 3.
        return totalDownloads++;
    }

	public int setCompletedDownloads(int i) {
        // Assigns and returns the value; the download logic compares it with totalDownloads.
        return completedDownloads = i;
    }

    public int getBottleProfileId() {
        return bottleProfileId;
    }

    public int setBottleProfileId(int i) {
        return bottleProfileId = i;
    }

    public int getProducerId() {
        return producerId;
    }

    public int setProducerId(int i) {
        return producerId = i;
    }
    
    public BottleProfileDao getBottleProfileDao() {
        return bottleProfileDao;
    }

    public BottleProfileDao setBottleProfileDao(BottleProfileDao dao) {
        return bottleProfileDao = dao;
    }

    public BottleProfile getBottleProfileEntity() {
        return bottleProfileEntity;
    }

    public BottleProfile setBottleProfileEntity(BottleProfile entity) {
        return bottleProfileEntity = entity;
    }

    public ProducerDao getProducerDao() {
        return producerDao;
    }

    public ProducerDao setProducerDao(ProducerDao dao) {
        return producerDao = dao;
    }
 
   public Producer getProducerEntity() {
        return producerEntity;
    }

    public Producer setProducerEntity(Producer entity) {
        return producerEntity = entity;
    }
    
    public BottleRecord getBottleEntity() {
        return bottleEntity;
    }

    public BottleRecord setBottleEntity(BottleRecord entity) {
        return bottleEntity = entity;
    }

    public Date getLastRequestTime() {
        return lastRequestTime;
    }

    public Date setLastRequestTime(Date d) {
        return lastRequestTime = d;
    }

    public int getHttpStatus() {
        // Returns the last status written by either request task; 0 means no response.
        return httpStatus;
    }
}
