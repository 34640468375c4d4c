// Stand-in for the Adlib ad SDK's AdlibConfig: there is no ad engine here, so no engine path.
package com.mocoplex.adlib;

public class AdlibConfig {

    private static final AdlibConfig INSTANCE = new AdlibConfig();

    public static AdlibConfig getInstance() {
        return INSTANCE;
    }

    public String getEnginePath() {
        return null;
    }
}
