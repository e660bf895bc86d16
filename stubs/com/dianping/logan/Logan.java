/*
 * Stand-in for Logan (Meituan-Dianping's log library, not on Maven Central; its writer is native code): a small
 * replacement that appends each entry as a JSON line to the file of its day (named yyyy-MM-dd) under the configured
 * path, not encrypted, and stops writing to a day's file once it reaches the configured size. s() hands the files of
 * the given days to the sender, today's as a ".copy" so writing can go on.
 */
package com.dianping.logan;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Logan {

    private static LoganConfig config;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "logan"));

    private Logan() {
    }

    public static synchronized void init(LoganConfig loganConfig) {
        config = loganConfig;
        new File(config.path).mkdirs();
    }

    /** Writes one log entry of the given type. */
    public static void w(String log, int type) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("c", log).put("f", type).put("l", System.currentTimeMillis())
                    .put("n", Thread.currentThread().getName());
        } catch (JSONException e) {
            return;
        }
        write(entry);
    }

    /** Writes one key-value entry that describes the logs (device, versions). */
    public static void appendInfo(String key, String value) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("k", key).put("v", value).put("l", System.currentTimeMillis());
        } catch (JSONException e) {
            return;
        }
        write(entry);
    }

    private static synchronized void write(JSONObject entry) {
        if (config == null) {
            return;
        }
        File file = new File(config.path, day(new Date()));
        if (file.length() >= config.maxFileBytes) {
            return;
        }
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(entry + "\n");
        } catch (IOException e) {
            android.util.Log.e("Logan", "write failed", e);
        }
    }

    /** The day files, by name (the day), with their sizes in bytes. */
    public static synchronized Map<String, Long> getAllFilesInfo() {
        Map<String, Long> info = new HashMap<>();
        File[] files = config == null ? null : new File(config.path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".copy")) {
                    info.put(f.getName(), f.length());
                }
            }
        }
        return info;
    }

    /** Hands the files of the given days (yyyy-MM-dd) that exist to the sender, on Logan's worker thread. */
    public static void s(String[] dates, SendLogRunnable runnable) {
        worker.execute(() -> {
            List<File> files = new ArrayList<>();
            synchronized (Logan.class) {
                String today = day(new Date());
                for (String date : dates) {
                    File file = config == null || date == null ? null : new File(config.path, date);
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    if (date.equals(today)) {
                        File copy = new File(config.path, date + ".copy");
                        try {
                            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            file = copy;
                        } catch (IOException e) {
                            continue;
                        }
                    }
                    files.add(file);
                }
            }
            runnable.sendLog(files.toArray(new File[0]));
        });
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
