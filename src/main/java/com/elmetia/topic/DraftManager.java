/*
 * Keeps the in-memory list of topic and reply drafts, newest first, and persists it on the
 * EventTracker executor. Edits go through updateDraft, which moves a non-blank draft to the front
 * or drops a blank one, and through removeDraft. Each of these saves a snapshot of the whole list
 * and recomputes new-message flag 512 from changedDrafts. loadDrafts refills the same list from
 * storage and hands it to a Handler. A static observer saves on activity pause and clears
 * changedDrafts when flag 512 is reported as cleared.
 */
package com.elmetia.topic;

import android.content.Context;
import android.os.Handler;

import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.KTLog;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.NewMsgStatus;
import com.elmetia.model.TopicItem;
import com.elmetia.tools.EventTracker;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Static store of drafts, newest first, persisted to the private file "elmetia_drafts".
 */
public class DraftManager {

    /**
     * Wrapped with synchronizedList, but iteration still needs external locking; saveDrafts
     * hands its executor thread a copy to iterate.
     */
    private static List<TopicDraft> drafts = Collections.synchronizedList(new ArrayList<TopicDraft>());

    /**
     * Holds drafts first added through updateDraft since the last reset. updateNewMsgStatus
     * derives flag 512 from it, and the static observer empties it on a 512 status change whose
     * arg2 is zero or less.
     */
    private static List<TopicDraft> changedDrafts = Collections.synchronizedList(new ArrayList<TopicDraft>());

    /**
     * Returns the live shared list, not a copy. readDrafts refills this same object, so a held
     * reference sees reloaded contents.
     */
    public static List<TopicDraft> getDrafts() {
        return drafts;
    }

