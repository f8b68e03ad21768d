package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Backend stand-in paths of the start: the services' cache descriptors (gathered from the
 * "servizi" list of every seed file), the news, and the files in stubs/seed under /files/.
 */
public class CoreApi {

    /** The news items, newest first; a test may empty it. */
    public static final List<JSONObject> news = new ArrayList<>();

    static void register() {
        JSONArray seedNews = Backend.array(Backend.seed("core"), "news");
        for (int i = 0; i < seedNews.length(); i++) news.add(seedNews.optJSONObject(i));

        Backend.route("/servizi", request -> {
            JSONArray servizi = new JSONArray();
            for (File file : Backend.seedFile("").listFiles((dir, name) -> name.endsWith(".json"))) {
                JSONArray list = Backend.array(Backend.seed(file.getName().replace(".json", "")), "servizi");
                for (int i = 0; i < list.length(); i++) servizi.put(list.get(i));
            }
            return Backend.json("servizi", servizi);
        });

        Backend.route("/news", request -> {
            int last = request.body.optInt("last", news.size());
            JSONArray items = new JSONArray();
            for (JSONObject item : news) {
                if (items.length() >= last) break;
                JSONObject copy = new JSONObject(item.toString());
                copy.put("url", Backend.BASE + "/files/" + item.getString("immagine"));
                copy.put("urlAllegato", Backend.BASE + "/sito/news/" + item.getInt("id"));
                items.put(copy);
            }
            return Backend.json("atbMobileNews", items);
        });

        Backend.route("/files/", request ->
                Files.readAllBytes(Backend.seedFile(new File(request.path).getName()).toPath()));
    }
}
