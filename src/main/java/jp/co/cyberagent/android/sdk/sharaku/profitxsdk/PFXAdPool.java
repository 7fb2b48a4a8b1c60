/*
 * Holds fetched ads for one tag id in a first-in, first-out queue. Request callbacks enqueue ads,
 * and fetch code dequeues one or several at a time. Every queue access is synchronized on the
 * queue itself, so enqueue, dequeue and count can run on different threads. Expired ads are
 * removed at the start of each dequeue, while count only subtracts them.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.sdk.sharaku.profitxsdk.models.PFXAd;

class PFXAdPool {
    Context mContext;
    String mTagId;
    /**
     * The head is the oldest ad, and every dequeue takes from the head.
     */
    private LinkedList<PFXAd> mQueue;

    /**
     * コンストラクタ
     * @param tagId タグID
     */
    PFXAdPool(Context context, String tagId) {
        this.mContext = context;
        this.mTagId = tagId;
        mQueue = new LinkedList<>();
    }

    /**
     * エンキュー
     */
    void enqueue(final PFXAd info) {
        synchronized (mQueue) {
            mQueue.add(info);
        }
    }

    /**
     * デキュー
     */
    PFXAd dequeue() {
        synchronized (mQueue) {
            // The lock is reentrant, so this reuses the batch path with a count of 1 and purges
            // expired ads too. It returns null only when the pool is empty.
            LinkedList<PFXAd> ads = dequeue(1);
            return ads != null && !ads.isEmpty() ? ads.getFirst() : null;
        }
    }

    /**
     * デキュー
     * @return LinkedList<PFXAd>
     */
    LinkedList<PFXAd> dequeue(Integer plcmtcnt) {
        synchronized (mQueue) {
            // 既にexpireしている場合は除外しておく
            LinkedList<PFXAd> expiredQueue = expiredQueue(mQueue);
            if (expiredQueue != null) {
                for (PFXAd eInfo: expiredQueue) {
                    mQueue.remove(eInfo);
                }
            }

            LinkedList<PFXAd> ads;
            if (mQueue.size() <= 0) {
                ads = new LinkedList<>();
            } else {

                int queueCount = mQueue.size();
                // Counts of 1 or less, including 0 and negatives, take only the head ad.
                if (plcmtcnt <= 1) {
                    PFXAd info = mQueue.getFirst();
                    if (info != null) {
                        mQueue.removeFirst();
                        ads = new LinkedList<>();
                        ads.add(info);
                    } else {
                        ads = new LinkedList<>();
                    }
                } else {
                    int adCount;
                    if (queueCount < plcmtcnt) {
                        // プールされている広告数 < PLCMTCNT の場合は プールされている広告数を採用する
                        adCount = queueCount;
                    } else {
                        adCount = plcmtcnt;
                    }
                    // Takes the first adCount ads from the head. For example, 3 pooled with
                    // plcmtcnt 5 gives 3, and 8 pooled gives 5. removeAll then drops every queued
                    // element equal to a taken one.
                    List<PFXAd> tmp = Arrays.asList(Arrays.copyOfRange(mQueue.toArray(new PFXAd[0]), 0, adCount));
                    ads = new LinkedList<>(tmp);
                    if (ads.isEmpty()) {
                        ads = new LinkedList<>();
                    } else {
                        mQueue.removeAll(ads);
                    }
                }

            }
            return ads;
        }
    }

    /**
     * 期限切れの広告を取得
     */
    LinkedList<PFXAd> expiredQueue(LinkedList<PFXAd> srcQueue) {
        LinkedList<PFXAd> expiredQueue = new LinkedList<>();
        long nowMillis = System.currentTimeMillis();
        for (PFXAd info: srcQueue) {
            // 広告期限が現在時刻以前の場合は期限切れ
            if (info.getExpireTimeSeconds() <= nowMillis) {
                expiredQueue.add(info);
            }
        }
        return expiredQueue;
    }

    /**
     * 広告素材の件数
     */
    int count() {
        synchronized (mQueue) {
            // Expired ads are counted here but not removed, so they stay queued until the next
            // dequeue.
            int expiredCount = expiredQueue(mQueue).size();
            return mQueue.size() - expiredCount;
        }
    }
}
