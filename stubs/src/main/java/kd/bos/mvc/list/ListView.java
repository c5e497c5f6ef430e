// Stand-in for the host platform (kd.bos): a list page.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    public String getEntityTypeId() {
        return getEntityId();
    }
}
