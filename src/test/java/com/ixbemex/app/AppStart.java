/*
 * Runs a script against the app under Robolectric. Each line is trimmed, split on whitespace and
 * dispatched by its first word, and the shared ServiceHost is then run until quiet, so a command's
 * effects finish before the next line is echoed. Receivers added by listen stay registered for the
 * whole run, so broadcasts from later commands are printed as well. An unknown command or option
 * ends the run with an IllegalArgumentException. After the last line, the contents of the cache
 * folder are printed.
 */
package com.ixbemex.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

/**
 * The app's start under Robolectric: runs the lines of the file that -Dcommands names, one at a
 * time until the app is quiet. Its name keeps it out of the plain test run.
 * <pre>
 * startservice -n com.ixbemex.app/.AudioCacheService -a ACTION --es KEY TEXT --ez KEY true|false --el KEY LONG --ei KEY INT
 * listen BROADCAST_ACTION      prints each local broadcast of that action, with its extras
 * controls WIDTH               the two controls at work
 * </pre>
 * At the end it lists the files in the app's cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands");
        // Without the property, the test fails at once with this hint instead of failing later on
        // a null path.
        assertNotNull("Name the commands file with -Dcommands=FILE", commands);
        ServiceHost host = new ServiceHost();
        for (String line : Files.readAllLines(Paths.get(commands))) {
            // Trimming first keeps leading spaces from making an empty first word. A blank line
            // still splits to a single empty word, which the next check skips.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("listen")) {
                // A listen or controls line without its argument ends the run with an
                // out-of-bounds exception on words[1].
                listen(words[1]);
            } else if (words[0].equals("startservice")) {
                host.start(intent(words));
            } else if (words[0].equals("controls")) {
                controls(Integer.parseInt(words[1]));
            } else {
                throw new IllegalArgumentException("Unknown command: " + line);
            }
            // This runs after every command, including listen and controls, so any queued work is
            // drained before the next line.
            host.runUntilQuiet();
        }
        // listFiles returns null when the folder does not exist or cannot be read, and the loop
        // below treats that as an empty folder.
        File[] cached = new File(AudioCacheMap.cacheDir).listFiles();
        System.out.println("The app's cache folder " + AudioCacheMap.cacheDir + " holds:");
        for (File file : cached == null ? new File[0] : cached) {
            System.out.println("    " + file.getName() + ", " + file.length() + " bytes");
        }
    }

    /**
     * Turns the am-style options after the command word into an Intent. Each option moves i past
     * its own values inside the switch, and the loop's i++ then steps to the next option. For
     * example, with [startservice, -a, X, --ei, n, 5], i=1 sets action X and leaves i at 2, then
     * i=3 reads key n at 4 and value 5 at 5.
     */
    private static Intent intent(String[] words) {
        Intent intent = new Intent();
        for (int i = 1; i < words.length; i++) {
            switch (words[i]) {
                // The "package/.Class" short form is accepted, and the leading dot is expanded
                // with the package name.
                case "-n": intent.setComponent(ComponentName.unflattenFromString(words[++i])); break;
                case "-a": intent.setAction(words[++i]); break;
                // Java evaluates arguments left to right, so the first ++i gives the key and the
                // second gives the value.
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.parseLong(words[++i])); break;
                case "--ei": intent.putExtra(words[++i], Integer.parseInt(words[++i])); break;
                default: throw new IllegalArgumentException("Unknown option: " + words[i]);
            }
        }
        return intent;
    }

    private static void listen(String action) {
        IntentFilter filter = new IntentFilter(action);
        // An intent's categories must all appear in the filter, so adding DEFAULT lets broadcasts
        // that carry that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                // The keys are copied into a TreeSet so they print in sorted order, which keeps
                // the output stable from run to run. A broadcast with no extras prints only its
                // action.
                for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                    line.append("\n    ").append(key).append(" = ").append(extras.get(key));
                }
                System.out.println(line);
            }
        }, filter);
    }

    private static void controls(int width) {
        // A throwaway activity gives the views a real context and window to lay out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, so view.getWidth and getSpanCount
        // below reflect the requested width.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ColumnGridLayoutManager: 2 columns for a display width of " + DisplayUtils.getBaseGridWidth(activity)
                + " px; laid out at " + view.getWidth() + " px it has " + manager.getSpanCount() + " columns");

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to wrap onto a second line of the preference");
        // The layout is inflated with no parent and wrapped without a RecyclerView, which is
        // enough to bind a single preference.
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // The title's single-line flag is read before binding so the change made by
        // onBindViewHolder can be shown.
        boolean before = title.isSingleLine();
        preference.onBindViewHolder(holder);
        System.out.println("CustomCheckboxPreference: title single-line before binding " + before
                + ", after binding " + title.isSingleLine());
    }
}
