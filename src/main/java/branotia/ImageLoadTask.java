/*
 * Reads one asset by name, decodes it into a BitmapDrawable and hands it back with its request
 * code. When called from a background thread, as BaseSdkFragment.runImageTask does, the delivery
 * is posted to the main thread.
 */
package branotia;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

/** Loads an image from assets/ and hands it (null when missing) to the callback on the main thread. */
public class ImageLoadTask {

    public interface ViewHelperCallback {
        Object onImageLoaded(int requestCode, Object imageDrawable);
    }

    private final String tag;
    private final String imageName;
    private final ViewHelperCallback callback;
    private final int requestCode;

    /** Size, colour, padding and rounding are not applied: the assets are used as they are. */
    public ImageLoadTask(String tag, String imageName, int width, int height, int color, int padding, boolean round,
                         ViewHelperCallback callback, int requestCode) {
        this.tag = tag;
        this.imageName = imageName;
        this.callback = callback;
        // Handed back unchanged, so one callback can tell several loads apart.
        this.requestCode = requestCode;
    }

    public void load(Context context) {
        BitmapDrawable drawable = null;
        // try-with-resources closes the stream; an IOException such as a missing asset is logged
        // and leaves the result null.
        try (InputStream in = context.getAssets().open(imageName)) {
            drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            PaymentUtils.logException("ImageLoadTask " + tag, e);
        }
        final BitmapDrawable result = drawable;
        // On the main thread the callback runs at once; elsewhere it is posted, so the callback
        // may always touch views.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onImageLoaded(requestCode, result);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onImageLoaded(requestCode, result);
                }
            });
        }
    }
}
