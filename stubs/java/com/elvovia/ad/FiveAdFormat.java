// Stand-in for the Five ad SDK's ad formats (com.elvovia.ad is not in the tree; ad services are
// not rebuilt): the one format the app asks for.
package com.elvovia.ad;

public enum FiveAdFormat {
    BOUNCE
}
