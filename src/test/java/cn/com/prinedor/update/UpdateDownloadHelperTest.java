package cn.com.prinedor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import cn.com.prinedor.util.DeviceUtil;
import cn.com.prinedor.zgapp.MainActivity;
import cn.com.prinedor.zgapp.StartApp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadHelperTest {

    private static final String BASE = "\"update_url\":\"http://app.example/update/zgapp/www/\"";

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    private HttpServer http;
    private Context context;
    private File www;

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
        context = RuntimeEnvironment.getApplication();
        www = new File(context.getFilesDir(), "www");
        serve("update/zgapp/www/index.html", "<p>v2</p>");
        serve("update/zgapp/www/js/app.js", "var v = 1;");
        http = StartApp.serve(server.getRoot());
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private void serve(String path, String content) throws Exception {
        File file = new File(server.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private int version(String file) {
        return new VersionConfig(context).getVersionNum(DeviceUtil.md5(file));
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(www, file).toPath()), "UTF-8");
    }

    @Test
    public void downloadsNewerFilesStoresVersionsAndRestarts() throws Exception {
        serve("update/zgapp/versions.json", "{\"success\":true," + BASE + ",\"data\":["
                + "{\"file\":\"index.html\",\"version\":2},{\"file\":\"js/app.js\",\"version\":1}]}");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        List<String> messages = StartApp.runUpdate(app.get(), 10000);

        assertEquals("更新成功，准备重启应用......", messages.get(messages.size() - 1));
        ProgressDialog dialog = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getMax());
        assertEquals(2, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertEquals("<p>v2</p>", read("index.html"));
        assertEquals("var v = 1;", read("js/app.js"));
        assertEquals(2, version("index.html"));
        assertEquals(1, version("js/app.js"));
        assertFalse(new VersionConfig(context).isNeedUpdate());
        Intent restart = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        app.destroy();
    }

    @Test
    public void downloadsNothingWhenTheAnswerFailsOrLacksAField() throws Exception {
        String[] answers = {
                "{\"success\":false," + BASE + ",\"data\":[{\"file\":\"js/app.js\",\"version\":1}]}",
                "{\"success\":true,\"data\":[{\"file\":\"js/app.js\",\"version\":1}]}",
                "{\"success\":true," + BASE + "}",
        };
        for (String answer : answers) {
            serve("update/zgapp/versions.json", answer);
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            StartApp.runUpdate(app.get(), 1000);
            assertFalse(answer, app.get().isFinishing());
            assertFalse(answer, new File(www, "js/app.js").exists());
            app.destroy();
        }
    }

    @Test
    public void skipsPathsLeavingWwwAndKeepsTheVersionOfMissingFiles() throws Exception {
        serve("update/zgapp/secret.txt", "outside");
        serve("update/zgapp/versions.json", "{\"success\":true," + BASE + ",\"data\":["
                + "{\"file\":\"../secret.txt\",\"version\":1},{\"file\":\"gone.js\",\"version\":4},"
                + "{\"file\":\"js/app.js\",\"version\":1}]}");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.runUpdate(app.get(), 10000);

        assertTrue(app.get().isFinishing());
        assertFalse(new File(www.getParentFile(), "secret.txt").exists());
        assertEquals(0, version("../secret.txt"));
        assertEquals(0, version("gone.js"));
        assertEquals(1, version("js/app.js"));
        app.destroy();
    }

    @Test
    public void aDroppedDownloadKeepsTheOldFile() throws Exception {
        http.createContext("/broken/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<p>v".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        serve("update/zgapp/versions.json", "{\"success\":true,\"update_url\":\"http://app.example/broken/\","
                + "\"data\":[{\"file\":\"index.html\",\"version\":2}]}");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.runUpdate(app.get(), 10000);
        assertEquals(new String(context.getAssets().open("www/index.html").readAllBytes(), "UTF-8"), read("index.html"));
        assertEquals(0, version("index.html"));
        app.destroy();
    }

    @Test
    public void checksAtMostOnceAMinute() throws Exception {
        serve("update/zgapp/versions.json", "{\"success\":true," + BASE + ",\"data\":[{\"file\":\"js/app.js\",\"version\":1}]}");
        new VersionConfig(context).setCheckVersionTime(System.currentTimeMillis() - 50 * 1000);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.runUpdate(app.get(), 1000);
        assertFalse(new File(www, "js/app.js").exists());
        app.destroy();

        new VersionConfig(context).setCheckVersionTime(System.currentTimeMillis() - 61 * 1000);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        StartApp.runUpdate(app.get(), 10000);
        assertEquals("var v = 1;", read("js/app.js"));
        app.destroy();
    }
}
