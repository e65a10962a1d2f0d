// Stand-in for the ad SDK's banner sizes: only the two constants the screens name.
package com.google.ads;

public class AdSize {
    /**
     * Neither size carries a width or height here, unlike the SDK's banner sizes.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize IAB_BANNER = new AdSize();
}
