// Stand-in for the host platform (kd.bos): raised before one bill is imported.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs {
}
