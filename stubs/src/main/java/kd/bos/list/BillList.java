// Stand-in for the host platform (kd.bos): the grid of a list page.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public BillList(String key, FormView view) {
        super(key, view);
    }

    public void clearSelection() {
        ((ListView) view).select();
    }

    /** Reads the rows again and shows them. */
    public void refresh() {
        ((ListView) view).showRows();
    }
}
