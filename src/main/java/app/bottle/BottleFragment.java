/*
 * Shows one stored bottle, identified by the "uid" argument: it loads the stock record, then that
 * record's profile, then the profile's producer, and stops with an empty layout if the record or
 * profile is missing. From them it fills the toolbar title, label image, info text and status, and
 * builds a collapsible attributes panel in a WebView through renderAttributes. Section rows are
 * shown or hidden by profile type and data, and each click hands its data to
 * MainActivity.navigateTo, either in a Bundle or, for image screens, through the shared
 * WidApplication.cacheFiles list. renderAttributes reads stock, countryRepository and the
 * attribute views, so onCreateView sets all of them before its first call.
 */
package app.bottle;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.bottle.store.BottleDao;
import app.bottle.store.BottleProfile;
import app.bottle.store.BottleProfileDao;
import app.bottle.store.BottleRecord;
import app.bottle.store.Country;
import app.bottle.store.CountryDao;
import app.bottle.store.Producer;
import app.bottle.store.ProducerDao;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottleFragment extends Fragment
{
	/**
	 * Copy of bottle.producerId, set once the profile is loaded; the click handlers use it to
	 * build paths under <filesDir>/producer/<producerId>/.
	 */
	public int producerId;

	/**
	 * Bottle identifier taken from the "uid" argument; it is "" when there are no arguments or no
	 * such key.
	 */
	public String uid;
	/**
	 * Stock record found by uid; when it is null, onCreateView returns the inflated layout without
	 * filling or wiring anything.
	 */
	public BottleRecord stock;

	public BottleDao stockRepository;

	/**
	 * Profile found through stock.idProfile; most of the displayed text, the file names and the
	 * section visibility rules come from it.
	 */
	public BottleProfile bottle;

	public BottleProfileDao bottleRepository;

	/**
	 * Producer found through bottle.producerId; its name goes into the title and info text, and
	 * its fields are passed to the vineyard screen.
	 */
	public Producer producer;

	public ProducerDao producerRepository;

	public TextView uidText;

	public Bundle arguments;

	public ImageView labelImage;
	public TextView infosText;

	public TextView newLabellingText;
	public TextView statusText;

	public LinearLayout attributesLayout;
	public WebView attributesWebView;

	/**
	 * Created in onCreateView but opened only inside renderAttributes, once per "country" row, and
	 * closed right after each lookup.
	 */
	public CountryDao countryRepository;

	public LinearLayout vineyardLayout;
	public LinearLayout visualLayout;
	public LinearLayout wineSheetLayout;
	public LinearLayout trackingLayout;
	public LinearLayout cartographyLayout;
	public LinearLayout commentsLayout;
	public LinearLayout pairingLayout;
	public LinearLayout officialDocsLayout;
	public LinearLayout moreInfoLayout;

	/**
	 * Link row; for "simple-website" profiles it opens websiteUrl, for other types vineyardUrl.
	 */
	public LinearLayout redirectLayout;
	public LinearLayout historyLayout;
	public LinearLayout vineLayout;
	public LinearLayout winemakingLayout;

	/**
	 * Set to true when user has expanded attributes.
	 */
	public boolean attributesExpanded;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_bottle, container, false);

		// The casts below require the host activity to be MainActivity; the null check skips
		// toolbar setup when the fragment is detached.
		if (getActivity() != null)
		{
			((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_bottle);

			((MainActivity) getActivity()).showBackArrow();
		}

		arguments = getArguments();

		if (arguments != null)
		{
			uid = arguments.getString("uid", "");
		}

		else
		{
			uid = "";
		}

		// The toolbar's delete action (DeleteBottleListener) removes the bottle shown here.
		WidApplication.selectedUid = uid;

		// Each repository is opened only for its single lookup and its helper closed straight
		// after, so no database stays open while the screen is shown.
		stockRepository = new BottleDao(getActivity());
		stockRepository.open();

		stock = stockRepository.findBottle(uid);

		stockRepository.dbHelper.close();

		if (stock == null)
		{
			return view;
		}

		bottleRepository = new BottleProfileDao(getActivity());
		// This repository is opened by assigning a writable database from its helper, not through
		// an open() call like the other two.
		bottleRepository.database = bottleRepository.helper.getWritableDatabase();

		bottle = bottleRepository.findBottle(stock.idProfile);

		bottleRepository.helper.close();

		if (bottle == null)
		{
			return view;
		}

		producerRepository = new ProducerDao(getActivity());
		producerRepository.open();

		producer = producerRepository.findProducer(bottle.producerId);

		producerRepository.helper.close();

		if (getActivity() != null)
		{
			// bottle.vintage is appended to the title only when it is non-zero.
			if (bottle.vintage != 0)
			{
				((MainActivity) getActivity()).setToolbarTitle(producer.name + " " + bottle.vintage);
			}

			else
			{
				((MainActivity) getActivity()).setToolbarTitle(producer.name);
			}
		}

		producerId = bottle.producerId;

		labelImage = view.findViewById(R.id.imageViewLabel);

		// Stays null if the file cannot be opened, and decodeStream also returns null for data it
		// cannot decode; setImageBitmap(null) then shows no label image.
		Bitmap bmImg = null;

		try
		{
			// Path is <filesDir>/producer/<producer.id>/images/<labelImage>; the click handlers
			// build the same folder from producerId.
			File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producer.id + "/images", bottle.labelImage);
			// try-with-resources closes the stream even when decoding throws.
			try (FileInputStream in = new FileInputStream(f))
			{
				bmImg = BitmapFactory.decodeStream(in);
			}
		}

		catch (IOException e)
		{
			e.printStackTrace();
		}

		labelImage.setImageBitmap(bmImg);

		infosText = view.findViewById(R.id.textViewInfos);
		uidText = view.findViewById(R.id.textViewUid);

		String infos = producer.name;

		// Name and parcel are added only when non-blank; the appellation line is always added.
		if (bottle.name != null && !bottle.name.trim().equalsIgnoreCase(""))
		{
			infos += "\n" + bottle.name;
		}

		infos += "\n" + bottle.appellation;

		if (bottle.parcel != null && !bottle.parcel.trim().equalsIgnoreCase(""))
		{
			infos += "\n" + bottle.parcel;
		}

		// A cru equal to "Aucune" (any case, after trimming) is left out, as is a null one.
		if (bottle.cru != null && !bottle.cru.trim().equalsIgnoreCase("Aucune"))
		{
			infos += "\n" + bottle.cru;
		}

		// "#.#" keeps at most one decimal and drops a trailing zero, so 75.0 becomes "75" and 37.5
		// stays "37.5".
		String volume = new DecimalFormat("#.#").format(stock.volume);

		infos += "\n";

		// bottle.vintage goes in front of the stock volume only when non-zero, e.g. "75 cl - 12.5°
		// - robe" when it is 0.
		if (bottle.vintage != 0)
		{
			infos += bottle.vintage + " - ";
		}

		infos += volume + " cl";

		// Alcohol is added only when non-zero; with vintage 2015, volume 75 and alcohol 13.5 the
		// line reads "2015 - 75 cl - 13.5° - " followed by the robe.
		if (bottle.alcohol != 0)
		{
			infos += " - " + bottle.alcohol + "°";
		}

		// Robe and region are appended unconditionally, unlike the name, parcel and cru above.
		infos += " - " + bottle.robe;
		infos += "\n" + bottle.region;

		infosText.setText(infos);

		newLabellingText = (TextView) view.findViewById(R.id.textViewNewLabelling);
		statusText = (TextView) view.findViewById(R.id.textViewStatus);

		// The new-labelling text is hidden for every bottle; no branch here shows it.
		newLabellingText.setVisibility(View.GONE);

		// Status 1, 2 and 99 each show their own string in red; any other status, including the 3
		// handled below, hides the status view.
		if (stock.status == 1)
		{
			statusText.setText(getString(R.string.bottle_consumed));
			statusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
		}

		else if (stock.status == 2)
		{
			statusText.setText(getString(R.string.bottle_stock_consumer));
			statusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
		}

		else if (stock.status == 99)
		{
			statusText.setText(getString(R.string.bottle_factitious));
			statusText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
		}

		else
		{
			statusText.setVisibility(View.GONE);
		}

		uidText.setVisibility(View.GONE);

		// Only for producer id 14 with status 3: a modal notice, in French when the device
		// language is "fr" and in English otherwise, whose OK button navigates back out of this
		// screen.
		if (bottle.producerId == 14)
		{
			if (stock.status == 3)
			{
				String lmsg;
				if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr"))
				{
					lmsg = "Cette bouteille a été volée le 23/09/2019 pendant le transport chez notre client italien IMPORTA. \n" +
							"Cette bouteille n’a peut-être pas été stockée dans de bonnes conditions. Veuillez contacter notre bureau au 0300000000 ou par mail à l’adresse contact@domaine.example";
				} else {
					lmsg = "This bottle belongs to a lot that was stolen on 23/09/2019 during its transportation to our Italian importer IMPORTA. \n" +
							"Please contact us at contact@domaine.example or in our office +33300000000.";
				}
				// show() does not block, so the rest of the screen is still built and wired behind
				// the dialog.
				new AlertDialog.Builder(getActivity()).setMessage(lmsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).onBackPressed();
					}
				}).show();
			}
		}

		// Reset on every view creation, so the attributes panel always opens collapsed, even when
		// the fragment returns from the back stack.
		attributesExpanded = false;

		// Must exist before the first renderAttributes call below, which uses it for "country"
		// rows.
		countryRepository = new CountryDao(getActivity());

		attributesLayout = (LinearLayout) view.findViewById(R.id.linearLayoutAttributes);
		attributesWebView = (WebView) view.findViewById(R.id.webViewAttributes);

		attributesWebView.setVerticalScrollBarEnabled(false);
		attributesWebView.setHorizontalScrollBarEnabled(false);

		// Each finger lift flips attributesExpanded and rebuilds the HTML; returning false leaves
		// the event to the WebView as well.
		attributesWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					if(attributesExpanded)
					{
                        attributesExpanded = false;
                    }

					else
					{
						attributesExpanded = true;
					}

					renderAttributes();
				}

				return false;
			}
		});

		// Enabling CHANGING lets the layout animate its own resize when the WebView content grows
		// or shrinks between collapsed and expanded.
		LayoutTransition lt = attributesLayout.getLayoutTransition();

		lt.enableTransitionType(LayoutTransition.CHANGING);

		// First render in the collapsed state; it hides attributesLayout entirely when no
		// attribute row produces text.
		renderAttributes();

		vineyardLayout = (LinearLayout) view.findViewById(R.id.linearLayoutVineyard);
		visualLayout = (LinearLayout) view.findViewById(R.id.linearLayoutVisual);
		wineSheetLayout = (LinearLayout) view.findViewById(R.id.linearLayoutWineSheet);
		trackingLayout = (LinearLayout) view.findViewById(R.id.linearLayoutTracking);
		cartographyLayout = (LinearLayout) view.findViewById(R.id.linearLayoutCartography);
		commentsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutComments);
		pairingLayout = (LinearLayout) view.findViewById(R.id.linearLayoutPairing);
		officialDocsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutOfficialDocs);
		moreInfoLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMoreInfo);

		redirectLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRedirect);
		historyLayout = (LinearLayout) view.findViewById(R.id.linearLayoutHistory);
		vineLayout = (LinearLayout) view.findViewById(R.id.linearLayoutVine);
		winemakingLayout = (LinearLayout) view.findViewById(R.id.linearLayoutWinemaking);

		// "simple" hides every optional section, leaving only vineyard and visual.
		// "simple-website" does the same but keeps the redirect row, which then opens websiteUrl.
		// Any other type, or none, shows each section only when its data is present and not blank;
		// comments are always hidden.
		if ("simple".equalsIgnoreCase(bottle.type))
		{
			wineSheetLayout.setVisibility(View.GONE);
			trackingLayout.setVisibility(View.GONE);
			cartographyLayout.setVisibility(View.GONE);
			commentsLayout.setVisibility(View.GONE);
			pairingLayout.setVisibility(View.GONE);
			officialDocsLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.GONE);

			redirectLayout.setVisibility(View.GONE);
			historyLayout.setVisibility(View.GONE);
			vineLayout.setVisibility(View.GONE);
			winemakingLayout.setVisibility(View.GONE);
		}

		else if ("simple-website".equalsIgnoreCase(bottle.type))
		{
			wineSheetLayout.setVisibility(View.GONE);
			trackingLayout.setVisibility(View.GONE);
			cartographyLayout.setVisibility(View.GONE);
			commentsLayout.setVisibility(View.GONE);
			pairingLayout.setVisibility(View.GONE);
			officialDocsLayout.setVisibility(View.GONE);
			moreInfoLayout.setVisibility(View.GONE);

			historyLayout.setVisibility(View.GONE);
			vineLayout.setVisibility(View.GONE);
			winemakingLayout.setVisibility(View.GONE);
		}

		else
		{
			// In this branch a row stays visible only when its source is present and not blank;
			// trackingStatus 0 is the only numeric test.
			if (bottle.vineyardUrl == null || bottle.vineyardUrl.trim().equalsIgnoreCase(""))
			{
				redirectLayout.setVisibility(View.GONE);
			}

			if (bottle.wineSheetFile == null || bottle.wineSheetFile.trim().equalsIgnoreCase(""))
			{
				wineSheetLayout.setVisibility(View.GONE);
			}

			if (bottle.trackingStatus == 0)
			{
				trackingLayout.setVisibility(View.GONE);
			}

			if (bottle.mapImage1 == null || bottle.mapImage1.trim().equalsIgnoreCase(""))
			{
				cartographyLayout.setVisibility(View.GONE);
			}

			commentsLayout.setVisibility(View.GONE);

			if (bottle.pairingHtml == null || bottle.pairingHtml.trim().equalsIgnoreCase(""))
			{
				pairingLayout.setVisibility(View.GONE);
			}

			if (bottle.moreInfoHtml == null || bottle.moreInfoHtml.trim().equalsIgnoreCase(""))
			{
				moreInfoLayout.setVisibility(View.GONE);
			}

			if (bottle.officialDocsFile == null || bottle.officialDocsFile.trim().equalsIgnoreCase(""))
			{
				officialDocsLayout.setVisibility(View.GONE);
			}

			if (bottle.historyHtml == null || bottle.historyHtml.trim().equalsIgnoreCase(""))
			{
				historyLayout.setVisibility(View.GONE);
			}

			if (bottle.vineHtml == null || bottle.vineHtml.trim().equalsIgnoreCase(""))
			{
				vineLayout.setVisibility(View.GONE);
			}

			if (bottle.winemakingHtml == null || bottle.winemakingHtml.trim().equalsIgnoreCase(""))
			{
				winemakingLayout.setVisibility(View.GONE);
			}
		}

		// Passes the producer's five images, coordinates, contact details and id to the vineyard
		// screen, with a fixed colour string under "color".
		vineyardLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("img1", producer.image1);
				arguments.putString("img2", producer.image2);
				arguments.putString("img3", producer.image3);
				arguments.putString("img4", producer.image4);
				arguments.putString("img5", producer.image5);

				arguments.putFloat("latitude", producer.latitude);
				arguments.putFloat("longitude", producer.longitude);

				arguments.putString("presentation", producer.presentation);
				arguments.putString("name", producer.name);
				arguments.putString("address", producer.address);
				arguments.putString("postcode", producer.postcode);
				arguments.putString("city", producer.city);
				arguments.putString("country", producer.country);
				arguments.putString("phone", producer.phone);
				arguments.putString("website", producer.website);
				arguments.putString("mail", producer.mail);

				arguments.putInt("idProducer", producer.id);

				arguments.putString("color", "#9D162E");

				((MainActivity) getActivity()).navigateTo("bottle_vineyard", arguments, 1);
			}
		});

		visualLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// cacheFiles is a shared static list, cleared first so the visual screen sees only
				// this bottle's images: front label first, then back label, each only when its
				// name is not null.
				WidApplication.cacheFiles.clear();

				// Front

				if (bottle.labelImage != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", bottle.labelImage);
					WidApplication.cacheFiles.add(f);
				}

				// Back

				if (bottle.secondLabelImage != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/images", bottle.secondLabelImage);
					WidApplication.cacheFiles.add(f);
				}

				((MainActivity) getActivity()).navigateTo("bottle_visual", null, 1);
			}
		});

		wineSheetLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				// Full path <filesDir>/producer/<producerId>/pdf/<wineSheetFile> is passed as
				// "pdf"; official docs below use the same folder with their own file and key.
				arguments.putString("pdf", getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/pdf/" + bottle.wineSheetFile);

				((MainActivity) getActivity()).navigateTo("bottle_pdf", arguments, 1);
			}
		});

		officialDocsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("pdf", getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/pdf/" + bottle.officialDocsFile);

				((MainActivity) getActivity()).navigateTo("bottle_official_docs", arguments, 1);
			}
		});

		pairingLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				// Pairing, more-info, history, vine and winemaking rows all pass the profile's
				// HTML string unchanged under "html", differing only in the navigation key.
				arguments.putString("html", bottle.pairingHtml);

				((MainActivity) getActivity()).navigateTo("bottle_pairing", arguments, 1);
			}
		});

		moreInfoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("html", bottle.moreInfoHtml);

				((MainActivity) getActivity()).navigateTo("bottle_more_info", arguments, 1);
			}
		});

		trackingLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Check Internet connection

				ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

				// getActiveNetworkInfo returns null when no network is active, which the test
				// below treats the same as a network that is not connected.
				NetworkInfo netInfo = cm.getActiveNetworkInfo();

				boolean connected = false;

				if (netInfo != null && netInfo.isConnected())
				{
					connected = true;
				}

				// Only with a connection does it navigate, passing stock.uid; otherwise a short
				// toast centred on the screen reports the missing connection.
				if (connected)
				{
					Bundle arguments = new Bundle();

					arguments.putString("uid", stock.uid);

					((MainActivity) getActivity()).navigateTo("bottle_tracking", arguments, 1);
				}

				else
				{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

		cartographyLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Collects up to five map images from
				// <filesDir>/producer/<producerId>/cartography/ in order 1 to 5, skipping null
				// names, into the shared cacheFiles list read by the cartography screen.
				WidApplication.cacheFiles.clear();

				if (bottle.mapImage1 != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/cartography", bottle.mapImage1);
					WidApplication.cacheFiles.add(f);
				}

				if (bottle.mapImage2 != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/cartography", bottle.mapImage2);
					WidApplication.cacheFiles.add(f);
				}

				if (bottle.mapImage3 != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/cartography", bottle.mapImage3);
					WidApplication.cacheFiles.add(f);
				}

				if (bottle.mapImage4 != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/cartography", bottle.mapImage4);
					WidApplication.cacheFiles.add(f);
				}

				if (bottle.mapImage5 != null)
				{
					File f = new File(getActivity().getFilesDir().getAbsolutePath() + "/producer/" + producerId + "/cartography", bottle.mapImage5);
					WidApplication.cacheFiles.add(f);
				}

				((MainActivity) getActivity()).navigateTo("bottle_cartography", null, 1);
			}
		});

		redirectLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				String url;

				// The type test repeats the one used for visibility; "simple" profiles never reach
				// this because their redirect row is hidden.
				if ("simple-website".equalsIgnoreCase(bottle.type))
				{
					url = bottle.websiteUrl;
				}

				else
				{
					url = bottle.vineyardUrl;
				}

				arguments.putString("url", url);

				((MainActivity) getActivity()).navigateTo("website", arguments, 1);
			}
		});

		historyLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("html", bottle.historyHtml);

				((MainActivity) getActivity()).navigateTo("bottle_history", arguments, 1);
			}
		});

		vineLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("html", bottle.vineHtml);

				((MainActivity) getActivity()).navigateTo("bottle_vine", arguments, 1);
			}
		});

		winemakingLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle arguments = new Bundle();

				arguments.putString("html", bottle.winemakingHtml);

				((MainActivity) getActivity()).navigateTo("bottle_winemaking", arguments, 1);
			}
		});

		return view;
	}

	/* Functions */

	/**
	 * Render the HTML for bottle attributes webview element.
	 */
	public final void renderAttributes()
	{
		// Parses stock.attributes as a JSON array of objects with "field" and "data" keys, turns
		// each recognised field into one localized "label value" line, and joins the lines with
		// <br/>; cnt counts only rows that produced a line.
		String infos = "";

		JSONArray jsonArray;

		int cnt = 0;

		try
		{
			// A JSONException from bad JSON, a missing key or a wrong data type ends the loop;
			// lines already added are kept, and cnt decides whether the panel shows.
			jsonArray = new JSONArray(stock.attributes);

			for (int i = 0; i < jsonArray.length(); i++)
			{
				// Each element is turned back into text and parsed again as a JSONObject before
				// its keys are read.
				JSONObject row = new JSONObject(jsonArray.get(i).toString());

				// The break goes in before the field is checked, and the endsWith test keeps
				// skipped rows from stacking breaks: rows uid, unknown, numLot give "UID x", then
				// "UID x<br/>", then "UID x<br/>Lot 5".
				if (cnt > 0 && !infos.endsWith("<br/>"))
				{
					infos += "<br/>";
				}

				// Custom identifier

				if (row.getString("field").equalsIgnoreCase("uid"))
				{
					// The uid row ignores its data and shows stock.uid.
					infos += getString(R.string.attribute_uid) + " " + stock.uid;
				}

				// Internal reference

				else if (row.getString("field").equalsIgnoreCase("refInt"))
				{
					infos += getString(R.string.attribute_ref_int) + " " + row.getString("data");
				}

				// Lot

				else if (row.getString("field").equalsIgnoreCase("numLot"))
				{
					infos += getString(R.string.attribute_num_lot) + " " + row.getString("data");
				}

				// Box number

				else if (row.getString("field").equalsIgnoreCase("num_box"))
				{
					infos += getString(R.string.attribute_num_box) + " " + row.getString("data");
				}

				// Bottle number

				else if (row.getString("field").equalsIgnoreCase("numBottle"))
				{
					infos += getString(R.string.attribute_num_bottle) + " " + row.getString("data");
				}

				// Customer reference

				else if (row.getString("field").equalsIgnoreCase("refClient"))
				{
					infos += getString(R.string.attribute_ref_client) + " " + row.getString("data");
				}

				// Order reference

				else if (row.getString("field").equalsIgnoreCase("refCmd"))
				{
					infos += getString(R.string.attribute_ref_order) + " " + row.getString("data");
				}

				// Importer reference

				else if (row.getString("field").equalsIgnoreCase("refImporter"))
				{
					infos += getString(R.string.attribute_ref_importer) + " " + row.getString("data");
				}

				// Gencode

				else if (row.getString("field").equalsIgnoreCase("gencode"))
				{
					infos += getString(R.string.attribute_gencode) + " " + row.getString("data");
				}

				// Case number

				else if (row.getString("field").equalsIgnoreCase("num_caisse"))
				{
					infos += getString(R.string.attribute_num_case) + " " + row.getString("data");
				}

				// Packaging

				else if (row.getString("field").equalsIgnoreCase("packaging"))
				{
					String typeConditioning = "";

					// Data 0 means wooden case and 1 means cardboard; any other number leaves only
					// the label with an empty value.
					if (row.getInt("data") == 0)
					{
						typeConditioning = getString(R.string.attribute_type_conditioning_wooden_case);
					}

					else if (row.getInt("data") == 1)
					{
						typeConditioning = getString(R.string.attribute_type_conditioning_cardboard);
					}

					infos += getString(R.string.attribute_type_conditioning) + " " + typeConditioning;
				}

				// Tax

				else if (row.getString("field").equalsIgnoreCase("crd"))
				{
					// True data shows "CRD"; false shows "ACQ".
					String typeTax = "ACQ";

					if (row.getBoolean("data") == true)
					{
						typeTax = "CRD";
					}

					infos += getString(R.string.attribute_tax) + " " + typeTax;
				}

				// Country

				else if (row.getString("field").equalsIgnoreCase("country"))
				{
					// The country is found by device language code and the row's data; with no
					// match the label is shown with an empty name.
					String code = Locale.getDefault().getLanguage();
					countryRepository.open();
					Country country = countryRepository.findCountry(code, row.getString("data"));
					countryRepository.helper.close();

					String countryName = "";

					if (country != null)
					{
						countryName = country.name;
					}

					infos += getString(R.string.attribute_country) + " " + countryName;
				}

				// Sale date

				else if (row.getString("field").equalsIgnoreCase("exit_at"))
				{
					String date;

					// An empty data string falls back to the record's stored date; otherwise the
					// data is parsed and reformatted by the WidApplication date helpers.
					if(row.getString("data").equalsIgnoreCase(""))
					{
						// An empty exit date row shows the bottle's stored exit date
						// (exitAt), and is dropped, not counted, without one.
						if (stock.exitAt == null)
						{
							continue;
						}

						date = WidApplication.formatDate(stock.exitAt);

						infos += getString(R.string.attribute_exit_at) + " " + date;
					}

					else
					{
						// Sale date.

						date = WidApplication.formatDate(WidApplication.parseDate(row.getString("data")));

						infos += getString(R.string.attribute_exit_at) + " " + date;
					}
				}

				// Identification date

				else if (row.getString("field").equalsIgnoreCase("prepared_at"))
				{
					String date;

					// Same rule as exit_at, using preparedAt as the fallback.
					if(row.getString("data").equalsIgnoreCase(""))
					{
						// An empty identification date row shows the bottle's stored prepared date
						// (preparedAt), and is dropped, not counted, without one.
						if (stock.preparedAt == null)
						{
							continue;
						}

						date = WidApplication.formatDate(stock.preparedAt);

						infos += getString(R.string.attribute_prepared_at) + " " + date;
					}

					else
					{
						// Identification date

						date = WidApplication.formatDate(WidApplication.parseDate(row.getString("data")));

						infos += getString(R.string.attribute_prepared_at) + " " + date;
					}
				}

				// Unknown fields are not counted

				else
				{
					continue;
				}

				// Reached only by rows that appended a line; every continue above skips this
				// count.
				cnt++;
			}
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// With no counted row the whole panel is hidden, and no HTML is loaded.
		if (cnt == 0)
		{
			attributesLayout.setVisibility(View.GONE);
		}

		else
		{
			String attributesHtml = "";

			attributesHtml += "<!DOCTYPE html><html>" +
					"<head><title>WID</title>" +
					"<meta name='viewport' content='initial-scale=1, maximum-scale=1'>" +
					"</head>" +
					"<body style='margin: 0; padding: 0;" +
					" font-family: Arial; font-size: 13px; color: #77777A;'>";

			// Expanded shows every line followed by an up arrow and "see less"; collapsed shows
			// only a down arrow and "see more", without the lines.
			if (attributesExpanded)
			{
				attributesHtml += "<div style='display: table;'><span style='display: table-cell; vertical-align: middle;'>";

				attributesHtml += infos;

				attributesHtml += "</span></div>";

				attributesHtml += "<div style='text-align: center; margin-top: 5px; margin-bottom: 7px;'>";

				attributesHtml += "<img src='file:///android_asset/www/images/arrow_up.png' height='7' /> &nbsp; " + getString(R.string.see_less);

				attributesHtml += "</div>";
			}

			else
			{
				attributesHtml += "<div style='text-align: center; margin-bottom: 7px;'>";

				attributesHtml += "<img src='file:///android_asset/www/images/arrow_down.png' height='7' /> &nbsp; " + getString(R.string.see_more);

				attributesHtml += "</div>";
			}

			attributesHtml += "</body></html>";

			attributesWebView.loadDataWithBaseURL(null, attributesHtml, "text/html", "UTF-8", null);
		}
	}
}
