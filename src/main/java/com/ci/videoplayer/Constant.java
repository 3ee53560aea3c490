/*
 * Holds app-wide static state and media helpers: a playlist with shuffle and repeat flags, the
 * preference file name used to save playlist ids, a check that external storage is mounted, a
 * micro thumbnail lookup by video id, and the screen metrics.
 */
package com.ci.videoplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;

public class Constant {

	static ArrayList<VideoItem> playList = new ArrayList<>();
	static boolean isShuffle = false;

	static String PLAYLIST_NAME = "Audioplayer_ci_pls";
	static String PREF_NAME = "plsci";
	static int PLAYLIST_ID;
	/**
	 * The repeat mode is one of the values 0, 1 and 2; repeateActiveState starts at the default.
	 */
	static int REPEATE_DEFAULT = 0;
	static int REPEATE_STATEONE = 1;
	static int REPEATE_STATETWO = 2;

	static int repeateActiveState = REPEATE_DEFAULT;

	public static boolean isSDAvailable(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static Bitmap getVideoThumnail(Context con,int videoId){
		ContentResolver cr = con.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes the thumbnail without downscaling.
        options.inSampleSize =1;
        return MediaStore.Video.Thumbnails.getThumbnail(
                cr, videoId,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                options);
	}

    public static DisplayMetrics getWindowSize(Context context){
        DisplayMetrics metrics = new DisplayMetrics();
        // A null context returns metrics whose fields are all left at zero.
        if(context!=null){
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        }
        return metrics;
    }
}
