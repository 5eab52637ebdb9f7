/*
 * Splits values into a low and a high group by two-center clustering. The centers start at 0 and
 * 255 and each moves to its group's mean. The result is the largest low-group value, used as the
 * cut between dark and light samples.
 */
package com.zc.fingerutil_zc;

import java.util.Arrays;

/**
 * 该算法采用的是 K-means聚类算法 的一维定制方案
 */
class ThresholdCalculator {

    public static int computeThreshold(int[] data) {

        if (data == null || data.length == 0) return 0;

        int[] clusters = new int[]{0, 255};
        int[] clusterA = new int[data.length];
        int[] clusterB = new int[data.length];
        int lastA = 0;
        int lastB = 255;
        int ca = 0;
        int cb = 0;
        int sa;
        int sb;

        int num = 0;
        while (true) {
            Arrays.fill(clusterA, 0);
            Arrays.fill(clusterB, 0);
            sa = 0;
            sb = 0;

            ca = 0;
            cb = 0;

            for (int datum : data) {
                if (Math.abs(datum - clusters[0]) < Math.abs(datum - clusters[1])) {
                    clusterA[ca++] = datum;
                    sa += datum;
                } else {
                    clusterB[cb++] = datum;
                    sb += datum;
                }
            }

            lastA = ca != 0 ? sa / ca : (clusters[0] == 0 ? 127 : clusters[0] / 2);
            lastB = cb != 0 ? sb / cb : clusters[1] / 2;

            // At most 12 passes run, and the loop also ends as soon as neither center moves.
            if (num++ > 10) break;
            if (clusters[1] == lastB && clusters[0] == lastA) break;

            // 更新聚类中心
            clusters[1] = lastB;
            clusters[0] = lastA;
        }

        Arrays.sort(clusterA);
        // Unused slots stay 0, so after sorting the last slot holds the low group's maximum: {10,
        // 20, 200, 240} settles at centers 15 and 220 and returns 20.
        return clusterA[data.length - 1];
    }
}
