// Small working replacement of the country picker library (com.heetch.countrypicker), written from
// its callers: what the picker calls when a country is chosen.
package com.heetch.countrypicker;

public interface CountryPickerCallbacks {
    void onCountrySelected(Country country, int flagResId);
}
