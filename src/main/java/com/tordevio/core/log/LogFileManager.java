/*
 * Writes the log lines that LogUtils hands it into one file per day under LogConfig.logDir. It
 * zips that whole tree into the "logs" folder. Every entry point is synchronized on the class, so
 * writes and zipping never overlap. Each entry point does nothing while LogConfig.logDir is null.
 */
package com.tordevio.core.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the log files under LogConfig.logDir, one a day, and packs them into a zip in its "logs"
 * folder for upload.
 */
public class LogFileManager {
    static final String ZIP_DIR = "logs";

    /**
     * Makes the log folders.
     */
    public static synchronized void init() {
        if (LogConfig.logDir == null) {
            return;
        }
        // mkdirs also creates logDir itself, so later writes and zips find their folders.
        new File(LogConfig.logDir, ZIP_DIR).mkdirs();
        new File(LogConfig.logDir + EngineLog.FOLDER).mkdirs();
    }

    static synchronized void write(String level, String tag, String msg) {
        if (LogConfig.logDir == null) {
            return;
        }
        Date now = new Date();
        // The file is named by the day, as yyyy-MM-dd.log, so the first line written after
        // midnight opens a new file.
        File file = new File(LogConfig.logDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        // The file is opened in append mode and closed again for every line, so nothing is left
        // buffered if the process dies.
        try (Writer out = new FileWriter(file, true)) {
            // A line looks like "09:15:02.431 I/Detect: name success"; a null message is written
            // as "null".
            out.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped
        }
    }

    /**
     * Packs every log file (the engine's too) into logs/zipName, where the uploader finds it.
     */
    public static synchronized void setLogPath(String zipName) {
        if (LogConfig.logDir == null) {
            return;
        }
        // Running init first makes sure the logs folder exists, since FileOutputStream fails when
        // the folder is missing.
        init();
        File root = new File(LogConfig.logDir);
        File zip = new File(new File(root, ZIP_DIR), zipName);
        try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
            addFiles(out, root, "");
        } catch (IOException e) {
            // A zip that failed partway is deleted rather than left half-written for the uploader.
            zip.delete();
        }
    }

    private static void addFiles(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Only the top-level "logs" folder is skipped, so the zip never packs itself or
                // older zips. A "logs" folder deeper down is still included.
                if (!prefix.isEmpty() || !file.getName().equals(ZIP_DIR)) {
                    // The prefix keeps sub-folders as paths in the zip, for example the engine
                    // folder's files land under "ss/".
                    addFiles(out, file, prefix + file.getName() + "/");
                }
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // An empty file still gets an entry with no bytes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        }
    }
}
