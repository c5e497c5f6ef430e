// Stand-in for the host platform (kd.bos): the control of a basedata field; its F7 raises beforeF7Select
// on the listeners, then lists the records their filters leave; a click opens the selection page.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    /** Opens the selection page, as a click on the field does. */
    public void click() {
        view.openF7(key, -1);
    }
}
