// Stand-in for the host platform (kd.bos): a text label.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class Label extends Control {
    public Label(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.showContent(key, text);
    }
}
