// Stand-in for the host platform (kd.bos): an icon a user taps.
package kd.bos.form.control;

import kd.bos.mvc.FormView;

public class Vector extends Control {
    public Vector(String key, FormView view) {
        super(key, view);
    }
}
