package weaver.monitor.robot.server.util;

import java.time.LocalDate;

/**
 * A counter that starts again at 1 every day.
 */
public class DailyResetCounterUtil {

    private static LocalDate day = LocalDate.now();
    private static int count;

    public static synchronized int getDailyIncrement() {
        LocalDate today = LocalDate.now();
        if (!today.equals(day)) {
            day = today;
            count = 0;
        }
        return ++count;
    }
}
