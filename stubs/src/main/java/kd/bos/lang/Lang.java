/*
 * Stand-in for the host platform: the languages a user may work in.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {

    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
