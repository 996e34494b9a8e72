/*
 * Shows the main layout and then creates a DataAdapt, whose constructor alone starts the remote
 * check that may open JumpWebActivity.
 */
package com.synotor.jumpWeb;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new DataAdapt(this);
    }
}
