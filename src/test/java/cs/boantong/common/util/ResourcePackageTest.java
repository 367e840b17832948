/*
 * Tests ResourcePackage against a local PackageServer whose hit counter shows when a download is
 * reused. checkModelUpdate fetches a model page once and serves later calls from a folder named by
 * its md5, which is also checked against the body and refused when it would lead outside the
 * download folder. load answers at once for a package already unpacked, and UpdateTask sends each
 * result to the callback of its own model.
 */
package cs.boantong.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.quaverel.aihome.update.UpdateTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.PackageServer;

@RunWith(RobolectricTestRunner.class)
public class ResourcePackageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs checkModelUpdate on a new ResourcePackage and returns the answers collected so far.
     * Because callers read the list straight away, this depends on the answer arriving before the
     * call returns.
     */
    private List<String> check(String model, String md5, String url) {
        List<String> got = new ArrayList<>();
        new ResourcePackage(ctx).checkModelUpdate(model, md5, url, (code, msg) -> got.add(code + " " + msg));
        return got;
    }

    @Test
    public void aModelIsDownloadedOnceThenServedFromItsMd5() throws Exception {
        try (PackageServer server = new PackageServer("<h1>lamp</h1>")) {
            String first = check("lamp", server.md5, server.url("/models/")).get(0);
            assertTrue(first, first.startsWith("200 file://"));
            // substring(4) removes "200 " and leaves the file URI, whose file holds exactly the
            // body the server sent.
            assertEquals("<h1>lamp</h1>", new String(Files.readAllBytes(new File(URI.create(first.substring(4))).toPath())));
            // A second check with the same md5 returns the same URI without another download.
            assertEquals(first, check("lamp", server.md5, server.url("/models/")).get(0));
            assertEquals(1, server.hits.get());
            assertTrue(ResourcePackage.getCacheSize(ctx) > 0);
            ResourcePackage.clearCache(ctx);
            assertEquals(0, ResourcePackage.getCacheSize(ctx));
        }
    }

    @Test
    public void aWrongMd5OrOneThatLeavesTheDownloadFolderFails() throws Exception {
        try (PackageServer server = new PackageServer("x")) {
            // A body whose md5 does not match is answered "-1 " with an empty message.
            assertEquals(List.of("-1 "), check("fan", "0123456789abcdef0123456789abcdef", server.url("/m/")));
            // An md5 that would lead outside the download folder is refused before any download,
            // since the server still counts only one hit.
            assertEquals(List.of("-1 "), check("fan", "../../escape", server.url("/m/")));
            assertEquals(1, server.hits.get());
        }
    }

    @Test
    public void aLoadOfAnUnpackedMd5AnswersAtOnce() throws Exception {
        try (PackageServer server = new PackageServer("pkg")) {
            List<String> got = new java.util.concurrent.CopyOnWriteArrayList<>();
            new ResourcePackage(ctx).load("pk1", server.md5, server.url("/pk1.tar.gz"), (code, msg) -> got.add("load " + code));
            for (int i = 0; i < 200 && got.isEmpty(); i++) Thread.sleep(10);
            List<String> cached = new ArrayList<>();
            // This load starts after the first one has answered, so it reuses the unpacked md5
            // folder and answers 200 without a second download.
            new ResourcePackage(ctx).load("pk1", server.md5, server.url("/pk1.tar.gz"), (code, msg) -> cached.add("cached " + code));
            assertEquals(List.of("load 200"), got);
            assertEquals(List.of("cached 200"), cached);
            assertEquals(1, server.hits.get());
        }
    }

    @Test
    public void eachUpdateTaskAnswersItsOwnModelAndCallback() throws Exception {
        try (PackageServer server = new PackageServer("<p>m</p>")) {
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).get();
            List<String> got = new ArrayList<>();
            for (String model : new String[]{"desk", "door"}) {
                JSONObject para = new JSONObject().put("model", model).put("token", "").put("checkMd5", server.md5)
                        .put("downloadUrl", server.url("/models/"));
                // Each callback overrides sendPluginResult to tag the result with its model, which
                // shows which task answered which request.
                UpdateTask.getInstance(activity, para, new CallbackContext(model, null) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        got.add(model + " " + result.getStrMessage());
                    }
                }).run();
            }
            assertEquals(2, got.size());
            // substring(5) removes "door " and leaves the JSON result, whose url points at the
            // door model's www/index.html.
            assertTrue(got.get(1), got.get(1).startsWith("door ")
                    && new JSONObject(got.get(1).substring(5)).getString("url").endsWith("/door/www/index.html"));
        }
    }
}
