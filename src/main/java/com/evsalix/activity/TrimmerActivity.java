/*
 * Hosts a full-screen TrimmerFragment_ for one take, set up from the intent extras. takeId is used
 * to look up the Take, story is kept for reopening the recorder, preview defaults to true, and
 * source records where the take came from. Outside preview mode, back discards the take, then
 * either returns to RecorderActivity_ with the same take id or just closes.
 */
package com.evsalix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.evsalix.Utils;
import com.evsalix.fragment.TrimmerFragment;
import com.evsalix.fragment.TrimmerFragment_;
import com.evsalix.model.Story;
import com.evsalix.model.Take;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;

@EActivity
@Fullscreen
public class TrimmerActivity extends DSActivity implements TrimmerFragment.TrimmerFragmentCallbacks {
	
	/**
	 * Where the take came from; only RECORDER makes back reopen the recorder.
	 */
	public enum Source {
		RECORDER,LIBRARY
	}
	
	private boolean mPreview = true;
	private Story story;
	private String takeId;
	private Source source;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setSlidingMenuEnable(false);
        hideActionBar();
        TrimmerFragment_ fragment = new TrimmerFragment_();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.takeId = extras.getString("takeId");
        	if (Utils.isValidString(this.takeId)) {
        		// The fragment gets a take only when the id is valid and the lookup finds one.
        		Take take = Take.getTakeById(extras.getString("takeId"));
        		if (take != null) {
        			fragment.setTake(take);
        		}
        	}
        	story = extras.getParcelable("story");

            // A missing "preview" extra counts as preview mode.
            mPreview = extras.getBoolean("preview", true);
            this.source = (Source)extras.getSerializable("source");

            fragment.setPreview(mPreview);
            fragment.setSource(this.source);
        }
        setFragment(fragment);
    }
    
    /**
     * In preview mode, back just closes. Otherwise the take is discarded, and a recorder source
     * reopens the recorder for the same take id, as Cancel does; any other source closes.
     */
    @Override
    public void onBackPressed() {
    	if (mPreview == true) {
    		super.onBackPressed();
    	}
    	else {
    		Take take = Take.getTakeById(takeId);
    		if (take != null) {
    			take.discard();
    		}
    		if (this.source == Source.RECORDER) {
    			presentRecorderForTake(takeId);
    		} else {
    			closeTrimmer();
    		}
            
    	}
    }

    /**
     * Passes the take id and story to the recorder and finishes, so the trimmer is not left on the
     * back stack.
     */
    public void presentRecorderForTake(String takeId) {
		Intent intent = new Intent(this,RecorderActivity_.class);
		intent.putExtra("takeId", takeId);
        intent.putExtra("story",story);
		startActivity(intent);
		finish();
	}

    public void closeTrimmer() {
    	finish();
    }

}
