/*
 * Uploads picked images as a started service, in one of three modes: standalone photos, photos
 * added to an existing album, or a new album made from a cover image and then filled. Start
 * intents are kept in a list and run one at a time, since each run stores its extras in shared
 * fields. A run first polls QueueManager every three seconds, showing the remaining count, and
 * sends nothing until that queue is empty. Items of COUPLES type then get one request each, while
 * the rest go out in a single temporary-upload request. Success of that request leads to complete,
 * which posts the final notification and a broadcast, and the paths that end a run call next to
 * start the following intent or stop the service.
 */
package jp.garrator.couples.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import jp.garrator.couples.R;
import jp.garrator.couples.helper.SoundHelper;
import jp.garrator.couples.helper.StringHelper;
import jp.garrator.couples.listener.RequestListener;
import jp.garrator.couples.model.Album;
import jp.garrator.couples.model.MediaImageFile;
import jp.garrator.couples.model.MediaImageFolder;
import jp.garrator.couples.model.Photo;
import jp.garrator.couples.request.AlbumRequest;
import jp.garrator.couples.request.PhotoRequest;
import jp.garrator.couples.ui.album.DetailAlbumActivity;
import jp.garrator.couples.ui.album.PhotoDetailActivity;
import jp.garrator.couples.util.CouplesError;
import jp.garrator.couples.util.QueueManager;

import org.json.JSONObject;

public class ImageIntentService extends Service {

    /**
     * One id for every notification this service posts, so each notify replaces the one before it
     * (start, progress, then finished or failed) instead of adding another.
     */
    private static final int MY_NOTIFICATION_ID = 100;

    public static final String EXTRA_KEY_ID = "EXTRA_ID";
    public static final String EXTRA_KEY_COVER_POSITION = "EXTRA_COVER_POSITION";
    public static final String EXTRA_KEY_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_KEY_MEDIA = "EXTRA_MEDIA";
    public static final String EXTRA_KEY_ALBUM_DATE = "EXTRA_ALBUM_DATE";

    /**
     * Action of the broadcast that complete sends after a successful run, with the default
     * category added.
     */
    public static final String ACTION_IntentService = "jp.garrator.couples.RESPONSE";

    protected NotificationManager notificationManager;
    /**
     * Holds the latest notification built; each builder call overwrites it before it is posted.
     */
    protected Notification myNotification;

    /**
     * Mode flags set by onHandleIntent from the extras; at most one is true, and both false means
     * photos go into the album in album_id.
     */
    private boolean isCreatePhotos = false;
    private boolean isCreateAlbums = false;

    /**
     * Comma-joined ids of items that are not COUPLES media, built by addPhoto and sent once by
     * addTemporary; reset to empty at the start of each run.
     */
    private String appendTemporaryName;
    private String title;
    private String album_date;
    /**
     * Target album, read from EXTRA_KEY_ID with 0 meaning none; replaced by the new album's id
     * when one is created, so the later requests and complete use it.
     */
    private long album_id;
    /**
     * Index of the cover image in the media array, or -1 when the extra is absent.
     */
    private int cover_position;

