// Stand-in for the maker's video upload plug-in (com.elmetia.video): copies the file to the server and tells progress, then the answer or the error.
package com.elmetia.video;

import android.content.Context;
import android.os.Handler;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.plugin.KTPluginError;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.open.KTError;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uploads a video file to a VideoService. The handler hears what 3 (obj: percent done), then what
 * 1 (obj: a Map whose "response" is the server's answer as a Map) or what 2 (obj: a KTPluginError
 * whose context holds the file size).
 */
public class VideoUploader {

    public static class UploadRequest {
        public String key;
        public String filePath;
        public String token;
        public VideoService service;
        /** Sent along as form fields. */
        public Map<String, Object> settings;
        public Map<String, Object> options;
    }

    private static final Map<VideoService, Object> RUNNING = new HashMap<VideoService, Object>();

    public static void upload(Context context, final UploadRequest request, final Handler handler) {
        final File file = new File(request.filePath);
        new Thread(() -> {
            byte[] data;
            try {
                data = read(file);
            } catch (IOException e) {
                fail(handler, file, e.getMessage());
                return;
            }
            KTNetRequest net = ElmeTiaAPIInternal.request(request.service.uploadPath)
                    .addField("key", request.key)
                    .addField("uploadToken", request.token)
                    .addFile("file", data);
            addFields(net, request.settings);
            addFields(net, request.options);
            handler.obtainMessage(3, 0).sendToTarget();
            final Object upload = new Object();
            synchronized (RUNNING) {
                RUNNING.put(request.service, upload);
            }
            ElmeTiaAPIInternal.send(net, null, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error) {
                    synchronized (RUNNING) {
                        if (RUNNING.get(request.service) != upload) {
                            return;
                        }
                        RUNNING.remove(request.service);
                    }
                    if (success) {
                        handler.obtainMessage(3, 100).sendToTarget();
                        Map<String, Object> answer = new HashMap<String, Object>();
                        answer.put("response", toMap(result));
                        handler.obtainMessage(1, answer).sendToTarget();
                    } else {
                        fail(handler, file, ((KTError) error).description);
                    }
                }
            });
        }, "VideoUploader").start();
    }

    /** Forgets the upload running to the service: its answer is no longer told. */
    public static void cancel(Context context, VideoService service) {
        synchronized (RUNNING) {
            RUNNING.remove(service);
        }
    }

    private static void fail(Handler handler, File file, String description) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("fileSize", file.length());
        handler.obtainMessage(2, new KTPluginError(-1, description, null, null, context)).sendToTarget();
    }

    private static void addFields(KTNetRequest net, Map<String, Object> fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                net.addField(field.getKey(), String.valueOf(field.getValue()));
            }
        }
    }

    private static Map<String, Object> toMap(Object data) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (data instanceof JSONObject) {
            JSONObject json = (JSONObject) data;
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String name = keys.next();
                map.put(name, json.opt(name));
            }
        }
        return map;
    }

    private static byte[] read(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
