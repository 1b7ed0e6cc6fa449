/*
 * Stand-in for the game engine (the native Cocos2d-x game, which can't be had here). Started by
 *   mvn -q test -Dtest=GameEngine -Dgame.script=FILE [-Dgame.link=jhqipai://...]
 * it starts the stand-in servers, makes the game's <files>/games folder, starts AppActivity as
 * Android does, then calls the AppActivity static entry point each script line names, e.g.
 * "yvLogin 42 7" or "wechatShare "" "" /sdcard/a.png 0" (quotes keep spaces or an empty string;
 * "#" starts a comment; "sleep MS" waits for callbacks). Each return value is printed as
 * "-> value"; ShadowAppActivity prints each native callback.
 */
package stubs.engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.welraria.qipai.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class GameEngine {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        StandIns.startAll();
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "games").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        String link = System.getProperty("game.link", "");
        if (!link.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("game.script")))) {
            List<String> words = new ArrayList<>();
            Matcher m = WORD.matcher(line.trim());
            while (m.find()) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println(line.trim());
            if (words.get(0).equals("sleep")) {
                long end = System.currentTimeMillis() + Long.parseLong(words.get(1));
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
            } else {
                call(activity, words.get(0), words.subList(1, words.size()));
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAppActivity.awaitGlThread(activity);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls the entry point on the GL thread, as the engine does, and waits for it. */
    private static void call(AppActivity activity, String name, List<String> args) throws Exception {
        for (Method method : AppActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size()
                    || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String arg = args.get(i);
                values[i] = types[i] == int.class ? Integer.valueOf(arg)
                        : types[i] == float.class ? Float.valueOf(arg) : arg;
            }
            FutureTask<Object> task = new FutureTask<>(() -> method.invoke(null, values));
            activity.runOnGLThread(task);
            Object result = task.get(30, TimeUnit.SECONDS);
            if (method.getReturnType() != void.class) {
                System.out.println("-> " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no entry point " + name + " with " + args.size() + " arguments");
    }
}
