/*
 * Builds a producer detail screen from the fragment's argument bundle: up to five locally stored
 * images in a swipeable slider, an address block, an HTML presentation, and location, website,
 * e-mail and phone actions, each shown only when its data exists. The producer colour from the
 * arguments tints the slider indicator and the four action buttons. Image files are read from the
 * app's private files directory under the producer id; an image that cannot be decoded gets no
 * slide, and the producer's stored update date is reset through ProducerDao. The tap handlers call
 * static helpers that hand off to MainActivity navigation or to system intents.
 */
package app.bottle;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;

import app.bottle.store.ProducerDao;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VineyardFragment extends Fragment {

    /**
     * Receives one slide per image that decodes; hidden when no image names are given.
     */
    public SliderLayout sliderImages;

    public TextView addressText, locationText, contactText, websiteText, phoneText;
    public ImageButton locationButton, contactButton, websiteButton, phoneButton;
    public LinearLayout locationLayout, contactLayout, websiteLayout, phoneLayout;
    public WebView presentationView;
    /**
     * Taken from the "idProducer" argument, default 0, and used both as the image folder name and
     * as the ProducerDao key.
     */
    public int producerId;

    /**
     * Left empty because the framework recreates fragments through a public no-argument
     * constructor; all data arrives through the arguments bundle.
     */
    public VineyardFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Declared final so the click listeners created below can capture them.
        final float latitude, longitude;
        final String webSite, mail, phone;
        String img1, img2, img3, img4, img5;
        String presentation, color, name, address, postcode, city, country;

        View rootView = inflater.inflate(
                R.layout.fragment_bottle_vineyard, container, false);
        // The host must be a MainActivity; any other activity makes these casts throw.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.action_wine);
            ((MainActivity) getActivity()).setToolbarTitle(getString(R.string.menu_vineyard));
            ((MainActivity) getActivity()).showBackArrow();
        }

        // The fragment must be given an arguments bundle before it is shown, since the reads below
        // dereference it directly.
        Bundle args = getArguments();
        img1 = args.getString("img1", null);
        img2 = args.getString("img2", null);
        img3 = args.getString("img3", null);
        img4 = args.getString("img4", null);
        img5 = args.getString("img5", null);
        latitude = args.getFloat("latitude", 0);
        longitude = args.getFloat("longitude", 0);
        presentation = args.getString("presentation",null);
        name = args.getString("name", null);
        address = args.getString("address", null);
        postcode = args.getString("postcode", null);
        city = args.getString("city", null);
        country = args.getString("country", null);
        phone = args.getString("phone", null);
        webSite = args.getString("website", null);
        mail = args.getString("mail", null);
        producerId = args.getInt("idProducer",0);
        // Used as a colour string for Color.parseColor, which throws on text it cannot parse; the
        // default applies only when the key is absent.
        color = args.getString("color", "#9D162E");

        sliderImages = (SliderLayout) rootView.findViewById(R.id.sliderImg);
        addressText = (TextView) rootView.findViewById(R.id.textViewAddress);
        locationLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutLocation);
        contactLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutContact);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutWebsite);
        phoneLayout = (LinearLayout) rootView.findViewById(R.id.linearLayoutPhone);
        locationButton = (ImageButton) rootView.findViewById(R.id.imageButtonLocation);
        contactButton = (ImageButton) rootView.findViewById(R.id.imageButtonContact);
        websiteButton = (ImageButton) rootView.findViewById(R.id.imageButtonWebsite);
        phoneButton = (ImageButton) rootView.findViewById(R.id.imageButtonPhone);
        locationText = (TextView) rootView.findViewById(R.id.textViewLocation);
        contactText = (TextView) rootView.findViewById(R.id.textViewContact);
        websiteText = (TextView) rootView.findViewById(R.id.textViewWebsite);
        phoneText = (TextView) rootView.findViewById(R.id.textViewPhone);
        presentationView = (WebView) rootView.findViewById(R.id.webViewPresentation);

        // selected indicator takes the producer colour, unselected ones stay grey
        PagerIndicator indicator = sliderImages.getPagerIndicator();
        int selectedColor = Color.parseColor(color);
        indicator.setDefaultIndicatorColor(selectedColor, Color.GRAY);

        // Each of the five image blocks does the same thing for one name: build the file path,
        // decode it, and either add a slide or reset the update date.
        if(img1!=null){
            BaseSliderView slide;
            File imgfile = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", img1);
            // The bitmap is decoded only to read its size and confirm the file is readable; the
            // slide itself is given the File and loads it separately.
            Bitmap imgBmp = loadBitmap(producerId, img1);
            slide = new DefaultSliderView(getActivity());
            if (imgBmp != null) {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();
                slide.image(imgfile);
                // Landscape images fill the slide and are cropped, others are fitted whole:
                // 1600×900 gives CenterCrop, while 900×1600 or 1000×1000 gives CenterInside.
                if(width>height) slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                else slide.setScaleType(BaseSliderView.ScaleType.CenterInside);
                // register the slide with the slider's adapter
                sliderImages.addSlider(slide);
            }else{
                // Reached when the file is missing or does not decode; the DAO is opened, the
                // producer's update date is reset, and its database handle is closed before the
                // next image.
                ProducerDao producerDao = new ProducerDao(getActivity());
                producerDao.open();
                producerDao.resetUpdateDate(producerId);
                producerDao.database.close();
            }
        }
        // Same handling as the first image; the slides appear in the order img1 to img5, skipping
        // any that fail.
        if(img2!=null){
            BaseSliderView slide;
            File imgfile = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", img2);
            Bitmap imgBmp = loadBitmap(producerId, img2);
            slide = new DefaultSliderView(getActivity());
            if (imgBmp != null) {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();
                slide.image(imgfile);
                if(width>height) slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                else slide.setScaleType(BaseSliderView.ScaleType.CenterInside);
                // register the slide with the slider's adapter
                sliderImages.addSlider(slide);
            } else {
                ProducerDao producerDao = new ProducerDao(getActivity());
                producerDao.open();
                producerDao.resetUpdateDate(producerId);
                producerDao.database.close();
            }
        }
        if(img3!=null){
            BaseSliderView slide;
            File imgfile = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", img3);
            Bitmap imgBmp = loadBitmap(producerId, img3);
            slide = new DefaultSliderView(getActivity());
            if (imgBmp != null) {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();
                slide.image(imgfile);
                if(width>height) slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                else slide.setScaleType(BaseSliderView.ScaleType.CenterInside);
                // register the slide with the slider's adapter
                sliderImages.addSlider(slide);
            }else{
                ProducerDao producerDao = new ProducerDao(getActivity());
                producerDao.open();
                producerDao.resetUpdateDate(producerId);
                producerDao.database.close();
            }
        }
        if(img4!=null){
            BaseSliderView slide;
            File imgfile = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", img4);
            Bitmap imgBmp = loadBitmap(producerId, img4);
            slide = new DefaultSliderView(getActivity());
            if (imgBmp != null) {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();
                slide.image(imgfile);
                if(width>height) slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                else slide.setScaleType(BaseSliderView.ScaleType.CenterInside);
                // register the slide with the slider's adapter
                sliderImages.addSlider(slide);
            }else{
                ProducerDao producerDao = new ProducerDao(getActivity());
                producerDao.open();
                producerDao.resetUpdateDate(producerId);
                producerDao.database.close();
            }
        }
        if(img5!=null){
            BaseSliderView slide;
            File imgfile = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", img5);
            Bitmap imgBmp = loadBitmap(producerId, img5);
            slide = new DefaultSliderView(getActivity());
            if (imgBmp != null) {
                int width = imgBmp.getWidth();
                int height = imgBmp.getHeight();
                slide.image(imgfile);
                if(width>height) slide.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                else slide.setScaleType(BaseSliderView.ScaleType.CenterInside);
                // register the slide with the slider's adapter
                sliderImages.addSlider(slide);
            }else{
                ProducerDao producerDao = new ProducerDao(getActivity());
                producerDao.open();
                producerDao.resetUpdateDate(producerId);
                producerDao.database.close();
            }
        }

        sliderImages.setPresetTransformer(SliderLayout.Transformer.Default);
        // Slides change only when the user swipes.
        sliderImages.stopAutoCycle();
        // With no name beyond the first there is nothing to page through, so the dot indicator is
        // hidden and a transformer that does nothing replaces the page animation; this tests the
        // names, not whether the files loaded.
        if(img2==null && img3==null && img4==null && img5==null)
        {
            sliderImages.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            sliderImages.setPagerTransformer(false, new BaseTransformer() {
                @Override
                public void onTransform(View page, float position) {
                }
            });
        }
        // With no image names at all the slider takes no space in the layout.
        if(img1==null && img2==null && img3==null && img4==null && img5==null){
            sliderImages.setVisibility(View.GONE);
        }




        String fullAddress = "";
        // A missing address, the literal text "null" in any case, or an empty value drops the
        // street line entirely; otherwise the street gets its own line.
        if (address != null && !address.equalsIgnoreCase("null") && !address.equalsIgnoreCase("")) {
            address = address + "\n";
        } else {
            address = "";
        }
        // The block is the name, the optional street line, then "postcode city - country" on the
        // last line.
        fullAddress = name + "\n" + address + postcode + " " + city + " - " + country;
        addressText.setText(fullAddress);

        // Either value being exactly zero hides the row, even when the other coordinate is set.
        if (latitude == 0 || longitude == 0) {
            // A zero coordinate means the location is undefined, hence no route available.
            locationLayout.setVisibility(View.GONE);
        }
        // Hides the e-mail row when no address is given; the website and phone rows below follow
        // the same rule.
        if (mail == null || mail.equalsIgnoreCase("")) {
            contactLayout.setVisibility(View.GONE);
        }
        if (webSite == null || webSite.equalsIgnoreCase("")) {
            websiteLayout.setVisibility(View.GONE);
        }
        if (phone == null || phone.equalsIgnoreCase("")) {
            phoneLayout.setVisibility(View.GONE);
        }

        // The web view is set up only when there is text; otherwise it keeps its layout defaults.
        if (presentation != null && !presentation.equalsIgnoreCase("")) {
            // initialize web view
            presentationView.setHorizontalScrollBarEnabled(false);
            presentationView.setVerticalScrollBarEnabled(false);
            // clear the web view
            presentationView.clearCache(true);
            presentationView.clearHistory();
            // enable JavaScript
            presentationView.getSettings().setJavaScriptEnabled(true);

            final String mimeType = "text/html";
            final String encoding = "utf-8";

            String text;
            text = presentation;
            // Wraps the text in a minimal HTML page with an inline style block and turns every
            // newline into a line break, so "a\nb" renders on two lines.
            text = "<style>html body{ padding: 0; margin: 0; font-size: 15px; color: #6d6d6d; text-align: justify; font-family: Calibri, sans-serif; }</style>" +
                    "<html><body>"+text.replaceAll("\\n","<br />")+"</body></html>";
            // set content
            presentationView.loadDataWithBaseURL(null, text, mimeType, encoding, null);
            // A transparent background lets the screen's own background show behind the text.
            presentationView.setBackgroundColor(Color.TRANSPARENT);
        }

        // These casts require each button's background to be a GradientDrawable, such as a shape
        // drawable, or they throw.
        GradientDrawable locationBackground = (GradientDrawable) locationButton.getBackground();
        GradientDrawable websiteBackground = (GradientDrawable) websiteButton.getBackground();
        GradientDrawable contactBackground = (GradientDrawable) contactButton.getBackground();
        GradientDrawable phoneBackground = (GradientDrawable) phoneButton.getBackground();

        // All four buttons get the same colour; parseColor runs again for each.
        locationBackground.setColor(Color.parseColor(color));
        websiteBackground.setColor(Color.parseColor(color));
        contactBackground.setColor(Color.parseColor(color));
        phoneBackground.setColor(Color.parseColor(color));

        // Button/text to open map if there is location data available
        locationButton.setOnClickListener(new View.OnClickListener() {
            // Listeners are attached even to hidden rows, since a view with GONE visibility
            // receives no taps.
            public void onClick(View view) {
                openMap(VineyardFragment.this, latitude, longitude);
            }
        });
        locationText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openMap(VineyardFragment.this, latitude, longitude);
            }
        });
        // Button/text to open website in a web view if there is website data available
        websiteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openWebsite(VineyardFragment.this, webSite);
            }
        });
        websiteText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openWebsite(VineyardFragment.this, webSite);
            }
        });
        // Button/text to compose an e-mail to send if e-mail data is available
        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendEmail(VineyardFragment.this, mail);
            }
        });
        contactText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendEmail(VineyardFragment.this, mail);
            }
        });
        // Button/text to make a phone call if phone number data is available
        phoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callPhone(VineyardFragment.this, phone);
            }
        });
        phoneText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                callPhone(VineyardFragment.this, phone);
            }
        });

        return rootView;
    }

    /**
     * Builds a map query of the form "q=latitude,longitude" from the float values widened to
     * double, so 44.5 and -0.25 give "q=44.5,-0.25", and passes it as "url" to MainActivity's
     * "location" destination with the argument 1.
     */
    public static void openMap(VineyardFragment fragment, double latitude, double longitude) {
        Bundle arguments = new Bundle();
        arguments.putString("url", "https://www.google.com/maps?q=" + latitude + ","
                + longitude);
        ((MainActivity) fragment.getActivity()).navigateTo("location", arguments, 1);
    }

    /**
     * Passes the website value unchanged as the "url" argument; no scheme is added.
     */
    public static void openWebsite(VineyardFragment fragment, String url) {
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        ((MainActivity) fragment.getActivity()).navigateTo("website", arguments, 1);
    }

    public static void sendEmail(VineyardFragment fragment, String mail) {
        // Uri.fromParts builds a mailto URI from the address, and the chooser lets the user pick
        // which mail app handles it.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mail, null));
        fragment.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public static void callPhone(VineyardFragment fragment, String phone) {


        // ACTION_CALL dials directly rather than opening the dialer, so it needs the CALL_PHONE
        // runtime permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));


        // When the permission is missing, it is requested with code 1 and this tap places no call;
        // a tap made after the permission is granted starts the call.
        if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(fragment.getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE},
                    1);
        }else{
            fragment.startActivity(intent);
        }


    }

    /**
     * Returns the bitmap decoded from producer/<id>/images/<img> in the app's files directory, or
     * null when the file is missing, unreadable or not a decodable image.
     */
    public Bitmap loadBitmap(int idProducer, String img) {
        Bitmap b = null;
        try {
            File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + idProducer + "/images", img);
            // try-with-resources closes the stream even if decoding throws.
            try (FileInputStream in = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }


}
