/*
 * Feeds a list view of bottles: each row shows a multi-line text summary, a formatted date and a
 * label image that is loaded off the UI thread from the app's files directory. The list actually
 * shown is the static bottles field. The constructor points it at the full list, and BottleFilter
 * later replaces it with a filtered copy. getCount, getItem, getView and ImageLoadTask all read
 * it, and because it is static, every adapter instance shares it. Filtering always starts again
 * from originalBottles, so each new query narrows the full list rather than the previous result.
 */
package app.bottle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.bottle.store.Bottle;

import fr.velvaren.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BottleAdapter extends ArrayAdapter implements Filterable
{
    /**
     * The unfiltered list passed to the constructor; the filter only reads it, so it is the source
     * for every query.
     */
    public List<Bottle> originalBottles;
    public Filter filter;
    public int layoutResource;
    /**
     * Must be an Activity, because getView casts it to get a layout inflater.
     */
    public Context context;
    /**
     * The list currently shown, shared by all instances; getView and ImageLoadTask index into it
     * by row position.
     */
    public static List<Bottle> bottles;
    /**
     * Overwritten with the row's bottle on every getView call, so it holds whichever row was bound
     * last.
     */
    public static Bottle currentBottle;
    /**
     * Root under which label images are looked up as producer/<producerId>/images/<imageName>.
     */
    public static String filesDir;

    public BottleAdapter(Context context, int layoutResource, List<Bottle> bottles, String filesDir)
    {
        super(context, layoutResource, bottles);
        this.layoutResource = layoutResource;
        this.context = context;
        this.originalBottles = bottles; // save original value
        BottleAdapter.bottles = originalBottles;
        BottleAdapter.filesDir = filesDir;
    }

    @Override
    public int getCount()
    {
        // Reads the static list rather than the superclass's copy, so the count follows the filter
        // result; a null list counts as empty.
        return bottles!=null? bottles.size() : 0;
    }

    @Override
    public Object getItem(int pos)
    {
        return bottles.get(pos);
    }

    @Override
    public long getItemId(int pos)
    {
        return bottles.get(pos).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        // With no view to recycle, a row is inflated and its child views are cached in a
        // ViewHolder stored as the tag, so recycled rows skip the lookups.
        if (convertView == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResource, parent, false);

            // holder pattern
            holder = new ViewHolder();
            holder.infos = (TextView) convertView.findViewById(R.id.textViewInfos);
            holder.image = (ImageView) convertView.findViewById(R.id.imageViewLabel);
            holder.date = (TextView) convertView.findViewById(R.id.textViewDate);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        currentBottle = bottles.get(position);

        // Recording the position lets an ImageLoadTask started for an earlier binding of this
        // recycled row see that the row has moved on.
        holder.position = position;

        String infos = currentBottle.producerName;
        if (currentBottle.name != null && !currentBottle.name.trim().equalsIgnoreCase(""))
        {
            infos += "\n";
            infos += currentBottle.name;
        }

        infos += "\n";
        infos += currentBottle.appellation;

        if (currentBottle.parcel != null && !currentBottle.parcel.trim().equalsIgnoreCase(""))
        {
            infos += "\n";
            infos += currentBottle.parcel;
        }

        // Counts newline separators; the -1 limit keeps trailing empty pieces, so the count is
        // exact. Example: producer, name and appellation with no parcel give two separators, so
        // the cru line is added; with both name and parcel present there are three, and the cru is
        // left out.
        int lines = infos.split("\n", -1).length - 1;

        if (lines <= 2)
        {
            // A null cru, or one equal to Aucune ignoring case and surrounding spaces, adds no
            // line.
            if (currentBottle.cru != null && !currentBottle.cru.trim().equalsIgnoreCase("Aucune"))
            {
                infos += "\n";
                infos += currentBottle.cru;
            }
        }


        // At most one decimal digit and no trailing zero: 75.0 prints as 75 and 37.5 as 37.5.
        DecimalFormat df = new DecimalFormat("#.#");
        String volume = df.format(currentBottle.volume);

        String vintageText = "";
        // A vintage of 0 drops the year prefix, leaving the line as 75 cl - followed by the robe.
        if (currentBottle.vintage != 0)
        {
            vintageText = vintageText + currentBottle.vintage + " - ";
        }

        infos = infos + "\n" + vintageText + volume + " cl - " + currentBottle.robe;

        holder.infos.setText(infos);

        // Formatted with the default locale and time zone on every bind.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        holder.date.setText(sdf.format(currentBottle.date));

        // The thread pool lets rows decode their images in parallel instead of queueing on the
        // default serial executor.
        new ImageLoadTask(position, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

        return convertView;
    }

    @Override
    public Filter getFilter()
    {
        // Created on first request and reused afterwards.
        if (filter == null)
        {
            filter = new BottleFilter();
        }

        return filter;
    }

    public static class ViewHolder
    {
        public TextView infos;
        public ImageView image;
        public TextView date;
        public int position;
    }

    public static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
    {
        public int position;
        public ViewHolder holder;
        // Taken from the shown list when the row is bound: a filter can replace that list before
        // the task runs.
        public Bottle bottle;

        public ImageLoadTask(int position, ViewHolder holder)
        {
            this.position = position;
            this.holder = holder;
            this.bottle = bottles.get(position);
        }

        @Override
        public Bitmap doInBackground(Void... params)
        {
            String imageDir = filesDir + "/producer/" + bottle.producerId + "/images";
            String imageFilename = bottle.imageName;
            Bitmap bitmap = null;

            try
            {
                // A missing or unreadable file lands in the catch and leaves bitmap null, and
                // decodeStream also yields null for data it cannot decode; try-with-resources
                // closes the stream either way.
                File img = new File(imageDir, imageFilename);
                try (FileInputStream in = new FileInputStream(img))
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap)
        {

            // only set the image if the holder still shows this position
            if (this.holder.position == this.position)
            {
                // A null bitmap from a failed load clears the row's image.
                this.holder.image.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * As with any Filter, performFiltering runs on a background worker and publishResults runs on
     * the UI thread.
     */
    public class BottleFilter extends Filter
    {
        @Override
        public FilterResults performFiltering(CharSequence constraint)
        {
            FilterResults results = new FilterResults();

                ArrayList<Bottle> filterResultsData = new ArrayList<>();

                // Each bottle is tested against appellation, vintage, volume, producer name,
                // parcel, region and cru in turn, and the else-if chain adds it at most once. Both
                // sides are accent-stripped and lower-cased, so matching is a case- and
                // accent-insensitive substring test, and an empty query matches every bottle.
                // Vintage and volume are compared as their string forms, so a volume of 75.0
                // matches the query 75.
                for (Bottle b : originalBottles)
                {
                    if (WidApplication.stripAccents(b.appellation).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(String.valueOf(b.vintage)).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(String.valueOf(b.volume)).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(b.producerName).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(b.parcel).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(b.region).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                    else if (WidApplication.stripAccents(b.cru).toLowerCase().contains(WidApplication.stripAccents(constraint.toString()).toLowerCase()))
                    {
                        filterResultsData.add(b);
                    }
                }

                results.values = filterResultsData;
                results.count = filterResultsData.size();

            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results)
        {
            // Only the static list is replaced and originalBottles is untouched, so a later query,
            // including an empty one, searches the full list again.
            bottles = (List<Bottle>) results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values
        }
    }

}
