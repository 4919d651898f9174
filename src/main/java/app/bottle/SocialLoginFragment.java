/*
 * Provides the member sign-in form. Validate hides the keyboard and, when both fields pass the
 * check, starts a rotating spinner and runs the inner SocialLoginTask. The task posts the
 * form-encoded credentials to the member login endpoint, with the saved device token as
 * access_token, and records the HTTP status in statusCode. Its onPostExecute stops the spinner
 * through SpinnerHideRunnable. It then picks a toast from the status and the body or, on success,
 * saves the profile into the settings preferences and opens user_profile. The task is started only
 * from the button, after onCreateView has set the fields it reads.
 */
package app.bottle;

import app.util.StringUtils;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class SocialLoginFragment extends Fragment {

    public EditText emailField;
    public EditText passwordField;

    public Button validateButton;

    public ImageView spinner;
    /**
     * 0 means no response was received. The task sets it in the background, and onPostExecute
     * reads it after doInBackground has finished.
     */
    public int statusCode;

    public org.apache.http.client.entity.UrlEncodedFormEntity loginParams;
    /**
     * The app's "settings" preferences, assigned in onCreateView and used by the task for the
     * device token and the saved profile.
     */
    public SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social_login, container, false);
         settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);


        emailField = (EditText) view.findViewById(R.id.editTextEmail);
        passwordField = (EditText) view.findViewById(R.id.editTextPassword);
        validateButton = (Button) view.findViewById(R.id.buttonValidate);
        spinner = (ImageView) view.findViewById(R.id.imageViewSpin);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard through the focused view's window token; when nothing is
                // focused there is no token, and the step is skipped.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }


                // The request starts only when the textEquals checks pass for both fields; otherwise a
                // hint toast is shown and nothing is sent.
                if(!StringUtils.textEquals(emailField, "") && !StringUtils.textEquals(passwordField, "")) {
                    // One full turn (0 to 360 degrees) around the spinner's own center (0.5 of its
                    // width and height), at 800 ms per turn and constant speed, repeated until
                    // SpinnerHideRunnable clears it.
                    RotateAnimation rotate = new RotateAnimation(
                            0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                    );
                    rotate.setInterpolator(new LinearInterpolator());
                    rotate.setDuration(800);
                    rotate.setRepeatCount(Animation.INFINITE);
                    spinner.startAnimation(rotate);
                    spinner.setVisibility(View.VISIBLE);

                    // A new task instance on each click, since an AsyncTask can be executed only
                    // once.
                    new SocialLoginTask().execute();

                } else {
                    // Only this hint is shown, 30 pixels above the bottom edge; no request is
                    // sent.
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.fill_fields), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
                    toast.show();
                }


            }
        });

        return view;
    }

    /**
     * A non-static inner class, so it reaches the enclosing fragment's fields and getActivity();
     * getFragment hands that instance to SpinnerHideRunnable.
     */
    public class SocialLoginTask extends AsyncTask<URL, Void, StringBuilder> {
        @Override
        protected StringBuilder doInBackground(URL... urls) {
            // Reset on each run, so a previous attempt's status can't carry over; it stays 0 if
            // execute throws.
            statusCode = 0;
            org.apache.http.impl.client.DefaultHttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
            StringBuilder authResponse = new StringBuilder();
            List loginInfos = new ArrayList();

            String email = StringUtils.textOf(emailField);
            loginInfos.add(new org.apache.http.message.BasicNameValuePair("username", email));
            String password = passwordField.getText().toString();
            loginInfos.add(new org.apache.http.message.BasicNameValuePair("password", password));
            // Empty when no device token has been saved. It is joined to the URL as access_token
            // through StringUtils.concat.
            String deviceToken = settings.getString("deviceToken", "");

            try {
                loginParams = new org.apache.http.client.entity.UrlEncodedFormEntity(loginInfos, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String reqUrl = StringUtils.concat(new StringBuilder(), "https://app.example/", "api/member/login?access_token=", deviceToken);

            // The encoded credentials form the body, while the device token travels in the query
            // string.
            org.apache.http.client.methods.HttpEntityEnclosingRequestBase request =  new org.apache.http.client.methods.HttpPost(reqUrl);
            request.setEntity(loginParams);

            try {
                org.apache.http.HttpResponse response = httpClient.execute(request);
                // Captured before the body is read, so an error response still reports its status,
                // e.g. 401 with "Invalid password." in the body.
                statusCode = response.getStatusLine().getStatusCode();
                InputStream content = response.getEntity().getContent();
                // Decoded as Windows-1252 whatever charset the server sends; each line gets "\n"
                // back because readLine strips it.
                BufferedReader reader = new BufferedReader(new InputStreamReader(content, "Windows-1252"));
                try {
                    String line;
                    while((line = reader.readLine()) != null)
                        authResponse.append(line + "\n");
                } finally {
                    // Closing the reader closes the response stream and releases the connection.
                    reader.close();
                }
            } catch (org.apache.http.client.ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return authResponse;

        }

        @Override
        protected void onPostExecute(StringBuilder response) {
            Toast toast;
            // getActivity() is null once the fragment is detached (the user left the screen).
            if (getActivity() == null) {
                return;
            }
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the runnable at
            // once and the spinner stops before any toast or navigation.
            getActivity().runOnUiThread(new SpinnerHideRunnable(this));

            // the response body carries the user token, so only the status is logged
            Log.d("social login", String.valueOf(statusCode));

            // The status picks the branch: 0 means no response, 401 rejected credentials, 500 a
            // server error, and any other status is treated as a reply to parse.
            if (statusCode == 0) {
                toast = Toast.makeText(getActivity(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
            } else if (statusCode == 401) {

                // Both texts are matched as substrings of the body. The not-found text is built
                // from the trimmed email, e.g. " ann " looks for "ann not found". A 401 with
                // neither text returns without a toast.
                if (response.toString().contains("Invalid password.")) {
                    toast = Toast.makeText(getActivity(), getResources().getString(R.string.social_auth_password), Toast.LENGTH_LONG);
                } else if (response.toString().contains(emailField.getText().toString().trim() + " not found")) {
                    toast = Toast.makeText(getActivity(), getResources().getString(R.string.social_auth_user), Toast.LENGTH_LONG);
                } else {
                    return;
                }
            } else if (statusCode == 500) {
                toast = Toast.makeText(getActivity(), getResources().getString(R.string.server_error_retry), Toast.LENGTH_SHORT);
            } else {

                // Parsed as in the professional login: a body that isn't JSON, or a success value
                // other than "true", gives false and the retry toast.
                boolean success = false;
                try {
                    JSONObject json = new JSONObject(response.toString());
                    success = Boolean.valueOf(json.optString("success"));
                } catch (JSONException e) {
                    Log.d("JsonSocialLoginSuccess", e.toString());
                }


                if (success) {
                    try {
                        // Only the first data element is used; an empty data array makes
                        // getJSONObject(0) throw JSONException, which is logged with no toast and
                        // no navigation.
                        JSONObject jsonSocialLogin = new JSONObject(response.toString());
                        JSONArray jsonSocialLoginData = jsonSocialLogin.optJSONArray("data");
                        JSONObject jsonSocialInfos = jsonSocialLoginData.getJSONObject(0);

                        int userId = jsonSocialInfos.optInt("userId");
                        String firstName = jsonSocialInfos.optString("firstName");
                        String lastName = jsonSocialInfos.optString("lastName");
                        String title = jsonSocialInfos.optString("title");
                        String birthDate = jsonSocialInfos.optString("birthDate");
                        String phone = jsonSocialInfos.optString("phone");
                        String phoneCode = jsonSocialInfos.optString("phoneCode");
                        String imagePath = jsonSocialInfos.optString("imagePath");
                        String userCreationDate = jsonSocialInfos.optString("createdAt");

                        // The nested user object supplies the stored email and token, and the
                        // country object supplies the country name.
                        JSONObject jsonUser = jsonSocialInfos.optJSONObject("user");
                        String userEmail = jsonUser.optString("email");
                        String userToken = jsonUser.optString("token");

                        JSONObject jsonCountry = jsonSocialInfos.optJSONObject("country");
                        String userCountry = jsonCountry.optString("name");

                        // store the user's profile in the settings
                        SharedPreferences.Editor editor = settings.edit();
                        // These keys are separate from the professional login's keys (emailPro,
                        // tokenPro), so both sessions are kept side by side; title is stored under
                        // gender.
                        editor.putInt("userId", userId);
                        editor.putString("firstName", firstName);
                        editor.putString("lastName", lastName);
                        editor.putString("gender", title);
                        editor.putString("birthDate", birthDate);
                        editor.putString("phone", phone);
                        editor.putString("phoneCode", phoneCode);
                        editor.putString("userCreationDate", userCreationDate);
                        editor.putString("email", userEmail);
                        editor.putString("userToken", userToken);
                        editor.putString("country", userCountry);
                        editor.putBoolean("connected", true);
                        // commit() saves synchronously before the navigation to user_profile.
                        editor.commit();

                        ((MainActivity) getActivity()).navigateTo("user_profile", null, 1);

                    } catch (JSONException e) {
                        Log.d("JsonSocialLoginData", e.toString());
                    }

                    // Returns here whether or not the profile was saved, so the shared toast code
                    // below runs only for the error toasts assigned above.
                    return;

                } else if (!success) {
                    toast = Toast.makeText(getActivity(), getResources().getString(R.string.server_error_retry), Toast.LENGTH_LONG);
                } else {
                    return;
                }
            }

            // Every branch that reaches this point has assigned toast; the other branches returned
            // earlier.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();

        }

        /**
         * Gives SpinnerHideRunnable the enclosing fragment so it can reach spinner.
         */
        public SocialLoginFragment getFragment() {
            return SocialLoginFragment.this;
        }

    }
}
