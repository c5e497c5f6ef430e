/*
 * List plugin for the self-service overtime bill list that replaces the default list data provider
 * with OtApplyListProvider; beforeDoOperation adds nothing beyond the base class.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * <p>自助申请 - 考勤加班单</p>
 *
 */
public final class OtApplySelfBillList extends HRDataBaseList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //设置列表分页提供程序
        super.beforeCreateListDataProvider(args);
        // Set after super, so the provider chosen here is the one the list uses.
        args.setListDataProvider(new OtApplyListProvider());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
