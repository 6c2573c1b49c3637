/*
 * Trims a video by copying its compressed samples from the source container straight into a new
 * MPEG-4 container, so nothing is re-encoded but the cut can only begin on a key frame.
 * MediaExtractor reads and MediaMuxer writes. Every track must be added and the orientation hint
 * set before muxer.start, and samples may be written only after it. On any failure the stack trace
 * is printed, false is returned, and both the extractor and the muxer are still released.
 */
package com.evsalix.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class VideoHelper {

    /**
     * Copies the part of a video from startSec to endSec into a new MPEG-4 file, without
     * re-encoding: the cut starts at the key frame at or before startSec. Returns false when the
     * source can't be read or nothing was written.
     */
    public static boolean copyTrimmedVideo(String srcPath, String dstPath, int startSec, int endSec) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(srcPath);
            muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int trackCount = extractor.getTrackCount();
            // Maps each source track index to its muxer track index; -1 marks a track that is not
            // copied, and the sample loop skips it.
            int[] dstTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    dstTracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        // One read buffer serves every copied track, so it must fit the largest
                        // sample any of them declares; 1 MiB is the floor when no format gives a
                        // size.
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else {
                    dstTracks[i] = -1;
                }
            }

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(srcPath);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    // The muxer takes an orientation hint only before start, so the source's
                    // rotation in degrees is read here.
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } finally {
                retriever.release();
            }

            long startUs = startSec * 1000000L;
            long endUs = endSec * 1000000L;
            if (startUs > 0) {
                // Seeking to the previous sync sample means the output may begin up to one
                // key-frame interval before startSec; at 0 the extractor already sits on the first
                // sample.
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }

            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            muxer.start();
            while (true) {
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.presentationTimeUs = extractor.getSampleTime();
                // Samples of all selected tracks come interleaved in time order, so the first one
                // past endUs ends the copy for every track; endSec 5 stops at the first sample
                // later than 5000000 us.
                if (info.presentationTimeUs > endUs) {
                    break;
                }
                // Only the sync flag is carried over, as the muxer's key-frame flag; every other
                // extractor flag is dropped.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                int track = dstTracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    muxer.writeSampleData(track, buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
