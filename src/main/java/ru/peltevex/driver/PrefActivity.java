/*
 * Shows the settings screen by hosting SettingsFragment and keeps preference summaries in step
 * with stored values. A SharedPreferences listener, registered while the activity is resumed, sets
 * summaries, normalises the two server addresses and records when each was changed. Dialog ids 115
 * and 116 open 24-hour time pickers whose listeners save the night start and end times. The
 * activity also opens the camera screen after permission request 9010 is granted, and can start an
 * SMS listener when no server is configured.
 */
package ru.peltevex.driver;

import app.errors.SettingsFragment;
import app.errors.SmsRetrieverHelper;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

public class PrefActivity extends AppCompatActivity {
    private SmsRetrieverHelper smsRetrieverHelper = null;
    private AppCompatDelegate delegate = null;
    private SettingsFragment settingsFragment = null;
    SharedPreferences prefs;

    private String placeholder = "(?)";

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request 9010 is handled, and only the first grant result is checked.
        if (requestCode == 9010) {
            if (MainActivity.isCameraAllowed()) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public AppCompatDelegate getDelegate() {
        // Creates the delegate on first use with no callback, and returns the same one afterwards.
        if (this.delegate == null) {
            this.delegate = AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    /**
     * Starts the listener at most once per activity instance, and only when both servers are
     * empty.
     */
    public void startSmsListenerIfNoServers() {
        if (this.serversEmpty()) {
            if (smsRetrieverHelper == null) {
                smsRetrieverHelper = new SmsRetrieverHelper();
                smsRetrieverHelper.startSmsListener();
            }
        }
    }

    /**
     * A missing activity or server array counts as empty, and null entries count as empty strings;
     * a non-null array must have at least two entries.
     */
    private boolean serversEmpty()
    {
        MainActivity mainActivity = MainActivity.instance;
        String[] servers = mainActivity != null ? mainActivity.servers : null;
        String server1 = servers != null ? servers[0] : "";
        if (server1 == null) server1 = "";
        String server2 = servers != null ? servers[1] : "";
        if (server2 == null) server2 = "";
        return (server1.equals("") && server2.equals(""));
    }

    @Override
    protected void onCreate(Bundle bundle) {

        // With readAgain false, defaults from the XML are written only once, so user choices are
        // not overwritten.
        PreferenceManager.setDefaultValues(PrefActivity.this, R.xml.prefs,false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // SharedPreferences keeps listeners only weakly, so the listener is held in a field to
        // stay registered.
        prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onCreate(bundle);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            setContentView(R.layout.settings_activity);
            this.settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.settings, this.settingsFragment).commit();
        } catch (Exception e) {

        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Keys with no matching preference, or of another type, return early because
                    // instanceof is false for null.
                    Preference preference = settingsFragment.findPreference(key);
                    if (!(preference instanceof EditTextPreference) && !(preference instanceof ListPreference)) {
                        return;
                    }
                    String value = sharedPreferences.getString(key, "");
                    if (preference instanceof ListPreference) {
                        // For lists, the summary comes from getEntry() rather than from the stored
                        // string.
                        value = (String) ((ListPreference) preference).getEntry();
                    }
                    // The summary of a list shows its visible entry, while server values are
                    // normalised before use.
                    if (key.equals("server1") || key.equals("server2")) {
                        EditTextPreference textPreference = (EditTextPreference) preference;
                        value = value.replace("/wap/", "/web/").replaceAll("\\s+", "");
                        textPreference.setText(value);
                        SharedPreferences.Editor ed = sharedPreferences.edit();
                        // Records the change time in milliseconds under a key such as
                        // "server1_timestamp".
                        ed.putLong(key + "_timestamp", System.currentTimeMillis());
                        ed.commit();
                    }
                    preference.setSummary(value);
                }
            };

    private TimePickerDialog.OnTimeSetListener nightStartListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // commit writes synchronously, so the values are stored before the summary is
                    // updated.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("night_start_hour", hourOfDay);
                    editor.putInt("night_start_minute", minute);
                    editor.commit();
                    Preference preference = settingsFragment.findPreference("night_start");
                    // The summary is formatted from the prefs_night_time string with the hour and
                    // minute.
                    preference.setSummary(String.format(getResources().getString(R.string.prefs_night_time), hourOfDay, minute));
                }
            };

    private TimePickerDialog.OnTimeSetListener nightEndListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("night_end_hour", hourOfDay);
                    editor.putInt("night_end_minute", minute);
                    editor.commit();
                    Preference preference = settingsFragment.findPreference("night_end");
                    preference.setSummary(String.format(getResources().getString(R.string.prefs_night_time), hourOfDay, minute));
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        int hours, minutes;
        TimePickerDialog timePickerDialog = null;
        switch (id) {
            // Id 115 opens the start time with a default of 21:00 and 116 the end time with 07:00;
            // any other id returns null.
            case 115:
                hours = prefs.getInt("night_start_hour", 21);
                minutes = prefs.getInt("night_start_minute", 0);
                timePickerDialog = new TimePickerDialog(this, nightStartListener, hours, minutes, true);
                break;
            case 116:
                hours = prefs.getInt("night_end_hour", 7);
                minutes = prefs.getInt("night_end_minute", 0);
                timePickerDialog = new TimePickerDialog(this, nightEndListener, hours, minutes, true);
                break;
        }
        return timePickerDialog;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused and registered again in onResume, so summaries are not updated
        // while the screen is hidden.
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    public void openCamera() {
        Intent intent = new Intent(getApplicationContext(),CameraActivity2.class);
        startActivity(intent);
    }
}
