/*
 * A gallery for browsing fingerprint images arranged as 10 fingers with 8 image slots each,
 * showing one image at a time in an image switcher. The user moves between slots by tapping dot
 * views or flinging: horizontal flings step through a finger's 8 slots and vertical flings step
 * through the fingers. selectFinger and selectFingerprinter are the shared entry points for taps,
 * flings and callers, and both use showImage to animate toward the new slot. Image URIs and finger
 * types are stored per finger. Registered listeners are told when the selection or a finger type
 * changes.
 */
package com.ixdanex.finger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixdanex.finger.R;
import com.ixdanex.finger.dlg.Dialog;
import com.ixdanex.finger.dlg.DialogCloseListener;
import com.ixdanex.finger.dlg.SelectorDlg;
import com.ixdanex.finger.util.ViewUtil;

import java.util.Arrays;
import java.util.List;

public class FPGalleryView extends FrameLayout {
    private Context mContext;
    private TextView mFingerTx;
    private TextView mFingerTypeTx;

    private LedView mLedView;
    private SizeableImageSwitcher mSwitcher;

    /**
     * Current selection: the finger index runs 0..9 and the fingerprint slot index runs 0..7; both
     * start at 0.
     */
    private int mFingerprintIndex;
    private int mFingerIndex;

    /**
     * Dot views indexed like the data: finger dots 0..9, fingerprint dots 0..7. Selected marks the
     * current one and activated marks those that have images.
     */
    private View[] mFingerDotViews;
    private View[] mFingerprintDotViews;

    /**
     * Image URIs indexed [finger][slot], where null means no image; the activation state of both
     * dot rows is derived from which entries are non-null.
     */
    private Uri[][] mImageUris;
    /**
     * One type string per finger; every entry starts null and is shown as is in mFingerTypeTx.
     */
    private String[] mFingerTypes;

    private LinearLayout mLeftFingerDotsLayout;
    private LinearLayout mRightFingerDotsLayout;

    private FingerSelectedIndexChangeListener mFingerSelectedIndexChangeListener;
    private FPSelectedIndexChangeListener mFingerPrinterSelectedIndexChangeListener;
    private FingerTypeChangeListener mFingerTypeChangeListener;

    public FPGalleryView(Context context) {
        super(context);
        initView(context);
    }

