/*
 * Uploads locally stored user stories and their media takes to a REST backend from an Android
 * service. onCreate may go foreground and then starts syncUserStoriesToTheCloud. That method first
 * pushes pending story metadata, then walks the stories ready for upload. uploadUserStory sends
 * each confirmed take through uploadTake, which asks the server for an upload URL and a segment
 * size and posts file ranges through sendSegment. Progress goes out as local "uploadProgress" and
 * "uploadCompleted" broadcasts and as updates to one foreground notification. The volatile
 * stopUploading flag, set in onDestroy, is checked between the steps so the background pass winds
 * down after the service is destroyed.
 */
package com.evsalix.rest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.evsalix.AppDelegate;
import com.evsalix.R;
import com.evsalix.Utils;
import com.evsalix.activity.MainActivity_;
import com.evsalix.model.SessionManager;
import com.evsalix.model.Take;
import com.evsalix.model.UserStory;
import com.evsalix.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

@EService
public class UploadService extends Service {

    /**
     * Set by the subclass before onCreate runs; uploadTake also puts custom headers on
     * restClientProxy.
     */
    @Bean
    RestClientProxy restClientProxy;
    @Bean
    SessionManager sessionManager;

    /**
     * Written on the main thread in onDestroy and read by the background upload pass; volatile
     * makes that write visible to the loops without locking.
     */
    volatile boolean stopUploading;
    /**
     * Timing state for the speed and time-remaining estimate in
     * sendUploadProgressBroadcastNotification; a zero lastUploadTime means there is no reference
     * point yet, and the offline branch resets all three fields.
     */
    long lastUploadTime;
    long segmentUploadAverageTime;
    int segmentUploadCount;

    /**
     * Id of the foreground notification; updateNotification reposts under the same id, so progress
     * replaces the entry in place.
     */
    private static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder mBuilder;

    /**
     * Offset for per-story completion notifications, which use id 1000 plus this counter, so each
     * finished story keeps its own entry apart from the foreground one.
     */
    int userstoryCount;

