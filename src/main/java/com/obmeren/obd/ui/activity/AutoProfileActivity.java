/*
 * Two linked lists. Tapping a brand fills the profile list for it, and tapping a profile writes
 * the brand and profile to Settings, returns RESULT_OK and finishes. On start, the saved brand and
 * profile are pre-checked if they are still offered.
 */
package com.obmeren.obd.ui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.model.profile.AutoProfile;
import com.obmeren.obd.util.Log;

import java.util.Arrays;

/**
 * Choice of the car brand, then of its connection profile. Picking a profile saves both and
 * closes the screen.
 */
public class AutoProfileActivity extends AppCompatActivity {

    private static final String TAG = "AutoProfileActivity";

    private ListView lvBrands;
    private ListView lvProfiles;
    /**
     * Set by showProfiles and read by saveProfile, so a profile is always saved with the brand it
     * was listed under.
     */
    private String brand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_profile);
        setTitle(R.string.title_auto_profile);

        lvBrands = findViewById(R.id.lv_brands);
        lvProfiles = findViewById(R.id.lv_profiles);

        String[] brands = AutoProfile.getBrands();
        lvBrands.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, brands));
        // A brand tap passes no profile, so no profile row starts checked.
        lvBrands.setOnItemClickListener((parent, view, position, id) -> showProfiles(brands[position], null));
        lvProfiles.setOnItemClickListener((parent, view, position, id) ->
                saveProfile((String) parent.getItemAtPosition(position)));

        Settings settings = Settings.getInstance(this);
        // indexOf gives -1 when no brand is saved or the saved one is no longer offered. Both
        // lists then stay unchecked, and the profile list stays empty.
        int savedBrand = Arrays.asList(brands).indexOf(settings.getBrand());
        if (savedBrand != -1) {
            lvBrands.setItemChecked(savedBrand, true);
            showProfiles(brands[savedBrand], settings.getProfile());
        }
    }

    private void showProfiles(String brand, String checkedProfile) {
        this.brand = brand;
        String[] profiles = AutoProfile.getProfiles(brand);
        lvProfiles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, profiles));
        // Clears any check left from the previous brand's list before the saved profile is
        // checked.
        lvProfiles.clearChoices();
        // indexOf(null) is -1, so a brand tap checks nothing; with profiles [A, B] and B saved,
        // row 1 is checked.
        int checked = Arrays.asList(profiles).indexOf(checkedProfile);
        if (checked != -1) {
            lvProfiles.setItemChecked(checked, true);
        }
    }

    /**
     * Both values are written together, so the saved brand never changes without a matching
     * profile.
     */
    private void saveProfile(String profile) {
        Log.d(TAG, "Profile chosen: " + brand + ": " + profile);
        Settings.getInstance(this).setBrand(brand);
        Settings.getInstance(this).setProfile(profile);
        setResult(RESULT_OK);
        finish();
    }
}
