package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the transit paths of the app's backend (lines, stops, trips, departures at a stop,
 * points of interest, journey planning) and, on Google's paths, for the place search and geocoding
 * web services. All answers are computed from stubs/seed/transit.json and the request: each line
 * runs from its first to its last departure every ogniMinuti minutes, minutiTraFermate minutes
 * between stops; direction 0 ("andata") follows the seed's stop order, direction 1 ("ritorno") the
 * reverse. The app's screens show direction 1 as the line's capolineaAndata, so capolineaAndata is
 * the first stop of the seed order and capolineaRitorno the last. Times are seconds of the day.
 */
public class TransitApi {

    static JSONObject seed;
    static final Map<String, JSONObject> stops = new LinkedHashMap<>();
    static final Map<String, JSONObject> lines = new LinkedHashMap<>();

    static void register() {
        seed = Backend.seed("transit");
        JSONArray seedStops = Backend.array(seed, "fermate");
        for (int i = 0; i < seedStops.length(); i++) stops.put(seedStops.optJSONObject(i).optString("stopCode"), seedStops.optJSONObject(i));
        JSONArray seedLines = Backend.array(seed, "linee");
        for (int i = 0; i < seedLines.length(); i++) lines.put(seedLines.optJSONObject(i).optString("routeId"), seedLines.optJSONObject(i));

        Backend.route("/poi", request -> Backend.json("categoriePoi", Backend.array(seed, "categoriePoi"), "timestamp", System.currentTimeMillis()));

        Backend.route("/routes/lines", request -> {
            JSONArray linee = new JSONArray();
            for (JSONObject line : lines.values()) {
                List<String> codes = stopsOf(line, 0);
                linee.put(Backend.json("routeId", line.getString("routeId"), "routeShortName", line.getString("routeShortName"),
                        "routeLongName", line.getString("routeLongName"),
                        "capolineaAndata", name(codes.get(0)), "capolineaRitorno", name(codes.get(codes.size() - 1))));
            }
            return Backend.json("linee", linee, "timestamp", System.currentTimeMillis());
        });

        Backend.route("/routes/stops", request -> {
            JSONObject answer = Backend.json("timestamp", System.currentTimeMillis());
            for (int direction = 0; direction < 2; direction++) {
                JSONArray list = new JSONArray();
                for (JSONObject line : lines.values()) {
                    for (String code : stopsOf(line, direction)) {
                        JSONObject stop = stops.get(code);
                        list.put(Backend.json("stopName", stop.getString("stopName"), "stopLat", stop.getDouble("lat"),
                                "stopLon", stop.getDouble("lng"), "routeId", line.getString("routeId"), "stopCode", code));
                    }
                }
                answer.put(direction == 0 ? "andata" : "ritorno", list);
            }
            return answer;
        });

        Backend.route("/routes/stops_list", request -> {
            String keyword = request.body.optString("keyword").toLowerCase(Locale.ITALY);
            JSONArray fermate = new JSONArray();
            for (JSONObject stop : stops.values()) {
                if (stop.getString("stopName").toLowerCase(Locale.ITALY).contains(keyword))
                    fermate.put(Backend.json("stopId", stop.getString("stopCode"), "stopName", stop.getString("stopName")));
            }
            return Backend.json("fermate", fermate);
        });

        Backend.route("/routes/trips", TransitApi::trips);
        Backend.route("/routes/trips_list", TransitApi::departures);
        Backend.route("/routes/percorsi", TransitApi::percorsi);

        // Only the input parameter is read, and a prediction is any seed place whose description
        // contains it, ignoring case, returned in seed order with just description and place_id.
        // Google's Place Autocomplete instead requires an API key, ranks predictions by relevance,
        // returns at most five, and gives each prediction further fields such as terms, types and
        // structured_formatting.
        Backend.route("/maps/api/place/autocomplete/json", request -> {
            String input = request.param("input").toLowerCase(Locale.ITALY);
            JSONArray predictions = new JSONArray();
            JSONArray luoghi = Backend.array(seed, "luoghi");
            for (int i = 0; i < luoghi.length(); i++) {
                JSONObject luogo = luoghi.getJSONObject(i);
                if (luogo.getString("descrizione").toLowerCase(Locale.ITALY).contains(input))
                    predictions.put(Backend.json("description", luogo.getString("descrizione"), "place_id", luogo.getString("place_id")));
            }
            return Backend.json("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS", "predictions", predictions);
        });

        // Only place_id is read and no API key is checked, unlike Google's Geocoding service. The
        // single result has an always empty address_components and a geometry holding just
        // location, while Google's results list the address components and also carry place_id and
        // types, with location_type and viewport in geometry.
        Backend.route("/maps/api/geocode/json", request -> {
            JSONArray luoghi = Backend.array(seed, "luoghi");
            for (int i = 0; i < luoghi.length(); i++) {
                JSONObject luogo = luoghi.getJSONObject(i);
                if (luogo.getString("place_id").equals(request.param("place_id")))
                    return Backend.json("status", "OK", "results", new JSONArray().put(Backend.json(
                            "formatted_address", luogo.getString("descrizione"), "address_components", new JSONArray(),
                            "geometry", Backend.json("location", Backend.json("lat", luogo.getDouble("lat"), "lng", luogo.getDouble("lng"))))));
            }
            return Backend.json("status", "INVALID_REQUEST", "error_message", "Unknown place_id " + request.param("place_id"));
        });
    }

