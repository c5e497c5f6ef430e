// Replacement of the common bill service (kd.wtc.wtbs).
package kd.wtc.wtbs.business.bill;

import kd.bos.form.IFormView;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /** The app whose permissions govern the form: this module's. */
    public String getAuthAppIdForFormPlugin(IFormView view) {
        return "wtom";
    }
}
