/*
 * Supplies the rows of the overtime change list, with a name for each row. Extra fields are
 * queried so that every row carries its change flag. Each fetched page is then labeled, and the
 * label is written into inputdevicetype by bill number.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.wtc.wtom.business.OTKdStringHelper;

/**
 * 加班申请单变更单列表
 *
 */
public class OtApplyBillChangeListProvider extends ListDataProvider {
    @Override
    public void setListFields(List<ListField> listFields) {
        // ischange and vatime are added before the base setup so they are loaded even when not
        // shown as columns; getData reads ischange.
        ListField changeField = new ListField("ischange");
        changeField.setFieldName("ischange");
        changeField.setEntityName(getEntityType().getName());
        listFields.add(changeField);
        ListField vaTimeField = new ListField("vatime");
        vaTimeField.setFieldName("vatime");
        vaTimeField.setEntityName(getEntityType().getName());
        listFields.add(vaTimeField);
        super.setListFields(listFields);
    }

    /**
     * 倒序为每条单据生成名称（原单或第几次变更），按单据编号写入 inputdevicetype 字段
     *
     * @param start 起始行
     * @param limit 行数
     * @return 列表数据
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        HashMap<String, String> map = new HashMap<>(16);
        int count = 1;
        // Walks the page from the last row up, numbering change rows from 1 within this page only.
        // For example, rows [change, change, original] get billName() for the original,
        // billName(1) for the lower change and billName(2) for the top one.
        for (int i = rows.size() - 1; i >= 0; i--) {
            DynamicObject row = rows.get(i);
            String content;
            if (row.getBoolean("ischange")) {
                content = OTKdStringHelper.billName(count);
                count++;
            } else {
                content = OTKdStringHelper.billName();
            }
            // When rows share a bill number, the first label assigned from the bottom is kept.
            if (row.containsProperty("billno") && !map.containsKey(row.getString("billno"))) {
                map.put(row.getString("billno"), content);
            }
        }

        rows.forEach(row -> {
            // Rows lacking billno or inputdevicetype keep their current value.
            if (row.containsProperty("billno") && row.containsProperty("inputdevicetype")) {
                String no = row.getString("billno");
                row.set("inputdevicetype", map.get(no));
            }
        });
        return rows;
    }
}
