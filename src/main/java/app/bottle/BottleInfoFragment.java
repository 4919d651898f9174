/*
 * Displays an HTML fragment, passed in the arguments under the key html, inside a WebView. The
 * fragment is wrapped in a page that adds padding, a grey justified text style and a device-width
 * viewport. An empty value leaves the WebView untouched. The arguments bundle must be present,
 * because it is read without a null check.
 */
package app.bottle;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class BottleInfoFragment extends Fragment
{
    public String html;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_bottle_html, container, false);

        if (getActivity() != null)
        {
            ((MainActivity) getActivity()).showBackArrow();
        }

        html = getArguments().getString("html", "");

        webView = (WebView) rootView.findViewById(R.id.webView);


        // Cache and history are cleared before each load, so no earlier page stays reachable
        // through the WebView's back history.
        if (html != null && !html.equalsIgnoreCase(""))
        {
            webView.setVerticalScrollBarEnabled(true);
            webView.clearCache(true);
            webView.clearHistory();
            webView.getSettings().setJavaScriptEnabled(true);

            String page = "<style>" +
                    "body{ padding: 10px; margin: 0; font-size: 15px; color: #6d6d6d; text-align: justify; font-family: Calibri, sans-serif; }" +
                    "</style>" +
                    "<html><body>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />" +
                    html +
                    "</body></html>";

            // Loaded from a string with a null base URL; the transparent background lets the
            // fragment's layout show through.
            webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rootView;
    }

}
