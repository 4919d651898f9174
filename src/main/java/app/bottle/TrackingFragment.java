/*
 * Shows the travel history of one bottle in a WebView. onCreateView sets up the toolbar and the
 * WebView, then starts ItineraryTask, which fetches the itinerary JSON for the "uid" argument
 * using the stored device token. Back on the main thread, the task turns each itinerary entry into
 * a Visit. It then builds one HTML page holding a clickable list of visits and a map script with
 * one marker per visit. The static webView field, set before the task starts, is where that page
 * is loaded.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingFragment extends Fragment{

    /**
     * Static, so it is shared by every instance of this fragment; onPostExecute loads the page
     * into whichever view onCreateView assigned last.
     */
    public static WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the view at once; the itinerary arrives later and onPostExecute fills the WebView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracking, container, false);

        // getActivity() is null while the fragment is detached; the casts expect the host to be
        // MainActivity and would throw ClassCastException otherwise.
        if(getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_legaldoc);
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.menu_tracking));
            ((MainActivity) getActivity()).showBackArrow();
        }

        String uid = getArguments().getString("uid","");


        webView = (WebView) view.findViewById(R.id.webView);
        // JavaScript must be on because the whole page, map and list clicks included, is driven by
        // the scripts built in onPostExecute.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled every navigation, so no link
                // leaves the page; list entries use href="#" with onclick, so moveToMarker still
                // runs.
                return true;
            }
        });

        // Get the itinerary
        new ItineraryTask().execute();

        return view;
    }

    /**
     * Inner class so it can reach the fragment's getActivity() and getArguments(); execute()
     * passes no URLs and doInBackground builds its own request.
     */
    public class ItineraryTask extends AsyncTask<URL, Integer, StringBuilder> {

        @Override
        public StringBuilder doInBackground(URL... urls) {
            DefaultHttpClient client = new DefaultHttpClient();
            // Stays empty when there is no activity or the request fails, and onPostExecute then
            // leaves the screen unchanged.
            StringBuilder response = new StringBuilder("");

            if(getActivity() != null) {
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // If no token is stored, access_token is sent with no value.
                String accessTokenValue = settings.getString("deviceToken", "");

                // With uid abc and token t1 the URL ends in itinerary/abc?access_token=t1.
                String url_itinerary = "https://service.example/" + "api/bottle/itinerary/" + getArguments().getString("uid","") + "?access_token=" + accessTokenValue;

                HttpGet request = new HttpGet(url_itinerary);

                // ClientProtocolException extends IOException, so its catch must come first to
                // compile; both only print, and whatever lines were read before the error are
                // returned.
                try {
                    // Gets the response's InputStream
                    InputStream in = client.execute(request).getEntity().getContent();

                    // Sets the encoding
                    InputStreamReader is = new InputStreamReader(in, "Windows-1252");

                    BufferedReader rd = new BufferedReader(is);
                    try {
                        String read;

                        // And puts everything in the StringBuilder
                        while((read = rd.readLine()) != null)
                            response.append(read + "\n");
                    } finally {
                        // Closing the reader closes the response stream and releases the connection.
                        rd.close();
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return response;
        }

        /**
         * Runs on the main thread. Once the reply is non-empty, it builds the page even when no
         * visit was parsed.
         */
        @Override
        public void onPostExecute(StringBuilder result) {

            if(!result.toString().isEmpty()) {
                ArrayList<Visit> locationList = new ArrayList<Visit>();

                // Transform in json object
                Boolean match_success = false;
                Integer match_total = 0;
                try {
                    JSONObject reader = new JSONObject(result.toString());

                    // optString turns a JSON true into the text "true"; Boolean.valueOf accepts
                    // only that text, ignoring case, so a missing key or any other value leaves
                    // the flag false.
                    match_success = Boolean.valueOf(reader.optString("success"));
                    // 0 when total is missing, as in an error reply
                    match_total = reader.optInt("total");
                } catch (JSONException e) {
                    // The JSON cannot be read
                    Log.d("JsonGetItinerarySuccess", e.toString());
                }

                // Without success the list stays empty, giving a page with no markers and a zero
                // count.
                if (match_success == true) {
                    try {

                        JSONObject reader = new JSONObject(result.toString());

                        JSONArray bottles = reader.optJSONArray("data");

                        // Loop to get the information of the bottle
                        // A missing data or itinerary array counts as empty.
                        for (int i = 0; bottles != null && i < bottles.length(); i++) {

                            // getJSONObject throws if an entry is not an object; that ends both
                            // loops, but visits added so far are kept.
                            JSONObject object = bottles.getJSONObject(i);
                            JSONArray jsonVisitArray = object.optJSONArray("itinerary");

                            // Loop to get the itinerary array
                            for (int a = 0; jsonVisitArray != null && a < jsonVisitArray.length(); a++) {

                                JSONObject indexVisit = jsonVisitArray.getJSONObject(a);

                                Visit visit = new Visit();
                                // optDouble yields NaN for a missing or non-numeric value, and NaN
                                // fails every min/max comparison below.
                                visit.latitude = indexVisit.optDouble("lat");
                                visit.longitude = indexVisit.optDouble("lng");
                                visit.city = indexVisit.optString("city");
                                visit.country = indexVisit.optString("country");
                                visit.tag = indexVisit.optString("tag");

                                Calendar c = Calendar.getInstance();
                                // Swapping T for a space and dropping a +0100 offset gives text
                                // shaped like YYYY-MM-DD hh:mm:ss; any other offset stays after
                                // the seconds, so the fixed slices below are unaffected.
                                String date = indexVisit.optString("createdAt").replace("T"," ");
                                date = date.replace("+0100","");

                                // Slices 0-4, 5-7, 8-10, 11-13, 14-16 and 17-19 give year, month,
                                // day, hour, minute and second; the month is lowered by one
                                // because Calendar months start at 0.
                                int fYear = Integer.parseInt(date.substring(0, 4));
                                int fMonth = Integer.parseInt(date.substring(5, 7))-1;
                                int fDay = Integer.parseInt(date.substring(8, 10));
                                int fHour = Integer.parseInt(date.substring(11, 13));
                                int fMinute = Integer.parseInt(date.substring(14, 16));
                                int fSecond = Integer.parseInt(date.substring(17, 19));

                                // getInstance starts from now in the default zone; set overwrites
                                // the six fields, keeps the current milliseconds, and reads the
                                // time as local.
                                c.set(fYear, fMonth, fDay, fHour, fMinute, fSecond);
                                visit.date = c;

                                locationList.add(visit);
                            }
                        }

                    } catch (JSONException e) {
                        // The JSON cannot be read
                        Log.d("JsonReadBottleData", e.toString());
                    }
                }

                // With no visits these stay zero, so the map centres on 0,0 and the title shows
                // (0).
                int locationNumber = 0;
                String html_lat_lng = "";
                String html_content = "";
                double latMax = 0;
                double latMin = 0;
                double lngMin = 0;
                double lngMax = 0;

                if(locationList.size() != 0) {

                    // Loop for each visited locations
                    for (Visit bottleVisited : locationList) {

                        String date_content = "";

                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                        date_content = sdf.format(bottleVisited.date.getTime());

                        // The doubles are written with Java's toString, which the script reads as
                        // number literals.
                        String stringSourceVisit = "<a href=\"#\" onclick=\"moveToMarker(";
                        stringSourceVisit += bottleVisited.latitude + "," + bottleVisited.longitude;
                        stringSourceVisit += ");\"><div class=\"location\"><div class=\"location-date\">"+date_content+"</div> - ";
                        // Server text is escaped before being placed in the page
                        stringSourceVisit += TextUtils.htmlEncode(bottleVisited.city) + ", " + TextUtils.htmlEncode(bottleVisited.country)+"</div></a>";

                        html_content += stringSourceVisit;

                        // This text is spliced into initMap, where map and iconWine exist; every
                        // statement reuses the name marker.
                        html_lat_lng += "var marker = new google.maps.Marker({ position: {lat: "+bottleVisited.latitude+", lng: "+bottleVisited.longitude+"}, map: map, icon: "+"iconWine"+"}); ";

                        // The first visit seeds all four bounds so zero is not taken as a bound;
                        // later visits only widen them. Visits at (10.0, 20.0) and (10.5, 19.8)
                        // give lat 10.0 to 10.5 and lng 19.8 to 20.0.
                        if(locationNumber == 0) {
                            latMin = bottleVisited.latitude;
                            latMax = latMin;
                            lngMin = bottleVisited.longitude;
                            lngMax = lngMin;
                        } else {
                            if(bottleVisited.latitude < latMin ){
                                latMin = bottleVisited.latitude;
                            }
                            if(bottleVisited.latitude > latMax ){
                                latMax = bottleVisited.latitude;
                            }
                            if(bottleVisited.longitude < lngMin ){
                                lngMin = bottleVisited.longitude;
                            }
                            if(bottleVisited.longitude > lngMax ){
                                lngMax = bottleVisited.longitude;
                            }
                        }

                        locationNumber++;
                    }
                }

                // The reply can arrive after the fragment is detached; getResources and the
                // activity cast need it attached. The title reads the tracking label plus the
                // visit count in parentheses.
                if(isAdded()) {
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.menu_tracking)+" ("+locationNumber+")");

                    // The map first centres on the corner latMin,lngMax at zoom 15. Only when both
                    // spans exceed 0.001 degrees does it recentre on the midpoint and fit the
                    // bounds. The list below the 300px map gets the rest of the window height.
                    String html = "<!DOCTYPE html><html> " +
                            "<head> " +
                            "<title>Simple Map</title> " +
                            "<meta name=\"viewport\" content=\"initial-scale=1.0\"> " +
                            "<meta charset=\"utf-8\"> " +
                            "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/font-awesome/4.5.0/css/font-awesome.min.css\">" +
                            "<style>" +
                            "html, body{margin: 0; padding: 0;} " +
                            "a { text-decoration:none; } " +
                            ".location:hover," +
                            ".location:active," +
                            ".location:hover .location-date," +
                            ".location:active .location-date {background:#9D162E;color:white;}" +
                            "#map{height: 300px; position:fixed; top:0px; left:0px; z-index:999;} " +
                            ".location { padding: 13px; color:#808080; border-bottom: 1px solid #c3c3c3; font-size:15px;} " +
                            "#locations { height:300px; overflow-y: scroll; overflow-x: hidden;} .location-date{font-weight:bold; color:#9D162E; display:inline-block;} " +
                            "</style> </head> <body> <div id=\"map\"></div><div id=\"locations\">"+html_content+"</div>" +
                            "<script>var map; " +
                            " function initMap(){ var iconWine = { url: 'https://www.service.example/uploads/content-images/images/spotlight-poi-wine.png', size: new google.maps.Size(95, 150), origin: new google.maps.Point(0, 0),anchor: new google.maps.Point(0, 40),scaledSize: new google.maps.Size(25,39)}; map = new google.maps.Map(document.getElementById('map'), { zoom: 15, center: {lat: "+latMin+", lng: "+lngMax+"}, mapTypeId: google.maps.MapTypeId.TERRAIN }); "+html_lat_lng+" "+( ((latMax-latMin) > 0.001 && (lngMax-lngMin) > 0.001) ? "var lat_min = "+latMin+"; var lat_max = "+latMax+"; var lng_min = "+lngMin+"; var lng_max = "+lngMax+"; map.setCenter(new google.maps.LatLng( ((lat_max + lat_min) / 2.0), ((lng_max + lng_min) / 2.0))); map.fitBounds(new google.maps.LatLngBounds(new google.maps.LatLng(lat_min, lng_min),new google.maps.LatLng(lat_max, lng_max)));" : "" )+" " +
                            " var height = isNaN(window.innerHeight) ? window.clientHeight : window.innerHeight; var heightFinal = height - 300; document.getElementById('locations').style.height = heightFinal+\"px\";" +
                            "} " +
                            "function moveToMarker(lat, lng) { " +
                            "map.setCenter(new google.maps.LatLng(lat,lng)); " +
                            "map.setZoom(15); " +
                            "}" +
                            "</script> " +
                            "<script src=\"https://maps.googleapis.com/maps/api/js?key="+"YOUR_GOOGLE_MAPS_API_KEY"+"&callback=initMap\" async defer></script> " +
                            "</body></html>";

                    // With no base URL, the scripts and stylesheet still load because their https
                    // addresses are absolute, and initMap runs when the maps script calls its
                    // callback.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            }
        }
    }
}
