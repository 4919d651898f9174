/*
 * Shows the deletion page in a WebView from a local HTML asset and sends the request that removes
 * one bottle, the one whose uid is in the static bottleUid. DeleteBottlesTask posts that uid with
 * the token stored in the "settings" preferences. It then reads the JSON reply on the UI thread,
 * shows a success or error toast and reruns the page's load script. After a success it goes to the
 * home page when the "delete_home" setting is on. DeleteConfirmListener starts the task from a
 * dialog button.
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
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment delete bottles registered.
 */
public class DeleteBottlesFragment extends Fragment {
    /**
     * Static fields are shared by all instances. webView is this page's own, set each time the
     * view is created.
     */
    public WebView webView;
    public static Toast deleteToast;
    public static org.apache.http.client.entity.UrlEncodedFormEntity deleteForm;
    public static String bottleUid = "";
    /**
     * The message passed to the page's load() script, built in onCreateView and reused by
     * reloadWebView.
     */
    public String loadArgument;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pro_delete, container, false);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_delete_bottle);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.menu_deleting)));
            ((MainActivity) getActivity()).showBackArrow();
        }

        webView = (WebView) view.findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript must be on for the javascript: calls that hand loadArgument to the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/www/suppression.html");

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Single quotes become "*" because the text is placed inside a single-quoted JavaScript
        // string, where a quote would end the literal early.
        loadArgument = getString(R.string.deletion_msg).replace("'", "*");

        // load() is called only after the page has finished loading, so the script that defines it
        // has already run.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:load('" + loadArgument + "');");
            }
        });

        return view;
    }

    /**
     * Reruns load() with the same message. It does nothing while the fragment is not added to an
     * activity.
     */
    public void reloadWebView() {
        if (isAdded()) {
            webView.loadUrl("javascript:load('" + loadArgument + "');");
        }
    }

    /**
     * Every transition animation comes from nextAnim. The options menu is rebuilt only when that
     * animation ends.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getActivity().invalidateOptionsMenu();
            }
        });
        return animator;
    }

    /****
     * Background task deleting a bottle.
     */
    public class DeleteBottlesTask extends AsyncTask<URL, Integer, StringBuilder> {

        /**
         * The urls argument is not read. An empty builder is returned when the activity is gone or
         * the request fails, and onPostExecute reports that as no connection.
         */
        @Override
        public StringBuilder doInBackground(URL... urls) {
            org.apache.http.impl.client.AbstractHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();

            StringBuilder responseBody = new StringBuilder();

            List<org.apache.http.message.BasicNameValuePair> data = new ArrayList<>();

            // A one-entry form in the array syntax bottles[0][uid], holding the value of bottleUid
            // at the moment the task runs.
            data.add(new org.apache.http.message.BasicNameValuePair("bottles[0][uid]", bottleUid));

            try {
                deleteForm = new org.apache.http.client.entity.UrlEncodedFormEntity(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (getActivity() != null) {
                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                // When no token is stored, an empty one is sent.
                String authToken = settings.getString("tokenPro", "");

                String requestUrl = "https://bottles.example/" + "api/producer/removebottles?auth_token=" + authToken;

                org.apache.http.client.methods.HttpEntityEnclosingRequestBase request = new org.apache.http.client.methods.HttpPost(requestUrl);

                request.setEntity(deleteForm);

                try {
                    InputStream instream = client.execute(request).getEntity().getContent();
                    // The reply is decoded as Windows-1252, and each line gets its "\n" back. The
                    // reader is closed even when a read fails.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "Windows-1252"));
                    String inputStr;

                    try {
                        while ((inputStr = reader.readLine()) != null)
                            responseBody.append(inputStr + "\n");
                    } finally {
                        reader.close();
                    }

                } catch (org.apache.http.client.ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return responseBody;
        }

        @Override
        public void onPostExecute(StringBuilder text) {
            Log.d("text", bottleUid + " " + text.toString());

            if (getActivity() != null) {

                // An empty body means nothing was read back, so it is reported as a missing
                // connection.
                if (text.toString().isEmpty()) {
                    deleteToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
                    deleteToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                    deleteToast.show();
                } else {

                    Boolean isDeleted = false;
                    String error = "";

                    try {
                        JSONObject deleteStatus = new JSONObject(text.toString());
                        // optString gives "" for a missing key, and Boolean.valueOf is true only
                        // for "true" in any case. So a missing or different value counts as not
                        // deleted.
                        isDeleted = Boolean.valueOf(deleteStatus.optString("success"));
                    } catch (JSONException e) {
                        Log.d("JsonDeleteBottleSuccess", e.toString());
                    }

                    // The reply is parsed a second time so that a failure in one block does not
                    // skip the other. With several entries in data, error keeps the last entry's
                    // value, or "" when that entry has no error.
                    try {
                        JSONObject deleteStatus = new JSONObject(text.toString());
                        JSONArray jsonArray = deleteStatus.optJSONArray("data");

                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonData = jsonArray.getJSONObject(i);

                                error = jsonData.optString("error");
                            }
                        }

                    } catch (JSONException e) {
                        Log.d("JsonDeleteBottleData", e.toString());
                    }

                    // The page is reloaded whatever the outcome.
                    reloadWebView();

                    if (isDeleted) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_delete_ok), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                        toast.show();

                        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                        // delete_home defaults to false, so the user stays here unless the setting
                        // was turned on.
                        if (settings.getBoolean("delete_home", false)) {
                            ((MainActivity) getActivity()).navigateTo("home_pro", null, 2);
                        }
                    } else {
                        int message = R.string.server_error_retry;
                        if (!isDeleted) {
                            // Trimming and a case-insensitive match also accept forms such as "
                            // bottle not found ".
                            if (error.trim().equalsIgnoreCase("Bottle not found")) message = R.string.msg_delete_no_exist;
                        }
                        // Only a missing bottle is told as such; any other refusal is shown as a
                        // server error.
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    }
}
