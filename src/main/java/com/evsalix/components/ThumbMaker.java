/*
 * Creates a JPEG thumbnail for a take by grabbing a mini-size frame from its video file and
 * writing it at quality 70 to the take's thumbnail path. The completion listener is called
 * synchronously, with false when no frame could be extracted or the write fails.
 */
package com.evsalix.components;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.evsalix.model.Take;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbMaker {
	public interface ThumbMakerOnCompletionListener{
		void onCompletionListener(boolean success);
	}
	
	public static void makeThumb(Take take, ThumbMakerOnCompletionListener completionListener) {
		Bitmap tempBitmap = ThumbnailUtils.createVideoThumbnail(take.getTakeFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
		
		if (tempBitmap != null) {
			boolean success = true;
			try {
				File thumb=new File(take.getThumbFilePath());
				thumb.createNewFile();
				
				FileOutputStream fos = new FileOutputStream(thumb);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 8*1024);
				tempBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				bos.flush();
				bos.close();
				fos.close();
				
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} finally {
				// Runs after either catch, so the listener learns whether the write succeeded or
				// threw an IOException.
				completionListener.onCompletionListener(success);
			}
		} else {
			completionListener.onCompletionListener(false);
		}
	}
}
