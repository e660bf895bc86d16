/*
 * Places an ad banner as an overlay on an activity's content and keeps it positioned. create
 * builds an AdView, adds it hidden to the content view and registers ad, paid-event and root
 * layout listeners. loadAd then starts the request, and the first load shows the banner unless
 * hide was called. Placement is either a position code turned into gravity or explicit dp offsets
 * (code -1), with margins kept clear of the display cutout; show, setPosition and layout changes
 * all recompute it through getLayoutParams. Nearly every view access is posted to the UI thread,
 * and the size getters wait until that thread answers.
 */
package com.wellevex.ad.platform.admob.manager.banner;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.wellevex.ad.bean.AdData;
import com.wellevex.ad.bean.AdValueData;
import com.wellevex.ad.listener.OnAdListener;
import com.wellevex.ad.listener.OnAdPaidEventListener;
import com.wellevex.ad.log.LogEventManger;
import com.wellevex.ad.platform.admob.utils.TransUtils;
import com.wellevex.ad.utils.BannerAdUtils;
import com.wellevex.ad.utils.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class BannerAd {

    /**
     * Owning activity. All view work runs on its UI thread, and BannerAdManager compares against
     * it through isIn to detect a recreated activity.
     */
    private Activity mActivity;
    private OnAdListener mAdListener;
    private OnAdPaidEventListener mPaidEventListener;
    private AdView mAdView;
    private String mAdUnitId;
    /**
     * -1 selects explicit offsets; other values are mapped to a gravity by BannerAdUtils.
     */
    private int mPositionCode;
    /**
     * Offsets in dp, used only while mPositionCode is -1.
     */
    private int mHorizontalOffset;
    private int mVerticalOffset;
    /**
     * Set by hide and cleared by show or create. While it is true, loads and layout changes leave
     * the banner invisible and unmoved.
     */
    private boolean mHidden;
    private View.OnLayoutChangeListener mLayoutChangeListener;

    public BannerAd(final Activity activity, final OnAdListener adListener, final OnAdPaidEventListener paidEventListener) {
        mActivity = activity;
        mAdListener = adListener;
        mPaidEventListener = paidEventListener;
    }

    boolean isIn(Activity activity) {
        return mActivity == activity;
    }

    /**
     * Stores the unit id at once on the caller's thread so callbacks can report it; the view is
     * built and the placement fields are reset on the UI thread. Because runOnUiThread queues this
     * work in order, a loadAd called right after is queued behind it and finds mAdView set.
     */
    public void create(final String adUnitId, final AdSize adSize, final int positionCode) {
        mAdUnitId = adUnitId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(adUnitId, adSize);
                mHorizontalOffset = 0;
                mVerticalOffset = 0;
                mPositionCode = positionCode;
                mHidden = false;
            }
        });
    }

    /**
     * Same as the other create, but with explicit offsets in dp, so mPositionCode is set to -1.
     */
    public void create(final String adUnitId, final AdSize adSize, final int x, final int y) {
        mAdUnitId = adUnitId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createAdView(adUnitId, adSize);
                mPositionCode = -1;
                mHorizontalOffset = x;
                mVerticalOffset = y;
                mHidden = false;
            }
        });
    }

    /**
     * The view starts GONE with a transparent background, so nothing shows before onAdLoaded calls
     * show(). addContentView lays it in a frame over the activity's existing content.
     */
    private void createAdView(final String adUnitId, final AdSize adSize) {
        mAdView = new AdView(mActivity);
        mAdView.setBackgroundColor(0);
        mAdView.setAdUnitId(adUnitId);
        mAdView.setAdSize(adSize);

        mAdView.setVisibility(View.GONE);
        mActivity.addContentView(mAdView, getLayoutParams());

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // An ad that loads while hidden stays hidden but is still reported as loaded.
                if (!mHidden) {
                    show();
                }
                // Each event carries the unit id and the adapter class name of the current
                // response.
                if (mAdListener != null) {
                    mAdListener.onAdLoaded(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ));
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ), TransUtils.transLoadAdError(loadAdError));
                }
            }

            @Override
            public void onAdOpened() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ));
                }
            }

            @Override
            public void onAdClosed() {
                if (mAdListener != null) {
                    mAdListener.onAdClosed(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ));
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (mAdListener != null) {
                    mAdListener.onAdClicked(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ));
                }
            }

            @Override
            public void onAdImpression() {
                if (mAdListener != null) {
                    mAdListener.onAdImpression(new AdData(
                            mAdUnitId,
                            getMediationAdapterClassName()
                    ));
                }
            }

        });

        // Each paid impression is logged, then reported as ad type 3 (banner).
        mAdView.setOnPaidEventListener(adValue -> {
            AdValueData adValueData = new AdValueData(AdValueData.MEDIATION_ADMOB, adValue.getCurrencyCode(),
                    adValue.getValueMicros(), adValue.getPrecisionType(), AdValueData.AD_TYPE_BANNER);
            adValueData.setAdUnitName(mAdUnitId);
            adValueData.setFormatLabel("BANNER");
            // The ad source is the adapter class name, which is empty when no response exists yet.
            adValueData.setAdSource(getMediationAdapterClassName());
            LogEventManger.logAdValue(adValueData);
            if (mPaidEventListener != null) {
                mPaidEventListener.onPaidEvent(3, new AdData(mAdUnitId, getMediationAdapterClassName()), adValueData);
            }
        });

        mLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
                    oldRight, int oldBottom) {
                // Despite its name, the flag is true for any change of the root view's bounds,
                // such as a rotation or a window resize, and the placement is then recomputed.
                boolean orientationChanged = left != oldLeft || right != oldRight || bottom != oldBottom || top != oldTop;
                if (orientationChanged && !mHidden) {
                    updatePosition();
                }
            }
        };
        // It is registered on the window's root view, so changes of the whole window, not of the
        // banner alone, trigger repositioning; destroy removes it.
        mActivity.getWindow().getDecorView().getRootView().addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Must follow create, because it dereferences the mAdView that create's queued runnable sets.
     */
    public void loadAd(final AdRequest adRequest) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdView.loadAd(adRequest);
            }
        });
    }

    /**
     * Clears mHidden before updatePosition, which would otherwise skip the work, then resumes the
     * view that hide paused.
     */
    public void show() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("Calling show() on Android");
                mHidden = false;
                mAdView.setVisibility(View.VISIBLE);
                updatePosition();
                mAdView.resume();
            }
        });
    }

    /**
     * Only hides and pauses the view. It stays attached and keeps its ad, so show can bring it
     * back without reloading.
     */
    public void hide() {
        mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            LogUtils.d("Calling hide() on Android");
            mHidden = true;
            mAdView.setVisibility(View.GONE);
            mAdView.pause();
        }
    });
    }

    /**
     * The view is destroyed and detached on the UI thread, while the layout listener is removed
     * right away on the calling thread.
     */
    public void destroy() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils.d("Calling destroy() on Android");
                if (mAdView != null) {
                    mAdView.destroy();
                    ViewParent parent = mAdView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mAdView);
                    }
                }
            }
        });
        mActivity.getWindow().getDecorView().getRootView().removeOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * Reads the ad size on the UI thread and waits for the result. When it is called on the UI
     * thread, runOnUiThread runs the task at once, so get returns without blocking. An
     * interruption, or an exception in the task, is logged and -1 is returned.
     */
    public float getHeightInPixels() {
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAdView.getAdSize().getHeightInPixels(mActivity);
            }
        });
        mActivity.runOnUiThread(futureTask);
        try {
            return futureTask.get();
        } catch (InterruptedException e) {
            LogUtils.e(String.format("Failed to get ad view height: %s", e.getLocalizedMessage()));
        } catch (ExecutionException e) {
            LogUtils.e(String.format("Failed to get ad view height: %s", e.getLocalizedMessage()));
        }
        return -1;
    }

    /**
     * Works like getHeightInPixels and also returns -1 on failure.
     */
    public float getWidthInPixels() {
        FutureTask<Integer> futureTask = new FutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return mAdView.getAdSize().getWidthInPixels(mActivity);
            }
        });
        mActivity.runOnUiThread(futureTask);
        try {
            return futureTask.get();
        } catch (InterruptedException e) {
            LogUtils.e(String.format("Failed to get ad view width: %s", e.getLocalizedMessage()));
        } catch (ExecutionException e) {
            LogUtils.e(String.format("Failed to get ad view width: %s", e.getLocalizedMessage()));
        }
        return -1;
    }

    /**
     * Switches to gravity placement. The offsets are kept but ignored until setPosition(x, y) sets
     * the code to -1 again.
     */
    public void setPosition(final int positionCode) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPositionCode = positionCode;
                updatePosition();
            }
        });
    }

    public void setPosition(final int x, final int y) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPositionCode = -1;
                mHorizontalOffset = x;
                mVerticalOffset = y;
                updatePosition();
            }
        });
    }

    /**
     * Builds fresh params on each call: gravity comes from the position code, the bottom and right
     * margins equal the cutout's safe insets, and the left and top margins come from either the
     * offsets or the insets.
     */
    private FrameLayout.LayoutParams getLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = BannerAdUtils.getLayoutGravityForPositionCode(mPositionCode);
        Insets insets = getSafeInsets();
        int safeInsetLeft = insets.left;
        int safeInsetTop = insets.top;
        int safeInsetBottom = insets.bottom;
        int safeInsetRight = insets.right;
        layoutParams.bottomMargin = safeInsetBottom;
        layoutParams.rightMargin = safeInsetRight;
        // -1 means the banner is placed at explicit x/y offsets (in dp)
        if (mPositionCode == -1) {
            // Offsets are clamped so each margin is at least the safe inset. For example, if 10 dp
            // converts to 20 px and the safe left inset is 80 px, leftMargin becomes 80.
            int x = (int) BannerAdUtils.convertDpToPixel(mHorizontalOffset);
            if (x < safeInsetLeft) {
                x = safeInsetLeft;
            }
            int y = (int) BannerAdUtils.convertDpToPixel(mVerticalOffset);
            if (y < safeInsetTop) {
                y = safeInsetTop;
            }
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
        } else {
            // For the other codes the top margin stays 0, and the position comes from gravity plus
            // the bottom inset.
            layoutParams.leftMargin = safeInsetLeft;
            // position codes anchored to the top edge
            if (mPositionCode == 0 ||
                    mPositionCode == 2 ||
                    mPositionCode == 3) {
                layoutParams.topMargin = safeInsetTop;
            }
        }

        return layoutParams;
    }

    /**
     * Does nothing while hidden or before the view exists. The params are rebuilt on the UI thread
     * because they read window insets and change the view.
     */
    private void updatePosition() {
        if (mAdView != null && !mHidden) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = getLayoutParams();
                    mAdView.setLayoutParams(layoutParams);
                }
            });
        }
    }

    /**
     * Each missing piece (an older API, no window, a view not yet attached so there are no root
     * insets, or no cutout) yields all-zero insets, so placement then rests on gravity and offsets
     * alone.
     */
    private Insets getSafeInsets() {
        Insets result = new Insets();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return result;
        }

        Window window = mActivity.getWindow();
        if (window == null) {
            return result;
        }

        WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
        if (windowInsets == null) {
            return result;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        if (displayCutout == null) {
            return result;
        }

        result.top = displayCutout.getSafeInsetTop();
        result.left = displayCutout.getSafeInsetLeft();
        result.bottom = displayCutout.getSafeInsetBottom();
        result.right = displayCutout.getSafeInsetRight();

        return result;
    }

    /**
     * Falls back to an empty string when there is no view or no response yet, for example before
     * the first load finishes.
     */
    public String getMediationAdapterClassName() {
        if (mAdView != null) {
            ResponseInfo responseInfo = mAdView.getResponseInfo();
            if (responseInfo != null) {
                return responseInfo.getMediationAdapterClassName();
            }
        }
        return "";
    }

    // Display cutout safe insets, only filled in on API 28 and up
    private static class Insets {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
    }
}
