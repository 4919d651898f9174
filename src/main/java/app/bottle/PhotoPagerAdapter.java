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
 * Pages one photo per entry of AppConstants.cacheFiles.
 */
public class PhotoPagerAdapter extends b.v.a.a_2 {

    public Context context;

    public PhotoPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int c() {
        // The page count follows cacheFiles.size(), so an empty list gives no pages.
        return AppConstants.cacheFiles.size();
    }

    @Override
    public Object f(ViewGroup view, int position) {

        // Inflated with no parent because it is added to the container by hand below.
        View mLayout = LayoutInflater.from(context).inflate(R.layout.fragment_viewpage, null);
        PhotoView photoView = (PhotoView) mLayout.findViewById(R.id.imageView);
        // Each page decodes its file at full size when it is created. decodeFile returns null for
        // an unreadable file, which leaves the view without an image.
        Bitmap imageBitmap = BitmapFactory.decodeFile(AppConstants.cacheFiles.get(position).getAbsolutePath());
        photoView.setImageBitmap(imageBitmap);

        view.addView(mLayout);
        // The inflated layout itself is the page key: g matches it by identity and a removes it.
        return mLayout;
    }

    @Override
    public boolean g(View view, Object object) {
        return view == object;
    }

    @Override
    public void a(ViewGroup view, int position, Object object) {
        view.removeView((View) object);
    }

    @Override
    public CharSequence e (int position) {
        return "";
    }
}
