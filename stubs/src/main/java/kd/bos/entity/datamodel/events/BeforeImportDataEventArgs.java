// Stand-in for the host platform (kd.bos): raised before one bill is imported.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
