/*
 * Splash screen that plays one logo animation on two images, then after 2000 ms opens
 * LoginActivity and finishes itself. Any extras this activity was started with are passed on to
 * the login screen. The base context pins font scale to 1.0.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Biar font konsisten walau user ganti text size
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView logo1 = findViewById(R.id.logoSplash1);
        ImageView logo2 = findViewById(R.id.logoSplash2);

        // Animasi logo
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim);
        // One Animation object drives both logos, so they move in step.
        logo1.startAnimation(anim);
        logo2.startAnimation(anim);

        // Delay 2 detik lalu pindah ke LoginActivity
        new Handler().postDelayed(() -> {
            // Copying the extras lets data sent with the launch intent reach the login screen.
            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // finish removes the splash from the back stack, so Back from login doesn't return
            // here.
            finish();
        }, 2000);
    }
}
