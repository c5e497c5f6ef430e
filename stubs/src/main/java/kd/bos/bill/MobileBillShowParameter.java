// Stand-in for the host platform (kd.bos): opens a mobile bill page.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
