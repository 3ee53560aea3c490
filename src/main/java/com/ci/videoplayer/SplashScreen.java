/*
 * Shows the splash layout while a background thread waits up to _splashTime milliseconds in 100 ms
 * steps, then opens VideoListActivity and finishes.
 */
package com.ci.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class SplashScreen extends Activity{
		@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_activity);
		new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// With _active true and 4000 ms, the loop sleeps 40 times. Clearing _active
					// ends the wait early.
					while (_active && (waited < _splashTime)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					Intent intent = new Intent(SplashScreen.this,VideoListActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					finish();
				}

			}
		}.start();
	}

	protected boolean _active = true;
	protected int _splashTime = 4000;
}