    public FPGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.finger_printer_grallery_view, this);

        mFingerprintIndex = 0;
        mFingerIndex = 0;

        mLedView = (LedView) findViewById(R.id.led_view);
        mFingerTx = (TextView) findViewById(R.id.finger_tx);
        mFingerTx.setText(getFingerName(mFingerIndex));

        mFingerTypeTx = (TextView) findViewById(R.id.finger_type_tx);
        ViewUtil.requestFocusOnClick(mFingerTypeTx).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Captured at click time so the dialog result is written to the finger that was
                // current when it opened, even if the selection changes before it closes.
                final int finger_index = mFingerIndex;
                // The leading null entry lets a finger with no type preselect index 0, because
                // indexOf(null) matches it.
                @SuppressWarnings("unchecked")
                final List<String> items = Arrays.asList(
                        null,
                        "CPW",
                        "CW",
                        "DL",
                        "LW",
                        "PE",
                        "PW",
                        "RL",
                        "RPE",
                        "RTA",
                        "SA",
                        "SW",
                        "TA",
                        "UL"
                );
                String type = mFingerTypes[finger_index];
                // A type that is not in the list also falls back to index 0, so the dialog always
                // opens with one valid preselection.
                int index = items.indexOf(type);
                if (index < 0) {
                    index = 0;
                }

                // The preselection is passed as a one-element list. Only a Submit close changes
                // the type, updates the label and notifies the listener.
                SelectorDlg.showDlg(mContext, v, getContext().getString(R.string.choose_finger_type), items, Arrays.asList(index), false, new DialogCloseListener() {
                    @Override
                    public void onClose(Dialog _dlg, final Status status) {
                        if (status == Status.Submit) {
                            SelectorDlg dlg = (SelectorDlg) _dlg;
                            // Only the first selected index is used.
                            int i = dlg.getSelectedIndexes().get(0);
                            mFingerTypes[finger_index] = items.get(i);
                            mFingerTypeTx.setText(mFingerTypes[finger_index]);
                            if (mFingerTypeChangeListener != null) {
                                mFingerTypeChangeListener.onFingerTypeChange(FPGalleryView.this, finger_index, mFingerTypes[finger_index]);
                            }
                        }
                    }
                });
            }
        });


        mSwitcher = (SizeableImageSwitcher) findViewById(R.id.view_switcher);
        mSwitcher.setTargetSize(256, 360);

        mSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                // MaxImageView is assigned to this package's ImageView, so the switcher loads its
                // file URIs through that class's background loading.
                ImageView myView = new MaxImageView(mContext);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                myView.setLayoutParams(params);
                myView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                return myView;
            }
        });

        // 10 fingers by 8 slots; all URIs start null.
        mImageUris = new Uri[10][8];
        mFingerTypes = new String[10];

        // Both dot initializers mark the dot at the current index as selected, so they must run
        // after the indices are set to 0 above.
        initFingerprintDotViews();
        initFingerDotViews();
        setSwitcherGesture();
    }

    private void initFingerprintDotViews() {
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the tapped view back to its slot position by identity; a view not in the
                // array is ignored.
                int index = findViewIndex(mFingerprintDotViews, view);
                if (index > -1) {
                    selectFingerprinter(index);
                }
            }
        };
        mFingerprintDotViews = new View[8];
        LinearLayout layout = (LinearLayout) findViewById(R.id.fingerprinter_grallery_dots);
        // Takes the first 8 children of the dots layout as slots 0..7, in child order.
        for (int i = 0; i < 8; i++) {
            mFingerprintDotViews[i] = layout.getChildAt(i);
            mFingerprintDotViews[i].setOnClickListener(l);
        }
        mFingerprintDotViews[mFingerprintIndex].setSelected(true);
    }

    private void initFingerDotViews() {
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = findViewIndex(mFingerDotViews, view);
                if (index > -1) {
                    selectFinger(index);
                }
            }
        };

        mFingerDotViews = new View[10];
        mLeftFingerDotsLayout = (LinearLayout) findViewById(R.id.left_finger_selector);
        mRightFingerDotsLayout = (LinearLayout) findViewById(R.id.right_finger_selector);

        // The left layout supplies fingers 0..4 and the right layout fingers 5..9, each in child
        // order.
        for (int i = 0; i < 5; i++) {
            mFingerDotViews[i] = mLeftFingerDotsLayout.getChildAt(i);
            mFingerDotViews[i + 5] = mRightFingerDotsLayout.getChildAt(i);

            mFingerDotViews[i].setOnClickListener(l);
            mFingerDotViews[i + 5].setOnClickListener(l);
        }
        mFingerDotViews[mFingerIndex].setSelected(true);
    }

    public void setLedColor(int color) {
        mLedView.setLedColor(color);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setSwitcherGesture() {
        GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Start minus end: a positive x_change means the finger moved left, and a positive
                // y_change means it moved up.
                float x_change = e1.getRawX() - e2.getRawX();
                float y_change = e1.getRawY() - e2.getRawY();

                if (Math.abs(x_change) > Math.abs(y_change)) {
                    // Flings slower than 100 pixels per second on the dominant axis are consumed
                    // without changing the selection.
                    if (Math.abs(velocityX) < 100) {
                        return true;
                    }

                    // Moving right goes to the previous slot and moving left to the next, clamped
                    // to 0..7. For example, a leftward fling on slot 7 does nothing.
                    if (x_change < 0 && mFingerprintIndex > 0) {
                        selectFingerprinter(mFingerprintIndex - 1);
                    }

                    if (x_change > 0 && mFingerprintIndex < 8 - 1) {
                        selectFingerprinter(mFingerprintIndex + 1);
                    }
                } else {
                    if (Math.abs(velocityY) < 100) {
                        return true;
                    }

                    // Moving down goes to the previous finger and moving up to the next, clamped
                    // to 0..9.
                    if (y_change < 0 && mFingerIndex > 0) {
                        selectFinger(mFingerIndex - 1);
                    }

                    if (y_change > 0 && mFingerIndex < 10 - 1) {
                        selectFinger(mFingerIndex + 1);
                    }
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }

        };
        final GestureDetector gestureDetector = new GestureDetector(getContext(), onGestureListener);
        gestureDetector.setIsLongpressEnabled(false);

        mSwitcher.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);
                // Always consumes the touch, so the switcher receives the whole gesture and
                // nothing reaches views beneath it.
                return true;
            }
        });

    }

    public void setFingerPrinterSelectedIndexChangeListener(FPSelectedIndexChangeListener l) {
        mFingerPrinterSelectedIndexChangeListener = l;
    }

    public void setFingerSelectedIndexChangeListener(FingerSelectedIndexChangeListener l) {
        mFingerSelectedIndexChangeListener = l;
    }

    public void setFingerTypeChangeListener(FingerTypeChangeListener l) {
        mFingerTypeChangeListener = l;
    }

    public int getSelectedFingerIndex() {
        return mFingerIndex;
    }

    /**
     * Switches to finger index, which is expected to be 0..9, and always lands on slot 0.
     * Re-selecting the current finger returns without doing anything.
     */
    public void selectFinger(int index) {
        debug_CheckFingerStatus();

        if (mFingerIndex == index) {
            return;
        }

        if (mFingerIndex >= 0 && mFingerIndex <= 9) {
            mFingerTx.setText(getFingerName(index));
            mFingerTypeTx.setText(mFingerTypes[index]);
        }

        for (int i = 0; i < 10; i++) {
            mFingerDotViews[i].setSelected(index == i);
        }

        if (mFingerSelectedIndexChangeListener != null) {
            mFingerSelectedIndexChangeListener.onFingerSelectedIndexChange(this, index);
        }

        // The slot resets to 0, so the slot listener is notified only when the slot actually
        // changes.
        if (mFingerprintIndex != 0) {
            mFingerprintDotViews[mFingerprintIndex].setSelected(false);
            mFingerprintDotViews[0].setSelected(true);
            if (mFingerPrinterSelectedIndexChangeListener != null) {
                mFingerPrinterSelectedIndexChangeListener.OnFingerPrinterSelectedIndexChange(this, 0);
            }
        }

        // Called before the fields are updated because the animation direction is taken from the
        // old and new indices. For example, finger 2 slot 3 to finger 3 slot 0 slides diagonally.
        showImage(mFingerIndex, index, mFingerprintIndex, 0);
        mFingerIndex = index;
        mFingerprintIndex = 0;
        // Must come after mFingerIndex is assigned, because the slot dots reflect the newly
        // selected finger's URIs.
        updateFingerprintDotViewActivation();
        updateFingerDotViewActivation();
    }

    public int getSelectedFingerprintIndex() {
        return mFingerprintIndex;
    }

    /**
     * Switches the slot within the current finger. The listener is notified before the image
     * changes, and the old index is kept until after showImage so the slide direction is correct.
     */
    public void selectFingerprinter(int index) {
        debug_CheckFingerPrinterStatus();

        if (mFingerprintIndex == index) {
            return;
        }


        for (int i = 0; i < 8; i++) {
            mFingerprintDotViews[i].setSelected(index == i);
        }

        if (mFingerPrinterSelectedIndexChangeListener != null) {
            mFingerPrinterSelectedIndexChangeListener.OnFingerPrinterSelectedIndexChange(this, index);
        }
        showImage(mFingerIndex, mFingerIndex, mFingerprintIndex, index);
        mFingerprintIndex = index;
    }

    private void debug_CheckFingerPrinterStatus() {

    }

    private void debug_CheckFingerStatus() {

    }


    /**
     * A slot dot is activated when the current finger has a URI in that slot.
     */
    private void updateFingerprintDotViewActivation() {
        for (int i = 0; i < 8; i++) {
            mFingerprintDotViews[i].setActivated(mImageUris[mFingerIndex][i] != null);
        }
    }

    private void updateFingerDotViewActivation() {
        for (int i = 0; i < 10; i++) {
            updateFingerDotViewActivation(i);
        }
    }

    /**
     * A finger dot is activated when any of its 8 slots holds a URI; the loop stops at the first
     * one found.
     */
    private void updateFingerDotViewActivation(int fingerIndex) {
        boolean activated = false;
        for (int j = 0; j < 8; j++) {
            if (mImageUris[fingerIndex][j] != null) {
                activated = true;
                break;
            }
        }
        mFingerDotViews[fingerIndex].setActivated(activated);
    }


    /**
     * Shows a bitmap directly in the current slot and clears that slot's stored URI, so the slot
     * no longer counts toward the finger's activation.
     */
    public void updateImage(Bitmap bitmap) {
        mImageUris[mFingerIndex][mFingerprintIndex] = null;
        updateFingerDotViewActivation(mFingerIndex);
        mSwitcher.setImage(bitmap);
    }

    /**
     * Posted to the view's message queue so callers on any thread are safe, and the array is only
     * changed there. The image is redisplayed only when the target slot is the one on screen; in
     * that case old and new indices are equal, so only the fade runs.
     */
    public void updateImage(final int finger_index, final int fp_index, final Uri uri) {
        post(new Runnable() {
            @Override
            public void run() {
                mImageUris[finger_index][fp_index] = uri;
                updateFingerDotViewActivation(finger_index);
                if (finger_index == mFingerIndex) {
                    updateFingerprintDotViewActivation();
                    if (fp_index == mFingerprintIndex) {
                        showImage(finger_index, finger_index, fp_index, fp_index);
                    }
                }
            }
        });
    }

    /**
     * Stores the type without notifying the type listener; the label is refreshed only for the
     * selected finger.
     */
    public void updateFingerType(int fingerIndex, String type) {
        mFingerTypes[fingerIndex] = type;
        if (fingerIndex == mFingerIndex) {
            mFingerTypeTx.setText(type);
        }
    }

    public Uri getImageUri(int finger_index, int fp_index) {
        return mImageUris[finger_index][fp_index];
    }

    public String getFingerType(int finger_index) {
        return mFingerTypes[finger_index];
    }

    /**
     * Builds 400 ms cross-fades and adds half-parent-width slides. A lower slot slides out right
     * and in from the left, a higher slot the reverse. A lower finger slides out down and in from
     * above, a higher finger the reverse. When both indices change, the two slides combine into a
     * diagonal.
     */
    private void setImageSwitcherAnimation(int lastFingerIndex, int fingerIndex, int lastFingerprinterIndex, int fingerprinterIndex) {
        AnimationSet viewAnimationIn = new AnimationSet(true);
        AnimationSet viewAnimationOut = new AnimationSet(true);
        viewAnimationIn.setDuration(400);
        viewAnimationOut.setDuration(400);

        AlphaAnimation outAlpha = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation inAlpha = new AlphaAnimation(0.0f, 1.0f);

        viewAnimationOut.addAnimation(outAlpha);
        viewAnimationIn.addAnimation(inAlpha);

        if (lastFingerprinterIndex > fingerprinterIndex) {
            TranslateAnimation outTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            viewAnimationOut.addAnimation(outTrans);

            TranslateAnimation inTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0F);
            viewAnimationIn.addAnimation(inTrans);
        } else if (lastFingerprinterIndex < fingerprinterIndex) {
            TranslateAnimation outTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -0.5f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            viewAnimationOut.addAnimation(outTrans);

            TranslateAnimation inTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, +0.5f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0F);
            viewAnimationIn.addAnimation(inTrans);
        }

        if (lastFingerIndex > fingerIndex) {
            TranslateAnimation outTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.5f);
            viewAnimationOut.addAnimation(outTrans);

            TranslateAnimation inTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0f);
            viewAnimationIn.addAnimation(inTrans);
        } else if (lastFingerIndex < fingerIndex) {
            TranslateAnimation outTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -0.5f);
            viewAnimationOut.addAnimation(outTrans);

            TranslateAnimation inTrans = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0f);
            viewAnimationIn.addAnimation(inTrans);
        }

        mSwitcher.setInAnimation(viewAnimationIn);
        mSwitcher.setOutAnimation(viewAnimationOut);
    }

    /**
     * A null URI clears the displayed image.
     */
    private void showImage(int lastFingerIndex, int fingerIndex, int lastFingerprinterIndex, int fingerprinterIndex) {
        setImageSwitcherAnimation(lastFingerIndex, fingerIndex, lastFingerprinterIndex, fingerprinterIndex);
        Uri uri = mImageUris[fingerIndex][fingerprinterIndex];
        mSwitcher.setImageURI(uri);
    }


    private int findViewIndex(View[] views, View view) {
        for (int i = 0; i < views.length; i++) {
            if (view == views[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index outside 0..9 yields an empty name.
     */
    private String getFingerName(int index) {
        String name = "";

        switch (index) {
            case 0:
                name = getContext().getString(R.string.finger_title_0);
                break;
            case 1:
                name = getContext().getString(R.string.finger_title_1);
                break;
            case 2:
                name = getContext().getString(R.string.finger_title_2);
                break;
            case 3:
                name = getContext().getString(R.string.finger_title_3);
                break;
            case 4:
                name = getContext().getString(R.string.finger_title_4);
                break;
            case 5:
                name = getContext().getString(R.string.finger_title_5);
                break;
            case 6:
                name = getContext().getString(R.string.finger_title_6);
                break;
            case 7:
                name = getContext().getString(R.string.finger_title_7);
                break;
            case 8:
                name = getContext().getString(R.string.finger_title_8);
                break;
            case 9:
                name = getContext().getString(R.string.finger_title_9);
                break;

            default:
                break;
        }
        return name;
    }

}
