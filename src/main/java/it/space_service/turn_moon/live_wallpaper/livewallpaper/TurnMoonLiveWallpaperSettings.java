/*
 * Shows the wallpaper's settings screen, reading and writing the same named shared preferences
 * that the wallpaper service reads, with preferences built from the XML resource.
 */
package it.space_service.turn_moon.live_wallpaper.livewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TurnMoonLiveWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(TurnMoonLiveWallpaperService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.it_space_service_turnmoon_live_wallpapersettings);
    }
}
