/*
 * Appends timestamped text to a per-day log file on external storage. Each write opens, appends to
 * and closes the file, and every failure is swallowed, so logging never throws to callers.
 * initLogger creates the log directory and writes a session banner with the given version.
 */
package com.tms.smarttaxidriver.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Logger {

    private static SimpleDateFormat DateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);// формат даты в записи лога
    private static SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);// формат даты в имени файла лога


    public static void initLogger(String currentVersion) {
        try {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            // mkdir makes one level at a time, so the parent folder is created before the files
            // folder.
            String path = dir + File.separator + "Android/data/com.tms.smarttaxi/files";// todo в константы

            File file = new File(path);
            if (!file.exists()) {
                File folder = (new File(dir + File.separator + "Android/data/com.tms.smarttaxi"));
                if (!folder.exists()) {
                    folder.mkdir();
                }

                file = new File(dir + File.separator + "Android/data/com.tms.smarttaxi/files");
                if (!file.exists()) {
                    file.mkdir();
                }
            }

            StartNewSession(currentVersion);
        } catch (Exception e) {

            // не показываем ошибок "Незальзя создать папку"
        }
    }

    public static void Write(String msg) {
        try {
            // Null params skip String.format, so a '%' in msg is written as-is.
            Write(msg, (Object[]) null);
        } catch (Exception e) {
        }
    }

    public static synchronized void Write(String msg, Object... params) {
        try {
            // Formatting happens only when params are given; a format mismatch throws and the line
            // is dropped.
            if (params != null && params.length != 0)
                msg = String.format(msg, params);

            String time = DateTimeFormat.format(Calendar.getInstance().getTime());
            time += " (" + Calendar.getInstance().getTimeInMillis() + ")";
            // Lines look like "yyyy.MM.dd HH:mm:ss.SSS (epochMillis) message".
            WriteString(time + " " + msg + "\n");
        } catch (Exception e) {
        }
    }

    // некий разделитель между сессиями
    private static void StartNewSession(String currentVersion) {
        WriteString("\n\n\n\n\n" + "New application session\nPda android application version: "+currentVersion + "\n\n\n");
    }

    /**
     * Synchronized so appends from different threads don't interleave; nothing is written while
     * storage is not writable.
     */
    private static synchronized void WriteString(String str) {
        try {
            // Проверка подключения к SDCard и возможности записи
            if (Helper.getInstance().canWriteToExternalStorage()) {
                String strFileName = GetCurrentFileName();

                try (FileWriter fw = new FileWriter(strFileName, true)) {
                    fw.write(str);
                }
            }
        } catch (Exception e) {
        }
    }

    private static String GetCurrentFileName() {
        // The name comes from today's date, so writes move to a new "yyyy.MM.dd.log" file each
        // day.
        String fileName = DateFormat.format(Calendar.getInstance().getTime()) + ".log";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Android/data/com.tms.smarttaxi/files" + File.separator + fileName;// todo в константы

        return path;
    }
}
