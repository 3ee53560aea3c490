/*
 * Shows a full-screen, non-cancellable dialog that promotes a subscription. newInstance stores the
 * billing processor and the purchased flag. onCreateView binds the views and blocks cancelling.
 * onViewCreated starts the animations, wires the buttons, shows the version name and loads a web
 * page that is hidden if it fails. It also decides what tapping the second animation does: it
 * dismisses the dialog when purchased and otherwise starts the subscription through onClick.
 * onStart stretches the window and makes its background transparent.
 */
package com.ci.videoplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PurchasePageDialog extends DialogFragment implements View.OnClickListener {
    private boolean mPurchased;
    private ImageButton mPlayButton;
    private ImageButton mInfoButton;
    private ImageView mAnimation1View;
    private ImageView mAnimation2View;
    private TextView mEnableTextView;
    private TextView mVersionView;
    private WebView mWebView;
    private BillingProcessor mBillingProcessor;

    /**
     * The error callback sets this flag and each page start clears it. onPageFinished reads it, so
     * the transparent background is applied only after a load without an error.
     */
    AtomicBoolean mWebViewFailed = new AtomicBoolean(false);

    public static PurchasePageDialog newInstance(BillingProcessor bp, boolean purchased) {
        PurchasePageDialog dialog = new PurchasePageDialog();
        dialog.mBillingProcessor = bp;
        dialog.mPurchased = purchased;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
        // Both the dialog and the fragment are made non-cancellable, so back presses and outside
        // touches do not close it. Only the play button, or the animation when already purchased,
        // dismisses it.
        setCancelable(false);

        View v = inflater.inflate(R.layout.dialog_purchase_page, container, false);
        mAnimation1View = (ImageView) v.findViewById(R.id.animation1View);
        mAnimation2View = (ImageView) v.findViewById(R.id.animation2View);
        mPlayButton = (ImageButton) v.findViewById(R.id.playButton);
        mInfoButton = (ImageButton) v.findViewById(R.id.infoButton);
        mEnableTextView = (TextView) v.findViewById(R.id.enableTextView);
        mVersionView = (TextView) v.findViewById(R.id.versionView);
        mWebView = (WebView) v.findViewById(R.id.webView);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Load animations
        Context context = view.getContext();
        // startAnimation starts the first animation at once; setAnimation only attaches the
        // second, which then starts with the view's next drawing.
        mAnimation1View.startAnimation(AnimationUtils.loadAnimation(context, R.anim.animation1));
        mAnimation2View.setAnimation(AnimationUtils.loadAnimation(context, R.anim.animation2));

        // Play button
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Info button
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertDialog(R.string.info_title, R.string.info_content);
            }
        });

        // Version view
        try {
            // If the package lookup fails, the version view keeps its layout text.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mVersionView.setText(String.format(Locale.US, "Version %s", info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Webview
        mWebView.loadUrl("https://www.adpage.example/ad.php");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mWebViewFailed.set(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mWebViewFailed.get()) {
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("DEBUG", "onReceivedError: " + failingUrl);
                // Only an error on the main page URL hides the view; errors from other loaded
                // resources are just logged.
                if (failingUrl.equals("https://www.adpage.example/ad.php")) {
                    mWebViewFailed.set(true);
                    mWebView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Purchase / Activate button
        if (mPurchased) {
            // When already purchased, the enable text is hidden and tapping the animation closes
            // the dialog.
            mEnableTextView.setVisibility(View.GONE);
            mAnimation2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            mAnimation2View.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Subscribing needs the billing service available, the processor initialized and
        // subscription updates supported. Otherwise an error alert is shown.
        if (BillingProcessor.isIabServiceAvailable(v.getContext()) &&
                mBillingProcessor.isInitialized() && mBillingProcessor.isSubscriptionUpdateSupported()) {
            mBillingProcessor.subscribe(getActivity(), getString(R.string.product_id));
        } else {
            showAlertDialog(R.string.billing_error_title, R.string.billing_error_content);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // getWindow can be null, so layout and background are set only when a window exists.
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void showAlertDialog(int titleId, int contentId) {
        // A detached fragment has no activity, so the alert is skipped.
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setMessage(contentId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Left empty: OK only closes the alert.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_info_white_24dp)
                .show();
    }
}
