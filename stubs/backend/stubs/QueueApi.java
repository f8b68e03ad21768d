package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the queue-ticket service (queues of stubs/seed/newsqueue.json, the tickets issued
 * for them, people ahead of a ticket) and for the website's pages: the news, made from
 * CoreApi.news, and the legal notes.
 */
public class QueueApi {

    static class Ticket {
        String id, numero;
        int coda;
        boolean chiamato;
    }

    static final JSONObject seed = Backend.seed("newsqueue");
    /** Every ticket issued, in order of issue. */
    static final List<Ticket> tickets = new ArrayList<>();
    static final Set<String> tokens = new HashSet<>();

    static void register() {
        JSONArray code = Backend.array(seed, "code");
        for (int i = 0; i < code.length(); i++)
            for (int n = 0; n < code.optJSONObject(i).optInt("inAttesa"); n++) emetti(code.optJSONObject(i));

        Backend.route("/accodami/genera_token", request -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Backend.json("token", token);
        });
        Backend.route("/accodami/code", request -> {
            controllaToken(request);
            JSONArray servizi = new JSONArray();
            for (int i = 0; i < code.length(); i++) {
                JSONObject coda = code.optJSONObject(i);
                servizi.put(Backend.json("Id", coda.getInt("id"), "Nome", coda.getString("nome"), "Persone", inAttesa(coda.getInt("id"), null)));
            }
            return Backend.json("Servizi", servizi);
        });
        Backend.route("/accodami/prendi_ticket", request -> {
            controllaToken(request);
            for (int i = 0; i < code.length(); i++)
                if (String.valueOf(code.optJSONObject(i).getInt("id")).equals(request.param("idServizio"))) {
                    Ticket ticket = emetti(code.optJSONObject(i));
                    return Backend.json("IdTicket", ticket.id, "Numero", ticket.numero,
                            "DataEmissione", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()));
                }
            throw new Backend.Status(404, Backend.error(404, "coda sconosciuta"));
        });
        Backend.route("/accodami/persone_davanti", request -> {
            controllaToken(request);
            Ticket ticket = trova(request.param("idTicket"));
            if (ticket == null) return Backend.json("Persone", "");
            if (ticket.chiamato) return Backend.json("Persone", "0", "Chiamato", "SI");
            return Backend.json("Persone", "" + inAttesa(ticket.coda, ticket), "Chiamato", "NO");
        });
        Backend.route("/accodami/prenota", request -> {
            StringBuilder html = new StringBuilder("<html><body><h1>Prenota</h1><ul>");
            for (int i = 0; i < code.length(); i++) html.append("<li>").append(code.optJSONObject(i).getString("nome")).append("</li>");
            return html.append("</ul></body></html>").toString();
        });

        Backend.route("/sito/news/in_evidenza", request -> pagina("News in evidenza", false));
        Backend.route("/sito/news/ultimo_minuto", request -> pagina("News ultimo minuto", true));
        Backend.route("/sito/news/", request -> {
            for (JSONObject item : CoreApi.news)
                if (request.path.equals("/sito/news/" + item.getInt("id")))
                    return "<html><body><h1>" + item.getString("titolo") + "</h1><p>" + item.optString("data") + "</p><img src=\""
                            + Backend.BASE + "/files/" + item.getString("immagine") + "\"/><p>" + item.getString("descrizione") + "</p></body></html>";
            throw new Backend.Status(404, Backend.error(404, "news sconosciuta"));
        });
        Backend.route("/sito/termini", request -> "<html><body><h3>Termini e condizioni</h3><p>Biglietti, abbonamenti e soste acquistati "
                + "nell'app sono personali, valgono per la tariffa e il periodo indicati e non sono rimborsabili.</p></body></html>");
    }

    /** The counter calls the next waiting ticket of the queue (a test's own call); its number, or null. */
    public static synchronized String chiama(int coda) {
        for (Ticket ticket : tickets)
            if (ticket.coda == coda && !ticket.chiamato) {
                ticket.chiamato = true;
                return ticket.numero;
            }
        return null;
    }

    static synchronized Ticket emetti(JSONObject coda) {
        Ticket ticket = new Ticket();
        ticket.coda = coda.optInt("id");
        int n = 1;
        for (Ticket t : tickets) if (t.coda == ticket.coda) n++;
        ticket.numero = coda.optString("prefisso") + String.format("%03d", n);
        ticket.id = UUID.randomUUID().toString();
        tickets.add(ticket);
        return ticket;
    }

    static synchronized Ticket trova(String id) {
        for (Ticket ticket : tickets) if (ticket.id.equals(id)) return ticket;
        return null;
    }

    /** Tickets of the queue not yet called, issued before `prima` (all of them when null). */
    static synchronized int inAttesa(int coda, Ticket prima) {
        int n = 0;
        for (Ticket ticket : tickets) {
            if (ticket == prima) break;
            if (ticket.coda == coda && !ticket.chiamato) n++;
        }
        return n;
    }

    static void controllaToken(Backend.Request request) {
        if (!tokens.contains(request.param("token"))) throw new Backend.Status(401, Backend.error(401, "token non valido"));
    }

    /** The news of CoreApi.news as a web page: the last-minute ones of the seed, or the others. */
    static String pagina(String titolo, boolean ultimoMinuto) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h1>" + titolo + "</h1>");
        String ids = "," + Backend.array(seed, "ultimoMinuto").join(",") + ",";
        for (JSONObject item : CoreApi.news)
            if (ids.contains("," + item.getInt("id") + ",") == ultimoMinuto)
                html.append("<div><a href=\"").append(Backend.BASE).append("/sito/news/").append(item.getInt("id")).append("\"><img src=\"")
                        .append(Backend.BASE).append("/files/").append(item.getString("immagine")).append("\"/><h2>")
                        .append(item.getString("titolo")).append("</h2></a><p>").append(item.getString("descrizione")).append("</p></div>");
        return html.append("</body></html>").toString();
    }
}