    /** E4: the trips of a line and direction at a stop, one before the requested time and up to five after. */
    static Object trips(Backend.Request request) throws Exception {
        JSONObject tripData = request.body.getJSONObject("tripData");
        JSONObject line = lines.get(tripData.optString("routeId"));
        int direction = tripData.optInt("direction");
        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY).parse(tripData.getString("tripDateTime"));
        long days = Math.floorDiv(midnight(date) - midnight(new Date()) + 3600000L, 86400000L);
        if (days < 0 || days > seed.getInt("giorniPubblicati"))
            return fail("Orari non disponibili per la data richiesta");
        List<String> codes = line != null ? stopsOf(line, direction) : new ArrayList<String>();
        int index = codes.indexOf(tripData.optString("stopCode"));
        if (index < 0)
            return fail("La fermata non è servita dalla linea in questa direzione");

        int time = secondOfDay(date);
        List<Integer> starts = starts(line);
        int k = 0;
        while (k < starts.size() && starts.get(k) + index * step(line) < time) k++;
        JSONArray corse = new JSONArray();
        for (int i = Math.max(k - 1, 0); i < Math.min(k + 5, starts.size()); i++) {
            int start = starts.get(i);
            JSONObject realTime = line.optJSONObject("tempoReale");
            JSONArray fermate = new JSONArray();
            for (int s = 0; s < codes.size(); s++) {
                JSONObject stop = stops.get(codes.get(s));
                int at = start + s * step(line);
                JSONObject fermata = Backend.json("arrivalTime", at, "departureTime", at, "stopName", stop.getString("stopName"),
                        "stopCode", codes.get(s), "stopSequence", s + 1, "stopLat", stop.getDouble("lat"), "stopLon", stop.getDouble("lng"),
                        "realTime", realTime != null, "availableSeats", realTime != null ? realTime.getInt("posti") : -1);
                if (realTime != null) fermata.put("departureTimeRealTime", at + realTime.getInt("ritardoMinuti") * 60);
                fermate.put(fermata);
            }
            corse.put(Backend.json("departureTime", start + index * step(line),
                    "tripId", line.getString("routeId") + "-" + direction + "-" + start, "fermate", fermate));
        }
        return Backend.json("status", true, "corse", corse);
    }

    /** E6: the next departures at a stop (stopId is the stop code), all lines and directions. */
    static Object departures(Backend.Request request) throws Exception {
        String code = request.body.optString("stopId");
        if (!stops.containsKey(code)) return Backend.error(404, "Fermata " + code + " inesistente");
        Date now = new Date();
        int time = secondOfDay(now);
        List<JSONObject> corse = new ArrayList<>();
        for (JSONObject line : lines.values()) {
            for (int direction = 0; direction < 2; direction++) {
                List<String> codes = stopsOf(line, direction);
                int index = codes.indexOf(code);
                if (index < 0 || index == codes.size() - 1) continue;
                JSONObject realTime = line.optJSONObject("tempoReale");
                for (int start : starts(line)) {
                    int at = start + index * step(line);
                    if (at < time) continue;
                    JSONObject corsa = Backend.json("fermata", name(code), "nomeCorsa", line.getString("routeShortName"),
                            "destinazione", name(codes.get(codes.size() - 1)), "orario", orario(at, time),
                            "realTime", realTime != null, "availableSeats", realTime != null ? realTime.getInt("posti") : -1,
                            "departureMillis", midnight(now) + at * 1000L, "routeShortName", line.getString("routeShortName"),
                            "andata", direction == 0);
                    if (realTime != null) corsa.put("orarioRealTime", orario(at + realTime.getInt("ritardoMinuti") * 60, time));
                    corse.add(corsa);
                }
            }
        }
        corse.sort(Comparator.comparingLong(c -> c.optLong("departureMillis")));
        return Backend.json("corse", new JSONArray(corse.subList(0, Math.min(10, corse.size()))));
    }

    /**
     * E7: routes between two places: walk to the stop nearest the origin, one line to the stop
     * nearest the destination, walk on. The next three leaving after dateTime, or with arrivo the
     * last three arriving by it. No line joining the two stops gives no routes.
     */
    static Object percorsi(Backend.Request request) throws Exception {
        JSONObject from = request.body.getJSONObject("origine"), to = request.body.getJSONObject("destinazione");
        Date date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ITALY).parse(request.body.getString("dateTime"));
        boolean arrivo = request.body.optBoolean("arrivo");
        String a = nearest(from), b = nearest(to);
        int walk1 = walk(from, stops.get(a)), walk2 = walk(to, stops.get(b));
        int time = secondOfDay(date);

        List<int[]> found = new ArrayList<>();   // departure, arrival, line index, direction, stop from, stop to
        List<JSONObject> lineList = new ArrayList<>(lines.values());
        for (int l = 0; l < lineList.size(); l++) {
            for (int direction = 0; direction < 2; direction++) {
                List<String> codes = stopsOf(lineList.get(l), direction);
                int i = codes.indexOf(a), j = codes.indexOf(b);
                if (i < 0 || j <= i) continue;
                for (int start : starts(lineList.get(l))) {
                    int departure = start + i * step(lineList.get(l)), arrival = start + j * step(lineList.get(l));
                    if (arrivo ? arrival + walk2 <= time : departure - walk1 >= time)
                        found.add(new int[]{departure, arrival, l, direction, i, j});
                }
            }
        }
        found.sort(Comparator.comparingInt(f -> f[0]));
        if (arrivo) Collections.reverse(found);
        JSONArray routes = new JSONArray();
        for (int[] f : found.subList(0, Math.min(3, found.size()))) {
            JSONObject line = lineList.get(f[2]);
            List<String> codes = stopsOf(line, f[3]);
            JSONObject stopA = stops.get(a), stopB = stops.get(b);
            long midnight = midnight(date);
            int start = f[0] - walk1, end = f[1] + walk2;
            JSONObject transit = Backend.json("line", Backend.json("name", line.getString("routeLongName"), "shortName", line.getString("routeShortName"), "color", line.getString("colore")),
                    "departureStop", Backend.json("name", stopA.getString("stopName")), "arrivalStop", Backend.json("name", stopB.getString("stopName")),
                    "departureTime", Backend.json("text", hhmm(f[0])), "arrivalTime", Backend.json("text", hhmm(f[1])), "numStops", f[5] - f[4]);
            JSONObject realTime = line.optJSONObject("tempoReale");
            if (realTime != null) {
                int late = realTime.getInt("ritardoMinuti") * 60;
                transit.put("departureData", Backend.json("stopCode", a)).put("realTime", true).put("availableSeats", realTime.getInt("posti"))
                        .put("departureTimeRealTime", f[0] + late).put("departureTimeMillis", midnight + f[0] * 1000L)
                        .put("departureTimeMillisRealTime", midnight + (f[0] + late) * 1000L);
            }
            int ride = (int) distance(stopA, stopB);
            JSONArray steps = new JSONArray()
                    .put(step("WALKING", from, stopA, walk1, "Cammina fino alla fermata " + stopA.getString("stopName")))
                    .put(step("TRANSIT", stopA, stopB, f[1] - f[0], line.getString("routeLongName") + " direzione " + name(codes.get(codes.size() - 1))).put("transitDetails", transit))
                    .put(step("WALKING", stopB, to, walk2, "Cammina fino a " + to.optString("indirizzo")));
            JSONObject leg = Backend.json("startAddress", from.optString("indirizzo"), "endAddress", to.optString("indirizzo"),
                    "startLocation", latLng(from), "endLocation", latLng(to),
                    "distance", Backend.json("value", (int) (distance(from, stopA) + ride + distance(stopB, to))),
                    "duration", Backend.json("value", end - start),
                    "departureTime", Backend.json("value", midnight + start * 1000L, "text", hhmm(start)),
                    "arrivalTime", Backend.json("value", midnight + end * 1000L, "text", hhmm(end)), "steps", steps);
            JSONObject[] points = {from, to, stopA, stopB};
            double n = -90, s = 90, e = -180, w = 180;
            for (JSONObject p : points) {
                n = Math.max(n, p.getDouble("lat")); s = Math.min(s, p.getDouble("lat"));
                e = Math.max(e, p.getDouble("lng")); w = Math.min(w, p.getDouble("lng"));
            }
            routes.put(Backend.json("bounds", Backend.json("northeast", Backend.json("lat", n, "lng", e), "southwest", Backend.json("lat", s, "lng", w)),
                    "leg", leg, "overviewPolyline", Backend.json("points", "")));
        }
        return Backend.json("routes", routes);
    }

    static JSONObject step(String mode, JSONObject from, JSONObject to, int seconds, String instructions) throws Exception {
        return Backend.json("travelMode", mode, "distance", Backend.json("value", (int) distance(from, to)), "duration", Backend.json("value", seconds),
                "startLocation", latLng(from), "endLocation", latLng(to), "polyline", Backend.json("points", ""), "htmlInstructions", instructions);
    }

    static JSONObject fail(String message) {
        return Backend.json("status", false, "error", Backend.json("message", message));
    }

    static List<String> stopsOf(JSONObject line, int direction) {
        List<String> codes = new ArrayList<>();
        JSONArray list = line.optJSONArray("fermate");
        for (int i = 0; i < list.length(); i++) codes.add(list.optString(i));
        if (direction == 1) Collections.reverse(codes);
        return codes;
    }

    /** First-stop departures of the line's trips, today's and then tomorrow's (after 24:00). */
    static List<Integer> starts(JSONObject line) {
        List<Integer> starts = new ArrayList<>();
        for (int day = 0; day <= 86400; day += 86400)
            for (int s = seconds(line.optString("prima")); s <= seconds(line.optString("ultima")); s += line.optInt("ogniMinuti") * 60)
                starts.add(day + s);
        return starts;
    }

    static int step(JSONObject line) {
        return line.optInt("minutiTraFermate") * 60;
    }

    static int seconds(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 3600 + Integer.parseInt(hhmm.substring(3, 5)) * 60;
    }

    static String hhmm(int seconds) {
        return String.format(Locale.ITALY, "%02d:%02d", (seconds / 3600) % 24, (seconds % 3600) / 60);
    }

    static JSONObject orario(int seconds, int now) {
        return Backend.json("hour", (seconds / 3600) % 24, "minute", (seconds % 3600) / 60, "minutes", (seconds - now) / 60);
    }

    static String name(String code) {
        return stops.get(code).optString("stopName");
    }

    static int secondOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    static long midnight(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String nearest(JSONObject place) {
        String best = null;
        for (JSONObject stop : stops.values())
            if (best == null || distance(place, stop) < distance(place, stops.get(best))) best = stop.optString("stopCode");
        return best;
    }

    /** Walking time in seconds at 1.2 m/s. */
    static int walk(JSONObject a, JSONObject b) {
        return (int) (distance(a, b) / 1.2);
    }

    /** Metres between two {lat, lng} objects. */
    static double distance(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static JSONObject latLng(JSONObject place) {
        return Backend.json("lat", place.optDouble("lat"), "lng", place.optDouble("lng"));
    }
}
