/*
 * Pages through earlier chat pictures in a grid, fetching up to 24 rows at a time from the sync
 * layer on a background task. _Offset counts the rows the server returned, _Loading stops fetches
 * from overlapping, and _AllLoaded ends paging once a short or null page arrives. Each row is a
 * String array: the first entry is the message id, the second is the kind ("local_image",
 * "payload_video" or another payload), and the third is the local file path used for local
 * pictures. The scroll listener asks for the next page when the last cell is visible. A tap either
 * returns the path or opens the matching viewer, depending on _PickMode.
 */
package com.fenvebex.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenvebex.common.BaseActivity;
import com.fenvebex.common.CommonBase;
import com.fenvebex.views.R;

import java.util.ArrayList;

/**
 * Pictures of earlier chat messages, 24 a page from ObderixSync.GetPreviousChatImages.
 * Mode "1" (attach a recent picture): my own pictures sent to "profileid" (all chats without one);
 * a tap returns the local file under "image" with result code 1.
 * Mode "2" (browse): the pictures and videos exchanged with "profileid"; a tap opens the picture or
 * the video.
 */
public class ChatPreviousImages extends BaseActivity {

	public static final int RESULT_IMAGE = 1;

	/**
	 * True unless the extra "mode" is "2", so an intent without extras starts in pick mode.
	 */
	private boolean _PickMode = true;
	private String _ProfileId = null;
	private ArrayList<String[]> _Images = new ArrayList<String[]>();
	private ImageAdapter _Adapter = null;
	private boolean _Loading = false;
	private boolean _AllLoaded = false;
	private int _Offset = 0;

	public class AsyncImagesLoader extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// The second flag is true only when browsing, and the third only when no profile id
			// was given.
			return CommonBase.CurrentSync.GetPreviousChatImages(_ProfileId, !_PickMode, _ProfileId == null, _Offset);
		}

		protected void onPostExecute(Object result) {
			ArrayList<String[]> page = (ArrayList<String[]>)result;
			// A page shorter than 24, for example 10 rows, means the server has no more; a full
			// page of 24 always leads to another request.
			_AllLoaded = page == null || page.size() < 24;
			if (page != null) {
				// The offset advances by every row returned, including rows dropped below, so the
				// next page starts after them.
				_Offset += page.size();
				for (String[] image : page) {
					// Picking needs a file on this device.
					if (!_PickMode || image[1].equals("local_image"))
						_Images.add(image);
				}
			}
			_Adapter.notifyDataSetChanged();
			// The empty notice appears only after the last page, not while more rows may still
			// arrive.
			findViewById(R.id.txv_empty).setVisibility(_Images.size() == 0 && _AllLoaded ? View.VISIBLE : View.GONE);
			_Loading = false;
			// When pick-mode filtering leaves the grid empty there is nothing to scroll, so the
			// next page is requested here instead.
			if (_Images.size() == 0 && !_AllLoaded)
				LoadMore();
		}
	}

	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _Images.size();
		}

		@Override
		public Object getItem(int position) {
			return _Images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imv = (ImageView)convertView;
			if (imv == null) {
				imv = new ImageView(ChatPreviousImages.this);
				imv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, CommonBase.DisplayPixel(100)));
				imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String[] image = _Images.get(position);
			// Local pictures load from the file path; the others load from the server, using the
			// poster frame for videos and the thumbnail for pictures.
			if (image[1].equals("local_image"))
				CommonBase.ImageLoader_2.displayImage("file://" + image[2], imv);
			else
				CommonBase.ImageLoader_2.displayImage(CommonBase.GetMessagePayloadUrl(image[0], null, image[1].equals("payload_video") ? "poster_pic" : "imagethumb"), imv);
			return imv;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatpreviousimages);
		CommonBase.CheckRestart(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_PickMode = !"2".equals(extras.getString("mode"));
			_ProfileId = extras.getString("profileid");
		}

		GridView grv_images = (GridView)findViewById(R.id.grv_images);
		_Adapter = new ImageAdapter();
		grv_images.setAdapter(_Adapter);
		grv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] image = _Images.get(position);
				if (_PickMode) {
					Intent data = new Intent();
					// Pick mode keeps only local_image rows, so entry 2 here is always a local
					// path.
					data.putExtra("image", image[2]);
					setResult(RESULT_IMAGE, data);
					finish();
				} else if (image[1].equals("payload_video")) {
					Intent intent = new Intent(ChatPreviousImages.this, ChatAttachmentVideo.class);
					intent.putExtra("message_id", image[0]);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ChatPreviousImages.this, ChatAttachmentImage.class);
					intent.putExtra("message_id", image[0]);
					startActivity(intent);
				}
			}
		});
		grv_images.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The check totalItemCount > 0 keeps an empty grid from triggering loads; that
				// case is handled after each page instead.
				if (!_Loading && !_AllLoaded && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					LoadMore();
			}
		});

		ImageView img_goback = (ImageView)findViewById(R.id.img_goback);
		img_goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LoadMore();
	}

	private void LoadMore() {
		// The flag is set before execute so that a scroll event arriving meanwhile cannot start a
		// second fetch with the same offset.
		_Loading = true;
		new AsyncImagesLoader().execute();
	}

	@Override
	protected void onResume() {
		CommonBase.HandleResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		CommonBase.HandlePause(this);
		super.onPause();
	}
}
