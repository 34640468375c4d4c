// Stand-in for the Adlib ad SDK's PlatformConfig: the default ad mode of a Dravibex load.
package com.mocoplex.adlib.platform;

public class PlatformConfig {

    public static final int SDK_DRAVIBEX_AD_MODE = 0;
}
