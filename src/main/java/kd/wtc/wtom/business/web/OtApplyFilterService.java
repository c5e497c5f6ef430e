package kd.wtc.wtom.business.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

/**
 * The filters of the overtime lists.
 */
public final class OtApplyFilterService {
    private OtApplyFilterService() {
    }

    /** Only the latest version of each change chain is listed. */
    public static void setFilter(SetFilterEvent evt) {
        evt.addCustomQFilter(new QFilter("isnewbill", "=", Boolean.TRUE));
    }
}
