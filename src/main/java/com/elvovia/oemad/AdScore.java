package com.elvovia.oemad;

/* An object of AdScore associates certain CcId and its corresponding score */
final class AdScore {
    /**
     * Both fields are set by parseScoreList from the keys "a", "av", "c" and "s".
     */
    CcId ccId;
    int score;

    @Override
    public final String toString() {
        return "AdScore{" + "ccId=" + ccId + ", score=" + score + '}';
    }
}
