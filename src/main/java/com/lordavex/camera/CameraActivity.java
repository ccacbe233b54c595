/*
 * Inflates the activity_camera layout when created, and keeps no state and adds no behaviour
 * beyond that layout.
 */
package com.lordavex.camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lordavex.R;

public class CameraActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
    }
}
