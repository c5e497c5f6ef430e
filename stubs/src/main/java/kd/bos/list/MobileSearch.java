// Stand-in for the host platform (kd.bos): a mobile search box; typing and cancelling tell its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.mvc.FormView;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> textListeners = new ArrayList<>();
    private final List<MobileSearchCancelListener> cancelListeners = new ArrayList<>();

    public MobileSearch(String key, FormView view) {
        super(key, view);
    }

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        textListeners.add(listener);
    }

    public void addMobileSearchCancelListener(MobileSearchCancelListener listener) {
        cancelListeners.add(listener);
    }

    public void type(String text) {
        textListeners.forEach(listener -> listener.click(new MobileSearchTextChangeEvent(this, text)));
    }

    public void cancel() {
        cancelListeners.forEach(MobileSearchCancelListener::cancel);
    }
}