    public static void loadDrafts(final Context context, final Handler handler) {
        // Reading runs off the calling thread. The Handler, if given, receives a message with what
        // 99000 and the list as obj once reading ends, whether or not the file existed.
        EventTracker.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                drafts = readDrafts(context);
                if (handler != null) {
                    handler.obtainMessage(99000, drafts).sendToTarget();
                }
            }
        });

    }

    @SuppressWarnings("unchecked")
    private static synchronized List<TopicDraft> readDrafts(Context context) {

        try {
            // Because the list is cleared first, a missing file or an unknown version leaves it
            // empty. A read error leaves it holding only the entries decoded before the failure.
            drafts.clear();

            DataInputStream dis = new DataInputStream(context.openFileInput("elmetia_drafts"));
            try {
                // The layout is an int version, an int entry count, then that many modified-UTF
                // JSON strings, one per draft; only version 1 is read.
                int version = dis.readInt();
                if (version == 1) {
                    int count = dis.readInt();
                    TopicDraft tr;
                    for (int i = 0; i < count; i++) {
                        tr = new TopicDraft();
                        tr.fromJSON(null, dis.readUTF());
                        drafts.add(tr);
                    }
                }
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            KTLog.d("KTDraftManager", "", e);
        }
        return drafts;

    }

    public synchronized static void saveDrafts(final Context context) {
        if (context == null) {
            return;
        }
        // The copy is taken under the class lock, so the executor thread iterates a stable
        // snapshot while callers keep editing drafts.
        final List<TopicDraft> saved = new ArrayList<TopicDraft>(drafts);
        EventTracker.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    for (TopicDraft d : saved) {
                        // Image uploads run before writing; a draft whose upload fails is saved
                        // with the paths it has.
                        try {
                            d.uploadImages();
                        } catch (IOException e) {
                            KTLog.d("KTDraftManager", "", e);
                        }
                    }
                    // Entries are serialized into memory first because the count in the header
                    // must include only drafts whose writeUTF succeeded.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream body = new DataOutputStream(buffer);
                    int count = 0;
                    for (TopicDraft tr : saved) {
                        String json = tr.toJSON();
                        // writeUTF throws, before writing anything, if a draft's JSON exceeds 65535
                        // encoded bytes, or a NullPointerException if toJSON returned null; that
                        // draft is left out of the file.
                        try {
                            body.writeUTF(json);
                            count++;
                        } catch (Exception e) {
                            KTLog.d("KTDraftManager", "", e);
                        }
                    }
                    // MODE_PRIVATE replaces the file, so each save rewrites the whole list. If
                    // opening or writing fails, the outer catch only logs it.
                    DataOutputStream dos = new DataOutputStream(context.openFileOutput("elmetia_drafts", Context.MODE_PRIVATE));
                    try {
                        dos.writeInt(1);
                        dos.writeInt(count);
                        dos.write(buffer.toByteArray());
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                } catch (Exception e) {
                    KTLog.d("KTDraftManager", "", e);
                }
            }
        });
    }

    public synchronized static void removeDraft(Context context, long draftId) {
        // Only the first draft with a matching id is removed. An unknown id changes nothing,
        // triggers no save and leaves the status flag alone.
        TopicDraft toRemove = null;
        for (TopicDraft d : drafts) {
            if (d.id == draftId) {
                toRemove = d;
                break;
            }
        }
        if (toRemove != null) {
            drafts.remove(toRemove);
            changedDrafts.remove(toRemove);
            saveDrafts(context);
            updateNewMsgStatus(true);
        }

    }

    public synchronized static TopicDraft createDraft(Context context) {
        // The new draft is blank, so updateDraft only runs removeDraft with its fresh id. The
        // draft enters the list on the first updateDraft after it gains a title, content or image.
        TopicDraft draft = new TopicDraft();
        draft.type = 0;
        updateDraft(context, draft);
        return draft;
    }

    public synchronized static TopicDraft createTopicDraft(Context context, TopicItem originalTopic) {
        TopicDraft draft = new TopicDraft();
        draft.type = 1;
        draft.originalTopic = originalTopic;
        updateDraft(context, draft);
        return draft;
    }

    public synchronized static void updateDraft(Context context, final TopicDraft draft) {
        if (draft == null) {
            return;
        }
        // A non-blank draft already in the list is taken out and re-added at index 0, which keeps
        // the newest-first order. Only drafts not yet listed are recorded in changedDrafts. A
        // blank draft is removed by id instead.
        if (!draft.isBlank()) {
            boolean found = false;
            for (TopicDraft d : drafts) {
                if (d.id == draft.id) {
                    found = true;
                    break;
                }
            }
            if (found) {
                drafts.remove(draft);
            } else {
                changedDrafts.add(draft);
            }

            drafts.add(0, draft);
            saveDrafts(context);
        } else {
            removeDraft(context, draft.id);
        }
        updateNewMsgStatus(true);
    }


    /**
     * With unread true, the flag is set only if some changed draft has status 0, the value publish
     * tasks assign on failure, cancel or limit. With unread false, any changed draft sets it.
     * Example: a single changed draft with status 2 gives false for true and true for false.
     */
    public static boolean updateNewMsgStatus(boolean unread) {
        boolean result = false;
        for(TopicDraft topicDraft : changedDrafts) {
            if(!unread || (unread && topicDraft.status == 0)) {
                result = true;
                break;
            }
        }
        NewMsgStatus.setStatus(512, result);
        return result;
    }

    static {
        // Registered once when the class initializes; every branch is skipped while
        // CoreConfig.enabled is false.
        Observer observer = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                if (CoreConfig.enabled) {
                    if (data != null && data instanceof Event) {
                        Event event = (Event) data;
                        if (event.is("kt.activity.pause")) {
                            // Saving on each activity pause writes the current list even when no
                            // edit triggered a save.
                            DraftManager.saveDrafts(AppContextHolder.getContext());

                        } else if (event.is("kt.mainwindow.open")) {
                            // nothing to do when the main window opens

                        } else if (event.is("kt.newmsgstatus.changed")) {
                            if (event.arg1 == 512) {
                                if (event.arg2 <= 0) {
                                    changedDrafts.clear();
                                }
                            }
                        }
                    }
                }
            }
        };
        NotificationCenter.addObserver(observer, "kt.activity.pause");
        NotificationCenter.addObserver(observer, "kt.mainwindow.open");
        NotificationCenter.addObserver(observer, "kt.newmsgstatus.changed");
    }

}
