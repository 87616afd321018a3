/*
 * A stand-in for the app-update service (updates.example): the latest release
 * (GET /v1/releases/latest?currentVersionCode=N) and its APK (GET /downloads/App-<versionName>.apk).
 * Releases come from data.json "updates"; "latest" names the published one, and a test may name
 * another through StandInServer.state("updates") key "latest". Each APK is made at run time under
 * target/stubs/updates/: aapt packs a manifest with the app's package and the release's version,
 * and jarsigner signs it with a key made here, which is not the app's pinned signer, so the app
 * refuses it as a device would. Size and SHA-256 are those of the served file, unless the release
 * gives its own "sha256" (a damaged publication).
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import standin.StandInServer.Answer;
import standin.StandInServer.Call;

final class Updates {
    private static final String HOST = "updates.example";
    private static final Path DIR = StandInServer.DIR.resolve("updates");

    private Updates() {}

    static void register() {
        StandInServer.route(HOST, "/v1/releases/latest", Updates::latest);
        StandInServer.route(HOST, "/downloads/", Updates::download);
    }

    private static Answer latest(Call call) throws Exception {
        JSONObject updates = StandInServer.data().getJSONObject("updates");
        Object chosen = StandInServer.state("updates").get("latest");
        int code = chosen != null ? ((Number) chosen).intValue() : updates.getInt("latest");
        JSONObject release = release(code);
        int current = Integer.parseInt(String.valueOf(call.param("currentVersionCode")));
        if (release == null || release.getInt("versionCode") <= current) return Answer.json(200, new JSONObject().put("available", false));
        Path apk = apk(release);
        return Answer.json(200, new JSONObject().put("available", true).put("release", new JSONObject()
                .put("versionCode", release.getInt("versionCode"))
                .put("versionName", release.getString("versionName"))
                .put("apkUrl", "https://" + HOST + "/downloads/" + apk.getFileName())
                .put("sha256", release.optString("sha256", sha256(apk)))
                .put("sizeBytes", Files.size(apk))
                .put("notes", release.optString("notes"))
                .put("minimumVersionCode", release.optInt("minimumVersionCode"))));
    }

    private static Answer download(Call call) throws Exception {
        JSONArray releases = StandInServer.data().getJSONObject("updates").getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (call.path.equals("/downloads/App-" + release.getString("versionName") + ".apk")) {
                return new Answer(200, "application/vnd.android.package-archive", Files.readAllBytes(apk(release)));
            }
        }
        return Answer.error(404, "Arquivo nao encontrado: " + call.path);
    }

    private static JSONObject release(int versionCode) throws Exception {
        JSONArray releases = StandInServer.data().getJSONObject("updates").getJSONArray("releases");
        for (int i = 0; i < releases.length(); i++) {
            if (releases.getJSONObject(i).getInt("versionCode") == versionCode) return releases.getJSONObject(i);
        }
        return null;
    }

    /** The release's APK, made once: a manifest packed by aapt, signed by the stand-in's key. */
    private static synchronized Path apk(JSONObject release) throws Exception {
        Path apk = DIR.resolve("App-" + release.getString("versionName") + ".apk");
        if (Files.exists(apk)) return apk;
        Path work = Files.createDirectories(DIR.resolve(String.valueOf(release.getInt("versionCode"))));
        Files.writeString(work.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.zennoza.player\" android:versionCode=\"" + release.getInt("versionCode")
                + "\" android:versionName=\"" + release.getString("versionName") + "\"><application/></manifest>\n");
        Path unsigned = work.resolve("unsigned.apk");
        run("aapt", "package", "-f", "-M", work.resolve("AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.toString());
        if (!Files.exists(StandInServer.DIR.resolve("apk-signer.jks"))) {
            StandInServer.keytool("-genkeypair", "-alias", "signer", "-keystore", "apk-signer.jks", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=Stand-in APK signer");
        }
        run(Paths.get(System.getProperty("java.home"), "bin", "jarsigner").toString(), "-keystore",
                StandInServer.DIR.resolve("apk-signer.jks").toString(), "-storepass", StandInServer.PASSWORD,
                "-signedjar", apk.toString(), unsigned.toString(), "signer");
        return apk;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(List.of(command)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(command[0] + " failed: " + out);
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}
