package downloadcore;

import java.util.Locale;

/**
 * 任务开始以来的平均速度
 */
public class SpeedCalculator {

    final long begin = System.nanoTime();
    volatile long bytes;

    public long getBytesPerSecond() {
        long millis = (System.nanoTime() - begin) / 1000000;
        return millis > 0 ? bytes * 1000 / millis : bytes;
    }

    public String getSpeedText() {
        long speed = getBytesPerSecond();
        return speed < 1024 * 1024 ? speed / 1024 + " KB/s" : String.format(Locale.US, "%.1f MB/s", speed / 1048576f);
    }
}
