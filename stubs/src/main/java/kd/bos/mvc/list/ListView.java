// Stand-in for the host platform (kd.bos): the list page of a bill form. Its plug-ins are the form's
// "listplugins"; its columns the form's "listfields".
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormView;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected List<String> pluginNames() {
        return EntityMetadataCache.getListPlugins(getEntityId());
    }

    public String getEntityTypeId() {
        return getEntityId();
    }

    /** The rows the list shows: its plug-ins may hand in the data provider. */
    public DynamicObjectCollection getData() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListDataProvider(args);
            }
        });
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(getEntityId());
        List<ListField> fields = new ArrayList<>();
        for (String key : EntityMetadataCache.getListFields(getEntityId())) {
            fields.add(new ListField(key));
        }
        provider.setListFields(fields);
        return provider.getData(0, Integer.MAX_VALUE);
    }
}
