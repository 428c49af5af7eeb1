/*
 * Preference screen that loads its entries from an XML resource, wires a click or change listener
 * to each, and keeps summaries in step with the default shared preferences. Server addresses must
 * match a URL pattern, and accepting one flags the main activity to reload servers. A sound entry
 * opens the system ringtone picker. The edited key waits in pendingPrefKey until onActivityResult
 * saves the picked URI and refreshes the summary. Other entries swap servers, clear the cache,
 * switch night mode, open time dialogs in the host activity or open the camera once permission is
 * granted.
 */
package app.errors;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

import ru.peltevex.driver.MainActivity;
import ru.peltevex.driver.PrefActivity;
import ru.peltevex.driver.R;

public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {


    /**
     * Returns null when the key was never stored, which onPreferenceTreeClick treats differently
     * from a stored empty string.
     */
    private String readPref (String name) {
        return prefs.getString(name, null);
    };

    private void savePref (String name, String value) {
        // A null or empty name is skipped, and commit() writes synchronously, so the value is on
        // disk before the summary is refreshed.
        if (!TextUtils.isEmpty(name)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(name, value);
            ed.commit();
        }
    };

    /**
     * Key of the sound entry whose picker is open: null before the first pick, set just before the
     * picker starts, and reset to "" once its result is handled.
     */
    private String pendingPrefKey = null;

    /**
     * Assigned in onCreatePreferences, and readPref, savePref and the night listener all depend on
     * it being set first.
     */
    SharedPreferences prefs;

    /**
     * Three cases: a null or empty URI shows the 'none' summary, a URI for which no ringtone is
     * found shows the error summary, and otherwise the ringtone title is shown; Uri.EMPTY from a
     * silent pick has an empty string, so it takes the first case.
     */
    private void updateRingtoneSummary (Preference p, Uri soundUri) {
        if ((soundUri != null) && !soundUri.toString().equals("")) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundUri);
            if (ringtone != null){
               p.setSummary(ringtone.getTitle(getActivity().getApplicationContext()));
	    } else {
               p.setSummary(getResources().getString(R.string.pref_sound_error_summary));
            }   
        } else {
            p.setSummary(getResources().getString(R.string.pref_sound_none_summary));
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        // Listeners are attached only to text, list and sound entries, whose new values arrive as
        // strings.
        final String sValue = (String)newValue;
        if ( key.equals("server1") || key.equals("server2") ) {
            // An empty address is accepted, while a non-empty one must match the whole urlPattern
            // regex because String.matches needs a full match, and returning false keeps the old
            // value.
            if ( ( ! sValue.equals("") ) &&
                 ( ! sValue.matches(getResources().getString(R.string.urlPattern)) ) ) {
	        Toast.makeText(getActivity(), R.string.msg_server_bad, Toast.LENGTH_SHORT).show();
	        return false;
            }
            // Any accepted server change, clearing included, flags the main activity to reload its
            // servers.
            MainActivity.pendingServerReload = true;
        } else if (preference.getKey().startsWith("sound_")) { 
            // The summary shows the new ringtone at once, and returning true lets the preference
            // store the value.
            updateRingtoneSummary(preference, Uri.parse(sValue));
        }
        return true;
    }
 
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // Sound entries are handled here instead of by the framework, opening the
        // notification-sound picker with default and silent choices offered.
        if (key.startsWith("sound_")) { 
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            Uri defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
            String existingUri = readPref(key);
            // The picker's current choice comes from the stored value: nothing stored means the
            // default sound, a stored "" means silent (null), and any other value is parsed as a
            // URI.
            if (null != existingUri) {
               if (existingUri.length() == 0) {
                   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable)null);
               } else {
                   intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
               }
            } else {
               intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultUri);
            }
            // Must be set before the picker starts so that onActivityResult knows which key the
            // result belongs to.
            pendingPrefKey = key;

            // This request code must match the one checked in onActivityResult.
            startActivityForResult(intent, 10200);  
            return true;
        } else { 
            return super.onPreferenceTreeClick(preference);  
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or without data, go to the superclass.
        if ((requestCode == 10200) && (data != null)) {
             String key = pendingPrefKey;
             // A null or empty key means no picker is waiting, so the result is dropped.
             if (!TextUtils.isEmpty(key)) {
                 // If no preference has this key, the value is still saved and only the summary
                 // update is skipped.
                 Preference preference = findPreference(key);
                 Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                 // A null picked URI is the silent choice. It is saved as "", which
                 // onPreferenceTreeClick() turns back into a null existing URI.
                 if (uri != null) {
                     savePref(key, uri.toString());
                     if (preference != null) {
                         updateRingtoneSummary(preference, uri);
                     }
                 } else {
                     savePref(key, "");
                     if (preference != null){
                         updateRingtoneSummary(preference, Uri.EMPTY);
                     }
                 }
                 // Reset so that a later result cannot be applied to this key again.
                 pendingPrefKey = "";
             }
        } else { 
             super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Every setup step runs inside this try block, so if one throws (for example on a missing
      // preference) the remaining steps are skipped without notice.
      try {
	setPreferencesFromResource(R.xml.prefs, rootKey);
	// Must be assigned before the listeners and the summary loop below read it.
	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	findPreference("switch_servers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                        EditTextPreference s1 = findPreference("server1");
                        EditTextPreference s2 = findPreference("server2");
                        // The two server texts are swapped through a temporary, and setText stores
                        // them directly without passing through onPreferenceChange.
                        String tmp   = s1.getText();
                        s1.setText( s2.getText() );
                        s2.setText( tmp );
                        return false;
                    }
        });

	findPreference("clear_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
                       // вернуть вызывающей активности сигнал на очистку кеша и "выйти" из настроек
		       Intent ret= new Intent();
                       ret.putExtra("clear_cache",true);
                       getActivity().setResult(Activity.RESULT_OK, ret);
                       getActivity().finish();
			return true;
               	    };
	});

        findPreference("sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			// The checkbox toggles before this listener runs, so isChecked() gives the new state,
			// and speech stays enabled only while sound is on.
			findPreference("tts").setEnabled(((CheckBoxPreference)p).isChecked());
			return true;
               	    };
	});

        // Sets the initial enabled state from the stored sound checkbox.
        findPreference("tts").setEnabled(((CheckBoxPreference)findPreference("sound")).isChecked());
        findPreference("tts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			// Turning speech on closes the settings screen immediately.
			if( ((CheckBoxPreference)p).isChecked() ) getActivity().finish();
			return true;
               	    };
	});

        findPreference("toast").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			return true;
               	    };
	});

        findPreference("night").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			// The toggle has already updated the stored value: on forces night mode, while off
			// follows battery saver up to Android 9 and the system setting on newer versions.
			if (prefs.getBoolean("night", false)){
			   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

			} else {
	                   if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
	                       AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
	                   } else {
	                       AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	                   }
	            	}
			PrefActivity activity = (PrefActivity)getActivity();
			// recreate() reapplies the theme so the new mode shows at once.
			if (activity != null) activity.recreate();
			return true;
               	    };
	});

        findPreference("night_start").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			// showDialog asks the host activity to build and show the dialog with this id.
			getActivity().showDialog(115);
			return true;
               	    };
	});

        findPreference("night_end").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			getActivity().showDialog(116);
			return true;
               	    };
	});

        findPreference("tech_control").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference p) {
			// Nothing happens when the camera is not allowed, and a missing runtime permission is
			// requested without opening the camera on this click.
			if (MainActivity.isCameraAllowed()) {
                            if (PackageManager.PERMISSION_GRANTED != 
				ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
	                                        Manifest.permission.CAMERA)
			    ) {
	            		ActivityCompat.requestPermissions(getActivity(),
                     		   new String[] {Manifest.permission.CAMERA},
                     		   9010);
	                     }
			     else {
				 PrefActivity activity = (PrefActivity)getActivity();
				 if (activity != null) activity.openCamera();
			     }

	                }
			// Returning false leaves the click unhandled, so default processing still runs.
			return false;
               	    };}
	);

        // Each stored value sets a summary: text entries show the raw value, list entries their
        // visible label and sound entries the ringtone title, while a key with no preference fails
        // the instanceof checks and is skipped by the null check.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object v = entry.getValue();
            Preference p = findPreference(entry.getKey());
            if (p instanceof EditTextPreference) {
                p.setSummary(String.valueOf(v));
		p.setOnPreferenceChangeListener(this);
            } else if (p instanceof ListPreference) {
                p.setSummary(((ListPreference) p).getEntry());
		p.setOnPreferenceChangeListener(this);
	    } else if (entry.getKey().startsWith("sound_") && p != null) {
                // The cast relies on sound values being stored as strings, which is how savePref
                // writes them.
                updateRingtoneSummary(p, Uri.parse((String)v));
            }
        }

        // Sound entries take their change listener from the message-location list, which also
        // covers entries that have no stored value yet.
        String[] locations = getResources().getStringArray(R.array.messages_locations);
        for (String s: locations) {
            Preference p = findPreference("sound_" + s);
            if (p != null){
                p.setOnPreferenceChangeListener (this);
            }
        }

        ((PrefActivity) getActivity()).startSmsListenerIfNoServers();
      } catch(Exception e) {}
    }
}