    /**
     * The started uploads in order, the running one first; the others wait for it, as they share
     * the fields above.
     */
    private final List<Intent> intents = new ArrayList<Intent>();

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int intFlag, int startId) {

        // START_FLAG_REDELIVERY is set when the system restarts the service and resends an
        // unfinished intent, so a restart message is shown in place of the normal start one.
        if ((intFlag & START_FLAG_REDELIVERY) != 0) {
            myNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.service_image_intent_upload_restart))
                    .setContentText(getString(R.string.service_image_intent_upload_image))
                    .setTicker(getString(R.string.service_image_intent_upload_image_restart))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_notify_msg)
                    .build();
            notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        } else {
            myNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.service_image_intent_upload))
                    .setContentText(getString(R.string.service_image_intent_upload_image))
                    .setTicker(getString(R.string.service_image_intent_upload))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_notify_msg)
                    .build();
            notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
        }

        // Only the head of the list is run here; a later intent waits until next removes the ones
        // before it. For example, two quick starts give a list of two, and the second run begins
        // when the first calls next.
        intents.add(intent);
        if (intents.size() == 1) {
            onHandleIntent(intent);
        }

        // Asks the system to restart the service with this intent if the process is killed before
        // stopSelf, which sets the redelivery flag checked above.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {

        // The same instance runs each queued intent in turn, so every shared field is reset here
        // before the new extras are read.
        appendTemporaryName = "";
        isCreatePhotos = false;
        isCreateAlbums = false;
        album_id = intent.getLongExtra(EXTRA_KEY_ID, 0);
        cover_position = intent.getIntExtra(EXTRA_KEY_COVER_POSITION, -1);
        title = intent.getStringExtra(EXTRA_KEY_TITLE);
        album_date = intent.getStringExtra(EXTRA_KEY_ALBUM_DATE);


        // The extras pick the mode: no id, no cover index and no title means standalone photos; no
        // id with both a cover index and a title means a new album is made first; any other mix
        // leaves both flags false and photos are added to the album given by the id.
        if (album_id == 0 && cover_position == -1 && title == null) {
            isCreatePhotos = true;
        } else if (album_id == 0 && cover_position != -1 && title != null) {
            isCreateAlbums = true;
        }

        // The media arrive as a serialized array, and each element is cast to MediaImageFile
        // later.
        final Object[] mediaFiles = (Object[]) intent.getSerializableExtra(EXTRA_KEY_MEDIA);

        // Nothing to upload, so the run ends without making any request.
        if (mediaFiles == null || mediaFiles.length == 0) {
            next();
            return;
        }

        // Filled in by addPhoto as it casts each element of mediaFiles.
        final MediaImageFile[] mediaImages = new MediaImageFile[mediaFiles.length];

        // Uploading waits until the QueueManager queue is empty; this listener is called once,
        // when the polling handler finds it empty.
        mangeQueue(new RequestListener.SuccessListener() {
            @Override
            public void onResponse(Object o) {
                if (isCreateAlbums) {
                    // The cover is picked by index, so cover_position must fall within the array,
                    // e.g. index 2 of five files.
                    final MediaImageFile coverMediaImageFiles = (MediaImageFile) mediaFiles[cover_position];

                    // クラウドに新しくアルバム、写真を同時に作成する場合
                    // →作成が完了してから作成されたアルバムのidを使って写真を追加する
                    createAlbums(coverMediaImageFiles, new RequestListener.SuccessListener<java.util.List<Album>>() {
                        @Override
                        public void onResponse(java.util.List<Album> albumList) {
                            // The id of the new album is taken from the last element of the
                            // returned list.
                            Album newAlbum = albumList.get(albumList.size() - 1);
                            album_id = newAlbum.getIdentity();

                            // addPhoto has to run before addTemporary, because it builds the id
                            // string that addTemporary sends.
                            addPhoto(mediaImages, mediaFiles);
                            addTemporary();
                        }
                    });

                } else {
                    addPhoto(mediaImages, mediaFiles);
                    addTemporary();
                }
            }
        });
    }

    /**
     * Chooses the polling handler by mode; the first check runs at once on this call, and later
     * checks are posted on the handler every three seconds.
     */
    private void mangeQueue(RequestListener.SuccessListener successListener) {
        if (isCreatePhotos) {
            new PhotoQueueHandler(successListener).run();
        } else {
            new AlbumQueueHandler(successListener).run();
        }
    }

    private void addPhoto(MediaImageFile[] mediaImages, Object[] mediaFiles) {
        for (int i = 0; i < mediaFiles.length; i++) {
            mediaImages[i] = (MediaImageFile) mediaFiles[i];

            // COUPLES items are sent with one request each and their results are ignored; they
            // play no part in whether complete or next is called.
            if (mediaImages[i].getType() == MediaImageFolder.MediaType.COUPLES) {
                if (isCreatePhotos) {
                    PhotoRequest.getInstance(this).create(mediaImages[i].getMediaId(),
                            new RequestListener.SuccessListener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                }
                            },
                            new RequestListener.FailureListener() {
                                @Override
                                public void onErrorResponse(CouplesError error) {
                                }
                            });
                } else {
                    AlbumRequest.getInstance(this).add_photos(album_id, mediaImages[i].getMediaId(),
                            new RequestListener.SuccessListener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                }
                            }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                        }
                    });
                }
            } else {
                // Items that are not already COUPLES media are collected by id into one
                // comma-joined string, e.g. ids 7 and 9 give "7,9,", which addTemporary sends as
                // "7,9" in one request.
                appendTemporaryName = appendTemporaryName + String.valueOf(mediaImages[i].getMediaId()) + ",";
            }
        }
    }

    /**
     * The cover goes as a photo id when it is already COUPLES media, otherwise its id is sent as a
     * temporary name string; if album creation fails the run ends through next and no photos are
     * added.
     */
    private void createAlbums(MediaImageFile mediaImageFiles, RequestListener.SuccessListener<List<Album>> successListener) {
        if (mediaImageFiles.getType() == MediaImageFolder.MediaType.COUPLES) {
            long photo_id = mediaImageFiles.getMediaId();
            AlbumRequest.getInstance(getApplicationContext()).create(title, photo_id, true, album_date, successListener,
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            next();
                        }
                    });
        } else {
            String temporary_name = String.valueOf(mediaImageFiles.getMediaId());

            AlbumRequest.getInstance(getApplicationContext()).create(title, temporary_name, album_date, successListener,
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            next();
                        }
                    });
        }
    }

    private void addTemporary() {
        // delete "," for example, "1,2,3," to "1,2,3"
        appendTemporaryName = StringHelper.deleteLastChar(appendTemporaryName);

        // A single request sends all the collected ids, and only its success leads to complete.
        if (isCreatePhotos) {
            PhotoRequest.getInstance(getApplicationContext()).createForTemporary(appendTemporaryName,
                    new RequestListener.SuccessListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            complete();
                        }
                    },
                    new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            // On failure the run ends without a final notification or
                            // broadcast.
                            next();
                        }
                    });
        } else {

            AlbumRequest.getInstance(getApplicationContext()).add_photosForTemporary(album_id,
                    appendTemporaryName,
                    new RequestListener.SuccessListener<java.util.List<Photo>>() {
                        @Override
                        public void onResponse(java.util.List<Photo> newPhotoList) {
                            complete();
                        }
                    }, new RequestListener.FailureListener() {
                        @Override
                        public void onErrorResponse(CouplesError error) {
                            next();
                        }
                    });
        }
    }

    /**
     * Progress notification text is the prefix string, the count and the suffix string, e.g. count
     * 4 puts 4 between the two.
     */
    private void update(int count) {
        String updateMessage = getString(R.string.service_image_intent_uploading_image_prefix)
                + String.valueOf(count)
                + getString(R.string.service_image_intent_uploading_image_suffix);

        myNotification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.service_image_intent_uploading))
                .setContentText(updateMessage)
                .setTicker(updateMessage)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .build();

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
    }

    /**
     * Posts the final notification, whose tap opens photo detail in photo mode or the detail of
     * album_id otherwise, then broadcasts the result and moves on.
     */
    private void complete() {
        String contentTitle;
        String contentText;
        String contentTicker;
        Intent mainIntent = new Intent();
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (isCreatePhotos) {
            mainIntent.setClass(this, PhotoDetailActivity.class);
            mainIntent.putExtra("photo_activity_from", PhotoDetailActivity.From.IMAGE_INTENT_SERVICE);
            contentTitle = getString(R.string.service_image_intent_finish_uploading);
            contentText = getString(R.string.service_image_intent_finish_uploading_subtext_photo);
            contentTicker = getString(R.string.service_image_intent_finish_uploading);
        } else {
            mainIntent.setClass(this, DetailAlbumActivity.class);
            mainIntent.putExtra("album_identity", album_id);
            contentTitle = getString(R.string.service_image_intent_finish_uploading);
            contentText = getString(R.string.service_image_intent_finish_uploading_subtext_album);
            contentTicker = getString(R.string.service_image_intent_finish_uploading);
        }

        // If QueueManager holds removed entries, the finish text is replaced by a failure text,
        // and that record is then cleared.
        if (QueueManager.getInstance().hasRemoveQueue()) {
            contentTitle = getString(R.string.service_image_intent_failed_uploading);
            contentText = getString(R.string.service_image_intent_failed_uploading_subtext);
            contentTicker = getString(R.string.service_image_intent_failed_uploading);
            QueueManager.getInstance().clearRemover();
        }

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so the tap
        // delivers this run's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        myNotification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(contentTicker)
                .setWhen(System.currentTimeMillis())
                .setSound(SoundHelper.getSelectedSoundUri(getApplicationContext()))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notify_msg)
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

        // Sent with ACTION_IntentService and the default category only after a successful run;
        // failure paths skip it.
        Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_IntentService);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intentResponse);

        // next comes last, so the following intent starts only after this run's notification and
        // broadcast.
        next();
    }

    /** Ends the running upload: starts the next one waiting, or stops the service when none is. */
    private void next() {
        // Index 0 always holds the running intent, because onStartCommand only runs the head of
        // the list.
        intents.remove(0);
        if (intents.isEmpty()) {
            stopSelf();
        } else {
            onHandleIntent(intents.get(0));
        }
    }

    /**
     * Polls QueueManager: while it holds items, shows their count and posts itself again after
     * 3000 ms; once it is empty, calls the listener a single time.
     */
    public class PhotoQueueHandler extends Handler implements Runnable {

        private boolean isFinish = false;
        private RequestListener.SuccessListener successListener;

        /**
         * The no-argument Handler constructor binds to the looper of the thread that creates it,
         * which is where the reposted checks then run.
         */
        PhotoQueueHandler(RequestListener.SuccessListener successListener) {
            super();
            this.successListener = successListener;
            this.isFinish = false;
        }

        @Override
        public void run() {
            boolean isRunning = QueueManager.getInstance().hasQueue();

            if (isRunning) {
                update(QueueManager.getInstance().size());
                this.postDelayed(this, 3000); // it is recursive
            } else {
                // finish this Handler
                this.removeCallbacks(this);
                // isFinish keeps the listener from being called twice if run is invoked again
                // after the queue is empty.
                if (!isFinish) {
                    isFinish = true;
                    successListener.onResponse(null);
                }
            }
        }
    }

    /**
     * Polls the same way as PhotoQueueHandler; mangeQueue uses it whenever the run is not in
     * standalone photo mode.
     */
    public class AlbumQueueHandler extends Handler implements Runnable {

        private boolean isFinish = false;
        private RequestListener.SuccessListener successListener;

        AlbumQueueHandler(RequestListener.SuccessListener successListener) {
            super();
            this.successListener = successListener;
            this.isFinish = false;
        }

        @Override
        public void run() {
            boolean isRunning = QueueManager.getInstance().hasQueue();

            if (isRunning) {
                update(QueueManager.getInstance().size());
                this.postDelayed(this, 3000); // it is recursive
            } else {
                // finish this Handler
                this.removeCallbacks(this);
                // As in PhotoQueueHandler, isFinish makes sure the listener fires only once per
                // run.
                if (!isFinish) {
                    isFinish = true;
                    successListener.onResponse(null);
                }
            }
        }
    }
}
