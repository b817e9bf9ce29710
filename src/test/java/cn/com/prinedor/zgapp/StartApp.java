package cn.com.prinedor.zgapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.prinedor.update.UpdateDownloadHelper;
import stubs.UpdateServer;

/**
 * The start command: starts MainActivity as Android's launcher would, with Robolectric as the host and
 * the update server's stand-in serving a folder (stubs/sample, or -Dserve=FOLDER), lets the update run
 * to the restart and prints what a person sees. Run: mvn -B test -Dtest=StartApp [-Dserve=FOLDER]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** A new app process: the update helper's singleton starts anew, as it does on Android. */
    public static void newProcess() throws Exception {
        Field instance = UpdateDownloadHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Points the app's update address at the stand-in serving folder. */
    public static HttpServer serve(File folder) throws Exception {
        HttpServer server = UpdateServer.start(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** The URL that the activity's Cordova web view (id 100) loaded. */
    public static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    /**
     * Runs the main looper, as Android would, until the activity finishes to restart or timeoutMs
     * passes, and returns each message the update's dialog showed.
     */
    public static List<String> runUpdate(MainActivity activity, long timeoutMs) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                String message = String.valueOf(shadowOf(dialog).getMessage());
                if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(message)) {
                    messages.add(message);
                }
            }
            Thread.sleep(10);
        }
        return messages;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = serve(new File(System.getProperty("serve", "stubs/sample")));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Web view loaded: " + loadedUrl(app.get()));
        for (String message : runUpdate(app.get(), 30000)) {
            System.out.println("Dialog: " + message);
        }
        File www = new File(app.get().getFilesDir(), "www");
        for (File file : Files.walk(www.toPath()).map(p -> p.toFile()).filter(File::isFile).sorted().collect(Collectors.toList())) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                System.out.println("files/www/" + www.toPath().relativize(file.toPath()) + ": " + reader.readLine());
            }
        }
        Intent restart = shadowOf(app.get()).getNextStartedActivity();
        app.destroy();
        if (restart != null) {
            MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
            System.out.println("Restarted, web view loaded: " + loadedUrl(again));
        }
        server.stop(0);
    }
}
