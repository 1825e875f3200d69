/*
 * Shows the help layout under a toolbar whose back arrow closes the screen; iniView must run
 * before iniActionBar, since it fills the toolbar field that iniActionBar styles and installs.
 */
package com.brilenor.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brilenor.R;

public class HelpActivity extends AppCompatActivity {

    private Toolbar myToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniActionBar();
    }

    private void iniActionBar() {
        setTitle("帮助与说明");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        myToolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes and starts nothing, so whatever screen lies beneath in the back
                // stack comes back into view.
                HelpActivity.this.finish();
            }
        });
    }

    private void iniView() {
        setContentView(R.layout.activity_help);
        myToolbar = (Toolbar) findViewById(R.id.tb_help);
    }
}
