// Stand-in for the Adlib ad SDK's DravibexConstans: the ad types DravibexQuery has request codes for.
package kr.co.dravibex;

public class DravibexConstans {

    public enum DravibexType {
        ICON, BANNER, INTERSTITIAL, INTRO, LOADING, HOME_SECTION, VIRTUAL, INTERSTITIAL_OLD
    }
}
