/*
 * Shows the app version, spins the logo one full turn, then opens the main screen and closes
 * itself. The animator's end callback calls openMainActivity; if starting the animation throws,
 * onCreate calls it directly instead.
 */
package com.dalbefen.nxplayer.splashscreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseActivity;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainActivity;

public class SplashScreenActivity extends BaseActivity {

    private void startLogoAnimation() {
        ImageView imageIcon = (ImageView) findViewById(R.id.image_icon);
        // Rotates the icon from 0 to 360 degrees, one full turn, over 1500 ms.
        final ObjectAnimator logoAnimation = ObjectAnimator.ofFloat(imageIcon, "rotation", 0, 360);
        logoAnimation.setDuration(1500);
        // Linear timing: halfway through, at 750 ms, the logo is at 180 degrees.
        logoAnimation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float v) {
                return v;
            }
        });
        logoAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Android also calls onAnimationEnd after a cancel, so the main screen opens either
            // way.
            @Override
            public void onAnimationEnd(Animator animator) {
                openMainActivity();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        logoAnimation.start();
    }

    private void openMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // finish() drops the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        ((TextView) findViewById(R.id.text_version)).setText(getString(R.string.version) + " " + getString(R.string.versionName));
        try {
            startLogoAnimation();
        } catch (Exception e) {
            openMainActivity();
        }
    }
}
