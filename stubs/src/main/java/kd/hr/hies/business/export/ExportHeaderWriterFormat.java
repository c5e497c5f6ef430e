// Replacement of an HR template header node (kd.hr): its column groups, and its columns by field key,
// each with its attributes ("InputType").
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final String name;
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ExportHeaderWriterFormat(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
