/*
 * Runs the professional sign-in off the UI thread. doInBackground form-encodes the email and
 * password from ProLoginFragment's static fields, posts them to the producer or retailer endpoint
 * chosen by the stored profilePro, and returns the body. onPostExecute runs on the UI thread and
 * maps that body to a toast (no connection, wrong password, unknown account, bad server data). On
 * success it instead saves the session to the settings preferences and opens home_pro. It shares
 * ProLoginFragment's static toast, parameters and WineProfileDao, so that fragment's view must be
 * created before execute.
 */
package app.bottle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import app.bottle.store.WineProfileDao;
import app.support.BottleProfilesTask;
import app.support.SharedState;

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

public class ProLoginTask extends AsyncTask<URL, Void, StringBuilder> {

        /**
         * Supplies the attached activity and the resources; both phases check getActivity()
         * because the user may leave before or during the request.
         */
        public final ProLoginFragment fragment;
        public ProLoginTask(ProLoginFragment f) {
                this.fragment = f;
            }

        /**
         * Returns the raw body with every line ended by "\n". It returns an empty builder when no
         * activity is attached, profilePro is neither 1 nor 2, or the request throws, and
         * onPostExecute reports that as no connection.
         */
        protected StringBuilder doInBackground(URL... urls) {

                    org.apache.http.impl.client.DefaultHttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
                    StringBuilder authResponse = new StringBuilder();


                    List loginInfos = new ArrayList();
                    String email = ProLoginFragment.emailField.getText().toString();
                    loginInfos.add(new org.apache.http.message.BasicNameValuePair("username", email));
                    String password = ProLoginFragment.passwordField.getText().toString();
                    loginInfos.add(new org.apache.http.message.BasicNameValuePair("password", password));

                    try {
                        ProLoginFragment.loginParams = new org.apache.http.client.entity.UrlEncodedFormEntity(loginInfos, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                    // Without an attached activity the settings can't be read, so no request is
                    // made and the empty body is returned.
                    if(this.fragment.getActivity() != null) {
                            SharedPreferences settings = this.fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                            org.apache.http.client.methods.HttpPost request = null;

                            // The endpoint follows profilePro: 1 is the producer login, 2 the
                            // retailer login. Any other value sends nothing and returns the empty
                            // body.
                            if(settings.getInt("profilePro", 0) ==1) {
                                request = new org.apache.http.client.methods.HttpPost("https://app.example/api/producer/login");
                            } else if(settings.getInt("profilePro", 0) ==2) {
                                request = new org.apache.http.client.methods.HttpPost("https://app.example/api/retailer/login");
                            } else {
                                return authResponse;
                            }

                            request.setEntity(ProLoginFragment.loginParams);

                            try {
                                org.apache.http.HttpResponse response = httpClient.execute(request);
                                InputStream content = response.getEntity().getContent();
                                // The body is decoded as Windows-1252 whatever charset the server
                                // declares. readLine drops line ends, so "\n" is appended to each
                                // line; the trailing newline this leaves is removed by trim() in
                                // onPostExecute.
                                BufferedReader reader = new BufferedReader(new InputStreamReader(content, "Windows-1252"));
                                String line;
                                while ((line = reader.readLine()) != null)
                                    authResponse.append(line + "\n");
                                reader.close();
                            } catch (org.apache.http.client.ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A reply cut off midway counts as no reply, not as server data.
                                authResponse.setLength(0);
                            }
                    }

                    return authResponse;

        }

        /**
         * Runs on the UI thread with the body from doInBackground. The checks go in order: an
         * empty body, then a known plain-text denial, then JSON.
         */
        protected void onPostExecute(StringBuilder response) {

            // A page left before the reply shows nothing.
            if (fragment.getActivity() == null)
                return;

            // Empty covers a missing activity, a profile type other than 1 or 2, and a failed
            // request; all of them are reported as no internet.
            if (response.toString().isEmpty()) {
                ProLoginFragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
                ProLoginFragment.toast.setGravity(Gravity.CENTER, 0, 0);
                ProLoginFragment.toast.show();
            }

            else {

                if(fragment.getActivity() != null) {
                    // The plain-text denials are compared after trim() and ignoring case, so a
                    // body of "access denied\n" matches. A password denial and an unknown account
                    // get different messages.
                    if (response.toString().trim().equalsIgnoreCase("Access denied invalid password") || response.toString().trim().equalsIgnoreCase("Access denied")) {
                        ProLoginFragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.password_denied), Toast.LENGTH_SHORT);
                        ProLoginFragment.toast.setGravity(Gravity.CENTER, 0, 0);
                        ProLoginFragment.toast.show();
                    } else if (response.toString().trim().equalsIgnoreCase("Access denied no user") || response.toString().trim().equalsIgnoreCase("Access denied no producer")
                            || response.toString().trim().equalsIgnoreCase("Access denied no retailer")) {
                        ProLoginFragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.no_user), Toast.LENGTH_SHORT);
                        ProLoginFragment.toast.setGravity(Gravity.CENTER, 0, 0);
                        ProLoginFragment.toast.show();
                    } else {
                        // success comes from optString, so a missing key gives "" and
                        // Boolean.valueOf yields false. Only the text "true" in any case yields
                        // true, e.g. {"success":true} gives "true", which gives true.
                        boolean success = false;
                        try {
                            JSONObject jsonProducerAuth = new JSONObject(response.toString());
                            success = Boolean.valueOf(jsonProducerAuth.optString("success"));
                        } catch (JSONException e) {
                            Log.d("JsonAuthSuccess", e.toString());
                        }


                        String token = "";
                        String firstName = "";
                        String lastName = "";
                        // The body is parsed a second time to read data. Each element overwrites
                        // the token and the names, so with several entries the last one wins. An
                        // empty or missing array leaves all three empty.
                        try {

                            JSONObject jsonProducerAuth = new JSONObject(response.toString());
                            JSONArray jsonProducerAuthData = jsonProducerAuth.getJSONArray("data");
                            for (int i = 0; i < jsonProducerAuthData.length(); i++) {
                                JSONObject jsonProducer = jsonProducerAuthData.getJSONObject(i);
                                token = jsonProducer.optString("auth_token");
                                firstName = jsonProducer.optString("firstName");
                                lastName = jsonProducer.optString("lastName");
                            }
                        } catch (JSONException e) {
                            Log.d("JsonAuthData", e.toString());

                        }

                        // All four conditions must hold; e.g. success true with an empty lastName
                        // still falls through to the server-data error toast.
                        if (success && !token.equalsIgnoreCase("") && !firstName.equalsIgnoreCase("") && !lastName.equalsIgnoreCase("")) {
                            SharedPreferences settings = fragment.getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                            // This must compare against the email stored before the editor below
                            // overwrites it. Signing in with a different email (ignoring case and
                            // surrounding spaces) first deletes every WineProfile row, while the
                            // same email keeps them.
                            if (!settings.getString("emailPro", "").trim().equalsIgnoreCase(ProLoginFragment.emailField.getText().toString().trim())) {
                                Log.d("auth", "empty database");
                                ProLoginFragment.profileDatabase.open();
                                ProLoginFragment.profileDatabase.database.execSQL("DELETE FROM WineProfile");
                                ProLoginFragment.profileDatabase.helper.close();
                            }

                            // commit() writes synchronously, so the credentials and flags are
                            // saved before the code below continues.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("emailPro", ProLoginFragment.emailField.getText().toString().trim());
                            editor.putString("firstNamePro", firstName);
                            editor.putString("lastNamePro", lastName);
                            editor.putString("tokenPro", token.trim());
                            editor.putBoolean("connectedPro", true);
                            editor.putInt("profile", 1);
                            editor.commit();

                            // Only producers (profilePro 1) start BottleProfilesTask.
                            // SharedState.database is set to a fresh WineProfileDao, and the task
                            // gets a new SharedState and the activity before it runs.
                            if (settings.getInt("profilePro", 0) == 1) {
                                SharedState shared = new SharedState();
                                Activity act = fragment.getActivity();
                                SharedState.database = new WineProfileDao(act);
                                new BottleProfilesTask(shared, act).execute(new URL[0]);
                            }

                            // Hides the progress toast that the Validate click stored in the
                            // shared field, before leaving the screen.
                            ProLoginFragment.toast.cancel();

                            if(fragment.getActivity() != null) {

                                ((MainActivity) fragment.getActivity()).navigateTo("home_pro", null, 1);
                            }

                        } else {
                            // Reached when the body is neither a known denial nor JSON with
                            // success and all three fields, including when the JSON is malformed.
                            ProLoginFragment.toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.error_data_server), Toast.LENGTH_SHORT);
                            ProLoginFragment.toast.setGravity(Gravity.CENTER, 0, 0);
                            ProLoginFragment.toast.show();
                        }
                    }
                }
            }

        }
    }
