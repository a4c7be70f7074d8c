package com.brinelia.logger;

import java.util.logging.Logger;

/**
 * 日志（java.util.logging）
 */
public class Logs {

    /**
     * Writes one log line under the tag.
     */
    public static void writeLog(String message, String tag) {
        Logger.getLogger(tag).info(message);
    }
}
