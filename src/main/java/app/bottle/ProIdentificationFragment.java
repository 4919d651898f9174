/*
 * Shows the professional identification page in a WebView and looks up a bottle or a case by uid
 * on the producer or retailer API, chosen by the stored profilePro setting. onCreateView loads a
 * local HTML page and, once it finishes, calls its JavaScript load() with the identification
 * message. BottleFetchTask and BoxFetchTask each run a GET in doInBackground, then parse the JSON
 * reply in onPostExecute. The bottle task stores one WineProfile in WidApplication.selectedBottle
 * and the box task fills WidApplication.bottles, and each then navigates to a details screen. Both
 * build their request from the static uid and coordinates plus the city and country fields.
 */
package app.bottle;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import app.bottle.store.CountryDao;
import app.bottle.store.Event;
import app.bottle.store.WineProfile;

public class ProIdentificationFragment extends Fragment {

    /**
     * Static, so the page view and the last no-internet toast are shared by every instance of this
     * fragment; onCreateView replaces webView each time a view is built.
     */
    public static WebView webView;
    public static Toast toast;
    /**
     * uid is the lookup key both tasks send. Coordinates of exactly 0 and 0 count as no position,
     * and then no location parameters are added.
     */
    public static String uid;
    public static double latitude, longitude;
    /**
     * Opened anew for each record that carries a country in BottleFetchTask, and closed through
     * its helper after the lookup.
     */
    public CountryDao database;
    /**
     * city and country go into the request only together with a position; identificationMessage
     * holds the page text with apostrophes turned into asterisks.
     */
    public String city, country;
    public String identificationMessage;

    /**
     * Runs the page's load() again with the identification message, which both tasks do after a
     * not-found reply; it does nothing once the fragment is detached.
     */
    public void loadMessageIntoWebView() {
        if (isAdded()) {
            webView.loadUrl(StringUtils.startBuilder("javascript:load('"
            ).append(identificationMessage).append("');").toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Stays null when loading fails, which leaves the choice of animation to the fragment
        // framework.
        Animator animator = null;

        // nextAnim is the resource id of the transition; a load failure, such as an id of 0, is
        // logged under the tag Ex instead of being thrown.
        try {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Rebuilds the options menu only after the transition ends, so it matches the
                    // fragment now shown.
                    getActivity().invalidateOptionsMenu();
                }
            });
        } catch (Exception ignored) {
            Log.d("Ex", ignored.toString());
        }

