package com.elvovia.oemad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

class MemoryExpiryStore implements ExpiryStore {
    @NonNull private static final String TAG = MemoryExpiryStore.class.toString();

    // 広告の有効期限管理用
    @NonNull private final Map<CcId, Long> expiries = new HashMap<>();

    @Override
    @Nullable
    public final synchronized Long getExpiry(@NonNull final CcId ccId) {
        return expiries.get(ccId);
    }

    @Override
    public final synchronized void setExpiry(@NonNull final CcId ccId,
                                             @Nullable final Long expiryTimestamp) {
        // Null can be stored; getExpiry then returns null just as for an unknown ccId, and
        // toString leaves the entry out.
        expiries.put(ccId, expiryTimestamp);
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<CcId, Long> e : expiries.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            CcId ccId = e.getKey();
            sb.append(ccId.campaignId);
            sb.append(',');
            sb.append(ccId.campaignVersion);
            sb.append(',');
            sb.append(ccId.creativeId);
            sb.append(',');
            sb.append(e.getValue().toString());
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public final synchronized void load(@Nullable final String state) {
        // Entries are cleared first, so null or an empty string leaves the store empty.
        expiries.clear();
        if (state == null || state.equals("")) {
            return;
        }
        for (String line : state.split("\n")) {
            String[] col = line.split(",");
            // Lines without exactly four fields are skipped, and so are lines with any non-numeric
            // field, through the catch below.
            if (col.length != 4) {
                continue;
            }
            try {
                int campaignId = Integer.parseInt(col[0].trim());
                int campaignVersion = Integer.parseInt(col[1].trim());
                int creativeId = Integer.parseInt(col[2].trim());
                long expiryTimestamp = Long.parseLong(col[3].trim());
                expiries.put(new CcId(campaignId, campaignVersion, creativeId), expiryTimestamp);
            } catch (NumberFormatException e) {
                // ignore it
            }
        }
    }
}
