/*
 * Backs an expandable list in which each group is a Document row showing its title and path, and
 * each child is an Event row showing a formatted date and a title. The children of group i come
 * from childLists.get(i), so groups and childLists must stay index-aligned. Tapping a group's
 * delete button opens a confirmation dialog through ReferenceClickListener, which first records
 * the reference type and auth token on the adapter. Confirming starts DeleteReferencesTask, which
 * posts those values in the background and, on a success reply, removes the group and its child
 * list and refreshes the list.
 */
package app.bottle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.bottle.store.Document;
import app.bottle.store.Event;

import fr.velvaren.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpandableRefAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows in display order; a group's index here is also the index of its child list in
     * childLists and the position captured by its delete listener.
     */
    public ArrayList<Document> groups;
    /**
     * Holds one ArrayList of Event per group, stored as Object and cast back when read, so every
     * element must be such a list.
     */
    public ArrayList<Object> childLists;
    /**
     * Reassigned on each getChildView call to the list of the group being drawn; it carries
     * nothing between calls.
     */
    public ArrayList<Event> childItems;
    /**
     * Must be assigned before the list first draws, because the constructor leaves it unset and
     * both row-view methods inflate through it.
     */
    public LayoutInflater inflater;
    /**
     * Set by ReferenceClickListener before the confirmation dialog opens and read by
     * DeleteReferencesTask as the form value for references[0].
     */
    public String refType = "";
    /**
     * Refreshed from the "tokenPro" setting on every delete tap and appended to the request URI as
     * auth_token.
     */
    public String authToken = "";
    /**
     * Static, so one entity is shared by every adapter instance; each DeleteReferencesTask
     * overwrites it before attaching it to its request.
     */
    public static org.apache.http.client.entity.UrlEncodedFormEntity formEntity;

    // constructor
    public ExpandableRefAdapter(ArrayList<Document> groups, ArrayList<Object> childlist) {
        this.groups = groups;
        this.childLists = childlist;
    }

    /**
     * Returns no item; rows are built straight from groups and childLists, so callers of this
     * method get null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * Every group and child reports id 0 and hasStableIds returns false, so the list cannot use
     * ids to track rows across data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Picks the Event list for this group; the cast fails if childLists holds anything else at
        // that index.
        childItems = (ArrayList<Event>) childLists.get(groupPosition);
        // A recycled row is reused as given; only a missing row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_group, null);
        }
        String date;
        TextView textDate = (TextView) convertView.findViewById(R.id.textViewRef);
        // Formats the event's Calendar time as day/month/two-digit year and 24-hour hours:minutes,
        // using the device's default locale and time zone.
        date = "" + new SimpleDateFormat("dd/MM/yy HH:mm").format(childItems.get(childPosition).date.getTime());
        textDate.setText(date);
        TextView textRef = (TextView) convertView.findViewById(R.id.textViewRefValue);
        textRef.setText(childItems.get(childPosition).title);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count is the size of this group's Event list; a group index past the end of
        // childLists throws.
        return ((ArrayList<Event>) childLists.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // The group count comes from groups alone, so childLists needs at least as many entries
        // for every group to expand.
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expandable_row, null);
        }
        TextView textRef = (TextView) convertView.findViewById(R.id.textViewRef);
        textRef.setText(groups.get(groupPosition).title);
        textRef = (TextView) convertView.findViewById(R.id.textViewRefValue);
        textRef.setText(groups.get(groupPosition).path);

        // set the ImageView based on whether the group is expanded or not
        ImageView groupIV = (ImageView) convertView.findViewById(R.id.imageViewIndicator);
        if (isExpanded) {
            groupIV.setImageResource(R.drawable.ic_list_up);
        } else {
            groupIV.setImageResource(R.drawable.ic_list_down);
        }

        ImageButton refButton = (ImageButton) convertView.findViewById(R.id.imageButtonDelete);
        // A focusable button inside a list row would take the touch focus and keep the row itself
        // from receiving the clicks that expand or collapse the group.
        refButton.setFocusable(false);

        // Do not display delete button for pro profile level 2
        final SharedPreferences preferences = parent.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read on every bind, so a change to the "profilePro" setting shows the next time a row is
        // drawn; the default 0 keeps the button.
        int level = preferences.getInt("profilePro", 0);
        if (level == 2) {
            refButton.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so that a recycled row carries the position of
        // the group it now shows.
        refButton.setOnClickListener(new ReferenceClickListener(this, groupPosition));

        return convertView;
    }
    
    /**
     * Handles a delete tap for one group: maps the group's title to a dialog title and a reference
     * type, then asks for confirmation.
     */
    public class ReferenceClickListener implements View.OnClickListener {

        public final int position;
        public final ExpandableRefAdapter adapter;

        public ReferenceClickListener(ExpandableRefAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final SharedPreferences settings = v.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Read at tap time rather than when the adapter is built, so the task sends the
            // current token.
            adapter.authToken = settings.getString("tokenPro", "");

            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());

            // Titles are compared case-insensitively with localized resource strings: a group
            // whose title equals the R.string.client text in any letter case gets the client
            // dialog title and refType refClient. When no string matches, the dialog has no title
            // and refType keeps its previous value.
            if (adapter.groups.get(position).title.equalsIgnoreCase(v.getContext().getResources().getString(R.string.client))) {
                alertDialog.setTitle(v.getContext().getResources().getString(R.string.title_dialog_delete_client));
                adapter.refType = "refClient";
            } else if (adapter.groups.get(position).title.equalsIgnoreCase(v.getContext().getResources().getString(R.string.importer))) {
                alertDialog.setTitle(v.getContext().getResources().getString(R.string.title_dialog_delete_importer));
                adapter.refType = "refImporter";
            } else if (adapter.groups.get(position).title.equalsIgnoreCase(v.getContext().getResources().getString(R.string.order))) {
                alertDialog.setTitle(v.getContext().getResources().getString(R.string.title_dialog_delete_order));
                adapter.refType = "refCmd";
            } else if (adapter.groups.get(position).title.equalsIgnoreCase(v.getContext().getResources().getString(R.string.box))) {
                alertDialog.setTitle(v.getContext().getResources().getString(R.string.title_dialog_delete_box));
                adapter.refType = "refCaisse";
            } else if (adapter.groups.get(position).title.equalsIgnoreCase(v.getContext().getResources().getString(R.string.pallet))) {
                alertDialog.setTitle(v.getContext().getResources().getString(R.string.title_dialog_delete_pallet));
                adapter.refType = "refPalette";
            }

            alertDialog.setMessage(v.getContext().getResources().getString(R.string.msg_dialog_delete_refs));

            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The task is an inner class created through the adapter and executed with no
                    // URLs; the position captured at tap time is what it removes on success.
                    adapter.new DeleteReferencesTask(position).execute();
                }
            });

            // Set Cancel Button
            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Show Alert Message
            alertDialog.create().show();
        }
    }

    /**
     * Sends the removal request off the main thread, then updates the list on the main thread once
     * the reply arrives.
     */
    public class DeleteReferencesTask extends AsyncTask<URL, Void, StringBuilder> {

        /** The group whose references are removed: it leaves the list once the backend has removed them. */
        public final int position;

        public DeleteReferencesTask(int position) {
            this.position = position;
        }

        @Override
        protected StringBuilder doInBackground(URL... urls) {
            org.apache.http.impl.client.AbstractHttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient();

            org.apache.http.client.methods.HttpEntityEnclosingRequestBase httpmethod;
            StringBuilder httpanswer = new StringBuilder();

            InputStream serverInput;
            InputStreamReader is;
            BufferedReader br;
            String line;

            // Form pairs: the bottle uid from ProIdentificationFragment and the adapter's current
            // refType, encoded below as UTF-8 form data.
            ArrayList nvps = new ArrayList();
            nvps.add(new org.apache.http.message.BasicNameValuePair("bottles[0][uid]", ProIdentificationFragment.uid));
            nvps.add(new org.apache.http.message.BasicNameValuePair("references[0]", refType));
            try {
                formEntity = new org.apache.http.client.entity.UrlEncodedFormEntity(nvps, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            String uri = "https://vineyard-app.example/api/producer/removereferences" + "?auth_token=" + authToken;

            httpmethod = new org.apache.http.client.methods.HttpPost(uri);
            httpmethod.setEntity(formEntity);
            try {
                // Blocks on the network; the whole response body is read before the task finishes.
                serverInput = httpclient.execute(httpmethod).getEntity().getContent();

                is = new InputStreamReader(serverInput, "Windows-1252");
                br = new BufferedReader(is);
                try {
                    while ((line = br.readLine()) != null) {
                        httpanswer.append(line + "\n");
                    }
                } finally {
                    // Closing the reader also closes the underlying response stream.
                    br.close();
                }
            } catch (org.apache.http.client.ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return httpanswer;
        }

        @Override
        protected void onPostExecute(StringBuilder result) {
            boolean success = false;
            try {
                // optString gives the text form of "success" and Boolean.valueOf is true only for
                // "true" in any case: {"success":true} gives true, a missing key gives false, and
                // text that is not a JSON object throws and leaves false.
                success = Boolean.valueOf(new JSONObject(result.toString()).optString("success"));
            } catch (JSONException e) {
                Log.d("JsonDeleteRefsSuccess", e.toString());
            }
            if (success) {
                // Removing shifts every later group down one index; notifyDataSetChanged redraws
                // the rows, which rebinds their listeners with the new positions.
                groups.remove(position);
                // keep the child lists aligned with their groups
                if (position < childLists.size()) {
                    // The bounds check avoids an exception when childLists is shorter than groups.
                    childLists.remove(position);
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows never take selection; only group rows respond to taps.
        return false;
    }
}