        return animator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pro_identification, container, false);

        // The toolbar calls need the host to be MainActivity, since the cast fails for any other
        // activity. They set the manage icon as the home indicator, the capitalized identification
        // title and the back arrow.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_manage);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_identification)));
            ((MainActivity) getActivity()).showBackArrow();
        }

        webView = rootView.findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript must be on for the javascript: URLs below to reach load() in the page.
        webView.getSettings().setJavaScriptEnabled(true);
        // Apostrophes become asterisks because the text is placed inside a single-quoted
        // JavaScript string, where a raw apostrophe would end the literal early; for example it's
        // is sent as it*s.
        identificationMessage = getString(R.string.identification_msg).replace("'", "*");

        // load() is called only once the page has finished loading, so the page's own scripts are
        // in place when the call arrives.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl(StringUtils.startBuilder("javascript:load('"
                ).append(identificationMessage).append("');").toString());
            }
        });
        webView.loadUrl("file:///android_asset/www/identification.html");
        // Transparent so the fragment's layout background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        return rootView;
    }

    /**
     * Reads one bottle by uid together with its history references, and opens the pro bottle
     * details screen when exactly one bottle is found.
     */
    public class BottleFetchTask extends AsyncTask<URL, Integer, StringBuilder> {
        @Override
        public StringBuilder doInBackground(URL... urls) {

            InputStream stream;
            StringBuilder stringBuilder = new StringBuilder();
            HttpGet request;

            // A new DefaultHttpClient is made for each run of the task.
            HttpClient client = new DefaultHttpClient();

            String location = "";

            // Example: latitude 45.5, longitude 4.8, city Saint Etienne and country France give
            // &lat=45.5&lng=4.8&city=Saint%20Etienne&country=France. Only spaces are encoded.
            if (!(latitude == 0 && longitude == 0) && city != null && country != null) {
                location = StringUtils.startBuilder("&lat=").append(latitude)
                        .append("&lng=").append(longitude)
                        .append("&city=").append(city)
                        .append("&country=").append(country)
                        .toString().replaceAll(" ", "%20");
            }

            // A page left before the lookup starts makes no request: the empty body is dropped.
            if (getActivity() == null)
                return stringBuilder;

            // The token defaults to an empty string when unset, and that empty value is still sent
            // as auth_token.
            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

            String tokenPro = settings.getString("tokenPro", "");

            StringBuilder url = new StringBuilder();
            
            
            // profilePro picks the endpoint: 1 uses the producer API and 2 the retailer API. Any
            // other value, including the default 0 when unset, makes no request and returns the
            // empty body.
            if (settings.getInt("profilePro", 0) == 1) {
                // With profilePro 1 the URL is baseUrl plus
                // api/producer/readbottles?auth_token=<token>&bottles[0][uid]=, and
                // StringUtils.concat then receives it with the uid, &historyRef=1 and any location
                // in that order.
                url.append(WidApplication.baseUrl).append("api/producer/readbottles?auth_token=")
                        .append(tokenPro).append("&bottles[0][uid]=");
                url = new StringBuilder(StringUtils.concat(url, uid, "&historyRef=1", location));
                request = new HttpGet(url.toString());
            }
            
            else if (settings.getInt("profilePro", 0) == 2) {
                // Same shape as the producer request, but against the retailer bottleprofiles
                // endpoint.
                url.append(WidApplication.baseUrl).append("api/retailer/bottleprofiles?auth_token=")
                        .append(tokenPro).append("&bottles[0][uid]=");
                url = new StringBuilder(StringUtils.concat(url, uid, "&historyRef=1", location));
                request = new HttpGet(url.toString());
            }
            
            else {
                return stringBuilder;
            }

            // Network and protocol failures are printed and swallowed. Whatever was read before
            // the failure is returned, so a failure before any data gives an empty body.
            try {
                stream = client.execute(request).getEntity().getContent();

                // The reply is decoded as Windows-1252, and each line read is joined again with a
                // newline.
                InputStreamReader reader = new InputStreamReader(stream, "Windows-1252");
                BufferedReader streamReader = new BufferedReader(reader);

                String inputStr;
                try {
                    while ((inputStr = streamReader.readLine()) != null) {
                        stringBuilder.append(inputStr + "\n");
                    }
                } finally {
                    streamReader.close();
                }
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // An empty result, whether from no activity, an unknown profile or a failed request,
            // reaches onPostExecute and shows the no-internet toast.
            return stringBuilder;
        }

        @Override
        public void onPostExecute(StringBuilder stringBuilder) {

            // A page left before the reply shows nothing.
            if (getActivity() == null)
                return;

            // An empty body is reported as no internet, whatever made it empty.
            if (stringBuilder.toString().isEmpty()) {
                toast = Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {

                // A single WineProfile takes in the records of data; the navigation below uses it
                // only when total is 1.
                WineProfile item = new WineProfile();

                int total = 0;
                boolean success = false;

                JSONObject jsonObject;

                // success and total are parsed apart from data, so the decision at the end still
                // holds when the data section fails to parse.
                try {

                    jsonObject = new JSONObject(stringBuilder.toString());

                    // Boolean.valueOf is true only for the text true, in any case. A missing
                    // success reads as an empty string and gives false, and a missing total gives
                    // 0.
                    success = Boolean.valueOf(jsonObject.optString("success"));
                    total = jsonObject.optInt("total");

                } catch (JSONException ex) {
                    Log.d("JsonReadBottleSuccess", ex.toString());
                }

                try {

                    jsonObject = new JSONObject(stringBuilder.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        jsonObject = jsonArray.getJSONObject(i);

                        // rfidKey is stored as the item's uid.
                        item.uid = jsonObject.optString("rfidKey");

                        int idProfile = jsonObject.optInt("profileId");

                        item.appellation = jsonObject.optString("appellation");
                        item.robe = jsonObject.optString("robe");
                        item.cru = jsonObject.optString("cru");
                        // A missing degree or volume is 0, which the details page leaves out.
                        item.degree = (float) jsonObject.optDouble("degree", 0);

                        item.volume = (float) jsonObject.optDouble("volume", 0);

                        item.parcel = jsonObject.optString("parcel");
                        item.producerName = jsonObject.optString("producerName");
                        item.name = jsonObject.optString("name");
                        item.vintage = jsonObject.optInt("vintage");
                        
                        // A missing newLabelling becomes false. A missing bottleStatus stores 999
                        // in status, which keeps it apart from the 0 that optInt would return.
                        if (jsonObject.has("newLabelling"))
                            item.newLabelling = jsonObject.optBoolean("newLabelling");
                        else
                            item.newLabelling = false;
                        
                        if (jsonObject.has("bottleStatus"))
                            item.status = jsonObject.optInt("bottleStatus");
                        else
                            item.status = 999;
                        
                        if(jsonObject.has("crd"))
                            item.crd = jsonObject.optString("crd");
                        
                        // Each optional text field is set only when present and not the text null,
                        // which is also what optString returns for a JSON null; otherwise the item
                        // keeps its earlier value.
                        if (jsonObject.has("numBottle") && !jsonObject.optString("numBottle").equalsIgnoreCase("null"))
                            item.numBottle = jsonObject.optString("numBottle");
                        
                        if (jsonObject.has("numLot") && !jsonObject.optString("numLot").equalsIgnoreCase("null"))
                            item.numLot = jsonObject.optString("numLot");
                        
                        if (jsonObject.has("numBox") && !jsonObject.optString("numBox").equalsIgnoreCase("null"))
                            item.numBox = jsonObject.optString("numBox");
                        
                        if (jsonObject.has("refInt") && !jsonObject.optString("refInt").equalsIgnoreCase("null"))
                            item.refInt = jsonObject.optString("refInt");
                        
                        if (jsonObject.has("gencode") && !jsonObject.optString("gencode").equalsIgnoreCase("null"))
                            item.gencode = jsonObject.optString("gencode");
                        
                        if (jsonObject.has("packaging") && !jsonObject.optString("packaging").equalsIgnoreCase("null"))
                            item.packaging = jsonObject.optString("packaging");

                        if (jsonObject.has("numCaisse") && !jsonObject.optString("numCaisse").equalsIgnoreCase("null"))
                            item.numCaisse = jsonObject.optString("numCaisse");

                        // The two timestamps go through WidApplication.parseDate under the same
                        // present and not-null rule.
                        if (jsonObject.has("exitAt") && !jsonObject.optString("exitAt").equalsIgnoreCase("null"))
                            item.exitAt = WidApplication.parseDate(jsonObject.optString("exitAt"));

                        if (jsonObject.has("preparedAt") && !jsonObject.optString("preparedAt").equalsIgnoreCase("null"))
                            item.preparedAt = WidApplication.parseDate(jsonObject.optString("preparedAt"));

                        // The country code is looked up through CountryDao. A French device
                        // language reads country_fr and any other language reads country_en. A new
                        // DAO is opened and closed for each record that carries a country.
                        if (jsonObject.has("country") && !jsonObject.optString("country").equalsIgnoreCase("null")) {
                            database = new CountryDao(getActivity());
                            database.open();
                            String table;
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
                                table = "country_fr";
                            else
                                table = "country_en";
                            item.country = database.findCountryName(table, jsonObject.optString("country"));
                            database.helper.close();
                        }

                        if (jsonObject.has("historyRef")) {
                            // The record is read again because jsonObject is about to be reused
                            // for history entries; the outer loop resets it for the next record.
                            jsonObject = jsonArray.getJSONObject(i);
                            JSONArray jsonHistArray = jsonObject.optJSONArray("historyRef");
                            // history is walked from the last entry; createdAt is cut up as "yyyy-MM-dd HH:mm:ss"
                            for (int j = jsonHistArray.length() - 1; j >= 0; j--) {
                                // Since j counts down, events are added in reverse order of the
                                // history array.
                                jsonObject = jsonHistArray.getJSONObject(j);

                                // Each history entry can add up to five events, one each for
                                // refClient, refImporter, refCmd, refCaisse and refPalette, all
                                // stamped with that entry's createdAt. A missing key reads as an
                                // empty string, passes this check and adds an event with an empty
                                // title.
                                if (!jsonObject.optString("refClient").equalsIgnoreCase("null")) {
                                    Event noteItem = new Event();
                                    noteItem.title = jsonObject.optString("refClient");
                                    Calendar cal = Calendar.getInstance();
                                    // T becomes a space and the literal +0100 suffix is dropped,
                                    // so a value shaped YYYY-MM-DDTHH:mm:ss+0100 becomes
                                    // YYYY-MM-DD HH:mm:ss. Any other offset stays, but it sits
                                    // past position 19 and is never read.
                                    String stringDate = jsonObject.optString("createdAt").replace("T", " ").replace("+0100", "");
                                    // Parts are cut at fixed positions: 0-4 year, 5-7 month, 8-10
                                    // day, 11-13 hour, 14-16 minute and 17-19 second. The month is
                                    // lowered by one because Calendar months start at 0, so 03
                                    // becomes 2. The milliseconds keep the current time's value,
                                    // because set leaves them as they are.
                                    cal.set(Integer.parseInt(stringDate.substring(0, 4)),
                                            Integer.parseInt(stringDate.substring(5, 7)) - 1,
                                            Integer.parseInt(stringDate.substring(8, 10)),
                                            Integer.parseInt(stringDate.substring(11, 13)),
                                            Integer.parseInt(stringDate.substring(14, 16)),
                                            Integer.parseInt(stringDate.substring(17, 19)));
                                    noteItem.date = cal;
                                    item.clientRefs.add(noteItem);
                                }

                                // Same date handling as refClient; the event goes to importerRefs.
                                if (!jsonObject.optString("refImporter").equalsIgnoreCase("null")) {
                                    Event noteItem = new Event();
                                    noteItem.title = jsonObject.optString("refImporter");
                                    Calendar cal = Calendar.getInstance();
                                    String stringDate = jsonObject.optString("createdAt").replace("T", " ").replace("+0100", "");
                                    cal.set(Integer.parseInt(stringDate.substring(0, 4)),
                                            Integer.parseInt(stringDate.substring(5, 7)) - 1,
                                            Integer.parseInt(stringDate.substring(8, 10)),
                                            Integer.parseInt(stringDate.substring(11, 13)),
                                            Integer.parseInt(stringDate.substring(14, 16)),
                                            Integer.parseInt(stringDate.substring(17, 19)));
                                    noteItem.date = cal;
                                    item.importerRefs.add(noteItem);
                                }

                                // Same date handling; order references go to orderRefs.
                                if (!jsonObject.optString("refCmd").equalsIgnoreCase("null")) {
                                    Event noteItem = new Event();
                                    noteItem.title = jsonObject.optString("refCmd");
                                    Calendar cal = Calendar.getInstance();
                                    String stringDate = jsonObject.optString("createdAt").replace("T", " ").replace("+0100", "");
                                    cal.set(Integer.parseInt(stringDate.substring(0, 4)),
                                            Integer.parseInt(stringDate.substring(5, 7)) - 1,
                                            Integer.parseInt(stringDate.substring(8, 10)),
                                            Integer.parseInt(stringDate.substring(11, 13)),
                                            Integer.parseInt(stringDate.substring(14, 16)),
                                            Integer.parseInt(stringDate.substring(17, 19)));
                                    noteItem.date = cal;
                                    item.orderRefs.add(noteItem);
                                }

                                // Same date handling; case references go to caseRefs.
                                if (!jsonObject.optString("refCaisse").equalsIgnoreCase("null")) {
                                    Event noteItem = new Event();
                                    noteItem.title = jsonObject.optString("refCaisse");
                                    Calendar cal = Calendar.getInstance();
                                    String stringDate = jsonObject.optString("createdAt").replace("T", " ").replace("+0100", "");
                                    cal.set(Integer.parseInt(stringDate.substring(0, 4)),
                                            Integer.parseInt(stringDate.substring(5, 7)) - 1,
                                            Integer.parseInt(stringDate.substring(8, 10)),
                                            Integer.parseInt(stringDate.substring(11, 13)),
                                            Integer.parseInt(stringDate.substring(14, 16)),
                                            Integer.parseInt(stringDate.substring(17, 19)));
                                    noteItem.date = cal;
                                    item.caseRefs.add(noteItem);
                                }

                                // Same date handling; pallet references go to paletteRefs.
                                if (!jsonObject.optString("refPalette").equalsIgnoreCase("null")) {
                                    Event noteItem = new Event();
                                    noteItem.title = jsonObject.optString("refPalette");
                                    Calendar cal = Calendar.getInstance();
                                    String stringDate = jsonObject.optString("createdAt").replace("T", " ").replace("+0100", "");
                                    cal.set(Integer.parseInt(stringDate.substring(0, 4)),
                                            Integer.parseInt(stringDate.substring(5, 7)) - 1,
                                            Integer.parseInt(stringDate.substring(8, 10)),
                                            Integer.parseInt(stringDate.substring(11, 13)),
                                            Integer.parseInt(stringDate.substring(14, 16)),
                                            Integer.parseInt(stringDate.substring(17, 19)));
                                    noteItem.date = cal;
                                    item.paletteRefs.add(noteItem);
                                }

                            }
                        }
                    }

                } catch (JSONException ex) {
                    // A failure here keeps what was filled so far, and success and total from the
                    // first parse still decide the outcome.
                    Log.d("JsonReadBottleData", ex.toString());
                }

                // Only a successful response with exactly one bottle publishes the item through
                // WidApplication.selectedBottle and navigates. A successful response with any other
                // total shows not-found and reloads the message.
                if (success && total == 1) {
                    // Stored in the shared static field before navigating, since no bundle is
                    // passed to the details screen.
                    WidApplication.selectedBottle = item;
                    
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).navigateTo("bottle_details_pro", null, 1);
                } else if (success && total != 1) {
                    // This toast is local and long. A reply whose success is false matches neither
                    // branch and shows nothing.
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_read_no_exist), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    loadMessageIntoWebView();
                }
            }
        }
    }

    /**
     * Reads a case by uid and puts every bottle in it into WidApplication.bottles before opening the
     * box details screen.
     */
    public class BoxFetchTask extends AsyncTask<URL, Integer, StringBuilder> {
        /**
         * Same request flow as BottleFetchTask, but against readcases, with the uid sent as
         * refCaisses[0][uid] and no historyRef.
         */
        @Override
        public StringBuilder doInBackground(URL... urls) {

            InputStream stream;
            StringBuilder stringBuilder = new StringBuilder();
            HttpGet request;
            
            HttpClient client = new DefaultHttpClient();

            String location = "";
            
            if (!(latitude == 0 && longitude == 0) && city != null && country != null) {
                location = StringUtils.startBuilder("&lat=").append(latitude)
                        .append("&lng=").append(longitude)
                        .append("&city=").append(city)
                        .append("&country=").append(country)
                        .toString().replaceAll(" ", "%20");
            }

            // With no activity no request is made and the empty body is returned.
            if (getActivity() != null) {

                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                String tokenPro = settings.getString("tokenPro", "");

                StringBuilder url = new StringBuilder();


                if (settings.getInt("profilePro", 0) == 1) {
                    url.append(WidApplication.baseUrl).append("api/producer/readcases?auth_token=")
                            .append(tokenPro).append("&refCaisses[0][uid]=");
                    // For example, with profilePro 2 the URL is baseUrl plus
                    // api/retailer/readcases?auth_token=<token>&refCaisses[0][uid]= followed by
                    // the uid and any location.
                    url = new StringBuilder(StringUtils.concat(url, uid, location));
                    request = new HttpGet(url.toString());
                }

                else if (settings.getInt("profilePro", 0) == 2) {
                    url.append(WidApplication.baseUrl).append("api/retailer/readcases?auth_token=")
                            .append(tokenPro).append("&refCaisses[0][uid]=");
                    url = new StringBuilder(StringUtils.concat(url, uid, location));
                    request = new HttpGet(url.toString());
                }

                else {
                    return stringBuilder;
                }

                // Failures are printed and swallowed as in the bottle task, and a partial or empty
                // body is returned.
                try {
                    stream = client.execute(request).getEntity().getContent();

                    InputStreamReader reader = new InputStreamReader(stream, "Windows-1252");
                    BufferedReader streamReader = new BufferedReader(reader);

                    String inputStr;
                    try {
                        while ((inputStr = streamReader.readLine()) != null) {
                            stringBuilder.append(inputStr + "\n");
                        }
                    } finally {
                        streamReader.close();
                    }
                } catch (ClientProtocolException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            return stringBuilder;
        }

        @Override
        public void onPostExecute(StringBuilder stringBuilder) {

            // Nothing is shown once the fragment has lost its activity.
            if (getActivity() == null)
                return;

            // As in the bottle task, an empty body shows the no-internet toast through the shared
            // static field.
            if (stringBuilder.toString().isEmpty()) {
                toast = Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT
                );
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {

                int total = 0;
                boolean success = false;

                JSONObject jsonObject;

                try {

                    jsonObject = new JSONObject(stringBuilder.toString());

                    // Same rules as the bottle task: only the text true counts as success, and a
                    // missing total is 0.
                    success = Boolean.valueOf(jsonObject.optString("success"));
                    total = jsonObject.optInt("total");

                } catch (JSONException ex) {
                    Log.d("JsonReadBoxSuccess", ex.toString());
                }

                try {

                    // The shared list is emptied before parsing, so a failed parse leaves it empty
                    // or holding only the records read before the error.
                    if (WidApplication.bottles != null)
                        WidApplication.bottles.clear();
                    else
                        WidApplication.bottles = new ArrayList<>();
                    
                    WineProfile item;

                    jsonObject = new JSONObject(stringBuilder.toString());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // A fresh WineProfile is made for each record, so each bottle of the case
                        // is a separate list entry.
                        item = new WineProfile();

                        jsonObject = jsonArray.getJSONObject(i);

                        item.uid = jsonObject.optString("rfidKey");

                        int idProfile = jsonObject.optInt("profileId");

                        item.appellation = jsonObject.optString("appellation");
                        item.robe = jsonObject.optString("robe");
                        item.cru = jsonObject.optString("cru");
                        item.degree = (float) jsonObject.optDouble("degree", 0);

                        item.volume = (float) jsonObject.optDouble("volume", 0);

                        item.parcel = jsonObject.optString("parcel");
                        item.producerName = jsonObject.optString("producerName");
                        item.name = jsonObject.optString("name");
                        item.vintage = jsonObject.optInt("vintage");
                        
                        // There are no has() checks here: a missing newLabelling is false, a
                        // missing bottleStatus is 0 rather than 999, and a missing crd is an empty
                        // string.
                        item.newLabelling = jsonObject.optBoolean("newLabelling");
                        
                        item.status = jsonObject.optInt("bottleStatus"); 
                        
                        item.crd = jsonObject.optString("crd");
                        
                        // A missing key reads as an empty string, which is stored; only values
                        // reading as null are skipped. No country, dates or history are read for
                        // case bottles.
                        if (!jsonObject.optString("numBottle").equalsIgnoreCase("null"))
                            item.numBottle = jsonObject.optString("numBottle");
                        
                        if (!jsonObject.optString("numLot").equalsIgnoreCase("null"))
                            item.numLot = jsonObject.optString("numLot");
                        
                        if (!jsonObject.optString("numBox").equalsIgnoreCase("null"))
                            item.numBox = jsonObject.optString("numBox");
                        
                        if (!jsonObject.optString("refInt").equalsIgnoreCase("null"))
                            item.refInt = jsonObject.optString("refInt");
                        
                        if (!jsonObject.optString("gencode").equalsIgnoreCase("null"))
                            item.gencode = jsonObject.optString("gencode");
                        
                        if (!jsonObject.optString("packaging").equalsIgnoreCase("null"))
                            item.packaging = jsonObject.optString("packaging");

                        // Items are added in the order of the data array.
                        WidApplication.bottles.add(item);
                    }

                } catch (JSONException ex) {
                    Log.d("JsonReadBoxData", ex.toString());
                }

                // A successful response with total 0 stays on this screen; any other successful
                // one opens box details. A refused read or a failed parse leaves the page as it is.
                if (success && total == 0) {
                    // Long centered not-found toast, after which the page message is loaded again.
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.msg_read_box_no_exist), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    loadMessageIntoWebView();
                } else if (success) {
                    if (getActivity() != null) 
                        ((MainActivity) getActivity()).navigateTo("box_details_pro", null, 1);
                }
            }
        }
    }

}
