/*
 * Supplies the rows of the batch overtime change list and adds a computed label to each row. Rows
 * are sorted by ascending id and labelled by position in the list. The first row is marked as the
 * original bill and row i as the i-th change. The list is then reversed, so the most recent change
 * appears first.
 */
package kd.wtc.wtom.fromplugin.web.otapplybill.batch;

import java.util.Collections;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

public class BatchOtChangeListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // The changeinfo property is registered on the row type before the empty check, so even an
        // empty page carries the field.
        rows.getDynamicObjectType().registerProperty("changeinfo", String.class, "",false);
        // 为空直接返回
        if (rows.isEmpty()) {
            return rows;
        }
        // 按ID升序
        rows.sort(Comparator.comparing(dy -> dy.getLong("id")));
        // 生成变更版本描述
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // The row's position in the whole list fills the change number; for example, with ids
            // 5, 9 and 12 after sorting on the first page, id 9 becomes change 1 and id 12 change
            // 2, while id 5 is relabelled as the original.
            String content = ResManager.loadKDString("第{0}次变更", "BatchOtUpdateListProvider_0", "wtc-wtom-formplugin", start + i);
            if (start + i == 0) {
                content = ResManager.loadKDString("原单信息", "BatchOtUpdateListProvider_1", "wtc-wtom-formplugin");
            }
            row.set("changeinfo", content);
        }
        // 反转前端显示
        Collections.reverse(rows);
        return rows;
    }
}
