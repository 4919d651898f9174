/*
 * Shows the details of the bottle held in WidApplication.selectedBottle for a professional profile
 * and sends requests that blank one reference field of it. onCreateView binds every view to a
 * static field and builds five expandable reference lists (client, importer, order, case,
 * palette), each with at most one group. resizeListViewRef recomputes a list's height on each
 * group click. Each detail row is shown only when its value is present, and eleven delete buttons
 * are wired up. Each button opens showDeleteDialog and stores its kind in the static refKind.
 * DeleteRefTask reads refKind to build the form it posts and to hide the matching row when the
 * reply reports success; the profilePro preference picks the producer or retailer endpoint and,
 * when it is 2, hides every delete button.
 */
package app.bottle;

import android.app.AlertDialog;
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.bottle.store.Document;
import app.bottle.store.Event;

import fr.velvaren.app.MainActivity;
import fr.velvaren.app.R;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its view fields are static so the inner DeleteRefTask reaches the same widgets from both its
 * phases. Each onCreateView call overwrites them with the views of the newest inflated layout, so
 * they point at the most recently created screen.
 */
public class ProBottleDetailsFragment extends Fragment {

    /**
     * Value text views filled from selectedBottle in onCreateView. The appellation row's layout is
     * not among the fields below: it is kept in a local variable, so only its text view is
     * reachable here.
     */
    public static TextView uidValue, propertyValue, wineNameValue, vintageValue, volumeValue, appellationValue, cruValue,
                     parcelValue, degreeValue, robeValue, newLabellingValue, statusValue, crdValue, numBottleValue,
                     numLotValue, numBoxValue, refIntValue, gencodeValue, countryValue,
                     packagingValue, numCaisseValue, exitAtValue, preparedAtValue;
    /**
     * Row containers switched between VISIBLE and GONE. After a successful reply the delete task
     * hides one of the eleven deletable rows through these fields, so every row it must hide has
     * to stay a field.
     */
    public static LinearLayout uidLayout, propertyLayout, wineNameLayout, vintageLayout, volumeLayout, cruLayout, parcelLayout,
                         degreeLayout, robeLayout, newLabellingLayout, statusLayout, crdLayout, numBottleLayout, numLotLayout, numBoxLayout,
                         refIntLayout, clientLayout, importerLayout, orderLayout, gencodeLayout, countryLayout, refCaisseLayout,
                         refPaletteLayout, packagingLayout, numCaisseLayout, exitAtLayout, preparedAtLayout;
    /**
     * Kind of reference last chosen through a delete button, such as "num_lot". It is shared by
     * the click handlers and both phases of DeleteRefTask. While it is still empty, the task sends
     * only the uid field and hides no row.
     */
    public static String refKind = "";
    /**
     * Form body built by DeleteRefTask.doInBackground just before it is attached to the request;
     * being static, each task run replaces the previous one.
     */
    public static UrlEncodedFormEntity requestBody;

    // Expandable lists
    public static ExpandableListView clientRefList, importerRefList, orderRefList, caseRefList, paletteRefList;
    /**
     * Adapters for the five reference lists. Each has either no group or a single group whose
     * children are all of the bottle's references of that kind.
     */
    public static ExpandableRefAdapter clientAdapter, importerAdapter, orderAdapter, caseAdapter, paletteAdapter;
    /**
     * Delete buttons, one per field that can be blanked; all eleven are hidden when profilePro is
     * 2.
     */
    public static ImageButton crdButton, numBottleButton, numLotButton, numBoxButton, refIntButton, gencodeButton, countryButton, numCaisseButton, exitAtButton, preparedAtButton, packagingButton;

    // Method called first
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Method called second
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the fragment machinery
        // adds it to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_pro_bottle_details, container, false);

