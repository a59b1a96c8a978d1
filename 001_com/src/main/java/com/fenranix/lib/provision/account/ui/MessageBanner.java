/*
 * Shows a temporary notice bar across the top of the screen. The constructor builds a dark
 * translucent strip holding an icon and white text, and parks it fully above the top edge with a
 * negative top margin equal to its height. show() sets the text and slides the bar down. After
 * three seconds it slides the bar back up, and 300 ms later it removes the container hosting the
 * banner. slideVertically runs each slide as a TranslateAnimation and, when it ends, turns the
 * visual offset into a real top-margin change.
 */
package com.fenranix.lib.provision.account.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenranix.lib.BaseMethod;

public class MessageBanner extends RelativeLayout {
    private Context context;
    private TextView messageView;

    public MessageBanner(Context ctx) {
        super(ctx);
        this.context = ctx;

        // Height is 40 scaled units, and the margin below uses the same value, so the whole bar is
        // off screen until show() moves it by exactly that amount.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                BaseMethod.getScaleSize(40));

        // Starts hidden above the top edge
        params.topMargin = -BaseMethod.getScaleSize(40);
        setLayoutParams(params);

        ImageView iconView = new ImageView(ctx);
        iconView.setImageResource(BaseMethod.getDrawable("icon_top"));
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(
                BaseMethod.getScaleSize(20),
                BaseMethod.getScaleSize(20)));

        // The top padding of 10 centres the 20-unit icon vertically in the 40-unit bar. The right
        // and bottom padding are zero.
        setPadding(BaseMethod.getScaleSize(10), BaseMethod.getScaleSize(10), 0, 0);
        setBackgroundColor(BaseMethod.colorWithAlpha(0, 0, 0, 0.8f));
        addView(iconView);

        messageView = new TextView(ctx);
        messageView.setTextColor(Color.WHITE);

        // The text width is the screen width minus the 40-unit left offset, so text that starts
        // past the icon ends at about the screen edge.
        RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(
                BaseMethod.getScreenSize().x - BaseMethod.getScaleSize(40),
                BaseMethod.getScaleSize(20));

        messageParams.leftMargin = BaseMethod.getScaleSize(40);
        messageView.setLayoutParams(messageParams);
        addView(messageView);
    }

    public void show(String message) {
        messageView.setText(message);

        // The margin goes from -40 to 0, which puts the bar flush with the top edge and fully
        // visible.
        slideVertically(BaseMethod.getScaleSize(40), 300);

        // Slides back up after three seconds, then removes the hosting container
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // This reverses the first slide, taking the margin from 0 back to -40, off screen
                // again.
                slideVertically(-BaseMethod.getScaleSize(40), 300);
                // The 300 ms delay equals the slide duration, so the container is removed about
                // when the upward slide finishes.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The banner must sit inside a container that itself has a parent.
                        // Removing that container also takes the banner off screen.
                        ViewGroup container = (ViewGroup) getParent();
                        ViewGroup containerParent = (ViewGroup) container.getParent();

                        containerParent.removeView(container);
                    }
                }, 300);
            }
        }, 3000);
    }

    private void slideVertically(final int distance, int duration) {
        // The animation moves only the drawing along y, from 0 to distance. setFillAfter keeps the
        // last frame shown until the listener moves the layout.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, distance);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animated offset is dropped first; otherwise the margin change below would be
                // added on top of it, doubling the move.
                clearAnimation();
                // Moves the real position to where the animation ended
                try {
                    // The cast assumes a RelativeLayout parent. If it fails, the catch block
                    // repeats the same margin update through FrameLayout params.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)getLayoutParams();
                    lp.topMargin += distance;
                    setLayoutParams(lp);
                    ViewGroup parentView = (ViewGroup) getParent();
                    // The margin has already been changed; updateViewLayout makes the parent lay
                    // the banner out again at its new position.
                    parentView.updateViewLayout(MessageBanner.this, lp);
                } catch (Exception e) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
                    lp.topMargin += distance;
                    setLayoutParams(lp);
                    ViewGroup parentView = (ViewGroup) getParent();
                    parentView.updateViewLayout(MessageBanner.this, lp);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

        });
        startAnimation(animation);
    }
}
