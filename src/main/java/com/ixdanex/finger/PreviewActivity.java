/*
 * Shows one user's fingerprint images as a list of ten finger rows, each with a finger title and
 * eight image slots. The user id comes from the launching intent in readExtra. Once the database
 * service reports a connection, the load task queries that user with fingerprints on the process
 * pool. It then hands the result to the set task through the refresh pool, which gives the
 * fingerprint list to the adapter. A failed query is logged and shown in an error dialog, and the
 * list keeps its current rows.
 */
package com.ixdanex.finger;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdanex.finger.dlg.ErrorDlgUtil;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.model.UserFp;
import com.ixdanex.finger.util.StringUtil;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;
import com.ixdanex.finger.view.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends BaseActivity {
	/**
	 * Intent extra key under which the caller must put the user's uuid.
	 */
	public static final String USERID = "PreviewActivity.useruuid";
	private String mUuid;
	private ViewLoader<TextView> mHeadTitleTx = new ViewLoader<>(this, R.id.head_title);
	private ViewLoader<ListView> mListView = new ViewLoader<>(this, R.id.preview_list);
	private Adapter mAdapter = new Adapter();

	@Override
	protected void readExtra() {
		// Null when the extra is absent; it is passed on unchanged as the query argument.
		this.mUuid = this.getIntent().getStringExtra(USERID);
	}

	@Override
	protected void initContentView() {
		this.setContentView(R.layout.activity_preview);

		this.mHeadTitleTx.view().setText(R.string.finger_preview);
		this.mListView.view().setAdapter(this.mAdapter);
	}

	@Override
	protected void registerListener() {
	}

	@Override
	protected void DbServiceHandler(boolean isConnected) {
		if (isConnected) {
			// Nothing loads until the service is connected; mUuid becomes params[0] of the load
			// task.
			this.mProcessTaskPool.post(this.mLoadUserTask, true, false, this.mUuid);
		}
	}

	private ProcessTask mLoadUserTask = new ProcessTask() {
		@Override
		public void run(Object... params) {
			final String uuid = (String) params[0];
			try {
				final User user = PreviewActivity.this.mDbService.queryUserWithFingerprints(uuid);
				// The user, possibly null, reaches the set task as params[0] by way of the refresh
				// pool.
				PreviewActivity.this.mRefreshTaskPool.refresh(mSetUserTask, user);
			} catch (Exception e) {
				logger.e(e, "加载用户失败");
				// Failure leaves the adapter untouched, so rows already shown stay as they were.
				ErrorDlgUtil.showError(PreviewActivity.this.mContext, e, "加载用户失败");
			}
		}
	};

	private RefreshTask mSetUserTask = new RefreshTask() {
		@Override
		public void run(Object... params) {
			final User user = (User) params[0];
			// A null user passes a null list, which setUserFps replaces with an empty one.
			PreviewActivity.this.mAdapter.setUserFps(user == null ? null : user.getUserFps());
		}
	};

	private class Adapter extends BaseAdapter {
		private List<UserFp> mUserFps = new ArrayList<>();

		public void setUserFps(List<UserFp> userFps) {
			if (userFps == null) {
				// Keeps mUserFps non-null so getItem always passes a list to findUserFp.
				this.mUserFps = new ArrayList<>();
			} else {
				// The given list is held by reference, not copied.
				this.mUserFps = userFps;
			}
			// Makes the ListView ask for its rows again, so getView reads the new list.
			this.notifyDataSetChanged();
		}

		// one row per finger
		@Override
		public int getCount() {
			// Fixed at ten whatever the data holds; positions 0 to 9 match the cases in
			// getFingerName.
			return 10;
		}

		@Override
		public Object getItem(int position) {
			// The list holds only fingers with a record, so the row is looked up by finger index.
			return UserFp.findUserFp(this.mUserFps, position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Holds the looked-up child views of a row, stored as its tag so recycled rows skip
		 * findViewById.
		 */
		class ViewTag {
			TextView textView;
			ImageView[] imageViews;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflation and view lookup happen only for a new row; a recycled row reuses its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctrl_fingerprinters, parent,
						false);
				final ViewTag viewTag = new ViewTag();
				viewTag.textView = (TextView) convertView.findViewById(R.id.finger_name);
				viewTag.imageViews = new ImageView[8];
				viewTag.imageViews[0] = (ImageView) convertView.findViewById(R.id.fingerprint_img0);
				viewTag.imageViews[1] = (ImageView) convertView.findViewById(R.id.fingerprint_img1);
				viewTag.imageViews[2] = (ImageView) convertView.findViewById(R.id.fingerprint_img2);
				viewTag.imageViews[3] = (ImageView) convertView.findViewById(R.id.fingerprint_img3);
				viewTag.imageViews[4] = (ImageView) convertView.findViewById(R.id.fingerprint_img4);
				viewTag.imageViews[5] = (ImageView) convertView.findViewById(R.id.fingerprint_img5);
				viewTag.imageViews[6] = (ImageView) convertView.findViewById(R.id.fingerprint_img6);
				viewTag.imageViews[7] = (ImageView) convertView.findViewById(R.id.fingerprint_img7);
				for (ImageView imgView : viewTag.imageViews) {
					// Set once per inflated row, for all eight slots.
					imgView.setInSampleSize(2);
				}

				convertView.setTag(viewTag);
			}

			final ViewTag viewTag = (ViewTag) convertView.getTag();
			viewTag.textView.setText(PreviewActivity.this.getFingerName(position));
			final UserFp userFp = (UserFp) this.getItem(position);

			// Clearing every slot stops a recycled row from still showing another finger's images.
			if (userFp == null) {
				for (int i = 0; i < 8; i++) {
					viewTag.imageViews[i].setImageURI(null);
				}
			} else {
				for (int i = 0; i < 8; i++) {
					final String path = userFp.getPath(i);
					// Slots are filled one by one, so if path 3 is null or empty, only slot 3 is
					// cleared and the others still show.
					if (StringUtil.isNullOrEmpty(path)) {
						viewTag.imageViews[i].setImageURI(null);
					} else {
						viewTag.imageViews[i].setImageURI(Uri.parse(path));
					}
				}
			}

			return convertView;
		}

	}

	private String getFingerName(int position) {
		String name = "";
		// Any position outside 0 to 9 leaves the name as the empty string.
		switch (position) {
		case 0:
			name = this.getString(R.string.finger_title_0);
			break;
		case 1:
			name = this.getString(R.string.finger_title_1);
			break;
		case 2:
			name = this.getString(R.string.finger_title_2);
			break;
		case 3:
			name = this.getString(R.string.finger_title_3);
			break;
		case 4:
			name = this.getString(R.string.finger_title_4);
			break;
		case 5:
			name = this.getString(R.string.finger_title_5);
			break;
		case 6:
			name = this.getString(R.string.finger_title_6);
			break;
		case 7:
			name = this.getString(R.string.finger_title_7);
			break;
		case 8:
			name = this.getString(R.string.finger_title_8);
			break;
		case 9:
			name = this.getString(R.string.finger_title_9);
			break;
		}
		return name;
	}
}
