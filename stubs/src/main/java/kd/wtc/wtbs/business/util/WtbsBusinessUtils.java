// Replacement of a business utility (kd.wtc.wtbs): opens a page of another app from a page.
package kd.wtc.wtbs.business.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public final class WtbsBusinessUtils {
    private WtbsBusinessUtils() {
    }

    public static void openTargetFormView(IFormView view, FormShowParameter parameter, String appId) {
        parameter.setAppId(appId);
        view.showForm(parameter);
    }
}
