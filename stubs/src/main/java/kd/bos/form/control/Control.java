// Stand-in for the host platform (kd.bos): a control on a page.
package kd.bos.form.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    /** The plug-in hears this control's clicks. */
    public void addClickListener(AbstractFormPlugin listener) {
        listener.addClickListeners(key);
    }

    public FormView getView() {
        return view;
    }
}
