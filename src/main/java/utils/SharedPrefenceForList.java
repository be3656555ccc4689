/*
 * Saves a list of WiFiInfo objects to private SharedPreferences as one Gson JSON string.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import model.WiFiInfo;

public class SharedPrefenceForList {
    private Context context;

    private SharedPreferences sPref;

    /**
     * The context must be an Activity, because saveConnectionsInfo casts it to reach the
     * Application.
     */
    public SharedPrefenceForList(Context context) {
        this.context = context;
    }

    public void saveConnectionsInfo(ArrayList<WiFiInfo> connectionsInfo) {
        sPref = ((Activity) context).getApplication().getSharedPreferences(Const.getPreferencesNameConnectionsListInfo(), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        Gson gson = new Gson();
        // An empty list is stored as an empty JSON array.
        String json = gson.toJson(connectionsInfo);
        ed.putString(Const.getPreferencesNameConnectionsListInfo(), json);
        // commit writes synchronously and replaces any list saved earlier under the same key.
        ed.commit();
    }

}
