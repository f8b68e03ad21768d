/*
 * Builds a category from JSON with its id, its name and the Poi objects listed under "poi". Each
 * array entry that fails to parse is skipped after its stack trace is printed, so one bad entry
 * does not drop the whole category.
 */
package it.soluzione1.tplmobile._model;

import it.soluzione1.tplmobile._utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriaPoi {
    public long id;
    public String nome;
    public ArrayList<Poi> poiArrayList;

    /**
     * The id is kept only when getField yields something other than -1, so otherwise it stays at
     * 0. The name is kept only when non-empty, so otherwise it stays null.
     */
    public CategoriaPoi(JSONObject categoria) throws JSONException {
        //GET ID
        if ((int) Utils.getField(categoria, "id", -1) != -1)
            this.id = (int) Utils.getField(categoria, "id", -1);
        //GET NOME
        if (!Utils.getField(categoria, "nome", "").equals(""))
            this.nome = Utils.getField(categoria, "nome", "");
        //GET POI PER OGNI CATEGORIA
        this.poiArrayList = new ArrayList<>();
        // An empty JSONArray is the fallback here, so the loop below may run zero times and leave
        // an empty list.
        JSONArray jsonArray = Utils.getField(categoria, "poi", new JSONArray());
        JSONObject jsonObject;
        Poi poi;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                jsonObject = jsonArray.getJSONObject(i);
                poi = new Poi(jsonObject);
                this.poiArrayList.add(poi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
