package branotia;

import android.view.View;

/** The view an alert's button was pressed on, handed to the alert listener. */
public class ViewWrapper<T extends View> {
    private final T view;

    public ViewWrapper(T view) {
        this.view = view;
    }

    public T get() {
        return view;
    }
}
