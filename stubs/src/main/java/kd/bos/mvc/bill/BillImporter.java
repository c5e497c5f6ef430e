// Stand-in for the host platform (kd.bos): imports bills from a CSV file. The header names the fields
// ("attfilebasef7.number" for a basedata cell by number, "sdentry.otstartdate" for an entry field); each
// line is one bill row, and the lines of one bill share the "billkey" column. The form's import raises
// initImportData once, then for each bill beforeImportData, queryImportBasedata and afterImportData
// around filling a new bill, and saves the bill unless a plug-in cancelled it.
package kd.bos.mvc.bill;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.FormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Reads the whole file, groups its lines by the first column into one JSON bill each (numbering
 * each line by its sheet row, file index plus one, so the first data line is row 2), nests dotted
 * header names through put and gathers entry cells into one row per line. importBills then opens a
 * single bill page and reuses its model for every bill, refilling a new data entity each time.
 * Basedata cells are resolved to ids by cellValue before queryImportBasedata and written, with the
 * other fields, between beginInit and endInit, so no propertyChanged is raised. Each bill yields
 * one printed line, and the page is closed after the last one.
 */
public final class BillImporter {
    private BillImporter() {
    }

    /** The bills of the file: their fields, "sdentry"/"scentry" arrays of rows, "$excelIndex" and "$excelEndIndex". */
    public static List<JSONObject> readBills(Path file, String entityId) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        String[] header = lines.get(0).split(",", -1);
        Map<String, JSONObject> bills = new LinkedHashMap<>();
        for (int line = 1; line < lines.size(); line++) {
            if (lines.get(line).isBlank()) {
                continue;
            }
            String[] cells = lines.get(line).split(",", -1);
            int sheetRow = line + 1;
            JSONObject bill = bills.computeIfAbsent(cells[0], key -> new JSONObject());
            bill.putIfAbsent("$excelIndex", sheetRow);
            bill.put("$excelEndIndex", sheetRow);
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            for (int i = 1; i < header.length && i < cells.length; i++) {
                if (cells[i].isEmpty()) {
                    continue;
                }
                String[] path = header[i].split("\\.", 2);
                DynamicProperty property = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId).getProperty(path[0]);
                if (property instanceof DynamicCollectionProperty && path.length > 1) {
                    put(rows.computeIfAbsent(path[0], key -> new JSONObject()), path[1], cells[i]);
                } else {
                    put(bill, header[i], cells[i]);
                }
            }
            rows.forEach((entry, row) -> {
                if (!bill.containsKey(entry)) {
                    bill.put(entry, new JSONArray());
                }
                bill.getJSONArray(entry).add(row);
            });
        }
        return new ArrayList<>(bills.values());
    }

    private static void put(JSONObject target, String key, String value) {
        int dot = key.indexOf('.');
        if (dot < 0) {
            target.put(key, value);
        } else {
            if (!(target.get(key.substring(0, dot)) instanceof JSONObject)) {
                target.put(key.substring(0, dot), new JSONObject());
            }
            put(target.getJSONObject(key.substring(0, dot)), key.substring(dot + 1), value);
        }
    }

    /** A cell as the field keeps it: a record found by its number or id, a combo item by its name, or the text. */
    public static Object cellValue(DynamicProperty property, Object cell) {
        if (property.isBasedata() && cell instanceof Map) {
            Map<?, ?> ref = (Map<?, ?>) cell;
            if (ref.get("id") != null) {
                return ref.get("id");
            }
            List<kd.bos.dataentity.entity.DynamicObject> found = ref.get("number") == null ? List.of()
                    : Store.query(property.getRefEntity(), new QFilter("number", "=", ref.get("number")));
            return found.isEmpty() ? null : found.get(0).getPkValue();
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (item.getName().getLocaleValue().equals(cell)) {
                    return item.getValue();
                }
            }
        }
        return property.convert(cell);
    }

    /** The form's own import of the file; prints a line per bill. */
    public static void importBills(String formId, Path file) {
        List<JSONObject> bills = readBills(file, formId);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        FormView page = SessionManager.getCurrent().showForm(parameter);
        BillModel model = page.getModel();
        List<Map<String, Object>> rows = new ArrayList<>(bills);
        page.fire(plugin -> plugin.initImportData(new InitImportDataEventArgs(rows)));
        for (JSONObject bill : bills) {
            model.createNewData();
            page.fire(plugin -> plugin.beforeImportData(new BeforeImportDataEventArgs()));
            Map<BasedataItem, List<Object>> found = new LinkedHashMap<>();
            for (DynamicProperty property : model.getDataEntity().getDataEntityType().getProperties()) {
                if (property.isBasedata() && bill.get(property.getName()) instanceof Map) {
                    Object id = cellValue(property, bill.get(property.getName()));
                    found.put(new BasedataItem(property.getName(), bill.getJSONObject(property.getName()).getString("number")),
                            id == null ? new ArrayList<>() : new ArrayList<>(List.of(id)));
                }
            }
            page.fire(plugin -> plugin.queryImportBasedata(new QueryImportBasedataEventArgs(found)));
            model.beginInit();
            found.forEach((item, ids) -> model.setValue(item.getFieldKey(), ids.isEmpty() ? null : ids.get(0)));
            for (DynamicProperty property : model.getDataEntity().getDataEntityType().getProperties()) {
                Object cell = bill.get(property.getName());
                if (property instanceof DynamicCollectionProperty && cell instanceof JSONArray) {
                    model.deleteEntryData(property.getName());
                    for (Object values : (JSONArray) cell) {
                        int row = model.createNewEntryRow(property.getName());
                        ((JSONObject) values).forEach((key, value) -> model.setValue(key,
                                cellValue(((DynamicCollectionProperty) property).getItemType().getProperty(key), value), row));
                    }
                } else if (cell != null && !property.isBasedata() && !(property instanceof DynamicCollectionProperty)) {
                    model.setValue(property.getName(), cellValue(property, cell));
                }
            }
            model.endInit();
            ImportDataEventArgs imported = new ImportDataEventArgs(model);
            page.fire(plugin -> plugin.afterImportData(imported));
            String rowNo = "row " + bill.getInteger("$excelIndex") + ": ";
            if (imported.isCancel()) {
                page.show(rowNo + String.join(" ", imported.getCancelMessages()));
                continue;
            }
            OperationResult result = page.invokeOperation("save");
            page.show(rowNo + (result != null && result.isSuccess() ? "saved " + model.getDataEntity().getString("billno") : "not saved"));
        }
        SessionManager.getCurrent().closed(page);
    }
}
