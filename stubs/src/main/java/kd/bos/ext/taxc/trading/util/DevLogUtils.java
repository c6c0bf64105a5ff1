// Host stand-in (tax module): the tax calculation's trace lines, written to the caller's log.
package kd.bos.ext.taxc.trading.util;

import kd.bos.logging.Log;

public class DevLogUtils {
    private final Log logger;

    public DevLogUtils(Log logger) {
        this.logger = logger;
    }

    public void writeTaxcLineInfoLog(String message) {
        logger.info(message);
    }
}
