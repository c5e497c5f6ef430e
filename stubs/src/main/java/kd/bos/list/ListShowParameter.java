// Stand-in for the host platform (kd.bos): opens the list of a bill form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
}
