/*
 * Builds the server's base URL from settings and stores it in AppState.apiBaseUrl, so this request
 * and later ones use it. It then sends the encoded name and password to the login endpoint. The
 * first object of the JSON array reply decides the result.
 */
package data;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

import app.db.AddressResolver;
import app.db.AppState;
import login.LoggedInUser;

/** Signs a user in on the tracking server with the same call as the Login screen, on the server of the "ServerHost" and "ServerPort" settings. */
public class DataSource {

    /** The signed-in user, or null when the server refuses the user name and password; throws when it cannot be reached. */
    public LoggedInUser login(String username, String password) throws Exception {
        // Set by AnalyticsApplication.onCreate, so this needs the Application to have started.
        Context context = AddressResolver.context;
        AppState.apiBaseUrl = "http://" + AppState.serverHost(context, AppState.getServerIp()) + ":"
                + context.getSharedPreferences("text", Context.MODE_PRIVATE).getString("ServerPort", AppState.serverPort) + "/iranavlapi/";
        // Both values are URL-encoded, so characters such as & or spaces stay inside their own
        // parameters.
        String strJson = AppState.httpGet("LoginstrSubUser/gettrackerstosqlWithManage?UserName="
                + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&", null, false, 5000);
        JSONObject account = new JSONArray(strJson).getJSONObject(0);
        // A reply that is not a JSON array, or whose first object has no boolean Result, throws a
        // JSONException instead of returning null.
        if (!account.getBoolean("Result"))
            return null;
        return new LoggedInUser(username);
    }
}
