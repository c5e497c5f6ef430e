// Replacement of the batch check-result page's plug-in (kd.wtc.wtbs): shows how many rows passed and why the
// others did not.
package kd.wtc.wtbs.formplugin.web.batchbill;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchBillCheckResultEdit extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        int total = ((Number) parameter.getCustomParam("total")).intValue();
        int failed = ((Number) parameter.getCustomParam("failed")).intValue();
        List<?> messages = parameter.getCustomParam("messages");
        Html result = getControl("resultap");
        result.setConent("共" + total + "行，" + (total - failed) + "行通过，" + failed + "行未通过：" + messages);
    }
}
