// Stand-in for the host platform (kd.bos): an HTML control; what it is given is what the page shows.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class Html extends Control {
    public Html(String key, FormView view) {
        super(key, view);
    }

    public void setConent(String html) {
        view.showContent(key, html);
    }
}
