/*
 * Dialog asking the user to enable the VPN, which counts each time it is built, plays a short
 * fake-test animation and then requests VPN permission when its button is pressed. The constructor
 * builds the window and wires the close and action views, showTest runs the two-second animation,
 * and buttonClick waits on a one-shot ShadowsocksApp listener until permission is granted or
 * refused.
 */
package com.github.shadowsocks.app;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.shadowsocks.core.R;

public class RequestDialog extends Dialog {
    int requestCount = 0;
    SharedPreferences preferences;
    public RequestDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_request);

        // request_count is bumped per construction, not per display, so a dialog built but never
        // shown still counts.
        preferences = context.getSharedPreferences("connect_config", Context.MODE_PRIVATE);
        requestCount = preferences.getInt("request_count", 0);
        requestCount++;
        preferences.edit().putInt("request_count", requestCount).apply();

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Sized to 80% of the full screen width from system metrics; the empty BitmapDrawable
        // gives the window a transparent background.
        layoutParams.width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.8f);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(new BitmapDrawable());

        ImageView close = findViewById(R.id.imageView);

        // The close icon stays hidden for the first 3 s, so the dialog cannot be dismissed through
        // it during that time.
        close.setVisibility(View.INVISIBLE);
        close.postDelayed(new Runnable() {

            @Override
            public void run() {
                close.setVisibility(View.VISIBLE);
            }
        }, 3000);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(view.getContext());
            }
        });

        showTest();
    }

    private void showTest() {

        int[] ids = {R.mipmap.p_xh_1,R.mipmap.p_xh_1_1,R.mipmap.p_xh_1_2};
        LinearLayout test = findViewById(R.id.test);
        LinearLayout result = findViewById(R.id.result);
        TextView resultTextView = findViewById(R.id.textView2);
        test.setVisibility(View.VISIBLE);
        result.setVisibility(View.INVISIBLE);

        ImageView left = findViewById(R.id.left);
        ImageView right =findViewById(R.id.right);
        // Values run 0 to 3 every 400 ms and repeat; ids has three entries, so the value 3,
        // reached only at the end of a cycle, fails the bounds check below and leaves the last
        // frame showing.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,3);
        valueAnimator.setDuration(400);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            long last = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates stop touching views once the dialog is no longer showing, even though
                // the animator keeps running until the delayed cancel.
                if (!isShowing()) {
                    return;
                }
                int frame = (int) animation.getAnimatedValue();
                if (frame < ids.length) {
                    left.setImageResource(ids[frame]);
                    right.setImageResource(ids[frame]);
                }
                if (AnimationUtils.currentAnimationTimeMillis() - last >= 500) {
                    last = AnimationUtils.currentAnimationTimeMillis();
                    // (int)(Math.random()*888) gives 0..887, so the shown text ranges from 1111ms
                    // to 1998ms; the 500 ms gate limits it to about two changes per second.
                    int latency = (int) (Math.random()*888) +1111;
                    resultTextView.setText(latency+"ms");
                }
            }
        });
        valueAnimator.start();
        // After 2 s the animation stops and the result panel replaces the test panel, keeping the
        // last latency text set while it was hidden.
        test.postDelayed(new Runnable() {

            @Override
            public void run() {
                valueAnimator.cancel();
                test.setVisibility(View.INVISIBLE);
                result.setVisibility(View.VISIBLE);
            }
        }, 2000);
        valueAnimator.start();
    }

    @Override
    public void show() {
        // The exception from super.show is caught and printed instead of crashing; dialogView is
        // logged only when the show succeeds.
        try {

            super.show();
            Event.log(Event.dialogView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void buttonClick(Context context) {
        Event.log(Event.dialogClick);
        // With permission already granted the dialog just closes; the VPN is not started here.
        if (ShadowsocksApp.instance.hasPermission(context)) {
            dismiss();
            return;
        }
        // One-shot: it unregisters itself after the first permission result, whether granted or
        // refused, and starts the VPN only on a grant.
        OnStateListener listener = new OnStateListener() {
            @Override
            public void onChanged(int state) {

            }

            @Override
            public void onPermissionChanged(boolean hasPermission) {
                if (hasPermission) {
                    dismiss();
                    ShadowsocksApp.instance.startVPN();
                }
                ShadowsocksApp.instance.removeOnStateListener(this);
            }
        };
        // Registered before the request so the permission result cannot arrive before the listener
        // is in place.
        ShadowsocksApp.instance.addOnStateListener(listener);
        ShadowsocksApp.instance.requestPermission();
    }
}
