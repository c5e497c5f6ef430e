// Stand-in for the host platform (kd.bos): opens a base-data page.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
