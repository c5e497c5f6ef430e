// Stand-in for the HR import framework (kd.hr, a host part): runs an import job from the list page it was
// started on. The HR import plug-ins among the list's plug-ins hear, in order: the template header,
// the start page, the job start, each parsed bill, validation (the built-in check that each basedata
// number exists, then the plug-ins' validators), the built bills before the operation; then the bills
// without errors are saved through the form's save operation. Prints the template's columns and a line per bill.
package kd.hr.impt.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillImporter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class ImportTask {
    private static final String SHEET = "Sheet1";

    private ImportTask() {
    }

    public static void run(ListView list, Path file) {
        String entityId = list.getBillFormId();
        List<HRImportPlugin> plugins = new ArrayList<>();
        list.fire(plugin -> {
            if (plugin instanceof HRImportPlugin) {
                plugins.add((HRImportPlugin) plugin);
            }
        });
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
        List<ExportHeaderWriterFormat> header = template(type);
        plugins.forEach(plugin -> plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(header)));
        for (ExportHeaderWriterFormat group : header.get(0).getNext()) {
            List<String> columns = new ArrayList<>();
            group.getProperties().forEach((key, column) -> columns.add(key + ":" + ((Map<?, ?>) column).get("InputType")));
            list.show("template " + group.getName() + " " + String.join(" ", columns));
        }
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(list.getPageId());
        plugins.forEach(plugin -> plugin.afterLoadStartPage(start));
        plugins.forEach(plugin -> plugin.afterInitContext(new AfterInitContextArgs()));
        List<ImportBillData> bills = new ArrayList<>();
        for (JSONObject bill : BillImporter.readBills(file, entityId)) {
            JSONObject data = new JSONObject();
            data.put(entityId, bill);
            ImportBillData one = new ImportBillData(entityId, data, SHEET, bill.getInteger("$excelIndex"), (Integer) bill.remove("$excelEndIndex"));
            bills.add(one);
            plugins.forEach(plugin -> plugin.afterParseBillData(new AfterParseBillDataEventArgs(one)));
        }
        plugins.forEach(plugin -> plugin.beforeValidate(new kd.hr.impt.common.plugin.BeforeValidateEventArgs(bills)));
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(start.getExtParams());
        plugins.forEach(plugin -> plugin.beforeInitValidator(validators));
        ImportLog log = new ImportLog();
        for (ImportBillData bill : bills) {
            checkNumbers(type, bill.getData().getJSONObject(entityId), bill, log);
        }
        for (AbstractValidateHandler handler : validators.getValidators().values()) {
            // Only handlers that answer AFTER run here, once the built-in number check is done; a
            // handler that answers BEFORE is never called in this stub, while the framework runs
            // such handlers ahead of its built-in checks.
            if (handler.setValidatorRole() == ValidatorOrderEnum.AFTER) {
                handler.validate(bills, log);
            }
        }
        Set<Integer> failed = new HashSet<>();
        log.getRowLogs().forEach(row -> {
            list.show("row " + row.getStart() + ": " + row.getMessage());
            for (int i = row.getStart(); i <= row.getEnd(); i++) {
                failed.add(i);
            }
        });
        List<BillView> pages = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!failed.contains(bill.getStartIndex())) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(entityId);
                BillView page = new BillView(parameter);
                build(page.getModel().getDataEntity(), bill.getData().getJSONObject(entityId));
                if (page.getModel().getDataEntity().getDynamicObject("attfilebasef7") == null) {
                    list.show("row " + bill.getStartIndex() + ": attfilebasef7 is required");
                } else {
                    pages.add(page);
                }
            }
        }
        DynamicObject[] objects = pages.stream().map(page -> page.getModel().getDataEntity()).toArray(DynamicObject[]::new);
        plugins.forEach(plugin -> plugin.beforeCallOperation(new BeforeCallOperationEventArgs(objects)));
        for (BillView page : pages) {
            DynamicObject object = page.getModel().getDataEntity();
            OperationResult result = new FormOperate("save", page).execute();
            list.show(result.isSuccess() ? "saved " + object.getString("billno") + " pk " + object.getPkValue() : "not saved: " + result.getMessage());
        }
    }

    /** The template: one group for the header fields and one for each entry, every column text but its type's. */
    private static List<ExportHeaderWriterFormat> template(DynamicObjectType type) {
        ExportHeaderWriterFormat root = new ExportHeaderWriterFormat(type.getName());
        ExportHeaderWriterFormat head = new ExportHeaderWriterFormat(type.getName());
        root.getNext().add(head);
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && "entry".equals(property.getKind())) {
                ExportHeaderWriterFormat entry = new ExportHeaderWriterFormat(property.getName());
                for (DynamicProperty field : ((DynamicCollectionProperty) property).getItemType().getProperties()) {
                    entry.getProperties().put(field.getName(), new java.util.HashMap<>(Map.of("InputType", field.getKind())));
                }
                root.getNext().add(entry);
            } else {
                head.getProperties().put(property.getName(), new java.util.HashMap<>(Map.of("InputType", property.getKind())));
            }
        }
        return new ArrayList<>(List.of(root));
    }

    /** The built-in check: each basedata cell given by number names an existing record. */
    private static void checkNumbers(DynamicObjectType type, JSONObject values, ImportBillData bill, ImportLog log) {
        for (DynamicProperty property : type.getProperties()) {
            Object cell = values.get(property.getName());
            if (property.isBasedata() && cell instanceof JSONObject && ((JSONObject) cell).get("number") != null
                    && BillImporter.cellValue(property, cell) == null) {
                log.writeRowLog(SHEET, bill.getStartIndex(), bill.getEndIndex(),
                        property.getName() + ": " + ((JSONObject) cell).get("number") + " 不存在。");
            }
        }
    }

    private static void build(DynamicObject object, JSONObject values) {
        for (DynamicProperty property : object.getDataEntityType().getProperties()) {
            Object cell = values.get(property.getName());
            if (property instanceof DynamicCollectionProperty && cell instanceof JSONArray) {
                for (Object row : (JSONArray) cell) {
                    DynamicObject line = object.getDynamicObjectCollection(property.getName()).addNew();
                    ((JSONObject) row).forEach((key, value) -> line.set(key,
                            BillImporter.cellValue(line.getDataEntityType().getProperty(key), value)));
                }
            } else if (cell != null && !(property instanceof DynamicCollectionProperty)) {
                object.set(property.getName(), BillImporter.cellValue(property, cell));
            }
        }
    }
}
