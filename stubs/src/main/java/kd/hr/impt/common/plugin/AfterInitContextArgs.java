// Replacement of an HR import event (kd.hr): the import job started.
package kd.hr.impt.common.plugin;

public class AfterInitContextArgs {
}
