// Stand-in for the host platform (kd.bos): an image a user may click.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class Image extends Control {
    public Image(String key, FormView view) {
        super(key, view);
    }
}
