// Stand-in for the host platform (kd.bos): a text in the user's language; here one text for all.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class LocaleString implements Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    public String getLocaleValue_en() {
        return value;
    }

    public String getLocaleValue_zh_CN() {
        return value;
    }

    public String getLocaleValue_zh_TW() {
        return value;
    }
}
