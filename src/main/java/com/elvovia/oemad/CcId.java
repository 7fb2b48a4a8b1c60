/*
 * Identifies a creative by campaign id, campaign version and creative id, with value equality over
 * all three fields.
 */
package com.elvovia.oemad;

final class CcId {
    int campaignId;
    int campaignVersion;
    int creativeId;

    CcId(final int campaignId, final int campaignVersion, final int creativeId) {
        this.campaignId = campaignId;
        this.campaignVersion = campaignVersion;
        this.creativeId = creativeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Subclasses never equal a CcId because the runtime classes are compared.
        if (o == null || getClass() != o.getClass()) return false;
        final CcId ccId = (CcId) o;
        if (campaignId != ccId.campaignId) return false;
        if (campaignVersion != ccId.campaignVersion) return false;
        return creativeId == ccId.creativeId;
    }

    @Override
    public int hashCode() {
        // For example, (1, 2, 3) hashes to (1*31 + 2)*31 + 3 = 1026. The fields are mutable, so
        // they must not change while an instance is used as a map key.
        int result = campaignId;
        result = 31 * result + campaignVersion;
        result = 31 * result + creativeId;
        return result;
    }

    @Override
    public String toString() {
        return "CcId{" +
                "campaignId=" + campaignId +
                ", campaignVersion=" + campaignVersion +
                ", creativeId=" + creativeId +
                '}';
    }
}
