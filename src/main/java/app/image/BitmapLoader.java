/*
 * Decodes an image file into a bitmap scaled down by a power-of-two sample size and turned upright
 * from its EXIF orientation tag. A first pass reads only the dimensions and picks the sample size
 * from them. A second pass decodes the pixels, and a rotation matrix is then applied to them.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class BitmapLoader {

    public BitmapLoader(Context context) {
        context.getCacheDir().getPath();
    }

    public Bitmap decodeRotatedBitmap(File file) throws IOException {
        int inSampleSize = 1;
        int width;
        int height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Example: a 2448 wide by 3264 high image halves to 1224x1632, the loop raises the sample
        // size 1→2→4, and stops at 4 because 1632/4 is 408, so the decode yields 612x816; images
        // within the limits keep sample size 1.
        if (imageHeight > 816 || imageWidth > 612) {
            height = imageHeight / 2;
            width = imageWidth / 2;
            // Double the sample size while the halved image stays at least 816x612
            while ((height / inSampleSize) >= 816 && (width / inSampleSize) >= 612) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // A missing tag reads as ORIENTATION_UNDEFINED, which, like the normal and mirrored
        // values, leaves the matrix as identity.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90.0f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180.0f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270.0f);
        }
        // For 90 or 270 degrees the returned bitmap has width and height swapped; filtering is on
        // to smooth the rotated pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
