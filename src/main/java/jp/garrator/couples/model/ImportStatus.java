/*
 * Plain object, not a table, that holds an import job's progress read from JSON: completion flag,
 * total and processed counts, and last completion time. parse walks every key of ImportStatusKeys
 * and sets each field through setParam, catching errors key by key. A missing or malformed key
 * therefore leaves its field at the Java default (false, 0 or null) without stopping the others.
 */
package jp.garrator.couples.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportStatus {

    private boolean isCompleted;

    private int totalCount;

    private int processedCount;

    private Date lastCompletedAt;

    public enum ImportStatusKeys {
        KEY_IS_COMPLETED("is_completed"),
        KEY_TOTAL_COUNT("total_count"),
        KEY_PROCESSED_COUNT("processed_count"),
        KEY_LAST_COMPLETED_AT("last_completed_at");

        private String mKey;

        private ImportStatusKeys(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    public void setProcessedCount(int processedCount) {
        this.processedCount = processedCount;
    }

    public Date getLastCompletedAt() {
        return lastCompletedAt;
    }

    public void setLastCompletedAt(Date lastCompletedAt) {
        this.lastCompletedAt = lastCompletedAt;
    }

    /**
     * Each key has its own try block. For example, if "total_count" is absent, totalCount stays 0
     * while "processed_count" and the other keys are still read.
     */
    public static ImportStatus parse(JSONObject jsonObject) {
        ImportStatus importStatus = new ImportStatus();
        for (ImportStatusKeys key : ImportStatusKeys.values()) {
            try {
                setParam(importStatus, jsonObject, key);
            } catch (JSONException exception) {
            }
        }
        return importStatus;
    }

    /*
     JSONから取得したbooleanはStringに変換され返却される
      */
    private static boolean covertBoolean(String bool) {
        if (bool.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    private static void setParam(ImportStatus importStatus, JSONObject obj, ImportStatusKeys key) throws JSONException {
        switch (key) {
            case KEY_IS_COMPLETED:
                importStatus.setCompleted(covertBoolean(obj.getString(key.getKey())));
                break;
            case KEY_TOTAL_COUNT:
                importStatus.setTotalCount(obj.getInt(key.getKey()));
                break;
            case KEY_PROCESSED_COUNT:
                importStatus.setProcessedCount(obj.getInt(key.getKey()));
                break;
            case KEY_LAST_COMPLETED_AT:
                // Read as a double Unix time and converted by Base.dateFromUnixTime, so a
                // fractional value such as 1.5 is accepted.
                importStatus.setLastCompletedAt(Base.dateFromUnixTime(obj.getDouble(key.getKey())));
                break;
        }
    }

    @Override
    public String toString() {
        // lastCompletedAt is not included, and the processed count is labelled "progressedCount".
        return super.toString() +
            " isCompleted : " + String.valueOf(isCompleted()) +
            " totalCount : " + String.valueOf(getTotalCount()) +
            " progressedCount : " + String.valueOf(getProcessedCount());
    }
}
