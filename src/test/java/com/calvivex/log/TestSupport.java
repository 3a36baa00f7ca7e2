package com.calvivex.log;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivex.log.model.AppDatabase;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests that run the app's own background threads under Robolectric.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper, frame by frame, until the condition holds or thirty seconds pass.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Before each test, closes and forgets the database singleton and deletes its file: the file
     * lies where the sandbox's first test put it, so each test would see the rows of the last.
     */
    public static TestRule freshDatabase() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                Field field = AppDatabase.class.getDeclaredField("instance");
                field.setAccessible(true);
                AppDatabase database = (AppDatabase) field.get(null);
                if (database != null) {
                    File file = new File(database.getOpenHelper().getWritableDatabase().getPath());
                    database.close();
                    field.set(null, null);
                    SQLiteDatabase.deleteDatabase(file);
                }
            }
        };
    }

    /**
     * Runs a blocking database call off the main thread, as Room requires, and returns its result.
     */
    public static <T> T onBackground(Callable<T> call) {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every shown text under the view, one per line.
     */
    public static String shownText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
