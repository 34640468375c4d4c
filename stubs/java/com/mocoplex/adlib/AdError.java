// Stand-in for the Adlib ad SDK's AdError: the failure kinds DravibexQuery reports.
package com.mocoplex.adlib;

public enum AdError {
    NO_AD,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    AD_SDK_LOADING,
    DRAVIBEX_NO_ENGINE,
    DRAVIBEX_NO_PAK,
    DRAVIBEX_UNSUPPORTED_3D,
    DRAVIBEX_NO_TYPE,
    DRAVIBEX_NO_CONTEXT,
    DRAVIBEX_DOWNLOAD_ERROR
}
