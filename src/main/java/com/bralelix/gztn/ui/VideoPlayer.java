/*
 * Plays the address passed in the video_url extra in a VideoView with standard media controls.
 */
package com.bralelix.gztn.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bralelix.gztn.R;

/**
 * 视频播放：extra video_url 为播放地址
 */
public class VideoPlayer extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		VideoView video = (VideoView) findViewById(R.id.surface_view);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
		video.requestFocus();
		// VideoView prepares asynchronously. A start call made before preparation finishes is
		// remembered, and playback begins once the video is ready.
		video.start();
	}
}
