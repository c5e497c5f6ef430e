package kd.wtc.wtom.fromplugin.web.otapplybill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;

/**
 * Data provider of the overtime bill lists: the rows also carry ischange, parent and applytyperadio, which
 * the list plug-ins read even when no column shows them.
 */
public class OtApplyListProvider extends ListDataProvider {
    @Override
    public void setListFields(List<ListField> listFields) {
        List<ListField> fields = new ArrayList<>(listFields);
        fields.add(new ListField("ischange"));
        fields.add(new ListField("parent"));
        fields.add(new ListField("applytyperadio"));
        super.setListFields(fields);
    }
}
