/*
 * Shows a bottle's itinerary as a map with a clickable list in a WebView. onCreateView sets up the
 * toolbar and a JavaScript-enabled WebView, stores it in a static field, then starts
 * ItineraryTask. The task's background step reads the token and profile type from the "settings"
 * preferences, sends a GET for the uid held in ProIdentificationFragment.uid, and returns the raw
 * body. Its UI-thread step parses the JSON into Visit objects, publishes them in
 * WidApplication.visits, puts the visit count in the title and loads a generated HTML page into
 * the WebView. Ownership or rights error replies show a toast instead and leave the screen a
 * second later.
 */
package app.bottle;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import app.bottle.store.Visit;
import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment whose whole result arrives asynchronously through ItineraryTask, which is an
 * inner class so it can reach getActivity() and getResources().
 */
public class BottleTrackingFragment extends Fragment {

    /**
     * Static, so it is shared by every instance: each onCreateView overwrites it, and
     * onPostExecute loads the page into whichever WebView it holds when the reply arrives.
     */
    public static WebView webView;

    public BottleTrackingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * nextAnim is the animator resource the framework chose for this transition; it is inflated
     * here so a listener can be attached to it.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, final int nextAnim) {
        // Refresh the options menu once the transition has finished
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getActivity().invalidateOptionsMenu();
            }
        });
        // Returning this animator makes the framework run it instead of the default transition.
        return anim;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_pro_bottle_tracking, container, false);

        // Toolbar changes are made only while attached; the casts assume the host activity is a
        // MainActivity.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.nav_tracking);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.bottle_tracking)));
            ((MainActivity) getActivity()).showBackArrow();
        }

        // Assigned before the task is started below, so the static field is set by the time
        // onPostExecute uses it.
        webView = (WebView) rootView.findViewById(R.id.webView);
        // JavaScript is required because the generated page builds the map, the markers and
        // moveToMarker in script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        Log.d("uid",ProIdentificationFragment.uid);

        // Started with no URLs: doInBackground ignores its arguments and builds the request from
        // preferences and the uid.
        new BottleTrackingFragment.ItineraryTask().execute();

        return rootView;
    }

    /**
     * Fetches the itinerary for ProIdentificationFragment.uid in the background, turns it into Visit entries and
     * renders them as a map plus a clickable list in the WebView.
     */
    public class ItineraryTask extends AsyncTask<URL, Integer, StringBuilder> {
        /**
         * Runs off the UI thread and only gathers text; all parsing and view work is left to
         * onPostExecute. The result is empty when there is no activity or nothing could be read.
         */
        public StringBuilder doInBackground(URL... urls) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            StringBuilder builder=new StringBuilder();
            HttpGet req = null;
            // Stays empty if the preference is missing, in which case the query ends with an empty
            // auth_token.
            String tokenPro = "";

            if(getActivity() != null) {
                // A profilePro value other than 1 or 2 leaves req null.
                SharedPreferences settingsPro = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                tokenPro = settingsPro.getString("tokenPro", "");

                //SELECT PRODUCER //SELECT RETAILER
                if (settingsPro.getInt("profilePro", 0) == 1)
                    req = new HttpGet("https://bottles.example/" + "api/producer/getitinerary/" + ProIdentificationFragment.uid + "?auth_token=" + tokenPro);
                else if (settingsPro.getInt("profilePro", 0) == 2)
                    req = new HttpGet("https://bottles.example/" + "api/retailer/getitinerary/" + ProIdentificationFragment.uid + "?auth_token=" + tokenPro);


                try {
                    // Sends the request and streams the response body regardless of the HTTP
                    // status code, so an error page is read like any other reply.
                    InputStream content = httpClient.execute(req).getEntity().getContent();
                    // The body is decoded as Windows-1252 whatever charset the server declares.
                    InputStreamReader input = new InputStreamReader(content,"Windows-1252");

                    BufferedReader reader = new BufferedReader(input);
                    String line;

                    // readLine drops the line terminators and a "\n" is appended to each line, so
                    // the returned text always ends in a newline when anything was read.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }

                } catch (ClientProtocolException e) {
                    // Errors are only printed; whatever was appended before the failure is still
                    // returned and parsed.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            return builder;
        }

        /**
         * Runs on the UI thread with the text from doInBackground and turns it into visits, the
         * toolbar count and the WebView page.
         */
        public void onPostExecute(StringBuilder result) {

            // The body is empty when there is no activity or when reading fails. In that case, or
            // once the page has been left, the list, the title count and the WebView all keep
            // their earlier state.
            if(!result.toString().isEmpty() && getActivity() != null) {

                // Starts empty and is published below even when parsing fails, so a non-empty
                // reply that yields no visits clears the previous list and shows a count of 0.
                ArrayList<Visit> visits = new ArrayList<>();
                String successText = "";

                try {
                    JSONObject jObject = new JSONObject(result.toString());
                    // optString turns a JSON boolean true into "true"; if the body is not JSON,
                    // successText stays empty.
                    successText = jObject.optString("success");
                    jObject.optInt("total");
                } catch (JSONException e) {
                    Log.d("JsonGetItinerarySuccessPro", e.toString());
                }

                // Boolean.valueOf is true only for "true" in any letter case, so a missing, empty
                // or unparsable success flag takes this branch.
                if(!Boolean.valueOf(successText)) {

                    // The ownership error is recognised by searching the raw body for the message
                    // text, not by a JSON field. Other failures fall through and show an empty
                    // page.
                    if(result.toString().contains("This bottle profile is owned by someone else")) {
                        if(getActivity() != null) {
                            // Centered and long, so the message stays readable while the screen
                            // closes.
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_tracking_not_own), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        // The one-second delay lets the toast appear before the screen is left.
                        // getActivity() is read when the runnable runs, not when it is posted: a
                        // page left in between is not left twice.
                        new Handler().postDelayed(new Runnable() {public void run() {if (getActivity() != null) getActivity().onBackPressed();}}, 1000);
                    }

                }
                else {

                    try {
                        // The body is parsed a second time here; a missing "data" key gives null,
                        // which the loop below treats as no entries.
                        JSONArray data = new JSONObject(result.toString()).optJSONArray("data");

                        // Even with success true, these message texts in the body suppress the
                        // visit list; only the rights message also shows a toast and leaves.
                        if(result.toString().contains("This bottle profile is owned by someone else") || result.toString().contains("insufficient rights")) {
                            if (result.toString().contains("insufficient rights")) {
                                if(getActivity() != null) {
                                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.insufficient_rights), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                // Same one-second delayed back navigation as the ownership case,
                                // with getActivity() checked again when the runnable runs.
                                new Handler().postDelayed(new Runnable() {public void run() {if (getActivity() != null) getActivity().onBackPressed();}}, 1000);
                            }
                        }
                        else {

                            // A reply without data lists no visits.
                            for (int i = 0; data != null && i < data.length(); i++) {

                                JSONObject jObject = data.getJSONObject(i);
                                // Each data entry's itinerary is flattened into the single visits
                                // list, keeping the reply's order.
                                JSONArray itinerary = jObject.optJSONArray("itinerary");

                                for (int j = 0; j < itinerary.length(); j++) {

                                    JSONObject jObjectItinerary = itinerary.getJSONObject(j);

                                    Visit visit = new Visit();

                                    // optDouble gives NaN for a missing or non-numeric value, and
                                    // NaN is then written into the page script as is.
                                    visit.latitude = jObjectItinerary.optDouble("lat");
                                    visit.longitude = jObjectItinerary.optDouble("lng");
                                    visit.city = jObjectItinerary.optString("city");
                                    visit.country = jObjectItinerary.optString("country");
                                    visit.tag = jObjectItinerary.optString("tag");

                                    // set() below does not clear milliseconds, so each visit keeps
                                    // the milliseconds of the moment it was parsed.
                                    Calendar cal = Calendar.getInstance();

                                    String parsedDate = jObjectItinerary.optString("createdAt");
                                    // Only a "+0100" suffix is removed; any other offset is left
                                    // in place but lies past the characters read below, so it is
                                    // ignored.
                                    parsedDate = parsedDate.replace("T"," ").replace("+0100","");
                                    // Fixed positions are read: year 0-3, month 5-6, day 8-9, hour
                                    // 11-12, minute 14-15, second 17-18. The month is reduced by
                                    // one because Calendar months start at 0, so "03" becomes 2.
                                    // The fields are taken in the device's default time zone.
                                    cal.set(Integer.parseInt(parsedDate.substring(0, 4)), Integer.parseInt(parsedDate.substring(5, 7)) - 1, Integer.parseInt(parsedDate.substring(8, 10)), Integer.parseInt(parsedDate.substring(11, 13)), Integer.parseInt(parsedDate.substring(14, 16)), Integer.parseInt(parsedDate.substring(17, 19)));

                                    visit.date = cal;

                                    visits.add(visit);
                                }
                            }


                        }

                    } catch (JSONException e) {
                        Log.d("JsonReadBottleData", e.toString());
                    }

                }

                // Published in a static field so other code can read the same list.
                WidApplication.visits = visits;

                // count doubles as the first-visit flag for the bounds and as the number shown in
                // the title.
                int count = 0;
                double latMin = 0.0;
                double latMax = 0.0;
                double lngMin = 0.0;
                double lngMax = 0.0;
                String locationText = "";
                String markerText = "";
                String iconText = "";
                // The text "null" is written literally into the script, where it means no custom
                // icon.
                String icon = "null";

                for (Visit v : WidApplication.visits) {

                    // The first matching keyword wins. A visit matching none keeps the icon of the
                    // previous visit, or null (the map's default marker) if it is the first.
                    if(v.tag.contains("producer")) {
                        icon = "iconRed";
                        iconText = "<i class=\"fa fa-home\"></i>";
                    }
                    else if(v.tag.contains("retailer")) {
                        icon = "iconBlue";
                        iconText = "<i class=\"fa fa-truck\"></i>";
                    }
                    else if(v.tag.contains("customer")) {
                        icon = "iconGreen";
                        iconText = "<i class=\"fa fa-user\"></i>";
                    }

                    // Formats each visit's time in the device's default time zone and locale, for
                    // example day, month and year followed by hour and minute.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String date = dateFormat.format(v.date.getTime());

                    // City and country are HTML-encoded before going into the markup. The
                    // coordinates are inserted as plain doubles and passed to moveToMarker, which
                    // is defined in the page script.
                    locationText += "<a href=\"#\" onclick=\"moveToMarker("+ v.latitude +"," + v.longitude +");\"><div class=\"location\"><div class=\"location-date\">" + date + " - "+ iconText +"</div> - "+ TextUtils.htmlEncode(v.city) +", "+ TextUtils.htmlEncode(v.country) +"</div></a>";
                    // Every marker reuses the same script variable name; each one stays on the map
                    // because it is created with map set.
                    markerText += "var marker = new google.maps.Marker({ position: {lat: " + v.latitude + ", lng: " + v.longitude + "}, map: map, icon: " + icon + "}); ";

                    // The first visit seeds the bounds. latMin and lngMin track the minimums, and
                    // latMax and lngMax track the maximums.
                    if(count == 0) {
                        latMin = v.latitude;
                        latMax = v.latitude;
                        lngMin = v.longitude;
                        lngMax = v.longitude;
                    }
                    else {

                        if (v.latitude < latMin)
                            latMin = v.latitude;

                        if (v.latitude > latMax)
                            latMax = v.latitude;

                        if (v.longitude < lngMin)
                            lngMin = v.longitude;

                        if (v.longitude > lngMax)
                            lngMax = v.longitude;

                    }

                    // Increments once per visit, so after the loop it equals
                    // WidApplication.visits.size().
                    count++;
                }

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.menu_tracking) + " (" + count + ")");

                // The map starts centered on the minimum latitude and the maximum longitude, or at
                // 0,0 when there are no visits. Bounds are fitted only when both spans exceed
                // 0.001 degrees. For example, latitudes 45.0000 and 45.0005 span 0.0005, so no fit
                // happens and zoom 15 stays; a fit keeps the zoom it chooses. The
                // list panel takes the window height minus the 300 px map.
                String content = "<!DOCTYPE html>" +
                        "<html> " +
                        "<head> " +
                        "<title>Simple Map</title> " +
                        "<meta name=\"viewport\" content=\"initial-scale=1.0\"> " +
                        "<meta charset=\"utf-8\"> " +
                        "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/font-awesome/4.5.0/css/font-awesome.min.css\">" +
                        "<style>html, body{margin: 0; padding: 0;} a { text-decoration:none; } .location:hover,.location:active,.location:hover .location-date,.location:active .location-date {background:#9D162E;color:white;}#map{height: 300px; position:fixed; top:0px; left:0px; z-index:999;} .location { padding: 13px; color:#808080; border-bottom: 1px solid #c3c3c3; font-size:15px;} #locations { height:300px; overflow-y: scroll; overflow-x: hidden;} .location-date{font-weight:bold; color:#9D162E; display:inline-block;} </style> " +
                        "</head> " +
                        "<body> " +
                        "<div id=\"map\"></div>" +
                        "<div id=\"locations\">" + locationText + "</div>" +
                        "<script>" +
                        "var map; " +
                        " function initMap(){ " +
                        "var iconRed = { url: 'https://www.bottles.example/uploads/content-images/images/spotlight-poi-red.png', size: new google.maps.Size(95, 150), origin: new google.maps.Point(0, 0),anchor: new google.maps.Point(0, 40),scaledSize: new google.maps.Size(25,39)}; " +
                        "var iconGreen = { url: 'https://www.bottles.example/uploads/content-images/images/spotlight-poi-green.png', size: new google.maps.Size(95, 150), origin: new google.maps.Point(0, 0),anchor: new google.maps.Point(0, 40),scaledSize: new google.maps.Size(25,39)}; " +
                        "var iconBlue = { url: 'https://www.bottles.example/uploads/content-images/images/spotlight-poi-blue.png', size: new google.maps.Size(95, 150), origin: new google.maps.Point(0, 0),anchor: new google.maps.Point(0, 40),scaledSize: new google.maps.Size(25,39)}; " +
                        "map = new google.maps.Map(document.getElementById('map'), { zoom: 15, center: {lat: " + latMin + ", lng: " + lngMax + "}, mapTypeId: google.maps.MapTypeId.TERRAIN }); " + markerText + " " +
                        ((latMax - latMin) > 0.001 && (lngMax - lngMin) > 0.001 ? "var lat_min = " + latMin + "; var lat_max = " + latMax + "; var lng_min = " + lngMin + "; var lng_max = " + lngMax + "; map.setCenter(new google.maps.LatLng( ((lat_max + lat_min) / 2.0), ((lng_max + lng_min) / 2.0))); map.fitBounds(new google.maps.LatLngBounds(new google.maps.LatLng(lat_min, lng_min),new google.maps.LatLng(lat_max, lng_max)));" : "") +" "+
                        " var height = isNaN(window.innerHeight) ? window.clientHeight : window.innerHeight; var heightFinal = height - 300; document.getElementById('locations').style.height = heightFinal+\"px\";}" +
                        " function moveToMarker(lat, lng) { " +
                        "map.setCenter(new google.maps.LatLng(lat,lng)); map.setZoom(15); " +
                        "}" +
                        "</script> " +
                        "<script src=\"https://maps.googleapis.com/maps/api/js?key=YOUR_GOOGLE_MAPS_API_KEY&callback=initMap\" async defer></script> " +
                        "</body></html>";

                // With a null base URL the page has no origin of its own; the markup is passed as
                // UTF-8 text to match its charset meta tag.
                webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

            }

        }
    }

}
