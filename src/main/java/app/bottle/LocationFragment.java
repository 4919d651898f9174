/*
 * Shows a web page inside the app. The host MainActivity gets a location icon, a title and a back
 * arrow. A WebView then loads the url passed in the fragment arguments and keeps every followed
 * link inside itself.
 */
package app.bottle;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class LocationFragment extends Fragment {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_location);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_location));
            ((MainActivity) getActivity()).showBackArrow();
        }

        Bundle bundle = getArguments();
        String url = bundle.getString("url", "https://");

        webView = (WebView) view.findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // Cache and history are cleared before loading, so each visit fetches the page again and
        // has no back stack from earlier pages.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        // Transparent, so the layout behind the WebView shows wherever the page draws no
        // background of its own.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Loading the link in this same view and returning true keeps every navigation
                // inside the app instead of handing the link to another app.
                view.loadUrl(urlNewString);
                return true;
            }
        });


        return view;
    }
}
