// Host stand-in: global ids.
package kd.bos.servicehelper;

import standin.Db;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Db.genId();
    }
}
