// Stand-in for the host platform (kd.bos): a list page as its plug-ins see it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;

public interface IListView {
    ListSelectedRow getCurrentSelectedRowInfo();
}
