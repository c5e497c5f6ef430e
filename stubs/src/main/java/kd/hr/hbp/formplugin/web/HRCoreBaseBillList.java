// Replacement of the HR core bill list plug-in base (kd.hr), written for this project.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseBillList extends HRDataBaseList {
}
