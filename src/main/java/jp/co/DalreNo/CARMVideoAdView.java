/*
 * Wraps a VideoView in a black, centred layout that plays one video ad. Internal listeners start
 * playback and track the playing flag, then forward to the listeners the caller set. On completion
 * the view hides itself, and the URL and position getters let the host save and restore playback.
 */
package jp.co.DalreNo;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

public class CARMVideoAdView extends LinearLayout {
	
	private static final String VIDEO_AD_SCHEME = "carvideo://";
	
	private VideoView mVideo = null;
	private String videoUrl;
	private MediaPlayer.OnCompletionListener completionListener = null;
	private MediaPlayer.OnPreparedListener preparedListener = null;
	/**
	 * True from preparation until completion; false before the first prepare.
	 */
	private boolean videoPlaying = false;

	public CARMVideoAdView(Context context) {
		super(context);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.BLACK);
		mVideo = new VideoView(context);
		mVideo.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mVideo.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoPlaying = true;
				mVideo.start();
				if (preparedListener != null) {
					preparedListener.onPrepared(mp);
				}
			}
		});
		mVideo.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoPlaying = false;
				CARMVideoAdView.this.setVisibility(View.GONE);
				if (completionListener != null) {
					completionListener.onCompletion(mp);
				}
			}
		});
		addView(mVideo);
	}
	
	public void setVideoUrlString(String url) {
		videoUrl = url;
		Uri uri = Uri.parse(url.replace(VIDEO_AD_SCHEME, "http://"));
		mVideo.setVideoURI(uri);
	}
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}
	
	public String getVideoUrlString() {
		return videoUrl;
	}
	public boolean getVideoPlaying(){
		return videoPlaying;
	}
	public int getCurrentPosition(){
		return mVideo.getCurrentPosition();
	}
	public void seekTo(int msec){
		mVideo.seekTo(msec);
	}
}
