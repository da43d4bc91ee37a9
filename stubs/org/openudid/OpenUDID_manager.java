// Stand-in for the OpenUDID library's org.openudid.OpenUDID_manager, which no registry serves: it makes one random id, keeps it in the app's SharedPreferences and gives it back after a restart.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {

    private static final String PREFERENCES = "openudid_prefs";
    private static final String PREFERENCE_KEY = "openudid";

    private static String openUDID;

    /**
     * Here the id is read or made and stored before sync returns, so isInitialized is true at
     * once; the OpenUDID library instead may settle on its id later, after querying other
     * installed apps.
     */
    public static synchronized void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(PREFERENCE_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(PREFERENCE_KEY, id).commit();
        }
        openUDID = id;
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
