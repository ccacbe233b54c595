/*
 * Stand-in for FFmpegAndroid's FFmpeg (com.writingminds:FFmpegAndroid). The served library runs a
 * native ffmpeg binary, which cannot load under Robolectric. This plain stand-in lets the code run:
 * loadBinary succeeds, and execute writes the output file (the command's last argument) as a copy of
 * its first input (for a concat list, the listed files one after another), then reports success.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread running;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Never throws and never calls onFailure here, unlike the library, which throws
     * FFmpegNotSupportedException on a device whose CPU its binary does not support.
     */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        main.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public synchronized void execute(final String[] command, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (isFFmpegCommandRunning()) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        main.post(handler::onStart);
        running = new Thread(() -> {
            String failure = null;
            try {
                run(command);
            } catch (IOException | RuntimeException e) {
                failure = String.valueOf(e.getMessage());
            }
            final String message = failure;
            // onProgress is never called and onSuccess always gets an empty string, where the
            // library passes on ffmpeg's output lines.
            main.post(() -> {
                if (message == null) {
                    handler.onSuccess("");
                } else {
                    handler.onFailure(message);
                }
                handler.onFinish();
            });
        });
        running.start();
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running != null && running.isAlive();
    }

    public synchronized boolean killRunningProcesses() {
        if (isFFmpegCommandRunning()) {
            // Only interrupts the copying thread, which never checks for interruption, so the copy
            // runs on; the library destroys the ffmpeg process instead.
            running.interrupt();
            return true;
        }
        return false;
    }

    private static void run(String[] command) throws IOException {
        List<File> inputs = new ArrayList<>();
        boolean concat = false;
        for (int i = 0; i < command.length - 1; i++) {
            if (command[i].equals("-f") && command[i + 1].equals("concat")) {
                concat = true;
            }
            if (command[i].equals("-i") && inputs.isEmpty()) {
                inputs.add(new File(command[i + 1]));
            }
        }
        if (inputs.isEmpty()) {
            throw new IOException("no input");
        }
        if (concat) {
            List<File> listed = new ArrayList<>();
            for (String line : Files.readAllLines(inputs.get(0).toPath())) {
                line = line.trim();
                if (line.startsWith("file ")) {
                    listed.add(new File(line.substring(5).replace("'", "").trim()));
                }
            }
            inputs = listed;
        }
        File output = new File(command[command.length - 1]);
        try (OutputStream out = new FileOutputStream(output)) {
            for (File input : inputs) {
                Files.copy(input.toPath(), out);
            }
        }
    }
}
