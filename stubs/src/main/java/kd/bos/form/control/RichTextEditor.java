// Stand-in for the host platform (kd.bos): a rich-text control; what it is given is what the page shows.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class RichTextEditor extends Control {
    public RichTextEditor(String key, FormView view) {
        super(key, view);
    }

    public void setText(String text) {
        view.showContent(key, text);
    }
}
