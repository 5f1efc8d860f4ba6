package com.elmetia.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.elmetia.core.AppContextHolder;
import com.elmetia.core.ElmeTiaAPIInternal;
import com.elmetia.login.LoginManager;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.kryptanium.event.Event;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.notification.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * One-to-one chat through the community server ("chat/*"). Every call answers by an event
 * "kt.chat.*" on the NotificationCenter, with the message, the message list or the user as data.
 * While a chat is open it asks the server every few seconds for messages sent to the user.
 */
public class KTChat {
    /** How many messages one load adds. */
    public static final int PAGE = 20;
    public static final long POLL_MILLIS = 3000;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final HashMap<String, Integer> loadLimits = new HashMap<String, Integer>();
    private static final HashMap<String, Integer> unread = new HashMap<String, Integer>();
    private static int records;
    private static String pollingTarget;
    private static MediaPlayer player;
    private static KTChatMessage playing;
    private static MediaRecorder recorder;
    private static KTChatMessage talking;
    private static long talkStart;

    static {
        NotificationCenter.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                post("kt.chat.user.logout.success", null, 0);
            }
        }, "kt.logout");
    }

    private static final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (pollingTarget == null) {
                return;
            }
            receiveMessages();
            main.postDelayed(this, POLL_MILLIS);
        }
    };

    private static void post(String name, Object data, int code) {
        Event event = new Event(name);
        event.data = data;
        event.code = code;
        NotificationCenter.post(event);
    }

    private static KTNetRequest request(String path) {
        return ElmeTiaAPIInternal.request("chat/" + path);
    }

    private static int codeOf(Object error) {
        return error instanceof KTError ? ((KTError) error).code : -1;
    }

    public static KTChatUser currentLoginUser(Context context) {
        UserProfile me = LoginManager.getCurrentUser();
        return me == null ? null : new KTChatUser(me.userId, me.nickname, me.avatarUrl);
    }

    /** The messages from the target that came in and were not read. */
    public static int unreadMessageCount(Context context, KTChatTarget target) {
        Integer n = unread.get(target.getId());
        return n == null ? 0 : n;
    }

    /** Marks every message from the target read. */
    public static void markMessagesAsRead(Context context, KTChatTarget target) {
        unread.remove(target.getId());
        ElmeTiaAPIInternal.send(request("read").addField("peer", target.getId()), null, null);
    }

    public static void markMessageAsRead(Context context, final KTChatMessage message) {
        ElmeTiaAPIInternal.send(request("read").addField("messageId", message.messageId), null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                if (ok) {
                    message.status = KTChatMessage.STATUS_READ;
                    post("kt.chat.message.markasread.success", message, 0);
                }
            }
        });
    }

    /** Loads the last messages with the target; earlier: PAGE more than the last load. */
    public static void requestMessages(Context context, final KTChatTarget target, boolean earlier) {
        Integer limit = loadLimits.get(target.getId());
        int n = limit == null || !earlier ? PAGE : limit + PAGE;
        loadLimits.put(target.getId(), n);
        startPolling(target);
        ElmeTiaAPIInternal.send(request("messages").addField("peer", target.getId()).addField("limit", String.valueOf(n)),
                new ElmeTiaAPIInternal.ResultParser() {
                    @Override
                    public Object parse(Object data) {
                        ArrayList<KTChatMessage> list = new ArrayList<KTChatMessage>();
                        JSONArray array = (JSONArray) data;
                        for (int i = 0; i < array.length(); i++) {
                            list.add(fromJson(array.optJSONObject(i)));
                        }
                        return list;
                    }
                }, new KTNetRequestAdapter() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                        post(ok ? "kt.chat.messages.load.success" : "kt.chat.messages.load.failed", ok ? result : error,
                                codeOf(error));
                    }
                });
    }

    private static void startPolling(KTChatTarget target) {
        boolean running = pollingTarget != null;
        pollingTarget = target.getId();
        if (!running) {
            main.postDelayed(poll, POLL_MILLIS);
        }
    }

    /** Stops asking for new messages for the target's chat. */
    public static void deactivateSession(Context context, KTChatTarget target) {
        if (target != null && target.getId().equals(pollingTarget)) {
            pollingTarget = null;
            main.removeCallbacks(poll);
        }
    }

    /** Asks the server for the messages sent to the user since the last ask; each is told as receive_success. */
    public static void receiveMessages() {
        if (!LoginManager.isLoggedIn()) {
            return;
        }
        ElmeTiaAPIInternal.send(request("receive"), null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                if (!ok) {
                    return;
                }
                JSONArray array = (JSONArray) result;
                for (int i = 0; i < array.length(); i++) {
                    KTChatMessage message = fromJson(array.optJSONObject(i));
                    String from = message.sender.getId();
                    Integer n = unread.get(from);
                    unread.put(from, n == null ? 1 : n + 1);
                    post("kt.chat.message.receive_success", message, 0);
                }
            }
        });
    }

    public static void requestUserInfo(Context context, KTChatUser user) {
        ElmeTiaAPIInternal.send(request("userinfo").addField("userId", user.userId), new ElmeTiaAPIInternal.ResultParser() {
            @Override
            public Object parse(Object data) {
                return userFromJson((JSONObject) data);
            }
        }, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                post(ok ? "kt.chat.userinfo.get.success" : "kt.chat.userinfo.get.failed", ok ? result : error, codeOf(error));
            }
        });
    }

    public static void blockUser(Context context, final KTChatUser user) {
        ElmeTiaAPIInternal.send(request("block").addField("userId", user.userId), null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean ok, Object result, Object error) {
                post(ok ? "kt.chat.user.block.success" : "kt.chat.user.block.failed", user, codeOf(error));
            }
        });
    }

    /** Sends the message (and its file); it is "sending" until the server answers, then sent or failed. */
    public static void sendMessage(Context context, final KTChatMessage message) {
        if (message.recordId == null) {
            message.recordId = "r" + (++records) + "-" + System.currentTimeMillis();
        }
        if (message.time == 0) {
            message.time = System.currentTimeMillis();
        }
        message.status = KTChatMessage.STATUS_SENDING;
        KTNetRequest request = request("send").addField("to", message.receiver.getId())
                .addField("type", String.valueOf(message.type)).addField("text", message.text);
        if (message.getExtra() != null) {
            request.addField("extra", new String(message.getExtra()));
        }
        if (message.media != null) {
            request.addField("duration", String.valueOf(message.media.duration));
            byte[] file = read(message.media.path);
            if (file != null) {
                request.addFile("file", file);
            }
        }
        ElmeTiaAPIInternal.send(request, null, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest r, boolean ok, Object result, Object error) {
                if (ok) {
                    JSONObject json = (JSONObject) result;
                    message.messageId = json.optString("messageId");
                    message.time = json.optLong("time");
                    if (message.media != null) {
                        message.media.url = json.optString("url", null);
                        message.media.status = message.media.STATUS_DOWNLOADED;
                    }
                    message.status = KTChatMessage.STATUS_SENT;
                    post("kt.chat.message.send.success", message, 0);
                } else {
                    message.status = KTChatMessage.STATUS_FAILED;
                    post("kt.chat.message.send.failed", message, codeOf(error));
                }
            }
        });
    }

    public static void deleteMessage(Context context, KTChatMessage message) {
        if (message != null && message.messageId != null && message.messageId.length() > 0) {
            ElmeTiaAPIInternal.send(request("delete").addField("messageId", message.messageId), null, null);
        }
    }

    /** Fetches the message's file into the cache folder; then download.success (or .failed). */
    public static void downloadMessage(Context context, final KTChatMessage message) {
        final File dir = AppContextHolder.getContext().getCacheDir();
        new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    File file = new File(dir, "chat-" + message.messageId);
                    InputStream in = new URL(message.media.url).openStream();
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    in.close();
                    message.media.path = file.getPath();
                    message.media.status = message.media.STATUS_DOWNLOADED;
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                }
                final boolean done = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        post(done ? "kt.chat.messages.download.success" : "kt.chat.messages.download.failed", message, 0);
                    }
                });
            }
        }.start();
    }

    /** Plays a voice message's file; play.started, then play.stopped when it ends (or play.failed). */
    public static void playMessage(Context context, final KTChatMessage message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                stopPlayer();
                try {
                    player = new MediaPlayer();
                    player.setDataSource(message.media.path);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlay(null);
                        }
                    });
                    player.prepare();
                    player.start();
                    playing = message;
                    message.isPlaying = true;
                    post("kt.chat.message.play.started", message, 0);
                } catch (Exception e) {
                    stopPlayer();
                    post("kt.chat.message.play.failed", message, 0);
                }
            }
        });
    }

    public static boolean isPlaying(KTChatMessage message) {
        return playing == message;
    }

    private static void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public static void stopPlay(Context context) {
        stopPlayer();
        if (playing != null) {
            KTChatMessage message = playing;
            playing = null;
            message.isPlaying = false;
            post("kt.chat.message.play.stopped", message, 0);
        }
    }

    /** Starts recording a voice message to the target; it stops by itself after maxMillis (stop.time.over). */
    public static void startTalk(Context context, KTChatTarget target, int type, boolean autoStop, int maxMillis) {
        try {
            File file = new File(AppContextHolder.getContext().getCacheDir(), "talk-" + System.currentTimeMillis() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            talking = new KTChatMessage();
            talking.type = 1;
            talking.receiver = target;
            talking.sender = currentLoginUser(context);
            talking.media = new KTChatMedia();
            talking.media.path = file.getPath();
            talking.media.status = talking.media.STATUS_DOWNLOADED;
            talkStart = System.currentTimeMillis();
            post("kt.chat.talk.started", talking, 0);
            if (autoStop) {
                final KTChatMessage current = talking;
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (talking == current) {
                            stopTalk(null);
                            post("kt.chat.talk.stop.time.over", current, 0);
                        }
                    }
                }, maxMillis);
            }
        } catch (Exception e) {
            recorder = null;
            post("kt.chat.talk.start.failed", null, 0);
        }
    }

    /** Stops the recording; talk.stopped with the voice message, its length in media.duration. */
    public static void stopTalk(Context context) {
        if (recorder == null) {
            return;
        }
        KTChatMessage message = talking;
        try {
            recorder.stop();
        } catch (Exception e) {
            // a recording too short to keep
        }
        recorder.release();
        recorder = null;
        talking = null;
        message.media.duration = System.currentTimeMillis() - talkStart;
        message.time = System.currentTimeMillis();
        post("kt.chat.talk.stopped", message, 0);
    }

    /** The microphone's level while recording, 0 to 100. */
    public static int talkingPower(Context context) {
        return recorder == null ? 0 : Math.min(100, recorder.getMaxAmplitude() * 100 / 32767);
    }

    private static byte[] read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(path);
            byte[] data = new byte[(int) new File(path).length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0;) {
                off += n;
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static KTChatUser userFromJson(JSONObject json) {
        KTChatUser user = new KTChatUser(json.optString("userId"), json.optString("nickname", null),
                json.optString("avatarUrl", null));
        user.isBlocked = json.optBoolean("isBlocked");
        return user;
    }

    private static KTChatMessage fromJson(JSONObject json) {
        KTChatMessage m = new KTChatMessage();
        m.messageId = json.optString("messageId");
        m.recordId = "m" + m.messageId;
        m.time = json.optLong("time");
        m.type = json.optInt("type");
        m.text = json.optString("text", null);
        m.status = json.optInt("status");
        m.sender = userFromJson(json.optJSONObject("sender"));
        m.receiver = userFromJson(json.optJSONObject("receiver"));
        String extra = json.optString("extra", null);
        if (extra != null) {
            m.setExtra(extra.getBytes());
        }
        String url = json.optString("url", null);
        if (url != null) {
            m.media = new KTChatMedia();
            m.media.url = url;
            // where downloadMessage puts the file: the page plays or shows it from there, or downloads it first
            m.media.path = new File(AppContextHolder.getContext().getCacheDir(), "chat-" + m.messageId).getPath();
            m.media.duration = json.optLong("duration");
        }
        return m;
    }
}
