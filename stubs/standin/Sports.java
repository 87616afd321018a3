/*
 * A stand-in for the sports service (player.example, no token): the fixtures of a day and sport
 * (GET /v1/sports/fixtures?date=yyyy-MM-dd&sport=s) and the team search (GET
 * /v1/sports/teams/search?q=text&sport=s). Fixtures and teams come from data.json "sports". Every
 * fixture plays on the day asked for when that day is today in São Paulo: its kickoff is "minutes"
 * from the moment asked, kept within that day, and its status follows from the kickoff (to come,
 * live for 110 minutes with its score, then finished). Other days have no fixtures.
 */
package standin;

import java.text.Normalizer;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Sports {
    private static final String HOST = "player.example";
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");

    private Sports() {}

    static void register() {
        StandInServer.route(HOST, "/v1/sports/fixtures", Sports::fixtures);
        StandInServer.route(HOST, "/v1/sports/teams/search", Sports::teams);
    }

    private static Answer fixtures(Call call) throws Exception {
        ZonedDateTime now = ZonedDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES);
        String sport = call.param("sport") == null ? "football" : call.param("sport");
        JSONArray all = StandInServer.data().getJSONObject("sports").getJSONArray("fixtures"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (!f.getString("sport").equals(sport) || !now.toLocalDate().toString().equals(call.param("date"))) continue;
            ZonedDateTime kickoff = now.plusMinutes(f.getLong("minutes"));
            if (!kickoff.toLocalDate().equals(now.toLocalDate())) kickoff = kickoff.isAfter(now) ? now.withHour(23).withMinute(59) : now.withHour(0).withMinute(0);
            long played = ChronoUnit.MINUTES.between(kickoff, now);
            String[] status = played < 0 ? new String[] {"NS", "Agendado", "upcoming"} : played <= 110 ? new String[] {"LIVE", "Ao vivo", "live"} : new String[] {"FT", "Finalizado", "finished"};
            JSONObject home = new JSONObject(f.getJSONObject("home").toString()), away = new JSONObject(f.getJSONObject("away").toString());
            if (played < 0) { home.remove("score"); away.remove("score"); }
            out.put(new JSONObject().put("id", f.getString("id")).put("sport", sport)
                    .put("kickoff", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(kickoff))
                    .put("status", new JSONObject().put("code", status[0]).put("label", status[1]).put("group", status[2])
                            .put("minute", status[0].equals("LIVE") ? Math.min(played, 90) : JSONObject.NULL))
                    .put("league", new JSONObject().put("name", f.getString("league")).put("country", "Brasil"))
                    .put("home", home).put("away", away).put("providers", f.getJSONArray("broadcasters")).put("broadcasters", f.getJSONArray("broadcasters")));
        }
        return Answer.json(200, new JSONObject().put("fixtures", out));
    }

    /** The teams of the sport whose name contains the text, accents and case aside. */
    private static Answer teams(Call call) throws Exception {
        String query = plain(String.valueOf(call.param("q"))), sport = call.param("sport") == null ? "football" : call.param("sport");
        JSONArray all = StandInServer.data().getJSONObject("sports").getJSONArray("teams"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject team = all.getJSONObject(i);
            if (team.getString("sport").equals(sport) && !query.isBlank() && plain(team.getString("name")).contains(query)) out.put(team);
        }
        return Answer.json(200, new JSONObject().put("teams", out));
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase().trim();
    }
}
