/*
 * After data binding, shows panel "flexpanelap11" when "attfilebasef7" holds a record with a
 * nonzero id, and "flexpanelap12" otherwise, so exactly one of the two is visible.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public final class OtApplyBillOtherEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject attFileVersion = (DynamicObject) this.getModel().getValue("attfilebasef7");
        boolean containsAttFile = attFileVersion != null && attFileVersion.getLong("id") != 0;
        this.getView().setVisible(containsAttFile, "flexpanelap11");
        this.getView().setVisible(!containsAttFile, "flexpanelap12");
    }
}
