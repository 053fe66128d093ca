package assist;

import downloadcore.SpeedCalculator;

public class SpeedAssist {

    /**
     * 随 infoReady 交给监听器的任务速度
     */
    public static class SpeedModel {
        public final SpeedCalculator speed;

        public SpeedModel(SpeedCalculator speed) {
            this.speed = speed;
        }
    }
}
