// Stand-in for the tracking server that the app talks to over HTTP (not the real server): a
// small JDK HTTP server on 127.0.0.1. It keeps users, cars and positions in memory, loaded from
// data.json beside it, and answers the app's API paths under /iranavlapi/ and /trackingapi/ from
// that store, in the formats the app parses.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Iterator;

public class TrackingServer {
    /** Answers one API path from the request's parameters. */
    public interface Route {
        String answer(Map<String, String> params) throws Exception;
    }

    public static final String DATA = "stubs/server/trackingserver/data.json";

    /** The store: "users" and "cars" arrays of JSON objects, as in data.json. */
    public final JSONObject store;
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public TrackingServer(String dataFile) throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        routes.put("LoginstrSubUser/gettrackerstosqlWithManage", this::login);
        // ChangeInput/<path>: the car field (or, for strUserTel, the user field) that the path changes.
        String[][] changeInput = {{"strCarNum", "strCarNum"}, {"strTESim", "strTESim"}, {"strUserTel", "strUserTel"},
                {"strOwnerName", "strOwnerName"}, {"strOwnerTel", "strOwnerTel"}, {"strOwnerAddress", "strOwnerAddress"},
                {"strRemarkUpdate", "strRemark"}};
        for (String[] change : changeInput)
            routes.put("ChangeInput/" + change[0], p -> changeInput(p, change[1]));
        routes.put("Recharge/RechargeHistory", this::recharge);
        routes.put("ServiceAlarm/GettrackersService", this::alarms);
        routes.put("Select/GetWidgetData", this::widgetData);
    }

    /** Starts on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.createContext("/iranavlapi/OfflineMap/iran.zip", this::offlineMap);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The offline map: iran.zip holding iran.map, made by MapFileWriter. */
    private void offlineMap(HttpExchange exchange) throws IOException {
        byte[] zip = MapFileWriter.zip();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, zip.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(zip);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(iranavlapi|trackingapi)/", "");
        Route route = routes.get(path.replaceAll("/+$", ""));
        String body;
        int status = 200;
        if (route == null) {
            status = 404;
            body = "Not found";
        } else {
            try {
                synchronized (this) {
                    body = route.answer(query(exchange.getRequestURI().getRawQuery()));
                }
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null)
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The user with this name and password, or null. */
    public JSONObject user(String name, String password) throws JSONException {
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("UserName").equalsIgnoreCase(String.valueOf(name)) && user.getString("Password").equals(password))
                return user;
        }
        return null;
    }

    /** The cars of a user. */
    public JSONArray cars(String userName) throws JSONException {
        JSONArray all = store.getJSONArray("cars"), cars = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("UserName").equalsIgnoreCase(userName))
                cars.put(all.getJSONObject(i));
        return cars;
    }

    private static String error(String report) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Result", false).put("ErrorReport", report).put("strTEID", "null")).toString();
    }

    /** Sign-in: one object per car, each with the account's fields and the car's. */
    private String login(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray cars = cars(user.getString("UserName"));
        if (cars.length() == 0)
            return error("No DATA");
        JSONArray answer = new JSONArray();
        for (int i = 0; i < cars.length(); i++) {
            JSONObject row = copy(user, new JSONObject()).put("Result", true).put("ErrorReport", "");
            row.remove("Password");
            answer.put(copy(cars.getJSONObject(i), row));
        }
        return answer.toString();
    }

    /** Changes one field of the user's car (or of the user): plain "OK", or a text with "Error". */
    private String changeInput(Map<String, String> p, String field) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return "Error Athentication";
        String value = p.get("newValue");
        if (field.equals("strUserTel")) {
            user.put(field, value);
            return "OK";
        }
        JSONArray cars = cars(user.getString("UserName"));
        JSONObject car = null;
        for (int i = 0; i < cars.length(); i++) {
            if (cars.getJSONObject(i).getString("strTEID").equals(p.get("serial")))
                car = cars.getJSONObject(i);
            else if (field.equals("strCarNum") && cars.getJSONObject(i).getString("strCarNum").equals(value))
                return "Error: Cannot insert duplicate key row in object 'Table_Device' with unique index 'strCarNum'";
        }
        if (car == null)
            return "Error: Car Not Found";
        car.put(field, value);
        return "OK";
    }

    /**
     * Renews a car of the user: RechargeMode Year or Month spends one of the user's cards and adds a
     * year or 30 days to the car's expiry (nLimitTime); CheckTimeReg renews it free to one year
     * after its registration (its "Register" entry in "recharges") when that is later than its
     * expiry. Each renewal is stored in "recharges".
     */
    private String recharge(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Athentication Error");
        JSONArray cars = cars(user.getString("UserName"));
        JSONObject car = null;
        for (int i = 0; i < cars.length(); i++)
            if (cars.getJSONObject(i).getString("strTEID").equals(p.get("Serial")))
                car = cars.getJSONObject(i);
        if (car == null)
            return error("Car Not Found");
        String mode = p.get("RechargeMode");
        JSONArray recharges = store.getJSONArray("recharges");
        long now = System.currentTimeMillis() / 1000, expiry = car.getLong("nLimitTime"), newExpiry;
        if (mode.equals("CheckTimeReg")) {
            Long registered = null;
            for (int i = 0; i < recharges.length(); i++)
                if (recharges.getJSONObject(i).getString("Serial").equals(car.getString("strTEID"))
                        && recharges.getJSONObject(i).getString("RechargeMode").equals("Register"))
                    registered = recharges.getJSONObject(i).getLong("Date");
            if (registered == null)
                return error("CreateTime is null");
            newExpiry = registered + 365 * 86400L;
            if (newExpiry <= expiry)
                return error("No Recharge Time found");
        } else {
            String cards = mode.equals("Year") ? "YearRemainCard" : "MonthRemainCard";
            int remain = Integer.parseInt(user.getString(cards));
            if (remain <= 0)
                return error(mode.equals("Year") ? "No Year cards found" : "No Month cards found");
            user.put(cards, String.valueOf(remain - 1));
            newExpiry = Math.max(expiry, now) + (mode.equals("Year") ? 365 : 30) * 86400L;
        }
        car.put("nLimitTime", String.valueOf(newExpiry));
        recharges.put(new JSONObject().put("UserName", user.getString("UserName")).put("Serial", car.getString("strTEID"))
                .put("RechargeMode", mode).put("Date", now).put("NewDateRecharge", newExpiry));
        return new JSONArray().put(new JSONObject().put("Result", true).put("ErrorReport", "").put("NewDateRecharge", String.valueOf(newExpiry))
                .put("YearRemainCard", user.getString("YearRemainCard")).put("MonthRemainCard", user.getString("MonthRemainCard"))).toString();
    }

    /**
     * The stored alarms of the user's trackers named in "Serials" ("-" sent as "_", a stray "'"
     * after the list), in the tracker-row format; each alarm is answered once.
     */
    private String alarms(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        java.util.List<String> asked = java.util.Arrays.asList(String.valueOf(p.get("Serials")).replace("'", "").split(","));
        JSONArray cars = cars(user.getString("UserName")), stored = store.getJSONArray("alarms"), answer = new JSONArray();
        for (int i = stored.length() - 1; i >= 0; i--) {
            String serial = stored.getJSONObject(i).getString("strTEID");
            for (int c = 0; c < cars.length(); c++)
                if (cars.getJSONObject(c).getString("strTEID").equals(serial) && asked.contains(serial.replace("-", "_"))) {
                    answer.put(stored.remove(i));
                    break;
                }
        }
        return answer.toString();
    }

    /** The home-screen widget's data of one car of the user: its last position, speed and time. */
    private String widgetData(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray all = store.getJSONArray("cars");
        JSONObject car = null;
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("strTEID").equals(p.get("Serial")))
                car = all.getJSONObject(i);
        if (car == null)
            return error("Serial is not valid");
        if (!car.getString("UserName").equalsIgnoreCase(user.getString("UserName")))
            return error("Car is Not exist");
        if (car.getLong("nLimitTime") < System.currentTimeMillis() / 1000)
            return error("Car is Expired");
        JSONObject row = new JSONObject().put("Result", true).put("ErrorReport", "");
        for (String key : new String[]{"strTEID", "nSpeed", "dbLat", "dbLon", "nAlarmState", "nTime"})
            row.put(key, car.get(key));
        return new JSONArray().put(row).toString();
    }

    /** Copies every field of one object into another and returns that one. */
    public static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    /** Runs the stand-in alone: TrackingServer [port] [data file]. */
    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(args.length > 1 ? args[1] : DATA);
        System.out.println("Tracking server stand-in on 127.0.0.1:" + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
