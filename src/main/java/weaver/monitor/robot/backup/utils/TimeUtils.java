/*
 * Static helpers that parse and format date strings with SimpleDateFormat, and shift a millisecond
 * timestamp by a short range string. Each method builds its own formatter, so calls share no
 * formatter state. A failed parse is reported differently per method: isValid returns false,
 * getCalendar returns null and parseDate throws ParseException.
 */
package weaver.monitor.robot.backup.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TimeUtils() {
    }

    public static boolean isValid(String dateStr, String dateFormatter) {
        DateFormat sdf = new SimpleDateFormat(dateFormatter);
        // Strict parsing makes out-of-range fields such as month 13 fail instead of rolling into
        // the next year.
        sdf.setLenient(false);
        try {
            // Only a leading match is needed, so text after a valid date still counts as valid.
            sdf.parse(dateStr);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    public static Calendar getCalendar(String datetime,String formart) {
        SimpleDateFormat SDF = new SimpleDateFormat(formart);
        // The formatter here stays lenient, so out-of-range fields roll over rather than giving
        // null.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(SDF.parse(datetime));
            return calendar;
        } catch (ParseException e) {
        }
        return null;
    }

    /**
     * Shifts {@code now} (millis) by a range such as "3d", "2h", "30m" or "10s".
     * Returns null for an unknown unit suffix.
     */
    public static Long parseTimeDiff(String clearTimeRange,Long now,boolean isAdd){
        Long rs = null;
        String timeString = clearTimeRange.trim();
        // The last character picks the unit and is case-sensitive, so "3D" lands in default and
        // yields null; an empty or blank range throws here.
        switch (timeString.substring(timeString.length()-1))
        {
            case "d":
                // Splitting on the unit letter keeps the number before it: "3d" gives 3, and
                // 3*24*60*60*1000 shifts by 259200000 ms.
                int day = Integer.parseInt(timeString.split("d")[0]);
                if(isAdd){
                    rs = (now+day*24*60*60*1000L);
                }else {
                    rs = (now-day*24*60*60*1000L);
                }
                break;
            case "h":
                int hour = Integer.parseInt(timeString.split("h")[0]);

                if(isAdd){
                    rs = (now+hour*60*60*1000L);
                }else {
                    rs = (now-hour*60*60*1000L);
                }
                break;
            case "m":
                int min = Integer.parseInt(timeString.split("m")[0]);

                if(isAdd){
                    rs = (now + min*60*1000L);
                }else {
                    rs = (now - min*60*1000L);
                }
                break;
            case "s":
                int second = Integer.parseInt(timeString.split("s")[0]);
                if(isAdd){
                    rs = (now+second*1000L);
                }else {
                    rs = (now-second*1000L);
                }
                break;
            default:
                break;
        }

        return rs;
    }

    public static Date parseDate(String lastTime, String s) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(s);

        Date date = formatter.parse(lastTime);

        return date;
    }

    public static String getTimeString(Date date) {
        // The quoted separators give the same text as DEFAULT_TIME_FORMAT, so the result parses
        // back with that pattern.
        String timestrformart = "yyyy'-'MM'-'dd' 'HH:mm:ss";
        SimpleDateFormat SDF = new SimpleDateFormat(timestrformart);
        String timeString = SDF.format(date);
        return timeString;
    }
}