        // Page icon and title of the current screen in the action bar
        if (getActivity() != null) {
            ((MainActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_bottle);
            ((MainActivity) getActivity()).setToolbarTitle(WidApplication.capitalize(getResources().getString(R.string.bottle_data)));
            ((MainActivity) getActivity()).showBackArrow();
        }

        // Each view of the layout is bound to a field or variable below
        uidValue = rootView.findViewById(R.id.textViewUidValue);
        // Every id looked up here must exist in fragment_pro_bottle_details: findViewById returns
        // null for a missing id, and the code below calls methods on each result without a check.
        propertyValue = rootView.findViewById(R.id.textViewPropertyValue);
        wineNameValue = rootView.findViewById(R.id.textViewWineNameValue);
        vintageValue = rootView.findViewById(R.id.textViewVintageValue);
        volumeValue = rootView.findViewById(R.id.textViewVolumeValue);
        appellationValue = rootView.findViewById(R.id.textViewAppellationValue);
        cruValue = rootView.findViewById(R.id.textViewCruValue);
        parcelValue = rootView.findViewById(R.id.textViewParcelValue);
        degreeValue = rootView.findViewById(R.id.textViewDegreeValue);
        robeValue = rootView.findViewById(R.id.textViewRobeValue);
        newLabellingValue = rootView.findViewById(R.id.textViewNewLabelling);
        statusValue = rootView.findViewById(R.id.textViewStatusValue);
        crdValue = rootView.findViewById(R.id.textViewCrdValue);
        numBottleValue = rootView.findViewById(R.id.textViewNumBottleValue);
        numLotValue = rootView.findViewById(R.id.textViewNumLotValue);
        numBoxValue = rootView.findViewById(R.id.textViewNumBoxValue);
        refIntValue = rootView.findViewById(R.id.textViewRefIntValue);
        gencodeValue = rootView.findViewById(R.id.textViewGencodeValue);
        countryValue = rootView.findViewById(R.id.textViewCountryValue);
        packagingValue = rootView.findViewById(R.id.textViewPackagingValue);
        numCaisseValue = rootView.findViewById(R.id.textViewNumCaisseValue);
        exitAtValue = rootView.findViewById(R.id.textViewExitAtValue);
        preparedAtValue = rootView.findViewById(R.id.textViewPreparedAtValue);
        uidLayout = rootView.findViewById(R.id.linearLayoutUid);
        propertyLayout = rootView.findViewById(R.id.linearLayoutProperty);
        wineNameLayout = rootView.findViewById(R.id.linearLayoutWineName);
        vintageLayout = rootView.findViewById(R.id.linearLayoutVintage);
        volumeLayout = rootView.findViewById(R.id.linearLayoutVolume);
        // Kept only as a local, unlike the other rows, so DeleteRefTask cannot reach it; there is
        // also no delete button for the appellation.
        LinearLayout appellationLayout = rootView.findViewById(R.id.linearLayoutAppellation);
        cruLayout = rootView.findViewById(R.id.linearLayoutCru);
        parcelLayout = rootView.findViewById(R.id.linearLayoutParcel);
        robeLayout = rootView.findViewById(R.id.linearLayoutRobe);
        degreeLayout = rootView.findViewById(R.id.linearLayoutDegree);
        newLabellingLayout = rootView.findViewById(R.id.linearLayoutNewLabelling);
        crdLayout = rootView.findViewById(R.id.linearLayoutCrd);
        statusLayout = rootView.findViewById(R.id.linearLayoutStatus);
        numBottleLayout = rootView.findViewById(R.id.linearLayoutNumBottle);
        numLotLayout = rootView.findViewById(R.id.linearLayoutNumLot);
        numBoxLayout = rootView.findViewById(R.id.linearLayoutNumBox);
        refIntLayout = rootView.findViewById(R.id.linearLayoutRefInt);
        clientLayout = rootView.findViewById(R.id.linearLayoutClient);
        importerLayout = rootView.findViewById(R.id.linearLayoutImporter);
        orderLayout = rootView.findViewById(R.id.linearLayoutOrder);
        gencodeLayout = rootView.findViewById(R.id.linearLayoutGencode);
        countryLayout = rootView.findViewById(R.id.linearLayoutCountry);
        refCaisseLayout = rootView.findViewById(R.id.linearLayoutRefCaisse);
        refPaletteLayout = rootView.findViewById(R.id.linearLayoutRefPalette);
        packagingLayout = rootView.findViewById(R.id.linearLayoutPackaging);
        numCaisseLayout = rootView.findViewById(R.id.linearLayoutNumCaisse);
        exitAtLayout = rootView.findViewById(R.id.linearLayoutExitAt);
        preparedAtLayout = rootView.findViewById(R.id.linearLayoutPreparedAt);
        // The buttons are bound before the profile check below, which needs them in order to hide
        // them.
        crdButton = rootView.findViewById(R.id.imageButtonCrd);
        numBottleButton = rootView.findViewById(R.id.imageButtonNumBottle);
        numLotButton = rootView.findViewById(R.id.imageButtonNumLot);
        numBoxButton = rootView.findViewById(R.id.imageButtonNumBox);
        refIntButton = rootView.findViewById(R.id.imageButtonRefInt);
        gencodeButton = rootView.findViewById(R.id.imageButtonGencode);
        countryButton = rootView.findViewById(R.id.imageButtonCountry);
        numCaisseButton = rootView.findViewById(R.id.imageButtonNumCaisse);
        exitAtButton = rootView.findViewById(R.id.imageButtonExitAt);
        preparedAtButton = rootView.findViewById(R.id.imageButtonPreparedAt);
        packagingButton = rootView.findViewById(R.id.imageButtonPackaging);

        // Reads the profile stored under "profilePro" in the private "settings" preferences. A
        // missing key gives 0, which keeps all buttons visible. DeleteRefTask reads the same key
        // to choose its endpoint.
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        int profilePro;
        profilePro = preferences.getInt("profilePro", 0);
        // Profile 2 gets no delete buttons on this screen, so the click handlers registered
        // further down never fire for it.
        if(profilePro == 2){
            crdButton.setVisibility(View.GONE);
            numBottleButton.setVisibility(View.GONE);
            numLotButton.setVisibility(View.GONE);
            numBoxButton.setVisibility(View.GONE);
            refIntButton.setVisibility(View.GONE);
            gencodeButton.setVisibility(View.GONE);
            countryButton.setVisibility(View.GONE);
            numCaisseButton.setVisibility(View.GONE);
            exitAtButton.setVisibility(View.GONE);
            preparedAtButton.setVisibility(View.GONE);
            packagingButton.setVisibility(View.GONE);
        }


        // Populate list with data referencedEventTitle & path

        // Client references
        clientRefList = rootView.findViewById(R.id.expandableListViewRefClient);

        // Every reference list uses the same shape. The parents list holds at most one Document
        // group, and the children list holds one inner list with every Event of that kind, so
        // group 0 lines up with child list 0.
        ArrayList<Document> clientDocumentParents = new ArrayList<Document>();
        ArrayList<Object> clientDocumentChild = new ArrayList<Object>();
        // Raw list because it is stored inside the ArrayList<Object> handed to the adapter as the
        // children collection.
        ArrayList referencedClientEvent = new ArrayList();

        // Only the first Event creates the group: it is titled with the localized section name,
        // and its path is that event's title. Later events are only added as children. Example:
        // client refs A, B and C give one group with path A and the children A, B, C. With no refs
        // the parents list stays empty.
        if (WidApplication.selectedBottle.clientRefs.size() > 0) {
            int idxClient = 0;
            for (Event refEvent : WidApplication.selectedBottle.clientRefs) {
                referencedClientEvent.add(refEvent);
                if(idxClient == 0) {
                    Document groupClient = new Document();
                    groupClient.title = getResources().getString(R.string.client);
                    groupClient.path = refEvent.title;
                    clientDocumentParents.add(groupClient);
                }
                idxClient++;
            }
        }
        // Added even when no reference exists, so the children list always has exactly one entry,
        // matching group index 0 whenever a group exists.
        clientDocumentChild.add(referencedClientEvent);
        clientAdapter = new ExpandableRefAdapter(clientDocumentParents, clientDocumentChild);
        // The inflater is assigned as a field after construction rather than passed to the
        // constructor. It is set before setAdapter, so it is already in place when the list starts
        // calling the adapter.
        clientAdapter.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clientRefList.setAdapter(clientAdapter);
        // Handling of a click on the expandable list view
        clientRefList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // The listener runs before the list toggles the clicked group. That is why the clicked
            // position is passed on: resizeListViewRef treats that group as already flipped.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Adjusts the height of the expandable list view
                resizeListViewRef(parent, groupPosition);
                // Returning false leaves the click unconsumed, so the list still performs its
                // normal expand or collapse right after this height update.
                return false;
            }
        });


        // Update data referencedEventTitle & path
        importerRefList = rootView.findViewById(R.id.expandableListViewRefImporter);

        // Importer references, built the same way as the client list: a single group titled with
        // R.string.importer, whose path is the first importer event's title.
        ArrayList<Document> importerDocumentParents = new ArrayList<Document>();
        ArrayList<Object> importerDocumentChild = new ArrayList<Object>();
        ArrayList referencedImporterEvent = new ArrayList();

        if (WidApplication.selectedBottle.importerRefs.size() > 0) {
            int idxImporter = 0;
            for (Event refEvent : WidApplication.selectedBottle.importerRefs) {
                referencedImporterEvent.add(refEvent);
                if(idxImporter == 0) {
                    Document groupImporter = new Document();
                    groupImporter.title = getResources().getString(R.string.importer);
                    groupImporter.path = refEvent.title;
                    importerDocumentParents.add(groupImporter);
                }
                idxImporter++;
            }
        }
        importerDocumentChild.add(referencedImporterEvent);
        importerAdapter = new ExpandableRefAdapter(importerDocumentParents, importerDocumentChild);
        importerAdapter.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        importerRefList.setAdapter(importerAdapter);
        importerRefList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Same resize-then-toggle behaviour as the client list.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Adjusts the height of the expandable list view
                resizeListViewRef(parent, groupPosition);
                return false;
            }
        });


        // Update data referencedEventTitle & path
        orderRefList = rootView.findViewById(R.id.expandableListViewRefOrder);

        // Order references, one group titled with R.string.order, with every order event as a
        // child.
        ArrayList<Document> orderDocumentParents = new ArrayList<Document>();
        ArrayList<Object> orderDocumentChild = new ArrayList<Object>();
        ArrayList referencedOrderEvent = new ArrayList();

        if (WidApplication.selectedBottle.orderRefs.size() > 0) {
            int idxOrder = 0;
            for (Event refEvent : WidApplication.selectedBottle.orderRefs) {
                referencedOrderEvent.add(refEvent);
                if(idxOrder == 0) {
                    Document groupOrder = new Document();
                    groupOrder.title = getResources().getString(R.string.order);
                    groupOrder.path = refEvent.title;
                    orderDocumentParents.add(groupOrder);
                }
                idxOrder++;
            }
        }
        orderDocumentChild.add(referencedOrderEvent);
        orderAdapter = new ExpandableRefAdapter(orderDocumentParents, orderDocumentChild);
        orderAdapter.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        orderRefList.setAdapter(orderAdapter);
        orderRefList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Same resize-then-toggle behaviour as the client list.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Adjusts the height of the expandable list view
                resizeListViewRef(parent, groupPosition);
                return false;
            }
        });


        // Update data referencedEventTitle & path
        caseRefList = rootView.findViewById(R.id.expandableListViewRefCaisse);

        // Case references, grouped under R.string.box; the group's path is the first case event's
        // title.
        ArrayList<Document> caseDocumentParents = new ArrayList<Document>();
        ArrayList<Object> caseDocumentChild = new ArrayList<Object>();
        ArrayList referencedCaseEvent = new ArrayList();

        if (WidApplication.selectedBottle.caseRefs.size() > 0) {
            int idxCase = 0;
            for (Event refEvent : WidApplication.selectedBottle.caseRefs) {
                referencedCaseEvent.add(refEvent);
                if(idxCase == 0) {
                    Document groupCase = new Document();
                    groupCase.title = getResources().getString(R.string.box);
                    groupCase.path = refEvent.title;
                    caseDocumentParents.add(groupCase);
                }
                idxCase++;
            }
        }
        caseDocumentChild.add(referencedCaseEvent);
        caseAdapter = new ExpandableRefAdapter(caseDocumentParents, caseDocumentChild);
        caseAdapter.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        caseRefList.setAdapter(caseAdapter);
        caseRefList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Same resize-then-toggle behaviour as the client list.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Adjusts the height of the expandable list view
                resizeListViewRef(parent, groupPosition);
                return false;
            }
        });


        // Update data referencedEventTitle & path
        paletteRefList = rootView.findViewById(R.id.expandableListViewRefPalette);

        // Palette references, grouped under R.string.pallet, with every palette event as a child.
        ArrayList<Document> paletteDocumentParents = new ArrayList<Document>();
        ArrayList<Object> paletteDocumentChild = new ArrayList<Object>();
        ArrayList referencedPaletteEvent = new ArrayList();

        if (WidApplication.selectedBottle.paletteRefs.size() > 0) {
            int idxPalette = 0;
            for (Event refEvent : WidApplication.selectedBottle.paletteRefs) {
                referencedPaletteEvent.add(refEvent);
                if(idxPalette == 0) {
                    Document groupPalette = new Document();
                    groupPalette.title = getResources().getString(R.string.pallet);
                    groupPalette.path = refEvent.title;
                    paletteDocumentParents.add(groupPalette);
                }
                idxPalette++;
            }
        }
        paletteDocumentChild.add(referencedPaletteEvent);
        paletteAdapter = new ExpandableRefAdapter(paletteDocumentParents, paletteDocumentChild);
        paletteAdapter.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        paletteRefList.setAdapter(paletteAdapter);
        paletteRefList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Same resize-then-toggle behaviour as the client list.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Adjusts the height of the expandable list view
                resizeListViewRef(parent, groupPosition);
                return false;
            }
        });


        // The pattern "##.#" keeps at most one decimal digit and drops a trailing zero: 75.0 gives
        // "75", 13.5 gives "13.5", and 150 still gives "150" because integer digits are never cut.
        // It follows the default locale, so the decimal separator may be a comma.
        NumberFormat decimalFormat = new DecimalFormat("##.#");

        // If the bottle has a uid
        if(!WidApplication.selectedBottle.uid.equalsIgnoreCase("")) {
            // Only an exactly empty uid hides the row; equalsIgnoreCase against "" does not match
            // whitespace, so a blank-looking uid is still shown.
            uidLayout.setVisibility(View.VISIBLE);
            uidValue.setText(WidApplication.selectedBottle.uid);
        }
        else {
            uidLayout.setVisibility(View.GONE);
        }

        // The property row shows the producer's name and is hidden only when that name is the
        // empty string.
        if(!WidApplication.selectedBottle.producerName.equalsIgnoreCase("")) {
            propertyLayout.setVisibility(View.VISIBLE);
            propertyValue.setText(WidApplication.selectedBottle.producerName);
        }
        else {
            propertyLayout.setVisibility(View.GONE);
        }

        // The literal text "null" is treated like an empty value, so a missing name stored as that
        // word is never shown as the wine name. The parcel and robe checks below follow the same
        // rule.
        if(!WidApplication.selectedBottle.name.equalsIgnoreCase("null") && !WidApplication.selectedBottle.name.equalsIgnoreCase("")) {
            wineNameLayout.setVisibility(View.VISIBLE);
            wineNameValue.setText(WidApplication.selectedBottle.name);
        }
        else {
            wineNameLayout.setVisibility(View.GONE);
        }

        // Zero hides the vintage; any other value is shown through String.valueOf without
        // formatting.
        if(WidApplication.selectedBottle.vintage != 0) {
            vintageLayout.setVisibility(View.VISIBLE);
            vintageValue.setText(String.valueOf(WidApplication.selectedBottle.vintage));
        }
        else {
            vintageLayout.setVisibility(View.GONE);
        }

        // Example: a volume of 75 is shown as "75 cl". Unlike the degree below, a comma separator
        // produced by the locale is kept here.
        if(WidApplication.selectedBottle.volume != 0) {
            volumeLayout.setVisibility(View.VISIBLE);
            volumeValue.setText(decimalFormat.format(WidApplication.selectedBottle.volume) + " cl");
        }
        else {
            volumeLayout.setVisibility(View.GONE);
        }

        // Hidden through the local layout variable bound above, since no field holds this row.
        if (!WidApplication.selectedBottle.appellation.equalsIgnoreCase("")) {
            appellationLayout.setVisibility(View.VISIBLE);
            appellationValue.setText(WidApplication.selectedBottle.appellation);
        }
        else {
            appellationLayout.setVisibility(View.GONE);
        }

        // Besides the empty string, the value "Aucune" in any letter case also hides the cru row.
        if(!WidApplication.selectedBottle.cru.equalsIgnoreCase("") && !WidApplication.selectedBottle.cru.equalsIgnoreCase("Aucune")) {
            cruLayout.setVisibility(View.VISIBLE);
            cruValue.setText(WidApplication.selectedBottle.cru);
        }
        else {
            cruLayout.setVisibility(View.GONE);
        }

        // Uses the same "null" or empty rule as the wine name.
        if (!WidApplication.selectedBottle.parcel.equalsIgnoreCase("null") && !WidApplication.selectedBottle.parcel.equalsIgnoreCase("")) {
            parcelLayout.setVisibility(View.VISIBLE);
            parcelValue.setText(WidApplication.selectedBottle.parcel);
        }
        else {
            parcelLayout.setVisibility(View.GONE);
        }

        // The comma replacement forces a dot separator whatever the locale: 13.5 formats to "13,5"
        // in a French locale and is displayed as "13.5". Zero hides the row.
        if(WidApplication.selectedBottle.degree != 0) {
            degreeLayout.setVisibility(View.VISIBLE);
            String degreeText = decimalFormat.format(WidApplication.selectedBottle.degree);
            degreeText = degreeText.replace(",", ".");
            degreeValue.setText(degreeText);
        }
        else {
            degreeLayout.setVisibility(View.GONE);
        }

        if(!WidApplication.selectedBottle.robe.equalsIgnoreCase("null") && !WidApplication.selectedBottle.robe.equalsIgnoreCase("")) {
            robeLayout.setVisibility(View.VISIBLE);

            // Only the three codes robe.red, robe.white and robe.rose get a localized label. Any
            // other non-empty code still makes the row visible but leaves robeValue's text as the
            // layout inflated it.
            if(WidApplication.selectedBottle.robe.equalsIgnoreCase("robe.red"))
                robeValue.setText(getString(R.string.robe_red));

            if(WidApplication.selectedBottle.robe.equalsIgnoreCase("robe.white"))
                robeValue.setText(getString(R.string.robe_white));

            if(WidApplication.selectedBottle.robe.equalsIgnoreCase("robe.rose"))
                robeValue.setText(getString(R.string.robe_rose));
        }
        else {
            robeLayout.setVisibility(View.GONE);
        }

        // A true newLabelling flag shows the repackaged-product notice in red; false hides the
        // row.
        if(WidApplication.selectedBottle.newLabelling) {
            newLabellingLayout.setVisibility(View.VISIBLE);
            newLabellingValue.setText(getString(R.string.repackaged_product));
            newLabellingValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
        }
        else {
            newLabellingLayout.setVisibility(View.GONE);
        }

        // Status codes map to a label and a colour: 0 (in circulation) and 2 (in stock) are green;
        // 1 (consumed), 3 (stolen) and 99 (factitious) are red. Any other code hides the row. The
        // known codes never set the row to VISIBLE, so they keep the visibility the layout was
        // inflated with.
        if(WidApplication.selectedBottle.status == 0){
            statusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
            statusValue.setText(getString(R.string.bottle_circulation));
        }
        else if(WidApplication.selectedBottle.status == 1){
            statusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            statusValue.setText(getString(R.string.bottle_consumed));
        }
        else if(WidApplication.selectedBottle.status == 2){
            statusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreen));
            statusValue.setText(getString(R.string.bottle_stock));
        }
        else if(WidApplication.selectedBottle.status == 3) {
            statusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            statusValue.setText(getString(R.string.bottle_stolen));
        }
        else if(WidApplication.selectedBottle.status == 99) {
            statusValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorRed));
            statusValue.setText(getString(R.string.bottle_factitious));
        }
        else{
            statusLayout.setVisibility(View.GONE);
        }

        // crd is compared as text, and null is checked here before equalsIgnoreCase. "false" shows
        // the acq label and "true" the crd label. Any other non-empty value other than "null"
        // shows the row with its inflated text.
        if (WidApplication.selectedBottle.crd != null && !WidApplication.selectedBottle.crd.equalsIgnoreCase("") && !WidApplication.selectedBottle.crd.equalsIgnoreCase("null")) {
            crdLayout.setVisibility(View.VISIBLE);
            if(WidApplication.selectedBottle.crd.equalsIgnoreCase("false")){
                crdValue.setText(getString(R.string.acq));}
            else if(WidApplication.selectedBottle.crd.equalsIgnoreCase("true")) {
                crdValue.setText(getString(R.string.crd));
            }
        }
        else {
            crdLayout.setVisibility(View.GONE);
        }

        // numBottle, numLot, numBox and refInt follow one rule: only the empty string hides them,
        // and the raw value is shown otherwise.
        if(!WidApplication.selectedBottle.numBottle.equalsIgnoreCase("")) {
            numBottleLayout.setVisibility(View.VISIBLE);
            numBottleValue.setText(WidApplication.selectedBottle.numBottle);
        }
        else {
            numBottleLayout.setVisibility(View.GONE);
        }

        if(!WidApplication.selectedBottle.numLot.equalsIgnoreCase("")) {
            numLotLayout.setVisibility(View.VISIBLE);
            numLotValue.setText(WidApplication.selectedBottle.numLot);
        }
        else {
            numLotLayout.setVisibility(View.GONE);
        }

        if(!WidApplication.selectedBottle.numBox.equalsIgnoreCase("")) {
            numBoxLayout.setVisibility(View.VISIBLE);
            numBoxValue.setText(WidApplication.selectedBottle.numBox);
        }
        else {
            numBoxLayout.setVisibility(View.GONE);
        }

        if(!WidApplication.selectedBottle.refInt.equalsIgnoreCase("")) {
            refIntLayout.setVisibility(View.VISIBLE);
            refIntValue.setText(WidApplication.selectedBottle.refInt);
        }
        else {
            refIntLayout.setVisibility(View.GONE);
        }

        // The reference rows depend only on whether each ref list has entries. This matches the
        // adapters above, which get a group only for a non-empty list.
        if(WidApplication.selectedBottle.clientRefs.size() != 0) {
            clientLayout.setVisibility(View.VISIBLE);
        }
        else {
            clientLayout.setVisibility(View.GONE);
        }

        if(WidApplication.selectedBottle.importerRefs.size() != 0) {
            importerLayout.setVisibility(View.VISIBLE);
        }
        else {
            importerLayout.setVisibility(View.GONE);
        }

        if(WidApplication.selectedBottle.orderRefs.size() != 0) {
            orderLayout.setVisibility(View.VISIBLE);
        }
        else {
            orderLayout.setVisibility(View.GONE);
        }

        // Gencode and destination country are shown raw and hidden only when empty.
        if(!WidApplication.selectedBottle.gencode.equalsIgnoreCase("")) {
            gencodeLayout.setVisibility(View.VISIBLE);
            gencodeValue.setText(WidApplication.selectedBottle.gencode);
        }
        else {
            gencodeLayout.setVisibility(View.GONE);
        }

        if(!WidApplication.selectedBottle.country.equalsIgnoreCase("")) {
            countryLayout.setVisibility(View.VISIBLE);
            countryValue.setText(WidApplication.selectedBottle.country);
        }
        else {
            countryLayout.setVisibility(View.GONE);
        }


        // Case and palette reference rows use the same non-empty test as the adapters built for
        // them.
        if(WidApplication.selectedBottle.caseRefs.size() != 0) {
            refCaisseLayout.setVisibility(View.VISIBLE);
        }
        else {
            refCaisseLayout.setVisibility(View.GONE);
        }

        if(WidApplication.selectedBottle.paletteRefs.size() != 0) {
            refPaletteLayout.setVisibility(View.VISIBLE);
        }
        else {
            refPaletteLayout.setVisibility(View.GONE);
        }

        // Packaging codes "0" and "1" get the wood-box and cardboard labels. Only null takes the
        // else branch that hides the row. An empty string skips the inner block and leaves the
        // row's visibility as inflated, and any other code shows the row with its inflated text.
        if (WidApplication.selectedBottle.packaging != null) {
            if (!WidApplication.selectedBottle.packaging.equalsIgnoreCase("")) {
                packagingLayout.setVisibility(View.VISIBLE);
                if(WidApplication.selectedBottle.packaging.equalsIgnoreCase("0")){
                    packagingValue.setText(getString(R.string.packaging_wood_box));
                }
                else if(WidApplication.selectedBottle.packaging.equalsIgnoreCase("1")){
                    packagingValue.setText(getString(R.string.packaging_cardboard));
                }
            }
        }
        else {
            packagingLayout.setVisibility(View.GONE);
        }

        // The case number row is hidden only when the value is the empty string.
        if(!WidApplication.selectedBottle.numCaisse.equalsIgnoreCase("")) {
            numCaisseLayout.setVisibility(View.VISIBLE);
            numCaisseValue.setText(WidApplication.selectedBottle.numCaisse);
        }
        else {
            numCaisseLayout.setVisibility(View.GONE);
        }

        // Dates are hidden only when null. A non-null date is always shown through
        // WidApplication.formatDate.
        if(WidApplication.selectedBottle.exitAt != null) {
            exitAtLayout.setVisibility(View.VISIBLE);
            exitAtValue.setText(WidApplication.formatDate(WidApplication.selectedBottle.exitAt));
        }
        else {
            exitAtLayout.setVisibility(View.GONE);
        }

        if(WidApplication.selectedBottle.preparedAt != null) {
            preparedAtLayout.setVisibility(View.VISIBLE);
            preparedAtValue.setText(WidApplication.formatDate(WidApplication.selectedBottle.preparedAt));
        }
        else {
            preparedAtLayout.setVisibility(View.GONE);
        }




        // Each delete button opens the confirmation dialog and then records its kind in refKind.
        // The assignment after showDeleteDialog still happens before any dialog choice, because
        // show() returns at once and the dialog buttons react only to a later click.
        crdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("crd");
                refKind = "crd"; }
        });

        numBottleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("num_bottle");
                refKind = "num_bottle"; }
        });

        numLotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("num_lot");
                refKind = "num_lot"; }
        });

        numBoxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("num_box");
                refKind = "num_box"; }
        });

        refIntButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("ref_int");
                refKind = "ref_int"; }
        });

        gencodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("gencode");
                refKind = "gencode"; }
        });

        countryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("country");
                refKind = "country"; }
        });

        numCaisseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("num_caisse");
                refKind = "num_caisse"; }
        });

        exitAtButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("exit_at");
                refKind = "exit_at"; }
        });

        preparedAtButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("prepared_at");
                refKind = "prepared_at"; }
        });

        packagingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog("packaging");
                refKind = "packaging"; }
        });



        // The returned view is the one whose children the static fields now reference.
        return rootView;

    }

    // Sets the height of an expandable list view
    static public void resizeListViewRef(ExpandableListView groupListView, int groupPosition) {
        // Sums the measured height of every group header, plus the children of each group that
        // will be open once the pending click is applied. That sum becomes the list's fixed layout
        // height.
        ExpandableListAdapter listAdapter = groupListView.getExpandableListAdapter();

        final int ngroups = listAdapter.getGroupCount();
        int totalHeight = 0;

        // Views are measured at exactly the list's current width and with an unbounded height, so
        // wrapped text reports its full height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(groupListView.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < ngroups; i++) {
            // null is passed as convertView, so no recycled view is offered to the adapter for
            // measuring.
            View childView = listAdapter.getGroupView(i, false, null, groupListView);
            childView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight = childView.getMeasuredHeight() + totalHeight;

            // Adds the height of a group's children only if the group is expanded
            if(((groupListView.isGroupExpanded(i) && i != groupPosition) || (!groupListView.isGroupExpanded(i) && i == groupPosition))) {
                // The condition is an exclusive or of "expanded now" and "is the clicked group",
                // because the click has not toggled the group yet. Example: a collapsed group 0
                // that was just clicked has its children counted, since it is about to open. An
                // expanded clicked group is skipped, since it is about to close.
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    childView = listAdapter.getChildView(i, j, false, null, groupListView);
                    childView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += childView.getMeasuredHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = groupListView.getLayoutParams();
        // Dividers sit between groups, so there are groupCount - 1 of them. Example: one 60 px
        // header with two 40 px children and a 2 px divider gives 60 + 80 + 2 * 0 = 140. With no
        // groups the divider term is negative, the result drops below 10, and the fallback
        // applies.
        int height = totalHeight + (groupListView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Any computed height under 10 px is replaced by a fixed 200 px, which also covers the
        // zero-group case.
        if (height < 10)
            height = 200;
        params.height = height;

        // requestLayout makes the new height take effect in the next layout pass.
        groupListView.setLayoutParams(params);
        groupListView.requestLayout();
    }

    // Dialog that confirms the deletion of a reference
    private void showDeleteDialog(final String refKindValue) {

        // The title is picked by matching refKindValue against the eleven kinds. A kind that
        // matches none leaves the dialog without a title but still shows the shared message and
        // both buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if(refKindValue.equalsIgnoreCase("crd"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_crd));

        if(refKindValue.equalsIgnoreCase("num_bottle"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_num_bottle));

        if(refKindValue.equalsIgnoreCase("num_lot"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_num_lot));

        if(refKindValue.equalsIgnoreCase("num_box"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_num_box));

        if(refKindValue.equalsIgnoreCase("ref_int"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_ref_int));

        if(refKindValue.equalsIgnoreCase("gencode"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_gencode));

        if(refKindValue.equalsIgnoreCase("country"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_country_dest));

        if(refKindValue.equalsIgnoreCase("num_caisse"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_num_caisse));

        if(refKindValue.equalsIgnoreCase("exit_at"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_exit_at));

        if(refKindValue.equalsIgnoreCase("prepared_at"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_prepared_at));

        if(refKindValue.equalsIgnoreCase("packaging"))
            builder.setTitle(getResources().getString(R.string.title_dialog_delete_packaging));

        builder.setMessage(getResources().getString(R.string.msg_dialog_delete_ref));
        // Both button listeners receive this fragment. By the time the user presses either one,
        // the calling click handler has already stored the kind in refKind.
        builder.setPositiveButton(android.R.string.yes, new DeleteRefConfirmListener(this));
        builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Task calling the API to delete a reference of a bottle
    public class DeleteRefTask extends AsyncTask {
        /**
         * Runs off the main thread. It builds a form holding the selected bottle's uid plus, for
         * the current refKind, that field with an empty value. It posts the form to the profile's
         * addreferences endpoint and returns the reply body as a StringBuilder. Network and
         * protocol errors leave the builder empty.
         */
        @Override
        public Object doInBackground(Object[] params) {

            org.apache.http.impl.client.AbstractHttpClient http = new DefaultHttpClient();
            StringBuilder result = new StringBuilder();

            // list of fields
            ArrayList<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();

            // Only index 0 of the bottles array is filled, so each request concerns the single
            // bottle currently selected.
            String uid = WidApplication.selectedBottle.uid;
            BasicNameValuePair uidField = new BasicNameValuePair("bottles[0][uid]", uid);
            fields.add(uidField);

            // Each kind maps to its form key, e.g. "num_bottle" to bottles[0][numBottle], and the
            // key is sent with an empty value. The kinds are distinct strings, so at most one
            // branch adds a field.
            if(refKind.equalsIgnoreCase("crd")) {
                BasicNameValuePair crdField = new BasicNameValuePair("bottles[0][crd]", "");
                fields.add(crdField); }

            if(refKind.equalsIgnoreCase("num_bottle")) {
                BasicNameValuePair numBottleField = new BasicNameValuePair("bottles[0][numBottle]", "");
                fields.add(numBottleField); }

            if(refKind.equalsIgnoreCase("num_lot")) {
                BasicNameValuePair numLotField = new BasicNameValuePair("bottles[0][numLot]", "");
                fields.add(numLotField); }

            if(refKind.equalsIgnoreCase("num_box")) {
                BasicNameValuePair numBoxField = new BasicNameValuePair("bottles[0][numBox]", "");
                fields.add(numBoxField); }

            if(refKind.equalsIgnoreCase("ref_int")) {
                BasicNameValuePair refIntField = new BasicNameValuePair("bottles[0][refInt]", "");
                fields.add(refIntField); }

            if(refKind.equalsIgnoreCase("gencode")) {
                BasicNameValuePair gencodeField = new BasicNameValuePair("bottles[0][gencode]", "");
                fields.add(gencodeField); }

            if(refKind.equalsIgnoreCase("country")) {
                BasicNameValuePair countryField = new BasicNameValuePair("bottles[0][country]", "");
                fields.add(countryField); }

            if(refKind.equalsIgnoreCase("num_caisse")) {
                BasicNameValuePair numCaisseField = new BasicNameValuePair("bottles[0][numCaisse]", "");
                fields.add(numCaisseField); }

            if(refKind.equalsIgnoreCase("exit_at")) {
                BasicNameValuePair exitAtField = new BasicNameValuePair("bottles[0][exitAt]", "");
                fields.add(exitAtField); }

            if(refKind.equalsIgnoreCase("prepared_at")) {
                BasicNameValuePair preparedAtField = new BasicNameValuePair("bottles[0][preparedAt]", "");
                fields.add(preparedAtField); }

            if(refKind.equalsIgnoreCase("packaging")) {
                BasicNameValuePair packagingField = new BasicNameValuePair("bottles[0][packaging]", "");
                fields.add(packagingField); }


            // Encodes the pairs as application/x-www-form-urlencoded text using UTF-8.
            try {
                // the fields are encoded as bytes
                requestBody = new UrlEncodedFormEntity(fields, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Without an attached activity the preferences cannot be read, so the task returns the
            // empty result before any network call.
            if(getActivity() == null)
                return result;

            // The stored "tokenPro" value is sent in the query string as auth_token; a missing
            // token gives an empty parameter.
            SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String tokenPreference = preferences.getString("tokenPro", "");
            int profilePro;
            profilePro = preferences.getInt("profilePro", 0);

            org.apache.http.client.methods.HttpEntityEnclosingRequestBase request = null;

            // Profile 1 posts to the producer endpoint and profile 2 to the retailer one; both
            // send the same form body.
            if(profilePro == 1)
                request = new HttpPost("https://winery.example/" + "api/producer/addreferences?auth_token=" + tokenPreference);
            else if(profilePro == 2)
                request = new HttpPost("https://winery.example/" + "api/retailer/addreferences?auth_token=" + tokenPreference);

            // Request body
            request.setEntity(requestBody);

            try {
                // The reply is decoded as Windows-1252 and read line by line, with a newline
                // appended to each line. A one-line reply such as {"success":true} becomes that
                // text plus "\n", which JSONObject still parses.
                InputStream rawResult = http.execute(request).getEntity().getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(rawResult, "Windows-1252");
                BufferedReader buffer = new BufferedReader(inputStreamReader);
                String line;

                try {
                    while ((line = buffer.readLine()) != null) {
                        result.append(line + "\n");
                    }
                } finally {
                    // The reader is closed in finally, so the stream is released even when reading
                    // a line throws.
                    buffer.close();
                }
            } catch (ClientProtocolException e) {
                // Errors are only printed. The result keeps whatever lines were read before the
                // failure, and an empty result later shows as the no-internet message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;

        }

        /**
         * Runs on the main thread with the builder returned by doInBackground. It returns early
         * when the fragment has no activity, since the toasts and resources below need one.
         */
        @Override
        public void onPostExecute(Object result) {

            if(getActivity() == null)
                return;

            StringBuilder serverResponse = (StringBuilder) result;

            Toast mToast = null;

            // An empty reply, whether caused by a failed request or a detached activity earlier,
            // is reported as missing connectivity.
            if(serverResponse.toString().isEmpty()) {
                mToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.msg_no_internet), Toast.LENGTH_SHORT); }
            else {

                boolean addRefValidator = false;
                String msgDueToFailedAddRef = "";

                // optString returns "" for a missing key, and Boolean.valueOf is true only for
                // "true" in any letter case. So a reply without "success", or with any other
                // value, counts as a failure.
                try {
                    JSONObject addRefValidatorObject = new JSONObject(serverResponse.toString());
                    String addRefValidatorValue = addRefValidatorObject.optString("success");
                    addRefValidator = Boolean.valueOf(addRefValidatorValue); }
                catch (JSONException jsonException) {
                    Log.d("JsonDeleteRefSuccess", jsonException.toString()); }

                // Parsed separately, so a missing "data" array only logs and leaves the message
                // empty. The loop overwrites the message on each pass, so the last entry's error
                // wins: data [{"error":"X"},{"error":"UID not found"}] yields "UID not found".
                try {
                    JSONObject addRefFailedObject = new JSONObject(serverResponse.toString());
                    JSONArray addRefFailedData = addRefFailedObject.getJSONArray("data");
                    for(int i = 0; i< addRefFailedData.length(); i++) {
                        JSONObject msgBottle = addRefFailedData.getJSONObject(i);
                        msgDueToFailedAddRef = msgBottle.optString("error"); }
                } catch (JSONException jsonException) {
                    Log.d("JsonDeleteRefData", jsonException.toString());
                }

                // On success the row matching refKind is hidden through the static layouts and no
                // toast is shown. On failure the message is trimmed and compared ignoring case.
                // "This uid is not in use" and "UID not found" both give the no-exist toast, "This
                // bottle is owned by someone else" gives the not-own toast, and any other message
                // shows nothing.
                if (addRefValidator) {

                    if (refKind.equalsIgnoreCase("crd"))
                        crdLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("num_bottle"))
                        numBottleLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("num_lot"))
                        numLotLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("num_box"))
                        numBoxLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("ref_int"))
                        refIntLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("gencode"))
                        gencodeLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("country"))
                        countryLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("num_caisse"))
                        numCaisseLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("exit_at"))
                        exitAtLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("prepared_at"))
                        preparedAtLayout.setVisibility(View.GONE);

                    if (refKind.equalsIgnoreCase("packaging"))
                        packagingLayout.setVisibility(View.GONE);
                }


                else if ((!addRefValidator && msgDueToFailedAddRef.trim().equalsIgnoreCase("This uid is not in use")) || (!addRefValidator && msgDueToFailedAddRef.trim().equalsIgnoreCase("UID not found")))
                    mToast = Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.msg_add_refs_no_exist),Toast.LENGTH_LONG);

                else if (!addRefValidator && msgDueToFailedAddRef.trim().equalsIgnoreCase("This bottle is owned by someone else"))
                    mToast = Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.msg_add_refs_not_own),Toast.LENGTH_LONG);

            }

            // mToast stays null after a success and after a failure with an unrecognized message,
            // so nothing is shown in those cases; the other toasts are centred on screen.
            if(mToast != null) {
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show(); }

        }
    }

}
