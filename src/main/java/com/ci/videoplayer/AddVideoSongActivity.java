/*
 * Lists the device's videos from the media store, lets the user tick rows, and adds the ticked
 * video ids to a playlist saved in shared preferences before returning to VideoListActivity.
 * onCreate starts GetSongsList, which fills listSongs on a worker thread through initLayout and
 * attaches SetSongListAdapter once loading ends. Each row's checkbox writes the isInList flag of
 * the shared VideoItem and shows or hides the Done view. Tapping Done runs AddSongToPlayList only
 * when some item is ticked; it merges the new ids into the stored JSON array and then leaves the
 * screen.
 */
package com.ci.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("StaticFieldLeak")
public class AddVideoSongActivity extends Activity implements View.OnClickListener {
	/**
	 * Both stay null, so the queries in initLayout apply no filter and return every video row.
	 */
	String selection = null;
	String[] selectionArgs = null;
    ImageView imgBack;
    TextView txtDoneList;
    ListView lstAudioSongList;
 	/**
 	 * Filled by initLayout, displayed by the adapter, and read again by isCheckedItem and
 	 * addSongToPlayList; the adapter reads it only after loading finishes.
 	 */
 	ArrayList<VideoItem> listSongs = new ArrayList<>();

 	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addvideo_activity);
		initializeView();
		setOnListenerToView();
        // The list stays empty until onPostExecute attaches the adapter.
        new GetSongsList().execute();
	}

	private void initializeView(){
		imgBack = (ImageView) findViewById(R.id.imgBack);
		lstAudioSongList = (ListView)findViewById(R.id.lstAudioSongList);
		txtDoneList = (TextView)findViewById(R.id.txtDoneList);
	}
	private void setOnListenerToView(){
		imgBack.setOnClickListener(AddVideoSongActivity.this);
		txtDoneList.setOnClickListener(AddVideoSongActivity.this);
	}
	@Override
	public void onClick(View vw) {

		switch (vw.getId()) {
			case R.id.txtDoneList:
				// With nothing ticked, Done does nothing and no save runs.
				if(isCheckedItem()){
					new AddSongToPlayList().execute();
				}
				break;
			case R.id.imgBack:
				Intent intent  = new Intent(AddVideoSongActivity.this, VideoListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				finish();
				break;
		}
	}

	/**
	 * Shows a progress dialog while initLayout queries the media store.
	 */
	private class GetSongsList extends AsyncTask<Void,Void,Boolean>{
        ProgressDialog pDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(AddVideoSongActivity.this);
			pDialog.setMessage("Wait...");
			pDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			try{
				initLayout();
				return true;
			}catch (Exception e){
				e.printStackTrace();
				if (pDialog.isShowing())
					pDialog.dismiss();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			if (pDialog.isShowing())
				pDialog.dismiss();
			// The adapter is attached even when loading threw, so it shows whatever rows were
			// added before the exception.
			lstAudioSongList.setAdapter(new SetSongListAdapter());
		}
	}

    /**
     * Stops at the first ticked item; returns false for an empty list.
     */
    private boolean isCheckedItem(){
        for(int i =0 ; i<listSongs.size();i++){
        	System.out.println("listSong is Checked ["+i+"]"+listSongs.get(i).getIsInList());
            if(listSongs.get(i).getIsInList())
                return true;
        }
        return false;
    }
    @SuppressLint("ApplySharedPref")
    private void addSongToPlayList(){
        SharedPreferences pref = getSharedPreferences(Constant.PREF_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        try {

            // The key holds a JSON array of int ids; a missing key reads as "[]", which gives an
            // empty array.
            JSONArray mPlayListSongsIdsArray = new JSONArray(pref.getString("list","[]"));

            JSONArray idArray = new JSONArray();

            // Existing ids are copied first, so new ids go after them. For example, stored [3,7]
            // with ticked ids 7 and 9 becomes [3,7,9].
            for(int i=0;i<mPlayListSongsIdsArray.length();i++){
                idArray.put(mPlayListSongsIdsArray.getInt(i));
            }

            for(int j=0;j<listSongs.size();j++){
                if(listSongs.get(j).getIsInList()){
                    boolean isExist =false;
                    // A ticked id is compared only against the ids that were stored before this
                    // call.
                    for(int k=0;k<mPlayListSongsIdsArray.length();k++){
                        if(listSongs.get(j).getSongId()==mPlayListSongsIdsArray.getInt(k)){
                            isExist= true;
                            break;
                        }
                    }

                    if(!isExist)
                        idArray.put(listSongs.get(j).getSongId());
                }

            }

            editor.putString("list",idArray.toString());
            // commit writes synchronously, so the save is finished before AddSongToPlayList's
            // onPostExecute leaves the screen.
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

	}

	/**
	 * Saves off the main thread, then opens VideoListActivity and finishes. Navigation runs even
	 * if the save failed.
	 */
	class AddSongToPlayList extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... param) {
			try {
				addSongToPlayList();
			}catch (ArrayIndexOutOfBoundsException e2){
				e2.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			Intent intent  = new Intent(AddVideoSongActivity.this, VideoListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			finish();
		}
	}

	class SetSongListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return listSongs.size();
		}

		@Override
		public Object getItem(int i) {
			return listSongs.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A new row is inflated on every call; the passed-in view is never reused.
			View vw = LayoutInflater.from(AddVideoSongActivity.this).inflate(R.layout.all_song_listitem, null);
			ImageView songIcon = (ImageView) vw.findViewById(R.id.img_list_all);
			TextView songName = (TextView) vw.findViewById(R.id.txtSongTitle);
			CheckBox addSongToList = (CheckBox) vw.findViewById(R.id.imgAddSongToList);

			// The checked state is set before the listener is attached, so restoring it does not
			// fire onCheckedChanged.
			if(listSongs.get(position).getIsInList()){
                addSongToList.setChecked(true);
            }else {
                addSongToList.setChecked(false);
            }
     		// Uses the micro thumbnail for the video id, or the launcher icon when there is none.
     		if(Constant.getVideoThumnail(getApplicationContext(),listSongs.get(position).getSongId())!=null)
				songIcon.setImageBitmap(Constant.getVideoThumnail(getApplicationContext(),listSongs.get(position).getSongId()));
     		else
     			songIcon.setImageResource(R.drawable.ic_launcher);

			songName.setText(listSongs.get(position).getSongName());

			addSongToList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					listSongs.get(position).setInList(checked);
					// Done shows while at least one row is checked.
					if(checked)
						txtDoneList.setVisibility(View.VISIBLE);
					else if(!isCheckedItem())
						txtDoneList.setVisibility(View.GONE);
				}
			});

			// Recomputed on each bind, so Done matches the current selection when rows are
			// redrawn.
			if(isCheckedItem())
				txtDoneList.setVisibility(View.VISIBLE);
			else
				txtDoneList.setVisibility(View.GONE);

			return vw;
		}
	}

	/**
	 * Opens VideoListActivity explicitly instead of relying on the back stack.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent  = new Intent(AddVideoSongActivity.this, VideoListActivity.class);
        startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	/**
	 * Reads id, display name and data path for each video, sorted by name.
	 */
	private void initLayout(){
		String[] proj = new String[] {
				MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DISPLAY_NAME,
				MediaStore.Video.VideoColumns.DATA };

		// The external store is read only when mounted. The internal store below is always read,
		// and its rows are added after the external ones.
		if(Constant.isSDAvailable()){
			System.out.println("Sd Card is available");
			Cursor songList = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,  selection, selectionArgs, MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC");
			while (songList.moveToNext()) {
				String SongName = songList.getString(songList
						.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME));
				long SongId = songList
						.getLong(songList
								.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
                String SongUri=songList.getString(songList
                        .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)
                );
                System.out.println(SongUri);
				// The long media id is cast to int. Every item starts unticked.
				VideoItem item = new VideoItem((int)SongId,SongName,SongUri,false);
				listSongs.add(item);
			}
			songList.close();
		}else{
			System.out.println("Sd card is not available");
		}

		Cursor songList = getContentResolver()
				.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, proj, selection,
						selectionArgs,
						MediaStore.Video.VideoColumns.DISPLAY_NAME + " ASC");

		System.out.println("Songs List " + songList.getCount()
				+ "External Storage");
		while (songList.moveToNext()) {
			String SongName = songList.getString(songList
					.getColumnIndexOrThrow(
							MediaStore.Video.VideoColumns.DISPLAY_NAME));
			long SongId = songList
					.getLong(songList.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
            System.out.println(SongId);
			String SongUri=songList.getString(songList
					.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)
			);
			VideoItem item = new VideoItem((int)SongId, SongName,SongUri,false);
			listSongs.add(item);
		}
		songList.close();
	}
}
