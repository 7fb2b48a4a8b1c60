/*
 * Computes how many extra ads newDataSource can add after its last fixed position, spaced by the
 * interval.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import java.util.ArrayList;

public class PFXAdSpot_PFXNativeListType {
    /**
     * Returns the smaller of two counts: interval slots left after the last position, and ads
     * still unplaced. It returns 0 if the list ends before that position or nothing is unplaced.
     * The interval must be non-zero.
     */
    static int countWillInsertAd(ArrayList array, ArrayList<Integer> adPositions, int poolAndPreAdsCnt, int interval) {
        int optionAdCount = 0;

        int adPositionsSize = adPositions.size();
        int lastAdPosition = adPositions.get(adPositionsSize-1);
        int arraySize = array.size();
        if (arraySize < lastAdPosition) {
            return 0;
        }

        optionAdCount = (arraySize - lastAdPosition) / interval;

        // 追加しなければならない個数
        int addCount = poolAndPreAdsCnt - adPositionsSize;
        if (addCount <= 0) {
            optionAdCount = 0;
        } else if (optionAdCount > addCount) {
            optionAdCount = addCount;
        }

        return optionAdCount;
    }
}
