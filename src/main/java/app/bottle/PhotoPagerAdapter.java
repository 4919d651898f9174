/*
 * Feeds a ViewPager one zoomable PhotoView page per file in WidApplication.cacheFiles, decoding
 * each image when its page is built and removing the page view when the pager discards it.
 */
package app.bottle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;

import fr.velvaren.app.R;

/**
 * Pages one photo per entry of WidApplication.cacheFiles.
 */
public class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    public Context context;

    public PhotoPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Read on every call, so the count follows the shared list; the pager still expects
        // notifyDataSetChanged after the list changes.
        return WidApplication.cacheFiles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {

        View page = LayoutInflater.from(context).inflate(R.layout.fragment_viewpage, null);
        PhotoView photoView = (PhotoView) page.findViewById(R.id.imageView);
        // decodeFile returns null when the file cannot be decoded, which leaves the page blank.
        Bitmap imageBitmap = BitmapFactory.decodeFile(WidApplication.cacheFiles.get(position).getAbsolutePath());
        photoView.setImageBitmap(imageBitmap);

        view.addView(page);
        // The layout itself is the page key: isViewFromObject matches it by identity, destroyItem removes it.
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        view.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle (int position) {
        // Tabs linked to this pager therefore show no text.
        return "";
    }
}
