// Stand-in for the Five ad SDK's ad interface (com.elvovia.ad is not in the tree; ad services are
// not rebuilt).
package com.elvovia.ad;

public interface FiveAdInterface {
    String getSlotId();
}
