/*
 * Launch screen that at once opens CarimbaAiActivity and finishes itself, so it doesn't stay on
 * the back stack.
 */
package com.callazo.carimbaai;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, CarimbaAiActivity.class));
        finish();
    }
}
