/*
 * Cnd subclass with a static factory that returns an empty CndPlus condition.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }
}
