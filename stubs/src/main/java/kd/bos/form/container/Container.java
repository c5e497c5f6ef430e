// Stand-in for the host platform (kd.bos): a panel; folded or open.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;

public class Container extends Control {
    public Container(String key, FormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        view.showContent(key, collapse ? "folded" : "open");
    }
}
