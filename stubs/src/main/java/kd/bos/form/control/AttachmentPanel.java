// Stand-in for the host platform (kd.bos): the files attached on a page. A stored bill starts with its
// bos_attachment records; the console's "attach" adds a file.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> files = new ArrayList<>();

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
        long billId = view.getModel().getDataEntity().getLong("id");
        if (billId != 0) {
            for (DynamicObject file : Store.query("bos_attachment", new QFilter("finterid", "=", billId))) {
                Map<String, Object> data = new HashMap<>();
                data.put("id", file.getPkValue());
                data.put("name", file.getString("name"));
                files.add(data);
            }
        }
    }

    public List<Map<String, Object>> getAttachmentData() {
        return files;
    }

    public void attach(String name) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        files.add(data);
        view.showContent(key, files.size() + " files");
    }
}
