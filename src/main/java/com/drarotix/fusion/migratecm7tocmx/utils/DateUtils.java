/*
 * Converts a Date to the last second of its calendar day in the JVM default time zone, returned
 * either as epoch milliseconds or as a LocalDateTime.
 */
package com.drarotix.fusion.migratecm7tocmx.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
    public static long parseDateToTimestamp(Date date) {
        LocalDate localDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        // An instant at 10:15 local time becomes 23:59:59.000 of the same local day, so the final
        // 999 ms of that day fall after this bound.
        LocalDateTime endOfDay = localDate.atTime(23, 59, 59);
        return endOfDay.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static LocalDateTime parseDateToLocalDateTime(Date date) {
        LocalDate localDate = date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
        return localDate.atTime(23, 59, 59);
    }
}
