// Replacement of the common mobile components (kd.wtc.wtbs): the type picker page.
package kd.wtc.wtbs.business.mobile;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;

public final class ComComponentsHelper {
    private static final ComComponentsHelper INSTANCE = new ComComponentsHelper();

    private ComComponentsHelper() {
    }

    public static ComComponentsHelper getInstance() {
        return INSTANCE;
    }

    /** Opens the floating picker listing the items; the picked item comes back as its map. */
    public void openTypePage(IFormView view, String caption, String event, List<Map<String, String>> items, CloseCallBack callBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("wtbs_typeselect");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCaption(caption);
        parameter.setCustomParam("event", event);
        parameter.setCustomParam("items", items);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }
}
