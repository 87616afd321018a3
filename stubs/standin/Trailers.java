/*
 * Stand-in for the catalog gateway's trailer lookup (POST catalog-gateway.example/v1/catalog/trailer,
 * "Authorization: Bearer" of a billing session): the YouTube video that data.json's "curation"
 * metadata names for the candidate's id ("youtubeTrailer"), or no trailer. The video's page is a
 * third party's and is not served here.
 */
package standin;

import org.json.JSONObject;
import standin.StandInServer.Answer;

final class Trailers {
    private Trailers() {}

    static void register() {
        StandInServer.route("catalog-gateway.example", "/v1/catalog/trailer", call -> {
            if (!call.method.equals("POST")) return Answer.error(405, "Use POST");
            if (Accounts.gatewayAccount(call) == null) return Answer.error(401, "Sessao expirada");
            JSONObject item = call.json().optJSONObject("item");
            JSONObject known = StandInServer.data().getJSONObject("curation").getJSONObject("metadata")
                    .optJSONObject(item == null ? "" : item.optString("id"));
            String video = known == null ? "" : known.optString("youtubeTrailer");
            return Answer.json(200, video.isEmpty() ? new JSONObject()
                    : new JSONObject().put("youtubeTrailer", new JSONObject().put("provider", "YouTube").put("videoId", video)));
        });
    }
}
