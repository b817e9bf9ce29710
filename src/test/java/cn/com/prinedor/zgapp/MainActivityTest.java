package cn.com.prinedor.zgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder server = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        StartApp.newProcess();
    }

    @Test
    public void startsFromCopiedWebFilesAndChecksAgainAfterDestroy() throws Exception {
        File versions = new File(server.getRoot(), "update/zgapp/versions.json");
        versions.getParentFile().mkdirs();
        Files.write(versions.toPath(), "{\"success\":false}".getBytes());
        HttpServer http = StartApp.serve(server.getRoot());

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        File index = new File(first.get().getFilesDir(), "www/index.html");
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("<p>zgapp</p>"));
        assertEquals("file://" + index, StartApp.loadedUrl(first.get()));
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        assertNotNull(((CordovaWebView) appView.get(first.get())).getPluginManager().getPlugin("CoreAndroid"));
        StartApp.runUpdate(first.get(), 1000);
        first.destroy();

        // Destroying cleaned the helper, so the next start checks again and finds an update.
        File update = new File(server.getRoot(), "update/zgapp/www/index.html");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "<p>new</p>".getBytes());
        Files.write(versions.toPath(), ("{\"success\":true,\"update_url\":\"http://app.example/update/zgapp/www/\","
                + "\"data\":[{\"file\":\"index.html\",\"version\":1}]}").getBytes());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.runUpdate(second, 10000);
        assertTrue(second.isFinishing());
        assertEquals("<p>new</p>", new String(Files.readAllBytes(index.toPath())));
        http.stop(0);
    }
}
