/*
 * Shows a web page inside the app. onCreateView reads the address from the "url" argument and sets
 * the toolbar title and icon from the address's prefix. It then loads the page in a WebView with
 * JavaScript on and the cache and history cleared. Links followed in the page stay in the same
 * WebView, and the back, forward and refresh buttons drive its history. On API 23 and later the
 * buttons are tinted with the static themeColor.
 */
package app.bottle;

import android.app.Fragment;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class WebsiteFragment extends Fragment
{
    /**
     * The view of this instance; the button listeners read this field.
     */
    public WebView webView;

    public ImageButton previousButton;
    public ImageButton nextButton;
    public ImageButton refreshButton;

    /**
     * A color string for Color.parseColor, shared by all instances. When it is still null at view
     * creation it gets a default, and a malformed value makes parseColor throw.
     */
    public static String themeColor;

    /**
     * Keeps followed links inside this WebView. It loads the new address itself and returns true,
     * so the link is not handed to another app.
     */
    public class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("website", "url " + url);
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        Drawable drawable = null;
        String title = "";

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_website, container, false);

        // Retrieves opened URL from fragment argument
        Bundle bundle = this.getArguments();
        String url = bundle.getString("url", "https://");

        // Chooses toolbar icon
        if(getActivity() != null)
        {
            if(url.startsWith("https://twitter.com") || url.startsWith("https://www.twitter.com") ||
               url.startsWith("https://mobile.twitter.com") || url.startsWith("https://m.twitter.com"))
            {
                drawable = getResources().getDrawable(R.drawable.title_twitter);
                title = getResources().getString(R.string.twitter);
            }
            else if(url.startsWith("https://facebook.com") || url.startsWith("https://www.facebook.com") ||
                    url.startsWith("https://mobile.facebook.com") || url.startsWith("https://m.facebook.com"))
            {
                drawable = getResources().getDrawable(R.drawable.title_facebook);
                title = getResources().getString(R.string.facebook);
            }
            else if(url.startsWith("https://linkedin.com") || url.startsWith("https://www.linkedin.com") ||
                    url.startsWith("https://mobile.linkedin.com") || url.startsWith("https://m.linkedin.com"))
            {
                drawable = getResources().getDrawable(R.drawable.title_linkedin);
                title = getResources().getString(R.string.linkedin);
            }
            else if(url.startsWith("https://instagram.com") || url.startsWith("https://www.instagram.com") ||
                    url.startsWith("https://mobile.instagram.com") || url.startsWith("https://m.instagram.com"))
            {
                drawable = getResources().getDrawable(R.drawable.title_instagram);
                title = getResources().getString(R.string.instagram);
            }
            else
            {
                drawable = getResources().getDrawable(R.drawable.title_website);
                title = getResources().getString(R.string.menu_website);
            }

            // Changes Activity toolbar elements
            ((MainActivity)getActivity()).setToolbarTitle(title);
            ((MainActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(drawable);
            ((MainActivity)getActivity()).showBackArrow();
        }

        // Loads URL in WebView
        webView = (WebView)view.findViewById(R.id.webView);
        // Setting the client before loadUrl means navigations from the very first page are already
        // handled by it.
        webView.setWebViewClient(new UrlWebViewClient());

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        // Clearing here gives each opening of the screen an empty back stack, so the previous
        // button has no earlier page until the user follows a link.
        webView.clearCache(true);
        webView.clearHistory();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Components lookup
        previousButton = (ImageButton)view.findViewById(R.id.imageButtonPrevious);
        nextButton = (ImageButton)view.findViewById(R.id.imageButtonNext);
        refreshButton = (ImageButton)view.findViewById(R.id.imageButtonRefresh);

        // Component behaviours and listeners
        previousButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.goBack();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.goForward();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                webView.reload();
            }
        });

        if(themeColor == null)
            themeColor = "#9D162E";

        // Changes buttons color if API permits
        int[][] colorStates =   new int[][]
        {
            new int[]{android.R.attr.state_enabled}
        };

        // One state maps to one color: enabled buttons take the theme color.
        int[] colors =
        {
            Color.parseColor(themeColor)
        };

        ColorStateList stateList = new ColorStateList(colorStates, colors);

        // setImageTintList exists only from API 23, so older devices keep the images' own colors.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            previousButton.setImageTintList(stateList);
            nextButton.setImageTintList(stateList);
            refreshButton.setImageTintList(stateList);
        }

        return view;
    }
}
