// The console client of the stand-in host: runs the forms from a script file (or standard input), one
// command a line, and prints what each command made the pages show. A value with spaces is quoted.
package kd.bos.mvc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.mvc.bill.BillImporter;
import kd.bos.mvc.list.ListView;
import kd.hr.impt.core.ImportTask;
import kd.bos.orm.Store;

public final class Console {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static FormView current;

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            List<String> before = SessionManager.getCurrent().pageIds();
            try {
                run(tokens(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
            FormView opened = SessionManager.getCurrent().lastOpenedPage(before);
            current = opened == null ? current : opened;
            SessionManager.getCurrent().takeShown().forEach(shown -> System.out.println("  " + shown));
        }
    }

    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(line);
        while (matcher.find()) {
            tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return tokens;
    }

    private static FormView page() {
        FormView view = current != null && SessionManager.getCurrent().getView(current.getPageId()) == current
                ? current : SessionManager.getCurrent().lastView();
        if (view == null) {
            throw new IllegalStateException("no page is open");
        }
        return view;
    }

    static void run(List<String> words) {
        String command = words.get(0);
        switch (command) {
            case "load":
                load(words.get(1));
                break;
            case "open":
                open(words);
                break;
            case "set":
                page().getModel().setValue(words.get(1), words.get(2), words.size() > 3 ? Integer.parseInt(words.get(3)) : -1);
                break;
            case "addrow":
                page().getModel().createNewEntryRow(words.get(1));
                break;
            case "delrow":
                page().getModel().deleteEntryRow(words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "f7":
                f7(page(), words.get(1), words.size() > 2 ? Integer.parseInt(words.get(2)) : -1);
                break;
            case "attach":
                ((AttachmentPanel) page().getControl("attachmentpanel")).attach(words.get(1));
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(words.get(1)));
                break;
            case "op":
                page().invokeOperation(words.get(1));
                break;
            case "close":
                FormView closing = page();
                closing.close();
                if (SessionManager.getCurrent().getView(closing.getPageId()) == null) {
                    current = closing.getParentView() instanceof FormView ? (FormView) closing.getParentView() : null;
                }
                break;
            case "page":
                FormView chosen = (FormView) SessionManager.getCurrent().getView(words.get(1));
                if (chosen == null) {
                    throw new IllegalArgumentException("no open page " + words.get(1));
                }
                current = chosen;
                System.out.println("  current page " + page().getPageId() + " " + page().getEntityId());
                break;
            case "answer":
                page().answer("yes".equals(words.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "list":
                list(words.get(1));
                break;
            case "select":
                if (page() instanceof ListView) {
                    ((ListView) page()).select(words.subList(1, words.size()).stream().map(Integer::valueOf).toArray(Integer[]::new));
                } else {
                    page().getModel().setEntryCurrentRowIndex(Integer.parseInt(words.get(1)));
                }
                break;
            case "click":
                page().click(words.get(1));
                break;
            case "mobsearch":
                MobileSearch search = page().getControl(words.get(1));
                if (words.size() > 2) {
                    search.type(words.get(2));
                } else {
                    search.cancel();
                }
                break;
            case "return":
                FormView returning = page();
                if (words.size() > 1) {
                    returning.returnDataToParent(returnValue(words.subList(1, words.size())));
                    returning.close();
                } else {
                    ((ListView) returning).returnSelection();
                }
                current = returning.getParentView() instanceof FormView ? (FormView) returning.getParentView() : null;
                break;
            case "search":
                ((ListView) page()).search(words.get(1), words.get(2), words.subList(3, words.size()));
                break;
            case "export":
                for (DynamicObject row : ((ListView) page()).export()) {
                    StringBuilder line = new StringBuilder("  export:");
                    for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                        line.append(' ').append(property.getName()).append('=').append(text(property, row.get(property.getName())));
                    }
                    System.out.println(line);
                }
                break;
            case "import":
                BillImporter.importBills(words.get(1), Path.of(words.get(2)));
                break;
            case "hrimport":
                list(words.get(1));
                ImportTask.run((ListView) current, Path.of(words.get(2)));
                break;
            case "link":
                ((ListView) page()).link(Integer.parseInt(words.get(1)), words.get(2));
                break;
            case "show":
                show(page());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /**
     * What a page the host does not serve hands back: key=value pairs a map, ids selected rows, other
     * words a list of texts.
     */
    private static Object returnValue(List<String> words) {
        if (words.stream().allMatch(word -> word.contains("="))) {
            Map<String, String> map = new LinkedHashMap<>();
            words.forEach(word -> map.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1)));
            return map;
        }
        if (words.stream().allMatch(word -> word.matches("\\d+"))) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            words.forEach(word -> rows.add(new ListSelectedRow(Long.valueOf(word))));
            return rows;
        }
        return new ArrayList<>(words);
    }

    private static void open(List<String> words) {
        FormShowParameter parameter = new FormShowParameter();
        int next = 2;
        if (words.size() > 2 && words.get(2).matches("\\d+")) {
            BillShowParameter bill = EntityMetadataCache.isMobile(words.get(1)) ? new MobileBillShowParameter() : new BillShowParameter();
            bill.setPkId(Long.valueOf(words.get(2)));
            bill.setStatus(OperationStatus.EDIT);
            bill.setBillStatus(BillOperationStatus.EDIT);
            parameter = bill;
            next = 3;
        } else if (EntityMetadataCache.getTable(words.get(1)) != null) {
            parameter = new BillShowParameter();
        }
        parameter.setFormId(words.get(1));
        for (String pair : words.subList(next, words.size())) {
            int eq = pair.indexOf('=');
            parameter.setCustomParam(pair.substring(0, eq), pair.substring(eq + 1));
        }
        FormView opened = SessionManager.getCurrent().showForm(parameter);
        current = opened == null ? current : opened;
    }

    private static void list(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        current = SessionManager.getCurrent().showForm(parameter);
    }

    private static void load(String file) {
        JSONObject data;
        try {
            data = JSON.parseObject(Files.readString(Path.of(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        for (Map.Entry<String, Object> table : data.entrySet()) {
            JSONArray records = (JSONArray) table.getValue();
            for (int i = 0; i < records.size(); i++) {
                DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(table.getKey()));
                fill(record, records.getJSONObject(i));
                Store.save(record);
            }
            System.out.println("  loaded " + records.size() + " " + table.getKey());
        }
    }

    private static void fill(DynamicObject object, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = object.getDataEntityType().getProperty(value.getKey());
            if (property == null) {
                throw new IllegalArgumentException("no field " + value.getKey() + " in " + object.getDataEntityType().getName());
            }
            if (property instanceof MulBasedataProp) {
                for (Object id : (JSONArray) value.getValue()) {
                    object.getDynamicObjectCollection(value.getKey()).addNew().set("fbasedataid", id);
                }
            } else if (property instanceof DynamicCollectionProperty) {
                JSONArray rows = (JSONArray) value.getValue();
                DynamicObjectCollection entry = object.getDynamicObjectCollection(value.getKey());
                for (int i = 0; i < rows.size(); i++) {
                    fill(entry.addNew(), rows.getJSONObject(i));
                }
            } else {
                object.set(value.getKey(), property.convert(value.getValue()));
            }
        }
    }

    private static void f7(FormView view, String field, int row) {
        StringBuilder line = new StringBuilder("  f7 " + field + ":");
        for (DynamicObject record : view.f7(field, row)) {
            line.append(' ').append(text(null, record));
            if (record.getDataEntityType().getProperty("name") != null) {
                line.append(' ').append(record.getString("name"));
            }
            line.append(';');
        }
        System.out.println(line);
    }

    private static void show(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).showRows();
            return;
        }
        System.out.println("  page " + view.getPageId() + " " + view.getFormShowParameter().getFormId());
        print(view.getModel().getDataEntity(), "    ");
        System.out.println("    visible " + view.getVisibleStates());
        System.out.println("    enabled " + view.getEnabledStates());
        System.out.println("    must input " + view.getMustInputStates());
        view.getContents().forEach((key, content) -> System.out.println("    " + key + ": " + content));
    }

    private static void print(DynamicObject object, String indent) {
        DynamicObjectType type = object.getDataEntityType();
        for (DynamicProperty property : type.getProperties()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection && !(property instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    System.out.println(indent + property.getName() + "[" + i + "]");
                    print(rows.get(i), indent + "  ");
                }
            } else if (property instanceof MulBasedataProp) {
                List<String> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(item -> ids.add(String.valueOf(item.get("fbasedataid_id"))));
                System.out.println(indent + property.getName() + " = " + ids);
            } else {
                System.out.println(indent + property.getName() + " = " + text(property, value));
            }
        }
    }

    /** A value as the console prints it. */
    public static String text(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.getPkValue() + (ref.getDataEntityType().getProperty("number") != null ? " " + ref.getString("number") : "");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(property != null && "date".equals(property.getKind()) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm").format(value);
        }
        return String.valueOf(value);
    }
}
