/*
 * Shows the user's saved video playlist, lets entries be opened, removed by swipe or added, and
 * runs the in-app purchase flow. A background task reads a JSON array of media IDs from
 * preferences and resolves each one through MediaStore into the shared static Constant.playList,
 * which the inner adapter then renders. Confirmed swipe deletions update both the stored ID array
 * and that list. A BillingProcessor is created in onCreate, given activity results first, and
 * released in onDestroy. Its callbacks record ownership under the "purchased" key, which feeds the
 * purchase dialog shown at launch and on back.
 */
package com.ci.videoplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import fr.ydelouis.widget.SwipeToDeleteListView;
import fr.ydelouis.widget.SwipeToDeleteListView.OnItemDeletedListener;
import fr.ydelouis.widget.SwipeToDeleteListView.OnItemDeletionConfirmedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("StaticFieldLeak")
public class VideoListActivity extends FragmentActivity implements OnClickListener, OnItemDeletedListener, OnItemDeletionConfirmedListener,OnItemLongClickListener,OnItemClickListener,BillingProcessor.IBillingHandler {
	ImageView imgAddVideo;
	SwipeToDeleteListView lstVideoSongList;
	/**
	 * Preferences file named by Constant.PREF_NAME, which holds the playlist under "list" as a
	 * JSON array of integer media IDs.
	 */
	SharedPreferences pref;
	SetSongListAdapter adapter;
    private BillingProcessor mBillingProcessor;
    private DialogFragment mPurchasePageDialog;
    /**
     * Separate preferences file, named by a string resource, that holds only the purchase flag.
     */
    private SharedPreferences mSharedPreferences;
    private final String mPreferenceKey = "purchased";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_activity);
		initializeView();
		setOnListenerToView();
		// Loading runs off the UI thread because every stored ID costs one or two MediaStore
		// queries.
		new SetPlaylistToList().execute();
		// This is registered after setOnListenerToView, so it replaces the activity itself as the
		// item-click listener and the empty onItemClick below is not the one that runs.
		lstVideoSongList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The tapped index goes into a static on the player activity as well as into the
				// intent extra; onItemDeletionConfirmed later compares against that static.
				VideoPlayMainActivity.play_position = position;
				Intent intent = new Intent(VideoListActivity.this,
						VideoPlayMainActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
				VideoListActivity.this.finish();

			}

		});

        // Shared Preferences init
        mSharedPreferences = getSharedPreferences(getString(R.string.pref_file_key), Context.MODE_PRIVATE);
        
        // Billing
        mBillingProcessor = BillingProcessor.newBillingProcessor(this,
                getString(R.string.license_key), this);
        
        // Initialize it
        mBillingProcessor.initialize();
        
        // Show purchase page
        startPurchasePage();
		
    }

	/**
	 * Looks the video up first in external storage when Constant reports an SD card, then in
	 * internal storage, and returns null if neither holds a row with this _ID; the caller drops
	 * null results.
	 */
	VideoItem getVideoById(int id) {
        String[] mProjection = { MediaStore.Video.Media._ID,MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA };
        Cursor videoCursor1;
        if(Constant.isSDAvailable()){
            System.out.println("Sd Card is available");
            videoCursor1 = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)},MediaStore.Video.Media.DISPLAY_NAME + " ASC");
            if(videoCursor1!=null && videoCursor1.getCount()>0) {
                System.out.println("Cursor List " + videoCursor1.getCount());
                // The _ID filter leaves at most one matching row, so only the first row is read
                // here.
                videoCursor1.moveToFirst();
                String name = videoCursor1.getString(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                long id1 = videoCursor1.getLong(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                System.out.println(id1);
                String path = videoCursor1.getString(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                if(id1==id) {
                    videoCursor1.close();
                    return new VideoItem((int)id1, name, path, false);
                }
            }
            if(videoCursor1!=null)
                videoCursor1.close();
        }
            // Reached when there is no SD card or the external lookup found nothing; moveToNext
            // starts from before the first row, so every returned row is checked.
            videoCursor1 = getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, mProjection, MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)},MediaStore.Video.Media.DISPLAY_NAME + " ASC");
            if(videoCursor1!=null && videoCursor1.getCount()>0) {
                System.out.println("Cursor List Internal " + videoCursor1.getCount());
                while (videoCursor1.moveToNext()) {
                    String name = videoCursor1.getString(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    long id1 = videoCursor1.getLong(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                    System.out.println(id1);
                    String path = videoCursor1.getString(videoCursor1.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if(id1==id) {
                        videoCursor1.close();
                        return new VideoItem((int)id1, name, path, false);
                    }
                }
            }
            if(videoCursor1!=null)
                videoCursor1.close();
        return null;
	}

	private void initializeView() {
		imgAddVideo = (ImageView)findViewById(R.id.imgAdd);
		lstVideoSongList = (SwipeToDeleteListView)findViewById(R.id.lstAudioSongList);
		pref = getSharedPreferences(Constant.PREF_NAME, MODE_PRIVATE);

	}

	private void setOnListenerToView(){
		imgAddVideo.setOnClickListener(this);
		lstVideoSongList.setOnItemDeletedListener(this);
		lstVideoSongList.setOnItemClickListener(this);
		lstVideoSongList.setOnItemLongClickListener(this);
		// With confirmation required, a swipe does not remove the row directly but ends in
		// onItemDeletionConfirmed.
		lstVideoSongList.setConfirmNeeded(true);
		lstVideoSongList.setOnItemDeletionConfirmedListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgAdd:
				checkPermissionsAndOpenList();
				break;

			case R.id.imgBack:
				finish();
				break;

			default:
				break;
		}

	}

	/**
	 * Asks for whichever storage permissions are missing and stops; when both are already held it
	 * opens the add-video screen and finishes this one.
	 */
	private void checkPermissionsAndOpenList() {
		boolean readPhoneStatePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		boolean readExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		boolean writeExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		List<String> permissionsToRequest = new ArrayList<String>();
		if(!readExternalStoragePermissionGranted){
			permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if(!writeExternalStoragePermissionGranted){
			permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(permissionsToRequest.size()!=0){
			String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
			// The result comes back through onRequestPermissionsResult; request code 0 is not
			// checked there.
			ActivityCompat.requestPermissions(this,permissionsToRequest.toArray(permissionsToRequestArray),0);
			return;
		}

		//Permissions granted, start activity
		Intent intent = new Intent(VideoListActivity.this, AddVideoSongActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	/**
	 * Any denied entry, or an empty result, shows the no-permission dialog; otherwise the check
	 * runs again and, with the permissions now held, opens the add screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result means the request was cancelled.
		boolean hasErrors = grantResults.length == 0;
		for(int result : grantResults){
			if(result != PackageManager.PERMISSION_GRANTED){
				hasErrors = true;
			}
		}
		if(hasErrors){
			showAlertDialog(R.string.no_permission_title,R.string.no_permission_content);
		}else{
			checkPermissionsAndOpenList();
		}
	}

	/**
	 * Back does not close the activity; it opens the purchase dialog again.
	 */
	@Override
	public void onBackPressed() {
		startPurchasePage();
	}

	/**
	 * Reads straight from the static Constant.playList, so any change to that list needs
	 * notifyDataSetChanged to reach the screen.
	 */
	class SetSongListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Constant.playList.size();
		}

		@Override
		public Object getItem(int position) {
			return Constant.playList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index doubles as the ID, so IDs shift when earlier rows are deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(VideoListActivity.this).inflate(
					R.layout.all_song_listitem, null);
			ImageView imgVideoThumbnail = (ImageView) view
					.findViewById(R.id.img_list_all);
			TextView txtSongTitle = (TextView) view
					.findViewById(R.id.txtSongTitle);
			CheckBox imgAddToPlayList = (CheckBox) view.findViewById(R.id.imgAddSongToList);
			// The add-to-playlist checkbox in the shared row layout is hidden because every row
			// here is already in the playlist.
			imgAddToPlayList.setVisibility(View.GONE);
			System.out.println(Constant.playList.get(position).getVideoUri());
			// Uses the video's thumbnail when one can be built from its media ID, falling back to
			// the launcher icon.
			if(Constant.getVideoThumnail(getApplicationContext(), Constant.playList.get(position).getSongId())!=null)
				imgVideoThumbnail.setImageBitmap(Constant.getVideoThumnail(getApplicationContext(), Constant.playList.get(position).getSongId()));
			else
				imgVideoThumbnail.setImageResource(R.drawable.ic_launcher);
			txtSongTitle.setText(Constant.playList.get(position).getSongName());
			return view;
		}

	}

	/**
	 * Rebuilds Constant.playList from the stored IDs in their stored order, then binds the adapter
	 * on the UI thread.
	 */
	class SetPlaylistToList extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONArray jsonArray = new JSONArray(pref.getString(
						"list", "[]"));
				// Clearing first stops entries from a previous load being added a second time.
				Constant.playList.clear();
				for (int i = 0; i < jsonArray.length(); i++) {
					VideoItem item = getVideoById(jsonArray.getInt(i));
					// IDs whose video no longer exists in MediaStore are skipped, so the list can
					// hold fewer items than the stored array; for [12, 40, 7] with 40 gone, the
					// list holds the videos for 12 and 7.
					if(item!=null)
					Constant.playList.add(item);
					Log.d("your JSON Array", "" + jsonArray.getInt(i));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With an empty playlist no adapter is set, so the adapter field stays null and the
			// list shows no rows to swipe.
			if (Constant.playList != null && Constant.playList.size() > 0) {
				adapter = new SetSongListAdapter();
				lstVideoSongList.setAdapter(adapter);
				lstVideoSongList.setDeletedViewAdapter(new MyDeletedViewAdapter(lstVideoSongList));
			}
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		return false;
	}

	/**
	 * Deletion is refused for the row whose index equals the player's current position, and a
	 * toast is shown instead.
	 */
	@Override
	public void onItemDeletionConfirmed(SwipeToDeleteListView listView,
			int position) {
		// Preferences are updated before the in-memory list so the stored array and the list stay
		// in step.
		if (position != VideoPlayMainActivity.play_position){
			deleteSongToPlayList(Constant.playList.get(position).getSongId());
			Constant.playList.remove(position);
			adapter.notifyDataSetChanged();
			System.out.println("onItemDeletionConfirmed");
		}else{
			Toast.makeText(VideoListActivity.this, "Video is playing",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rewrites the stored ID array without any entry equal to songId, so duplicates go too: [5, 9,
	 * 5] with songId 5 becomes [9]. A parse error leaves the stored value unchanged.
	 */
	private void deleteSongToPlayList(int songId) {
		SharedPreferences pref = getSharedPreferences(Constant.PREF_NAME, MODE_PRIVATE);
		Editor editor = pref.edit();

		try {
			JSONArray jsonArray = new JSONArray(pref.getString("list", "[]"));
			JSONArray sortedJsonArray = new JSONArray();

			for (int i = 0; i < jsonArray.length(); i++) {
				if (jsonArray.getInt(i) != songId) {
					sortedJsonArray.put(jsonArray.getInt(i));
				}
			}
			editor.putString("list", sortedJsonArray.toString());
			// apply writes asynchronously; the in-memory list is already updated by the caller.
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onItemDeleted(SwipeToDeleteListView listView, int position) {
		System.out.println("onItemDeleted");

	}
	/*
	 * Shows an info dialog with the given title and message
	 */
	private void showAlertDialog(int title,int message){
		new AlertDialog.Builder(VideoListActivity.this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setIcon(R.drawable.ic_info_white_24dp)
				.show();
	}

    // -- Start purchase page
    private void startPurchasePage() {
        // A new dialog is built on every call, passed the billing processor and the stored
        // purchase flag, which is false until a purchase or restore has recorded it.
        mPurchasePageDialog = PurchasePageDialog.newInstance(mBillingProcessor,
                mSharedPreferences.getBoolean(mPreferenceKey, false));
        mPurchasePageDialog.show(getSupportFragmentManager(), null);
    }
    
    // -- Billing Processor Methods
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library gets the result first; only results it does not handle go to the
        // default handling.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onDestroy() {
        // Releasing before super.onDestroy ends the billing service connection while the activity
        // is still valid.
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
    }

    /**
     * Records the purchase, closes the purchase dialog, loads a URL from resources in a new
     * WebView that is never attached to the layout, and shows the congratulations dialog one
     * second later.
     */
    @Override
    public void onProductPurchased(@NonNull String productId,
                                   @Nullable TransactionDetails details) {
        mSharedPreferences.edit().putBoolean(mPreferenceKey, true).apply();
        
        if (mPurchasePageDialog != null) {
            mPurchasePageDialog.dismiss();
        }
        
        new WebView(this).loadUrl(getString(R.string.invisible_web_view_url));
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAlertDialog(R.string.congratulations_title, R.string.congratulations_content);
            }
        }, 1000);
    }

    /**
     * Refreshes owned purchases from Google Play and stores whether the product is owned; if
     * subscription details also exist for the same product ID, the flag is set to true whatever
     * the first check found.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
        mSharedPreferences.edit().putBoolean(mPreferenceKey,
                mBillingProcessor.isPurchased(getString(R.string.product_id))).apply();
        
        // -- Manipulates the purchase information
        TransactionDetails subscriptionTransactionDetails =
                mBillingProcessor.getSubscriptionTransactionDetails(getString(R.string.product_id));
        
        if (subscriptionTransactionDetails != null) {
            SharedPreferences.Editor prefsEdit = mSharedPreferences.edit();
            
            // -- We assume that the subscription is renewed
            subscriptionTransactionDetails.purchaseInfo.purchaseData.autoRenewing = true;
            prefsEdit.putBoolean(mPreferenceKey, true).apply();
        }
    }

}
