package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the bike-sharing service (its SOAP call ElencoStazioniPerComuneJSON, at the path of
 * R.string.network_host_tobike) and for the backend's ZTL list (network_uri_ztl). Stations and
 * zones come from stubs/seed/bikeztl.json; a test may change them and reset() reloads the seed.
 */
public class BikeZtlApi {

    /** The bike-sharing stations, each with its comune code and its bikes, free and broken slots. */
    public static final List<JSONObject> stazioni = new ArrayList<>();
    /** The restricted traffic zones, with stato "ATTIVA" or "NON ATTIVA". */
    public static final List<JSONObject> ztl = new ArrayList<>();

    static final Pattern CODICE_COMUNE = Pattern.compile("<CodiceComune>([^<]*)</CodiceComune>");

    public static void reset() {
        JSONObject seed = Backend.seed("bikeztl");
        stazioni.clear();
        ztl.clear();
        JSONArray list = Backend.array(seed, "stazioni");
        for (int i = 0; i < list.length(); i++) stazioni.add(list.optJSONObject(i));
        list = Backend.array(seed, "ztl");
        for (int i = 0; i < list.length(); i++) ztl.add(list.optJSONObject(i));
    }

    static void register() {
        reset();

        // One record per station of the comune sent: codice;nome;indirizzo1;indirizzo2;lat;lon;slots,
        // a slot being '4' (bike present), '0' (free) or '5' (broken). Records are joined by '|'.
        Backend.route("/tobike/Service.asmx", request -> {
            Matcher m = CODICE_COMUNE.matcher(request.text);
            String comune = m.find() ? m.group(1).trim() : "";
            StringBuilder result = new StringBuilder();
            for (JSONObject s : stazioni) {
                if (!s.optString("comune").equals(comune)) continue;
                StringBuilder slots = new StringBuilder();
                for (int i = 0; i < s.optInt("bici"); i++) slots.append('4');
                for (int i = 0; i < s.optInt("posti"); i++) slots.append('0');
                for (int i = 0; i < s.optInt("guasti"); i++) slots.append('5');
                if (result.length() > 0) result.append('|');
                result.append(s.optInt("codice")).append(';').append(s.optString("nome")).append(';')
                        .append(s.optString("indirizzo1")).append(';').append(s.optString("indirizzo2")).append(';')
                        .append(s.optDouble("lat")).append(';').append(s.optDouble("lon")).append(';').append(slots);
            }
            String text = result.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                    + "<ElencoStazioniPerComuneJSONResponse xmlns=\"c://inetub/wwwroot/webservice/Service.asmx\">"
                    + "<ElencoStazioniPerComuneJSONResult>" + text + "</ElencoStazioniPerComuneJSONResult>"
                    + "</ElencoStazioniPerComuneJSONResponse></soap:Body></soap:Envelope>";
        });

        Backend.route("/ztl", request -> Backend.json("timestamp", System.currentTimeMillis(), "data", new JSONArray(ztl)));
    }
}
