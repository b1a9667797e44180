package com.priralin.dailyconfesson;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.priralin.dailyconfesson.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.WebApiServer;

/**
 * Starts the stand-in web API once for the JVM, with sample pictures, and points the app at it
 * through the "dailyconfession.host" setting before the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final LocalDate TODAY = LocalDate.now();
    /** Sample pictures: file, show date, colour. */
    static final Object[][] SAMPLES = {
            {"today.png", TODAY, Color.BLUE},
            {"yesterday.png", TODAY.minusDays(1), Color.GREEN},
            {"two_months_ago.png", TODAY.minusMonths(2).withDayOfMonth(10), Color.ORANGE},
            {"last_year.png", TODAY.minusMonths(13).withDayOfMonth(12), Color.MAGENTA},
            {"last_year_later.png", TODAY.minusMonths(13).withDayOfMonth(20), Color.CYAN},
    };
    static WebApiServer server;

    static {
        try {
            server = new WebApiServer(0, samplePictures());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("dailyconfession.host", "http://127.0.0.1:" + server.getPort() + "/");
        // each Robolectric sandbox starts its own server: the app in it reads this one's address now
        if (!Constants.HOST_URL.endsWith(":" + server.getPort() + "/")) {
            throw new IllegalStateException("the app reads another server's address: " + Constants.HOST_URL);
        }
    }

    /** Solid-colour pictures, listed with their show dates, each shown in the morning. */
    static File samplePictures() throws IOException {
        File folder = Files.createTempDirectory("pictures").toFile();
        folder.deleteOnExit();
        new File(folder, "pictures.txt").deleteOnExit();
        try (PrintWriter list = new PrintWriter(new File(folder, "pictures.txt"))) {
            for (Object[] sample : SAMPLES) {
                BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor((Color) sample[2]);
                g.fillRect(0, 0, 400, 300);
                File file = new File(folder, (String) sample[0]);
                file.deleteOnExit();
                ImageIO.write(image, "png", file);
                list.println(sample[0] + " " + sample[1] + " morning");
            }
        }
        return folder;
    }

    Context context;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // on a device the app's own task is running while it is used
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MainActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // the database outlives a test: each starts signed out
        DatabaseHelper.getInstance().deleteUser();
    }

    /** Runs the main looper, with short waits for the helpers' threads, until done is true. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The texts of the shown views under root, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Calls the web API as the helpers do: a form POST, a JSON reply. */
    static JSONObject api(String call, String... namesAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], "UTF-8"))
                        .append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.HOST_URL + "api/" + call).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new user on the server; returns its id. */
    static String newUser(String name) throws JSONException {
        return api("registration", "User[username]", name + System.nanoTime(), "User[password]", "secret")
                .getString("user_id");
    }

    /** The server's picture shown on that date, in the morning. */
    static JSONObject picture(LocalDate date) throws JSONException {
        return api("blessingPicture", "show_date", date.toString(), "show_time", "morning").getJSONObject("pic");
    }
}
