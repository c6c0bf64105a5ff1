// Host stand-in: a branch parameter as named values.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> implements Param {
    private static final long serialVersionUID = 1L;
}
