/*
 * Shows a splash of flipping poster images while the database is prepared in the background, then
 * opens UserItemsActivity. initContentView fills the ViewFlipper from stored paths or bundled
 * drawables and schedules the first flip. Each flip reschedules itself until the last poster, then
 * hands off to a 50 ms poll of mIsDbReady. The flag is set by mPrepareDbProcess, which is posted
 * once the database service reports success; a failed preparation finishes the activity instead.
 */
package com.ixdanex.finger;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.ixdanex.finger.service.UpdateAppService;
import com.ixdanex.finger.util.Toast;
import com.ixdanex.finger.util.ViewLoader;
import com.ixdanex.finger.util.pool.task.ProcessTask;
import com.ixdanex.finger.util.pool.task.RefreshTask;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen. It shows each poster for SHOW_DURATION ms, then waits for the database before
 * opening UserItemsActivity and finishing. With three posters that means at least 9 s on screen,
 * unless the database cannot be prepared, which closes it at once.
 */
public class StartupPosterActivity extends BaseActivity {
	private static final long SHOW_DURATION = 3000;

	private ViewLoader<ViewFlipper> mFlipper = new ViewLoader<ViewFlipper>(
			this, R.id.flipper);

	/**
	 * Written by the prepare task and read by the polling task; the atomic type makes the write
	 * visible to whichever thread runs the poll.
	 */
	private AtomicBoolean mIsDbReady = new AtomicBoolean(false);

	private ProcessTask mPrepareDbProcess = new ProcessTask() {

		@Override
		public void run(Object... params) {
			try {
				mDbService.prepareDb();
				mIsDbReady.set(true);
			} catch (Exception ex) {
				logger.e(ex, "数据库初始化失败");
				// The wait would never end, so the splash says so and closes.
				Toast.show(mContext, "数据库初始化失败");
				finish();
			}
		}

	};

	// 滚动显示广告
	private RefreshTask mScrollPosterRefresh = new RefreshTask() {
		@Override
		public void run(Object... params) {
			// Example with one poster: i = 0 and size - 1 = 0, so no flip happens and the wait
			// begins after the first 3 s.
			int i = mFlipper.view().getDisplayedChild();
			int size = mFlipper.view().getChildCount();

			if (i < size - 1) {
				mFlipper.view().setDisplayedChild(i + 1);
				// Re-posting this same task chains the flips until the last child is showing.
				mRefreshTaskPool.refreshDelay(this, SHOW_DURATION);
			} else {
				mRefreshTaskPool.refresh(mWaitingDbRefresh);
			}
		}
	};

	private RefreshTask mWaitingDbRefresh = new RefreshTask() {

		@Override
		public void run(Object... params) {
			if (mIsDbReady.get()) {
				Intent i = new Intent(mContext, UserItemsActivity.class);

				startActivity(i);
				finish();
			} else {
				// Polls again in 50 ms until the prepare task sets the flag.
				mRefreshTaskPool.refreshDelay(this, 50);
			}
		}

	};

	@Override
	protected void readExtra() {
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.activity_startup_poster);

		loadPosters();

		mFlipper.view().setInAnimation(
				AnimationUtils.loadAnimation(StartupPosterActivity.this,
						R.anim.slide_in_right));
		mFlipper.view().setOutAnimation(
				AnimationUtils.loadAnimation(StartupPosterActivity.this,
						R.anim.slide_out_left));

		// The first poster is already visible, so the first flip is delayed by a full
		// SHOW_DURATION.
		mRefreshTaskPool.refreshDelay(mScrollPosterRefresh, SHOW_DURATION);
	}

	@Override
	protected void registerListener() {
	}

	@Override
	protected void DbServiceHandler(boolean success) {
		if (success) {
			// Preparation is queued only when the service reports success; otherwise no task is
			// posted and the flag stays false.
			mProcessTaskPool.post(mPrepareDbProcess, true, false);
		}
	}

	private ImageView newImageView(Uri uri) {
		ImageView view = newImageView();

		view.setImageURI(uri);

		return view;
	}

	private ImageView newImageView(int resId) {
		ImageView view = newImageView();

		view.setImageResource(resId);

		return view;
	}

	private ImageView newImageView() {
		ImageView view = new ImageView(this);

		// MATCH_PARENT makes each poster fill the flipper frame.
		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		return view;
	}

	private void loadPosters() {
		// Stored posters are file paths joined by tab characters; when the key is absent, the
		// three bundled drawables are used instead.
		String posters = getSharedPreferences("poster", MODE_PRIVATE).getString("posters",
				null);

		if (posters == null) {
			mFlipper.view().addView(newImageView(R.drawable.poster_1));
			mFlipper.view().addView(newImageView(R.drawable.poster_2));
			mFlipper.view().addView(newImageView(R.drawable.poster_3));
		} else {
			for (String path : posters.split("\t")) {
				mFlipper.view().addView(newImageView(Uri.fromFile(new File(path))));
			}
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// Only the update service's connection triggers an update request; other services are left
		// to the base class.
		if (name.getClassName().equals(UpdateAppService.class.getName())) {
			mUpdater.requestUpdate();
		}
	}
}
