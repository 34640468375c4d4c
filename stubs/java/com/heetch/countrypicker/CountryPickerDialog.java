// Small working replacement of the country picker library (com.heetch.countrypicker), written from
// its callers: a dialog listing "Name (+code)" for every region libphonenumber knows; a tap calls
// back with the Country and the app's drawable "<iso>_flag" (0 when none), then dismisses.
package com.heetch.countrypicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class CountryPickerDialog extends Dialog {
    private final CountryPickerCallbacks callbacks;

    public CountryPickerDialog(Context context, CountryPickerCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
    }

    @Override
    public void show() {
        final TreeMap<String, Country> byLabel = new TreeMap<>();
        for (String iso : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            Country c = getCountryFromIsoCode(iso);
            byLabel.put(new Locale("", iso).getDisplayCountry() + " (+" + c.getDialingCode() + ")", c);
        }
        final List<String> labels = new ArrayList<>(byLabel.keySet());
        ListView listView = new ListView(getContext());
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = byLabel.get(labels.get(position));
                Context c = getContext();
                callbacks.onCountrySelected(country, c.getResources().getIdentifier(
                        country.getIsoCode().toLowerCase(Locale.US) + "_flag", "drawable", c.getPackageName()));
                dismiss();
            }
        });
        setContentView(listView);
        super.show();
    }

    /** The Country of an ISO code in any case, or null when it is unknown. */
    public Country getCountryFromIsoCode(String iso) {
        String region = iso.toUpperCase(Locale.US);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        if (!util.getSupportedRegions().contains(region)) {
            return null;
        }
        return new Country(region, String.valueOf(util.getCountryCodeForRegion(region)));
    }
}
