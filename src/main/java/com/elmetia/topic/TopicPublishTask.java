/*
 * Publishes one draft as a topic, a reply or a video topic, and maps the task outcome back onto
 * the draft. onStart picks the path: a video with an existing local file creates the video topic,
 * uploads the file and reports the result through submitVideo. Otherwise up to maxImageCount
 * images are recompressed to JPEG and handed with the text to uploadImages, which spaces requests
 * 10 s apart across all tasks. onSuccess removes the draft, while onFailure, onCancelled and
 * onLimitExceeded store it back with status 0. Progress goes out as kt.createtopic.progress
 * events.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.kryptanium.error.KryptaniumError;
import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestAdapter;
import com.kryptanium.event.Event;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPluginError;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.SysUtils;
import com.kryptanium.util.Task;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContextHolder;
import com.elmetia.core.Constants;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.NewMsgStatus;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FeatureFlags;
import com.elmetia.model.PhotoItem;
import com.elmetia.model.VideoItem;
import com.elmetia.open.KTError;
import com.elmetia.reply.model.ReplyItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.EventTracker;
import com.elmetia.topic.api.ContentApi;
import com.elmetia.video.VideoService;
import com.elmetia.video.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(8)
public class TopicPublishTask extends Task {

    /**
     * Nulled by release after success or failure, so later progress posts are dropped by
     * postProgress.
     */
    public TopicDraft draft;
    public int progress;
    /**
     * Set in onStart; onCancelled uses it to report the elapsed seconds of a cancelled video
     * upload.
     */
    private long startTime;

    /**
     * Shared by all instances: the time the last create request started or completed, used by
     * uploadImages to space requests 10 s apart.
     */
    private static long lastRequestTime;


    public TopicPublishTask() {
        category = TASK_CATEGORY;
    }

    private void release() {
        category = null;
        draft = null;
    }

    @Override
    protected void onSuccess(Object result) {
        super.onSuccess(result);
        //update topic count
        switch (draft.type) {
            case 0:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getCurrentUser().topicCount++;
                }
                NotificationCenter.post("kt.createdtopic");
                break;
            case 1:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getCurrentUser().topicCount++;
                }
                ReplyItem replyItem = (ReplyItem) result;
                if (draft.originalTopic != null) {
                    ++(draft.originalTopic.replyCount);
                }
                Event event = new Event("kt.createdreply");
                event.data = replyItem;
                NotificationCenter.post(event);
                break;

        }
        // Status 3 marks the draft published; removeDraft then drops it from storage and refreshes
        // the new-message flag.
        draft.status = 3;
        DraftManager.removeDraft(AppContextHolder.getContext(), draft.id);
        release();
    }

    @Override
    protected void onFailure(Object error) {
        super.onFailure(error);
        draft.status = 0;
        // The error must be a KryptaniumError; a null error keeps any earlier failureReason.
        if(error != null) {
            KryptaniumError kterror = (KryptaniumError) error;
            draft.failureReason = kterror.description;
        }
        // updateDraft saves the draft and moves it to the front of the list. Status 0 also lets
        // updateNewMsgStatus(true) count it as unread if it is in changedDrafts.
        DraftManager.updateDraft(AppContextHolder.getContext(), draft);
        release();
    }

    @Override
    protected void onCancelled(int stage) {
        super.onCancelled(stage);
        // Only a cancel at stage 1 of a video publish stops the uploader and reports a flag 0
        // result. submitVideo never finishes the task for flag 0.
        if (stage == 1 && CoreConfig.videoFeature.isEnabled() && draft.video != null) {//send logs for this video
            Context context = AppContextHolder.getContext();

            VideoUploader.cancel(context, VideoService.getDefault());

            Map<String, Object> extra = new HashMap<String, Object>();
            KTPluginError err = new KTPluginError(0, null, null, null, extra);
            File file = new File(draft.video.localPath);
            if (file.exists()) {
                extra.put("fileSize", file.length());
            }
            // Elapsed time in seconds as a double, e.g. 12500 ms gives 12.5.
            extra.put("totalDuration", (System.currentTimeMillis() - startTime) / 1000.0);
            extra.put("connType", SysUtils.getConnectionType(context));
            submitVideo(draft.video, 0, err);
        }
        // Unlike success and failure, cancelling does not call release, so draft stays set.
        draft.status = 0;
        DraftManager.updateDraft(AppContextHolder.getContext(), draft);
    }

    @Override
    protected void onLimitExceeded(int remains) {
        super.onLimitExceeded(remains);
        draft.status = 0;
        DraftManager.updateDraft(AppContextHolder.getContext(), draft);
        EventTracker.showToast(EventTracker.formatText(AppContextHolder.getContext().getString(R.string.kt_topic_task_limit), new Object[]{remains}));
    }

    @Override
    protected void onStart() {
        startTime = System.currentTimeMillis();
        super.onStart();
        final List<PhotoItem> imgList = draft.images;
        // The video path runs only when the feature is on and draft.video is set. A missing file
        // or empty local path falls back to a text-only publish that sends no images.
        if (CoreConfig.videoFeature.isEnabled() && draft.video != null) {
            if (TextUtils.isEmpty(draft.video.localPath)) {//local path is empty
                uploadImages(null);
                return;
            }
            File file = new File(draft.video.localPath);
            if (!file.exists()) {//validate video file
                uploadImages(null);
                return;
            }
            int[] size = draft.video.getSize();
            // Width and height default to 0 when the video reports no size.
            int imgWidth = 0, imgHeight = 0;
            if (size != null) {
                imgWidth = size[0];
                imgHeight = size[1];
            }
            ContentApi.createVideoTopic(draft.video.coverPath, draft.video.duration, draft.category, imgWidth, imgHeight, draft.title, draft.content, draft.video.extras, new KTNetRequestAdapter() {

                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                    if (success) {
                        VideoItem video = (VideoItem) result;
                        // Upload ids are copied onto the draft so that the updateDraft on upload
                        // success persists them.
                        draft.video.videoId = video.videoId;
                        draft.video.uploadToken = video.uploadToken;
                        draft.video.uploadKey = video.uploadKey;
                        VideoUploader.UploadRequest req = new VideoUploader.UploadRequest();
                        req.key = video.uploadKey;
                        req.filePath = draft.video.localPath;
                        req.token = video.uploadToken;
                        req.service = VideoService.getDefault();
                        req.settings = FeatureFlags.videoUploadSettings;
                        req.options = FeatureFlags.videoUploadOptions;
                        VideoUploader.upload(AppContextHolder.getContext(), req, new Handler(Looper.getMainLooper(), new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {
                                // Uploader messages arrive on the main looper. Message 1 is
                                // success with a result map, 2 is failure with a KTPluginError,
                                // and 3 is an Integer progress value forwarded as is.
                                switch (msg.what) {
                                    case 1:
                                        DraftManager.updateDraft(AppContextHolder.getContext(), draft);
                                        submitVideo(draft.video, 1, msg.obj);
                                        break;
                                    case 2:
                                        submitVideo(draft.video, -1, msg.obj);
                                        break;
                                    case 3:
                                        postProgress((Integer) msg.obj);
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }

                        }));
                    } else {
                        // Failing to create the video topic ends the task with the request error
                        // and no upload.
                        finish(3, error);
                    }
                }
            });
        } else {
            if (imgList != null && !imgList.isEmpty()) {
                // Decoding runs on the bitmap thread pool, so uploadImages and its throttle wait
                // run there too.
                BitmapUtil.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<byte[]> list = new ArrayList<byte[]>();
                        // At most Constants.maxImageCount images are sent. Each is scaled to fit
                        // within 1440 x 1440 and JPEG-encoded, and any that fail to decode or
                        // encode are skipped. If none survive, null is passed and a draft without
                        // text fails in uploadImages.
                        int count = Math.min(imgList.size(), Constants.maxImageCount);
                        byte[] data;
                        Bitmap bitmap;
                        for (int i = 0; i < count; i++) {
                            bitmap = BitmapUtil.optimizeBitmap(imgList.get(i).path, 1440, 1440);
                            if (bitmap != null) {
                                data = BitmapUtil.bitmapToJpeg(bitmap, Constants.jpegQuality);
                                if (data != null) {
                                    list.add(data);
                                }
                            }
                        }
                        uploadImages(list.isEmpty() ? null : list);
                    }
                });
            } else {
                uploadImages(null);
            }
        }
    }

    /**
     * Reports a video upload outcome to ContentApi: flag 1 for success, -1 for failure, 0 for a
     * cancel. After a successful report, flag 1 calls finish(2, null) and sets status flag 1024,
     * and flag -1 finishes with code 3 and the uploader's error. A failed report finishes with
     * code 3 for flags 1 and -1 only, so flag 0 never ends the task here.
     */
    protected void submitVideo(VideoItem video, int flag, Object result) {
        Map<String, Object> extras = null;
        // extras come from the uploader's response or from the error context
        if (flag == 1) {
            Map<String, Object> map = (Map<String, Object>) result;
            extras = (Map<String, Object>) map.get("response");
        } else {
            KTPluginError err = (KTPluginError) result;
            if (err != null && err.context != null && err.context instanceof Map) {
                extras = (Map<String, Object>) err.context;
            }
        }
        ContentApi.reportVideoUpload(video.videoId, flag, extras, new KTNetRequestAdapter() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object response, Object error) {
                if (success) {
                    if (flag == 1) {
                        finish(2, null);
                        NewMsgStatus.setStatus(1024, true);

                        if (CoreConfig.videoSignatureTryout.isEnabled()) {
                            // getCurrentUser must be non-null here, since its userId names the
                            // notification.
                            NotificationCenter.post("kt_video_signature_tryout_" + LoginManager.getCurrentUser().userId);
                        }
                        EventTracker.track("video");
                    } else if (flag == -1) {
                        finish(3, result);
                    }
                } else {
                    if(flag != 0) {
                        finish(3, error);
                    }
                }
            }

        });
    }

    protected void uploadImages(ArrayList<byte[]> bms) {
        // With no image data and both title and content empty there is nothing to send, so the
        // task fails with the kt_request_img_failed message.
        if (bms == null && TextUtils.isEmpty(draft.content) && TextUtils.isEmpty(draft.title)) {
            finish(3, new KTError(-1, AppContextHolder.getContext().getString(R.string.kt_request_img_failed)));
            return;
        }
        final long waitTime = 10 * 1000;

        // Busy-waits in 200 ms steps until 10 s after the last request start or completion,
        // blocking this thread; one task at a time waits and stamps its start. An interrupt ends
        // the task as failed.
        synchronized (TopicPublishTask.class) {
            while (System.currentTimeMillis() < lastRequestTime + waitTime) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    KTLog.d("KTTopicPublishTask", "", e);
                    Thread.currentThread().interrupt();
                    finish(3, null);
                    return;
                }
            }
            lastRequestTime = System.currentTimeMillis();
        }


        // Status 2 is set just before the request goes out; onSuccess later sets 3 and the failure
        // paths set 0.
        draft.status = 2;
        // Any type other than 0 or 1 sends nothing and never finishes the task.
        switch (draft.type) {
            case 0:
                // Stamped at send (above) and again at completion, so the 10 s gap runs from
                // whichever is later.
                ContentApi.createTopic(draft.title, draft.content, draft.category, bms, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                        lastRequestTime = System.currentTimeMillis();
                        if (success) {
                            finish(2, result);
                        } else {
                            finish(3, error);
                        }
                    }

                    @Override
                    public void onNetRequestProgress(KTNetRequest request, int bytesExpectedToWrite, int bytesWritten, int bytesExpectedToRead, int bytesRead) {
                        updateProgress(bytesExpectedToWrite, bytesWritten,
                                bytesExpectedToRead, bytesRead);
                    }

                });
                break;
            case 1:
                // A reply needs originalTopic set; its id names the parent topic.
                ContentApi.createReply(draft.content, bms, draft.originalTopic.id, new KTNetRequestAdapter() {

                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                        lastRequestTime = System.currentTimeMillis();
                        if (success) {
                            finish(2, result);
                        } else {
                            finish(3, error);
                        }
                    }

                    @Override
                    public void onNetRequestProgress(KTNetRequest request, int bytesExpectedToWrite, int bytesWritten, int bytesExpectedToRead, int bytesRead) {
                        updateProgress(bytesExpectedToWrite, bytesWritten,
                                bytesExpectedToRead, bytesRead);
                    }
                });
                break;
        }
    }

    private void postProgress(int progress) {
        if (draft != null) {
            Event event = new Event("kt.createtopic.progress");
            event.arg1 = progress;
            event.data = this;
            NotificationCenter.post(event);
            KTLog.d("KTTopicPublishTask", "dbg.postNotification:arg1=" + event.arg1 + ",obj=" + event.data);
        }
    }

    /**
     * Splits 100 between upload and download: writing counts for 50, or 80 when more than 5 KiB is
     * sent, and reading for the rest. Example: 5120 of 10240 bytes written gives 5120 * 80 / 10240
     * = 40, and 100 of 200 bytes read adds (100 - 80) * 100 / 200 = 10, for 50. With nothing to
     * write, the read phase adds a full 100 share to the previous value.
     */
    private void updateProgress(int writeTotal, int write,
                               int readTotal, int read) {
        int writeP = 50;
        if(writeTotal > 5 * 1024) {
            writeP = 80;
        }
        if(writeTotal > 0) {
            progress = write * writeP/writeTotal;
        }
        if(readTotal > 0) {
            progress += (100 - (writeTotal == 0 ? 0 : writeP)) * read / readTotal;
        }
        postProgress(progress);
    }

    /**
     * The constructor gives every task this category, and release sets it back to null.
     */
    private static final String TASK_CATEGORY = "topic";

}
