/*
 * Hosts the app's two main pages under a bottom bar. onCreate builds the HomeMain and UserMain
 * pages once and keeps their root views; showPage swaps the matching one into the content frame
 * and marks its tab as selected. The send-live button opens ReadyToSendActivity with the screen
 * size, and onDestroy unregisters UserMain from EventBus.
 */
package it.cloud.dami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.viewpage.HomeMain;
import it.cloud.dami.viewpage.ReadyToSendActivity;
import it.cloud.dami.viewpage.UserMain;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：底部栏切换首页和个人页面
 */
public class HomeActivity extends Activity implements View.OnClickListener {
    FrameLayout fl_home_content;
    TextView tv_home_main;
    TextView tv_home_user;
    /**
     * Screen size in pixels, read once; HomeMain gets it as ints and ReadyToSendActivity as
     * strings.
     */
    int screenWidth;
    int screenHeight;
    // The root views of the pages, in the order of the bottom bar.
    List<View> pages = new ArrayList<View>();
    UserMain userMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        fl_home_content = (FrameLayout) findViewById(R.id.fl_home_content);
        tv_home_main = (TextView) findViewById(R.id.tv_home_main);
        tv_home_user = (TextView) findViewById(R.id.tv_home_user);
        tv_home_main.setOnClickListener(this);
        tv_home_user.setOnClickListener(this);
        findViewById(R.id.tv_home_sendlive).setOnClickListener(this);
        pages.add(new HomeMain(this, screenWidth, screenHeight).getRootView());
        userMain = new UserMain(this);
        pages.add(userMain.getRootView());
        showPage(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_home_main:
                showPage(0);
                break;
            case R.id.tv_home_user:
                showPage(1);
                break;
            case R.id.tv_home_sendlive:
                Intent intent = new Intent(this, ReadyToSendActivity.class);
                // The sizes travel as strings, for example 1080 becomes "1080", so the receiver
                // has to read them with getStringExtra.
                intent.putExtra("screenHeight", "" + screenHeight);
                intent.putExtra("screenWidth", "" + screenWidth);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // UserMain registers itself for the pictures and the profile it waits for.
        if (EventBus.getDefault().isRegistered(userMain)) {
            EventBus.getDefault().unregister(userMain);
        }
        super.onDestroy();
    }

    void showPage(int index) {
        // Clearing first keeps only one page in the frame; an index past the list leaves the frame
        // empty and both tabs unselected.
        fl_home_content.removeAllViews();
        if (index < pages.size()) {
            fl_home_content.addView(pages.get(index));
        }
        tv_home_main.setSelected(index == 0);
        tv_home_user.setSelected(index == 1);
    }
}
