package branotia;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

/** Runs the screen's factory for one loader id on the loader thread pool. Started with forceLoad(). */
public class PaymentLoader<T> extends AsyncTaskLoader<T> {

    public interface PaymentLoaderFactory<T> {
        T create(Context context, int id, Bundle args);
    }

    private final int id;
    private final Bundle args;
    private final PaymentLoaderFactory<T> factory;

    public PaymentLoader(Context context, int id, Bundle args, PaymentLoaderFactory<T> factory) {
        super(context);
        this.id = id;
        this.args = args;
        this.factory = factory;
    }

    @Override
    public T loadInBackground() {
        return factory.create(getContext(), id, args);
    }
}
