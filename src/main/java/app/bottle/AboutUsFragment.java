/*
 * Shows the about screen: a header slider holding one image, a four-line address, and links to a
 * website, LinkedIn, Facebook, Instagram and Twitter. Each link can be reached from both an icon
 * and a label. onCreateView looks up the views, fills in the address and the slider, and gives
 * each icon and label pair the same click handler. The static open helpers first try the service's
 * own app through an ACTION_VIEW intent. When that path fails, they fall back to openUrl, which
 * shows the page inside the app's "website" screen through MainActivity.navigateTo.
 */
package app.bottle;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

public class AboutUsFragment extends Fragment
{
    /**
     * Holds a single header slide that stays in place, set up in onCreateView. This field and the
     * view fields below stay null until that method runs.
     */
    public SliderLayout slider;

    public TextView addressText;

    public ImageButton websiteButton;
    public TextView websiteText;

    public ImageButton linkedInButton;
    public TextView linkedInText;

    public ImageButton facebookButton;
    public TextView facebookText;

    public ImageButton instagramButton;
    public TextView instagramText;

    public ImageButton twitterButton;
    public TextView twitterText;

    /**
     * Puts the address under the "url" key, the key WebsiteFragment reads from its arguments, then
     * asks the hosting activity to show the "website" screen. The host must be a MainActivity or
     * the cast throws.
     */
    public final void openUrl(String url)
    {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        ((MainActivity)getActivity()).navigateTo("website", bundle, 1);
    }

    public static void openLinkedIn(AboutUsFragment fragment)
    {
        // Any exception from startActivity lands in the catch and sends the user to the web page
        // inside the app instead. One example is no installed app handling the linkedin scheme.
        try
        {
            Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("linkedin://profile/company/examplecompany"));
            fragment.startActivity(intent);
        }
        catch(Exception e)
        {
            fragment.openUrl("https://linkedin.com/company/examplecompany");
        }
    }

    public static void openFacebook(AboutUsFragment fragment)
    {
        // Checks by package name whether the Facebook app is installed. Only a
        // NameNotFoundException, thrown when the package is absent, leads to the in-app web page.
        PackageManager manager = fragment.getActivity().getPackageManager();
        Intent intent;

        try
        {
            PackageInfo info = manager.getPackageInfo("com.facebook.katana", 0);

            if(info.versionCode >= 3002850)
            {
                String page = "fb://facewebmodal/f?href=https://www.facebook.com/examplecompanyhq/";
                intent = new Intent(Intent.ACTION_VIEW , Uri.parse(page));
                fragment.startActivity(intent);
            }
            else
            {
                String page = "fb://page/https://www.facebook.com/examplecompanyhq/";
                intent = new Intent(Intent.ACTION_VIEW , Uri.parse(page));
                fragment.startActivity(intent);
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            fragment.openUrl("https://www.facebook.com/examplecompanyhq/");
        }
    }

    public static void openInstagram(AboutUsFragment fragment)
    {
        PackageManager manager = fragment.getActivity().getPackageManager();

        try
        {
            // The lookup result serves only as a presence test. If the package is found, the plain
            // https page address is handed to the system to open.
            PackageInfo info = manager.getPackageInfo("com.instagram.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplecompanyteam/"));
            fragment.startActivity(intent);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            fragment.openUrl("https://www.instagram.com/examplecompanyteam/");
        }
    }

    public static void openTwitter(AboutUsFragment fragment)
    {
        // Follows the same pattern as openLinkedIn: the twitter scheme is tried first, and any
        // exception from starting it falls back to the in-app page.
        try
        {
            Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplecompanyhq"));
            fragment.startActivity(intent);
        }
        catch(Exception e)
        {
            fragment.openUrl("https://twitter.com/examplecompanyhq");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Rebuilds the views and listeners each time the fragment's UI is created. Toolbar changes are
     * made only while an activity is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);

        // Changes Activity toolbar elements
        if(getActivity() != null)
        {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.title_about_us);
            ((MainActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.menu_about_us));
            ((MainActivity) getActivity()).showDrawerIndicator();
        }

        // Each id looked up here must exist in fragment_about_us, because every result is used
        // below without a null check.
        addressText = (TextView)view.findViewById(R.id.textViewAddress);

        websiteButton = (ImageButton)view.findViewById(R.id.imageButtonWebsite);
        websiteText = (TextView)view.findViewById(R.id.textViewWebsite);

        // Joins four string resources with newlines so the address shows as four separate lines.
        addressText.setText(getResources().getString(R.string.address_1) + "\n" +
                            getResources().getString(R.string.address_2) + "\n" +
                            getResources().getString(R.string.address_3) + "\n" +
                            getResources().getString(R.string.address_4));

        linkedInButton = (ImageButton)view.findViewById(R.id.imageButtonLinkedIn);
        linkedInText = (TextView)view.findViewById(R.id.textViewLinkedIn);

        facebookButton = (ImageButton)view.findViewById(R.id.imageButtonFacebook);
        facebookText = (TextView)view.findViewById(R.id.textViewFacebook);

        instagramButton = (ImageButton)view.findViewById(R.id.imageButtonInstagram);
        instagramText = (TextView)view.findViewById(R.id.textViewInstagram);

        twitterButton = (ImageButton)view.findViewById(R.id.imageButtonTwitter);
        twitterText = (TextView)view.findViewById(R.id.textViewTwitter);

        // Carousel image setup
        slider = (SliderLayout)view.findViewById(R.id.sliderImg);

        // The header resource must be a bitmap image for this cast to succeed.
        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(),R.drawable.header_about_us, null);
        int height = drawable.getBitmap().getHeight();
        int width = drawable.getBitmap().getWidth();

        // Creates the slide with the activity as its context, before any image is set on it.
        DefaultSliderView slide = new DefaultSliderView(getActivity());

        // A slide's image may only be set once
        slide.image(R.drawable.header_about_us);
        slide.setScaleType(BaseSliderView.ScaleType.CenterInside);

        // Adds the slide to the slider's adapter
        slider.addSlider(slide);

        // With only one slide, auto cycling is stopped and the page indicator hidden, so the
        // header behaves as a fixed image.
        slider.stopAutoCycle();
        slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
        // The transformer's onTransform does nothing, so pages are drawn with no transition
        // effect.
        slider.setPagerTransformer(false, new BaseTransformer()
        {
            @Override
            public void onTransform(View view, float v)
            {
            }
        });

        // UI components listeners
        websiteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label and the icon open the same site in the in-app web screen.
                openUrl("https://www.examplecompany.example");
            }
        });

        websiteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openUrl("https://www.examplecompany.example");
            }
        });

        linkedInText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the outer fragment explicitly, since inside the anonymous listener "this"
                // is the listener itself.
                openLinkedIn(AboutUsFragment.this);
            }
        });

        linkedInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLinkedIn(AboutUsFragment.this);
            }
        });

        facebookText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs the installed-app check and version choice in openFacebook on every tap.
                openFacebook(AboutUsFragment.this);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openFacebook(AboutUsFragment.this);
            }
        });

        instagramText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Repeats the package check on each tap, so installing or removing the app between
                // taps changes the route taken.
                openInstagram(AboutUsFragment.this);
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openInstagram(AboutUsFragment.this);
            }
        });

        twitterText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTwitter(AboutUsFragment.this);
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTwitter(AboutUsFragment.this);
            }
        });

        // The view is inflated with attachToRoot false and returned unattached; the fragment
        // system adds it to the container.
        return view;
    }
}