    /**
     * Segment size per take id, taken from the seg_size field of the upload-URL response in
     * uploadTake; it is static, so it outlives one service instance and can be read through
     * getSegmentSizeForTake.
     */
    static HashMap<String,Double> segmentSizeMap;
    /**
     * Returns the recorded size for take.takeId, or null if that take was never requested. It also
     * returns null before any upload-URL response has been seen: the exception thrown in that case
     * is caught here and only printed.
     */
    public static Double getSegmentSizeForTake(Take take){
        try {
            if (segmentSizeMap == null) {
                throw new RuntimeException("getSegmentSizeForTake should not be called before getUploadUrlPicture respons. Take segment size is not set");
            }
            return segmentSizeMap.get(take.takeId);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        List<UserStory> userStories = UserStory.getUserStoriesForUpload();
        if(userStories != null && userStories.size() > 0){
            // The notification starts with a null title and indeterminate progress, and it is only
            // posted when at least one story is waiting.
            startForeground(NOTIFICATION_ID, getForegroundNotification(null, getString(R.string.upload_notification_prepare_upload), 100, 0, true));
        }
        Log.d("SERVICE UPLOAD", "CREATE");
        // In the subclass this call is queued on a background executor, so onCreate returns at
        // once.
        syncUserStoriesToTheCloud();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SERVICE UPLOAD", "START");
        // All work starts from onCreate, so later start requests only log; START_NOT_STICKY means
        // the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d("SERVICE UPLOAD", "DESTROY");
        super.onDestroy();
        // Setting the flag is the only way to cut the background loops short; a segment post that
        // is already executing still runs to its end.
        stopUploading = true;
    }

    /**
     * Pushes one story's metadata, or its deletion, to the backend. A story marked for deletion is
     * removed remotely and then locally. Otherwise a 200 reply marks it "updated" and either
     * deletes it locally or saves it. A 403 reply deletes the story and its takes locally; other
     * failures are only printed and leave the local network state unchanged.
     */
    void userStoryToTheCloud(UserStory userStory){
        try{
            ResponseEntity<HashMap> response;
            if(userStory.isToDelete()){
                restClientProxy.getClient().deleteUserStoryFromCloud(userStory.userStoryId);
                userStory.setNetworkState("updated");
                userStory.deleteUserStoryAndTakes();
            }
            else {
                response = restClientProxy.getClient().userStoryToTheCloud(userStory.toMap());
                if (response.getStatusCode().value() == 200) {
                    userStory.setNetworkState("updated");
                    // Zero confirmed takes means nothing is left to upload, so the local copy is
                    // dropped once the server has accepted the metadata.
                    if(userStory.getConfirmedTakes().size() == 0) {
                        userStory.deleteUserStoryAndTakes();
                    }else{
                        userStory.save();
                    }
                }
            }
        }catch (Exception e){
            if(e instanceof HttpClientErrorException){
                HttpClientErrorException exp = (HttpClientErrorException)e;
                if(exp.getStatusCode().value() == 403){
                    userStory.deleteUserStoryAndTakes();
                }
            }else {
                System.out.println("Error while posting userStory: " + e.getStackTrace().toString());
            }
        }
    }

    /**
     * Runs off the main thread (see the subclass override). Metadata updates go out before the
     * login check, then stories ready for upload are processed in passes. The list is read again
     * after each pass, so the loop ends only when that query returns nothing or stopUploading is
     * set. The method then removes the foreground notification and stops the service.
     */
    @Background
    public void syncUserStoriesToTheCloud(){
        List<UserStory> userStoriesToUpdate = UserStory.getUserStoriesToUpdate();
        for(UserStory u : userStoriesToUpdate){
            userStoryToTheCloud(u);
        }

        List<UserStory> userStories = UserStory.getUserStoriesForUpload();
        // Without a valid user id the service stops here, before any take is sent.
        if(!checkUserLoggedIn()) {
            stopSelf();
            return;
        }

        while(userStories != null && userStories.size() > 0 && !stopUploading) {

            for(UserStory userStory : userStories){
                if(stopUploading){
                    break;
                }
                uploadUserStory(userStory);
            }
            userStories = UserStory.getUserStoriesForUpload();
        }

        // Passing true also removes the notification when leaving the foreground state.
        stopForeground(true);
        stopSelf();

    }

    /**
     * A user counts as logged in when the user object exists and its id passes
     * Utils.isValidString.
     */
    private boolean checkUserLoggedIn() {
        return sessionManager.getUser() != null && Utils.isValidString(sessionManager.getUser().getId());
    }

    private boolean checkInternetConnection(){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        return  cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isAvailable() &&
                cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Uploads every confirmed take of one story, then decides whether the story is finished. If
     * its confirmed list is empty after the takes loop, the story is marked uploaded, pushed to
     * the backend and announced. Any other story is put back into the upload state with toUpload.
     */
    private void uploadUserStory(UserStory us) {
        if(!stopUploading) {
            // Checked again for each story, so a logout between stories stops the service before
            // the next one starts.
            if (!checkUserLoggedIn()) {
                stopSelf();
                return;
            }

            us.uploading();
            for (Take t : us.getConfirmedTakes()) {
                if (stopUploading) {
                    break;
                }
                Log.d("SERVICE UPLOAD", "ID: " + t.takeId + " STATE: " + t.state);
                uploadTake(t);
            }
            // This loop only logs the ids and states of takes that are already uploaded.
            for (Take t : us.getUploadedTakes()) {
                if (stopUploading) {
                    break;
                }
                Log.d("SERVICE UPLOAD", "ID: " + t.takeId + " STATE: " + t.state);
            }


            if (us.getConfirmedTakes().size() == 0 && !stopUploading) {
                // Id and title are read before userStoryToTheCloud, which deletes the story
                // locally after a 200 reply when it has no confirmed takes, as is the case here.
                String userStoryId = us.getUserStoryId();
                String storyTitle = us.getTitle();
                us.setNetworkState("toupdate");
                us.uploaded();
                userStoryToTheCloud(us);
                // Receivers registered for the "uploadCompleted" action get the story id and title
                // as string extras.
                Intent uploadCompletedIntent = new Intent("uploadCompleted");
                uploadCompletedIntent.putExtra("userStoryId", userStoryId);
                uploadCompletedIntent.putExtra("storyTitle", storyTitle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(uploadCompletedIntent);

                NotificationCompat.Builder nb =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(storyTitle)
                                .setContentText(getString(R.string.upload_notification_upload_complete));
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(1000 + userstoryCount, nb.build());
                userstoryCount++;
            }else{
                us.toUpload();
            }
        }
    }

    /**
     * Uploads one take in three stages: push the parent story's metadata, ask for an upload URL
     * and a segment layout, then read the file range by range and post each range through
     * sendSegment. Returns false when any stage fails. Returns true when all stages run through or
     * when stopUploading is already set on entry. Failures in the later stages go to
     * AppDelegate.handleRestClientException.
     */
    public boolean uploadTake(Take take) {
        if (stopUploading) {
            return true;
        }
        String sessionId = take.getSessionId();
        File takeFile = new File(take.getTakeFilePath());
        RandomAccessFile fileReader = null;

        try {
            // Metadata is sent again before each take; a 403 reply deletes the story locally and
            // the take is abandoned with false.
            ResponseEntity<HashMap> response = restClientProxy.getClient().userStoryToTheCloud(take.userStory.toMap());
            if (response.getStatusCode().value() == 200) {
                if (!stopUploading) {
                    take.userStory.setNetworkState("updated");
                    take.userStory.save();
                }
            }
        } catch (Exception e) {
            if (e instanceof HttpClientErrorException) {
                HttpClientErrorException exp = (HttpClientErrorException) e;
                if (exp.getStatusCode().value() == 403) {
                    take.userStory.deleteUserStoryAndTakes();
                }
            } else {
                System.out.println("Error while posting userStory: " + e.getStackTrace().toString());
                e.printStackTrace();
            }
            return false;
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        // Session header for the REST calls below; sendSegment sets its own copy on each segment
        // post.
        headers.put("X-Session-ID", take.sessionId);

        restClientProxy.setCustomHeaders(headers);

        String uploadUrl;
        List<String> uploadedSegs;
        Double segSize;
        List<LinkedTreeMap<String, Double>> segments;

        try {

            ResponseEntity<LinkedTreeMap> uploadResp;
            // Pictures and videos use different endpoints; the code reads seg_size as a string,
            // upload_url and segs from either response.
            if (take.isPicture())
                uploadResp = restClientProxy.getClient().getUploadUrlPicture(take.takeId);
            else
                uploadResp = restClientProxy.getClient().getUploadUrl(take.takeId);

            LinkedTreeMap<String, Object> jsonResp = uploadResp.getBody();
            Log.d("SERVICE UPLOAD", jsonResp.toString());

            // seg_size must be a string; a missing or non-string value throws here and ends the
            // take through the catch below.
            segSize = Double.valueOf((String) jsonResp.get("seg_size"));
            if(segSize == null){
                throw new RuntimeException("Segment size null from getUploadUrlPicture for take +"+take.takeId+ " "+take.userStory.getTitle());
            }
            if(segmentSizeMap == null){
                segmentSizeMap = new HashMap<>();
            }
            // Recorded before the segments are built, so getSegmentSizeForTake can answer for this
            // take from here on.
            segmentSizeMap.put(take.takeId, segSize);
            uploadUrl = (String) jsonResp.get("upload_url");

            // Each entry of segs is a JSON string with location and length fields, as parsed in
            // the empty-segments branch below.
            uploadedSegs = (List<String>) jsonResp.get("segs");
            segments = take.createSegments(segSize,uploadedSegs);
        } catch (Exception e) {
            ((AppDelegate) getApplication()).handleRestClientException(e, null);
            return false;
        }

        try {

            // Sets the timing reference before the first segment if none is set; only the offline
            // branch of the progress method puts it back to zero.
            lastUploadTime = lastUploadTime == 0 ? System.currentTimeMillis() : lastUploadTime;

            fileReader = new RandomAccessFile(takeFile, "r");

            // One buffer of seg_size bytes is reused for every segment, so no segment length may
            // exceed seg_size; for example, a seg_size of "524288" gives a 524288-byte buffer.
            byte[] buffer = new byte[segSize.intValue()];

            // No segments left: resend the last already uploaded segment
            if(segments == null || segments.size() == 0){
                Gson gson = new Gson();
                // Takes the last entry of segs, so an empty segs list throws here and the take
                // returns false. A 200 reply to this resend makes sendSegment mark the take
                // uploaded.
                LinkedTreeMap<String, Double> data = gson.fromJson(uploadedSegs.get(uploadedSegs.size() - 1), LinkedTreeMap.class);

                Double nextPos = data.get("location");
                Double toRead = data.get("length");
                // The seek happens only when the pointer is elsewhere, so back-to-back segments
                // are read without one.
                if (fileReader.getFilePointer() != nextPos.longValue()) {
                    fileReader.seek(nextPos.longValue());
                }
                fileReader.read(buffer, 0, toRead.intValue());

                // The total file size from take.getUploadFilesize() is narrowed to an int for the
                // range header.
                boolean segSended = sendSegment(take, uploadUrl, sessionId,
                        nextPos.intValue(), toRead.intValue(),
                        take.getUploadFilesize().intValue(),
                        buffer, segSize);

                if (segSended) {
                    take.setUploadSegmentSended(data);
                }

                sendUploadProgressBroadcastNotification(take);
            }

            // After each sweep the segments are fetched again from the take, so the loop repeats
            // until take.getSegments() returns null or an empty list, or the service is stopped.
            while(segments != null && segments.size() > 0 && !stopUploading ) {

                for (LinkedTreeMap<String, Double> segment : segments) {
                    if (stopUploading) {
                        break;
                    }
                    Double nextPos = segment.get("location");
                    Double toRead = segment.get("length");

                    if (fileReader.getFilePointer() != nextPos.longValue())
                        fileReader.seek(nextPos.longValue());


                    fileReader.read(buffer, 0, toRead.intValue());

                    boolean segSended = sendSegment(take, uploadUrl, sessionId,
                            nextPos.intValue(), toRead.intValue(),
                            take.getUploadFilesize().intValue(),
                            buffer, segSize);

                    if (segSended) {
                        // The segment is recorded on a true result from sendSegment; a false
                        // result leaves it unrecorded.
                        take.setUploadSegmentSended(segment);
                    }
                    if (stopUploading) {
                        break;
                    }
                    sendUploadProgressBroadcastNotification(take);
                }
                segments = take.getSegments();
            }
            // Closed and set to null on the normal path, so the finally block closes the reader
            // only after an exception.
            fileReader.close();
            fileReader = null;
        } catch (Exception e) {
            ((AppDelegate) getApplication()).handleRestClientException(e, null);
            return false;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Reports progress for the take's story. With a network, it broadcasts the percentage and,
     * once a timing reference exists, updates the notification with sizes, speed and time left.
     * Offline, it resets the timing and shows zero speed and an infinite time. When
     * getUploadProgress returns null, the broadcast carries "0" and the notification is left
     * unchanged.
     */
    private void sendUploadProgressBroadcastNotification(Take take){
        if(!stopUploading) {
            UploadProgress progress = take.getUserStory().getUploadProgress();

            if(Utils.isNetworkAvailable(getBaseContext())) {
                String uploadProgress;
                if (progress != null) {
                    uploadProgress = Integer.toString(progress.getCompletionPercentage());
                } else {
                    uploadProgress = "0";
                }

                Intent progressIntent = new Intent("uploadProgress");
                progressIntent.putExtra("userStoryId", take.getUserStory().getUserStoryId());
                progressIntent.putExtra("progress", uploadProgress);
                if (!stopUploading) {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);

                    long currentTime = System.currentTimeMillis();
                    // A zero reference only starts timing, so an estimate needs at least two
                    // reports.
                    if(lastUploadTime == 0){
                        //first upload
                        lastUploadTime = currentTime;
                        segmentUploadCount = 0;
                        segmentUploadAverageTime = 0;
                    }else if (progress != null) {
                        long segmentUploadTime = currentTime - lastUploadTime;

                        // The first timed segment seeds the average with its own time, so the
                        // halving below does not pull it toward zero. Example: an average of 4000
                        // ms and a new segment of 2000 ms give (4000 + 2000) / 2 = 3000 ms, so
                        // each older time counts half as much after every segment.
                        segmentUploadAverageTime = segmentUploadAverageTime == 0 ? segmentUploadTime : segmentUploadAverageTime;

                        lastUploadTime = currentTime;

                        segmentUploadCount++;

                        //calculate moving average in milliseconds for next segment upload
                        segmentUploadAverageTime = (segmentUploadAverageTime + segmentUploadTime) / 2;

                        double bytesToUpload = progress.totalSize - progress.uploadedSize;

                        // Remaining bytes divided by the segment size gives the segments left,
                        // times the average per segment. Example: 2,000,000 bytes left,
                        // 500,000-byte segments and a 3000 ms average give 4 × 3000 = 12000 ms.
                        // The speed below is 500000 / 3.0 s, about 166667 bytes per second.
                        double timeInMillisToFinish = (bytesToUpload / take.getUploadSegmentSize()) * segmentUploadAverageTime;

                        //bytes/s
                        double bytesPerSecondSpeed = take.getUploadSegmentSize() / (segmentUploadAverageTime / 1000.0);

                        String uploadedString = Utils.humanReadableByteCount(progress.uploadedSize, true);
                        String totalString = Utils.humanReadableByteCount(progress.totalSize, true);
                        String bytesPerSecondSpeedString = Utils.humanReadableByteCount(bytesPerSecondSpeed, true);
                        String timeRemainingLabel = TimeUtils.millisToLongDHMS((long)timeInMillisToFinish, getString(R.string.upload_notification_days),getString(R.string.upload_notification_hours),getString(R.string.upload_notification_minutes),getString(R.string.upload_notification_seconds), getString(R.string.upload_notification_and));
                        // The format string takes the uploaded size, total size, time left and
                        // speed, in that order.
                        String contentText = String.format(getString(R.string.upload_notification_progress_text)
                                        ,uploadedString
                                        ,totalString
                                        ,timeRemainingLabel
                                        ,bytesPerSecondSpeedString);
                        if (!stopUploading) {
                            // The bar runs from 0 to 100; for example, 750 of 1000 bytes gives
                            // floor(75.0) = 75.
                            updateNotification(take.getUserStory().getTitle(), contentText, 100, (int) Math.floor(((float) progress.uploadedSize / (float) progress.totalSize) * 100));
                        }
                    }
                }
            }else if (progress != null) {
                //offline
                lastUploadTime = 0;
                // Together with the lastUploadTime reset above, this means the first report after
                // reconnecting only sets a new reference, instead of counting the offline gap as
                // one slow segment.
                segmentUploadCount = 0;
                segmentUploadAverageTime = 0;

                String uploadedString = Utils.humanReadableByteCount(progress.uploadedSize, true);
                String totalString = Utils.humanReadableByteCount(progress.totalSize, true);
                String bytesPerSecondSpeedString = "0.0";
                String timeRemainingLabel = "∞";

                String contentText = String.format(getString(R.string.upload_notification_progress_text)
                        ,uploadedString
                        ,totalString
                        ,timeRemainingLabel
                        ,bytesPerSecondSpeedString);
                if (!stopUploading) {
                    updateNotification(take.getUserStory().getTitle(), contentText, 100, (int) Math.floor(((float) progress.uploadedSize / (float) progress.totalSize) * 100));
                }
            }
        }
    }

    /**
     * Posts one file range as a base64 string body to the upload URL, using a new HTTP client that
     * is shut down in the finally block. Returns true for a 200 or 201 reply, and a 200 also marks
     * the take uploaded. An exception goes to AppDelegate.handleRestClientException and yields
     * false, as does any other status.
     */
    private boolean sendSegment(Take take, String uploadUrl, String sessionId, int byteFrom, int byteSize,
                                int totalSize, byte[] segmentData, Double maxSegSize) {

        if (stopUploading) {
            return true;
        }

        boolean sent = false;
        HttpResponse response = null;

        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(uploadUrl);

        // Base headers from RestClientProxy are copied first, so the fixed headers set below
        // replace any that share a name.
        HashMap<String, String> baseHeaders = RestClientProxy.getHttpEvsaLixHeaders(sessionManager);

        if (baseHeaders != null) {
            Iterator it = baseHeaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                httpPost.setHeader((String) pairs.getKey(), (String) pairs.getValue());
                it.remove();

            }
        }

        httpPost.setHeader("X-Content-maxsize", Integer.valueOf(maxSegSize.intValue()).toString());
        if (take.isPicture())
            httpPost.setHeader("Content-Disposition", "attachment, filename=\"take.jpg\"");
        else
            httpPost.setHeader("Content-Disposition", "attachment, filename=\"take.mov\"");
        httpPost.setHeader("Content-Type", "application/octet-stream");

        // The end value is byteFrom + byteSize. Example: location 0, length 524288 and a total of
        // 3000000 give "bytes 0-524288/3000000".
        httpPost.setHeader("X-Content-Range",
                "bytes {from}-{to}/{size}".
                        replace("{from}", "" + byteFrom).
                        replace("{to}", "" + (byteFrom + byteSize)).
                        replace("{size}", "" + totalSize));
        httpPost.setHeader("X-Session-ID", sessionId);

        // Only the first byteSize bytes of the shared buffer are encoded, so leftover bytes from a
        // longer earlier segment are not sent; NO_WRAP keeps the string on one line.
        String base64String = Base64.encodeToString(segmentData, 0, byteSize, Base64.NO_WRAP );

        try {
            StringEntity se = null;
            se = new StringEntity(base64String, "UTF-8");
            se.setContentType("application/octet-stream");
            httpPost.setEntity(se);
            if (stopUploading) return true;
            response = client.execute(httpPost);

            if(response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201)
                sent = true;

            if (response.getStatusLine().getStatusCode() == 200) {
                //It was a last segment and take uploaded successfully
                take.uploaded();
            }
        } catch (Exception e) {
            ((AppDelegate) getApplication()).handleRestClientException(e, null);
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
        return sent;
    }

    /**
     * Keeps one builder for the life of the service. The first call creates it with the launcher
     * icon, a zero timestamp and a tap action that opens MainActivity_ on its parent stack. Later
     * calls change only the title, text and progress. Returns null if building throws.
     */
    private Notification getForegroundNotification(String contentTitle, String contentText, int max, int progress, boolean indeterminate){
        try {

            if (mBuilder == null) {
                mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(contentTitle)
                                .setContentText(contentText)
                                .setProgress(max, progress, indeterminate)
                                .setWhen(0);

                Intent resultIntent = new Intent(this, MainActivity_.class);

                TaskStackBuilder stackBuilder =  TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity_.class);
                stackBuilder.addNextIntent(resultIntent);

                // FLAG_UPDATE_CURRENT with request code 0 reuses a matching pending intent and
                // refreshes its extras.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
            } else {
                mBuilder
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setProgress(max, progress, indeterminate);
            }
            return mBuilder.build();
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification, so progress stays in one
     * entry instead of stacking new ones.
     */
    private void updateNotification(String contentTitle, String contentText, int max, int progress) {
        Notification notification = getForegroundNotification(contentTitle, contentText, max, progress, false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    //region Inner class

    public static class UploadProgress {

        /**
         * Byte counts as passed in by the caller; the getters widen them to float.
         */
        long    totalSize;
        long    uploadedSize;

        public UploadProgress( long totalSize, long uploadedSize ) {
            this.totalSize = totalSize;
            this.uploadedSize = uploadedSize;
        }

        public float getTotalSize() {
            return totalSize;
        }

        public void setTotalSize( long totalSize ) {
            this.totalSize = totalSize;
        }

        public float getUploadedSize() {
            return uploadedSize;
        }

        public void setUploadedSize( long uploadedSize ) {
            this.uploadedSize = uploadedSize;
        }

        /**
         * Floor of the ratio times 100; for example, 1 of 3 gives floor(33.33) = 33. A zero total
         * makes the float division yield NaN or infinity, which the cast turns into 0 or
         * Integer.MAX_VALUE.
         */
        public int getCompletionPercentage() {
            return (int) Math.floor((float) uploadedSize / (float) totalSize * 100.0f);
        }
    }
    //endregion
}
