/*
 * Stand-in for the host platform: a text in several languages, keyed by language (zh_CN, ...).
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text in the current language, else in zh_CN, else any. */
    public String getLocaleValue() {
        String v = get(Lang.get().name());
        if (v == null) {
            v = get(Lang.zh_CN.name());
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
