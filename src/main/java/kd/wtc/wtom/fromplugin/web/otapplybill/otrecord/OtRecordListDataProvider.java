/*
 * Adds daily overtime data to the standard list rows. After the base page is read, it registers
 * three extra sdentry properties and queries wtte_dailyotrecord once for all entry ids on that
 * page. It then copies the time result, sign time and version onto each row, matched by entry id.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.otrecord;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtom.business.OTBillHelper;

public class OtRecordListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection datas = super.getData(start, limit);
        // An empty page is returned as it is, so no properties are registered and no query runs
        // with an empty id set.
        if (WTCCollections.isEmpty(datas)){
            return datas;
        }
        DynamicObjectType dynamicObjectType = datas.getDynamicObjectType();
        // The defaults are '-' for the time result and empty text for the other two, and rows with
        // no daily record keep them.
        dynamicObjectType.registerProperty("sdentry.ottimeresult", String.class, "-", false);
        dynamicObjectType.registerProperty("sdentry.signtime", String.class, "", false);
        dynamicObjectType.registerProperty("sdentry.version", String.class, "", false);

        // Entry ids are gathered into a set so one query covers the whole page, and duplicate ids
        // are queried only once.
        Set<Long> entryIdSet = datas.stream().map(item -> item.getLong("sdentry.id")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wtte_dailyotrecord");
        QFilter qFilter = new QFilter("billentryid", "in", entryIdSet);
        DynamicObject[] dailyOtRecords = serviceHelper.queryOriginalArray("billid,billentryid,ottimeresult,signtime,version", qFilter.toArray());
        // If several daily records share one entry id, the first one returned is kept.
        Map<Long, DynamicObject> dailyOtRecordMap = Arrays.stream(dailyOtRecords).collect(Collectors.toMap(item -> item.getLong("billentryid"), item -> item, (v1, v2) -> v1));
        for (DynamicObject row : datas) {
            Long entryId = row.getLong("sdentry.id");
            DynamicObject dailyOtRecord = dailyOtRecordMap.get(entryId);
            if (dailyOtRecord != null){
                // ottimeresult is read as an int and turned into display text by
                // OTBillHelper.getTimeBySec.
                row.set("sdentry.ottimeresult", OTBillHelper.getTimeBySec(dailyOtRecord.getInt("ottimeresult")));
                row.set("sdentry.signtime", dailyOtRecord.getString("signtime"));
                row.set("sdentry.version", dailyOtRecord.getString("version"));
            }
        }
        return datas;
    }

}
