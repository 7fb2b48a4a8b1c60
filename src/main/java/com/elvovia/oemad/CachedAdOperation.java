/*
 * Holds one operation on a cached ad: its type, a millisecond timestamp and the ad's CcId, plus a
 * debug toString. OperationType.fromInt decodes stored integers 0, 1 and 2 in declaration order.
 */
package com.elvovia.oemad;

final class CachedAdOperation {
    enum OperationType {
        NONE,
        SET_NEXT_PLAYABLE_TIMESTAMP_MS,
        DELETE;
        static OperationType fromInt(final int intVal) {
            final OperationType operationType;
            switch (intVal) {
                case 0:
                    operationType = NONE;
                    break;
                case 1:
                    operationType = SET_NEXT_PLAYABLE_TIMESTAMP_MS;
                    break;
                case 2:
                    operationType = DELETE;
                    break;
                default:
                    // Any integer outside 0 to 2 throws instead of falling back to NONE.
                    throw new RuntimeException("unsupported OperationType: " + intVal);
            }
            return operationType;
        }
    }

    OperationType operationType;
    long nextPlayableTimestampMs;
    CcId ccId;

    @Override
    public String toString() {
        return "CachedAdOperation{" +
                "operationType=" + operationType +
                ", nextPlayableTimestampMs=" + nextPlayableTimestampMs +
                ", ccId=" + ccId +
                '}';
    }
}
