// Replacement of the HR core bill plug-in base (kd.hr), written for this project.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillEdit extends HRDataBaseEdit {
}
