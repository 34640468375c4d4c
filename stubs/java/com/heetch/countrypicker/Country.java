// Small working replacement of the country picker library (com.heetch.countrypicker), written from
// its callers: a country by its ISO code with its dialing code.
package com.heetch.countrypicker;

public class Country {
    private final String isoCode;
    private final String dialingCode;

    Country(String isoCode, String dialingCode) {
        this.isoCode = isoCode;
        this.dialingCode = dialingCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    /** Dialing code without "+", e.g. "82". */
    public String getDialingCode() {
        return dialingCode;
    }
}
