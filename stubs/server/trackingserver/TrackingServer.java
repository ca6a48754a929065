// Stand-in for the tracking server that the app talks to over HTTP (not the real server): a
// small JDK HTTP server on 127.0.0.1. It keeps users, cars and positions in memory, loaded from
// data.json beside it, and answers the app's API paths under /iranavlapi/ and /trackingapi/ from
// that store, in the formats the app parses. It also stands in for the SMS web gateway (it keeps
// the messages) and the payment gateway (payments stay unpaid; only a test's setPaid call pays one).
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
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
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
    /** The alarms that ServiceAlarm/GettrackersService has handed out already. */
    private final Set<JSONObject> handedOut = Collections.newSetFromMap(new IdentityHashMap<>());
    private HttpServer http;

    public TrackingServer(String dataFile) throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        routes.put("LoginstrSubUser/gettrackerstosqlWithManage", this::login);
        // ChangeInput/<path>: the car field (or, for strUserTel and strPassword, the user field) that the path changes.
        String[][] changeInput = {{"strCarNum", "strCarNum"}, {"strTESim", "strTESim"}, {"strUserTel", "strUserTel"},
                {"strOwnerName", "strOwnerName"}, {"strOwnerTel", "strOwnerTel"}, {"strOwnerAddress", "strOwnerAddress"},
                {"strRemarkUpdate", "strRemark"}, {"strPassword", "Password"}};
        for (String[] change : changeInput)
            routes.put("ChangeInput/" + change[0], p -> changeInput(p, change[1]));
        routes.put("Recharge/RechargeHistory", this::recharge);
        routes.put("MainGetAllTracker/GetTrackers", this::trackers);
        routes.put("Unvalid303Serial/Unvalid303Serial", this::invalidSerial);
        routes.put("ServiceAlarm/GettrackersService", this::alarms);
        routes.put("Select/GetWidgetData", this::widgetData);
        routes.put("PickDate/CheckMileages", this::checkMileages);
        routes.put("PickDate/PickDateData", this::pickDateData);
        routes.put("PickDate/PickDateAlert", this::pickDateAlert);
        // Sign-up and the SMS and payment gateways (paths with a leading "/" are outside the API).
        routes.put("OnlineReg/OnlineRegFromLogin", this::signUp);
        routes.put("OnlineReg/OnlineReg", this::addTracker);
        routes.put("OnlineReg/GetUsers", this::subUsers);
        routes.put("/post/sendsms.ashx", this::sendSms);
        routes.put("/pg/send", this::paymentSend);
        routes.put("/pg/verify", this::paymentVerify);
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

    /** Sign-in: one object per car of the account and of its sub-users, each with the account's fields and the car's. */
    private String login(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray cars = cars(user.getString("UserName")), users = store.getJSONArray("users");
        for (int u = 0; u < users.length(); u++)
            if (users.getJSONObject(u).optString("Admin").equalsIgnoreCase(user.getString("UserName"))) {
                JSONArray managed = cars(users.getJSONObject(u).getString("UserName"));
                for (int c = 0; c < managed.length(); c++)
                    cars.put(managed.getJSONObject(c));
            }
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
        if (field.equals("strUserTel") || field.equals("Password")) {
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
     * The stored alarms of the user's trackers named in "Serials" ("-" sent as "_"), in the
     * tracker-row format; each alarm is answered once, and kept for the alert report.
     */
    private String alarms(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        java.util.List<String> asked = java.util.Arrays.asList(String.valueOf(p.get("Serials")).split(","));
        JSONArray cars = cars(user.getString("UserName")), stored = store.getJSONArray("alarms"), answer = new JSONArray();
        for (int i = stored.length() - 1; i >= 0; i--) {
            JSONObject alarm = stored.getJSONObject(i);
            String serial = alarm.getString("strTEID");
            for (int c = 0; c < cars.length(); c++)
                if (cars.getJSONObject(c).getString("strTEID").equals(serial) && asked.contains(serial.replace("-", "_"))
                        && handedOut.add(alarm)) {
                    answer.put(alarm);
                    break;
                }
        }
        return answer.toString();
    }

    /** The last report of each of the user's trackers: the car's position fields, all as text. */
    private String trackers(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        String[] keys = {"strTEID", "nTime", "dbLon", "dbLat", "nSpeed", "nMileage", "nCarState", "nDirection", "nTEState",
                "nAlarmState", "nGSMSignal", "nGPSSignal", "nFuel", "nTemp"};
        JSONArray cars = cars(user.getString("UserName")), answer = new JSONArray();
        for (int i = 0; i < cars.length(); i++) {
            JSONObject row = new JSONObject();
            for (String key : keys)
                row.put(key, cars.getJSONObject(i).getString(key));
            answer.put(row);
        }
        return answer.toString();
    }

    /** Notes a tracker the app found with a serial not in the company's list; answers "OK". */
    private String invalidSerial(Map<String, String> p) throws JSONException {
        if (!store.has("invalidSerials"))
            store.put("invalidSerials", new JSONArray());
        store.getJSONArray("invalidSerials").put(new JSONObject().put("Serial", p.get("Serial")).put("UserName", p.get("UserName")));
        return "OK";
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

    /**
     * The rows of a store array ("positions" or "alarms") of the user's car named by Serial, or of
     * all the user's cars for "All", timed from StartTime to EndTime; each row carries Result and
     * ErrorReport.
     */
    private JSONArray period(String array, JSONObject user, Map<String, String> p) throws JSONException {
        JSONArray cars = cars(user.getString("UserName")), rows = store.getJSONArray(array), answer = new JSONArray();
        long start = Long.parseLong(p.get("StartTime")), end = Long.parseLong(p.get("EndTime"));
        String serial = p.get("Serial");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            long time = row.getLong("nTime");
            for (int c = 0; c < cars.length(); c++)
                if (cars.getJSONObject(c).getString("strTEID").equals(row.getString("strTEID")) && time >= start && time <= end
                        && (serial.equals("All") || serial.equals(row.getString("strTEID"))))
                    answer.put(copy(row, new JSONObject()).put("Result", true).put("ErrorReport", ""));
        }
        return answer;
    }

    /** The distance a car went in the period, in metres: its last mileage there less its first. */
    private String checkMileages(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray rows = period("positions", user, p);
        long distance = rows.length() == 0 ? 0
                : rows.getJSONObject(rows.length() - 1).getLong("nMileage") - rows.getJSONObject(0).getLong("nMileage");
        return new JSONArray().put(new JSONObject().put("Result", rows.length() > 0).put("ErrorReport", rows.length() > 0 ? "" : "NoDATA")
                .put("strTEID", p.get("Serial")).put("nMileage", String.valueOf(distance))).toString();
    }

    /** The positions of the period, or NoDATA. */
    private String pickDateData(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray rows = period("positions", user, p);
        return rows.length() == 0 ? error("NoDATA") : rows.toString();
    }

    /** The alarms of the period, or NoDATA. */
    private String pickDateAlert(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("UserName"), p.get("Password"));
        if (user == null)
            return error("Error Athentication");
        JSONArray rows = period("alarms", user, p);
        return rows.length() == 0 ? error("NoDATA") : rows.toString();
    }

    private static final long YEAR = 365 * 86400L;

    /** The user with this name, or null. */
    public JSONObject userNamed(String name) throws JSONException {
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("UserName").equalsIgnoreCase(String.valueOf(name)))
                return users.getJSONObject(i);
        return null;
    }

    private static String registration(boolean done, String report, JSONObject admin) throws JSONException {
        JSONObject row = new JSONObject().put("Result", done).put("ErrorReport", report);
        if (admin != null)
            row.put("nlimitCars", admin.getString("nlimitCars")).put("nLimitSubUsers", admin.getString("nLimitSubUsers"));
        return new JSONArray().put(row).toString();
    }

    /**
     * Why a tracker cannot be registered: its serial is taken, the new user's name is taken, the
     * owner has a car of that name, or the company did not sell the serial; null when it can.
     */
    private String refusal(Map<String, String> p, boolean newUser) throws JSONException {
        String serial = p.get("SerialST");
        JSONArray cars = store.getJSONArray("cars");
        for (int i = 0; i < cars.length(); i++)
            if (cars.getJSONObject(i).getString("strTEID").equalsIgnoreCase(serial))
                return "SerialExist";
        if (newUser && userNamed(p.get("UserNameST")) != null)
            return "UserExistFromUser";
        JSONArray own = cars(p.get("UserNameST"));
        for (int i = 0; i < own.length(); i++)
            if (own.getJSONObject(i).getString("strCarNum").equals(p.get("CarNameST")))
                return "CarNameExistFromUser";
        JSONArray serials = store.getJSONArray("serials");
        for (int i = 0; i < serials.length(); i++)
            if (serials.getString(i).equalsIgnoreCase(serial))
                return null;
        return "BlackList";
    }

    /** Stores the new user (under admin) and the tracker of the registration, both for a year. */
    private void register(Map<String, String> p, String admin) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject signUp = store.getJSONObject("signUp");
        if (admin != null)
            store.getJSONArray("users").put(copy(signUp.getJSONObject("user"), new JSONObject()).put("UserName", p.get("UserNameST"))
                    .put("Password", p.get("PasswordST")).put("strUserTel", p.get("AdminMobileST")).put("Admin", admin)
                    .put("nUserExpireTime", now + YEAR));
        store.getJSONArray("cars").put(copy(signUp.getJSONObject("car"), new JSONObject()).put("UserName", p.get("UserNameST"))
                .put("strTEID", p.get("SerialST")).put("strCarNum", p.get("CarNameST")).put("strTESim", p.get("GpsMobileST"))
                .put("nTEType", p.get("nteType")).put("strOwnerTel", p.get("AdminMobileST")).put("nLimitTime", String.valueOf(now + YEAR)));
        if (!store.has("recharges"))
            store.put("recharges", new JSONArray());
        store.getJSONArray("recharges").put(new JSONObject().put("UserName", p.get("UserNameST")).put("Serial", p.get("SerialST"))
                .put("RechargeMode", "Register").put("Date", now).put("NewDateRecharge", now + YEAR));
    }

    /** Sign-up from the login screen: a new user with one tracker, under the company account AdminST. */
    private String signUp(Map<String, String> p) throws JSONException {
        String refusal = refusal(p, true);
        if (refusal != null)
            return registration(false, refusal, null);
        register(p, p.get("AdminST"));
        return registration(true, "No Error", null);
    }

    /** A signed-in user adds a tracker for a new sub-user (NEWAVLREGISTERED) or for an existing user. */
    private String addTracker(Map<String, String> p) throws JSONException {
        JSONObject admin = user(p.get("UserName"), p.get("Password"));
        if (admin == null)
            return registration(false, "Error Athentication", null);
        boolean newUser = p.get("NEWAVLREGISTERED").equals("NEWAVLREGISTERED");
        int cars = Integer.parseInt(admin.getString("nlimitCars")), subUsers = Integer.parseInt(admin.getString("nLimitSubUsers"));
        String refusal = admin.getLong("nUserExpireTime") < System.currentTimeMillis() / 1000 ? "AdminUserExpired"
                : cars <= 0 ? "TrackerLimited" : newUser && subUsers <= 0 ? "UserLimitedLimited" : refusal(p, newUser);
        if (refusal != null)
            return registration(false, refusal, admin);
        register(p, newUser ? admin.getString("UserName") : null);
        admin.put("nlimitCars", String.valueOf(cars - 1)).put("nLimitSubUsers", String.valueOf(newUser ? subUsers - 1 : subUsers));
        return registration(true, "No Error", admin);
    }

    /** The sub-users of a user: a head row, then one row per sub-user. */
    private String subUsers(Map<String, String> p) throws JSONException {
        JSONObject admin = user(p.get("UserName"), p.get("Password"));
        if (admin == null)
            return new JSONArray().put(new JSONObject().put("ErrorReport", "Error Athentication")).toString();
        JSONArray answer = new JSONArray().put(new JSONObject()), users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optString("Admin").equalsIgnoreCase(admin.getString("UserName")))
                answer.put(new JSONObject().put("User", users.getJSONObject(i).getString("UserName")));
        answer.getJSONObject(0).put("ErrorReport", answer.length() > 1 ? "No Error" : "No DATA");
        return answer.toString();
    }

    /** The SMS web gateway: keeps the message in "gatewaySms" and answers its number. */
    private String sendSms(Map<String, String> p) throws JSONException {
        JSONArray sent = store.getJSONArray("gatewaySms");
        sent.put(new JSONObject().put("from", p.get("from")).put("to", p.get("to")).put("text", p.get("text")).put("username", p.get("username")));
        return String.valueOf(sent.length());
    }

    /** The payment of a token, or null. */
    public JSONObject payment(String token) throws JSONException {
        JSONArray payments = store.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++)
            if (payments.getJSONObject(i).getString("token").equals(token))
                return payments.getJSONObject(i);
        return null;
    }

    /** The payment gateway opens an unpaid payment and answers its token. */
    private String paymentSend(Map<String, String> p) throws JSONException {
        if (p.getOrDefault("api", "").isEmpty() || p.getOrDefault("redirect", "").isEmpty() || !p.getOrDefault("amount", "").matches("[1-9][0-9]*"))
            return new JSONObject().put("status", 0).put("errorMessage", "invalid request").toString();
        String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
        JSONObject payment = new JSONObject().put("token", token).put("paid", false).put("verified", false);
        for (String key : new String[]{"api", "amount", "redirect", "mobile", "factorNumber", "description"})
            payment.put(key, p.getOrDefault(key, ""));
        store.getJSONArray("payments").put(payment);
        return new JSONObject().put("status", 1).put("token", token).toString();
    }

    /** Only a test sets a payment as paid: the stand-in has no paying path. */
    public synchronized void setPaid(String token) throws JSONException {
        payment(token).put("paid", true).put("transId", String.valueOf(100000 + store.getJSONArray("payments").length()));
    }

    /** Verifies a payment once: status 1 with its details when it was paid, else status 0. */
    private String paymentVerify(Map<String, String> p) throws JSONException {
        JSONObject payment = payment(p.get("token"));
        if (payment == null || !payment.getString("api").equals(p.get("api")))
            return new JSONObject().put("status", 0).put("errorMessage", "تراکنش یافت نشد").toString();
        if (!payment.getBoolean("paid"))
            return new JSONObject().put("status", 0).put("errorMessage", "تراکنش پرداخت نشده است").toString();
        if (payment.getBoolean("verified"))
            return new JSONObject().put("status", 0).put("errorMessage", "تراکنش قبلا تایید شده است").toString();
        payment.put("verified", true);
        return new JSONObject().put("status", 1).put("amount", payment.getString("amount")).put("transId", payment.getString("transId"))
                .put("factorNumber", payment.getString("factorNumber")).put("mobile", payment.getString("mobile")).toString();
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
