// Stand-in for the Five ad SDK's settings (com.elvovia.ad is not in the tree; ad services are not
// rebuilt): the app id, the formats and the test flag that the app sets.
package com.elvovia.ad;

import java.util.EnumSet;
import java.util.Set;

public class FiveAdConfig {

    public final String appId;
    public Set<FiveAdFormat> formats = EnumSet.noneOf(FiveAdFormat.class);
    public boolean isTest = false;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
