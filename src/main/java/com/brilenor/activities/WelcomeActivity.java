/*
 * Shows three full-screen welcome images in a ViewPager with a row of dot indicators and a start
 * button made visible only on the last page. iniView finds the views, iniData builds one ImageView
 * and one dot per entry in imgs and attaches the adapter, and iniEvent keeps dots and button in
 * step with the page. The button sets IS_FIRST, then opens HomeActivity and finishes.
 */
package com.brilenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilenor.R;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {
    private LinearLayout ll_welcome_container;
    private ViewPager vp_welcome_display;
    private Button btn_welcome_start;

    /**
     * Page count, dot count and the last-page test all derive from this array's length.
     */
    private int[] imgs=new int[]{R.drawable.welcome1,R.drawable.welcome2,R.drawable.welcome3};
    private List<ImageView> imgDatas;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iniView();
        iniData();
        iniEvent();
    }

    private void iniEvent() {
        vp_welcome_display.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dot i is child i of the container, so the loop marks exactly one dot as
                // selected. With three images, position 2 is the last page and shows the button.
                for(int i=0;i<imgs.length;i++){
                    View view=ll_welcome_container.getChildAt(i);
                    view.setBackgroundResource(position==i?R.drawable.pointer_select:R.drawable.pointer_normal);
                }
                if(position==imgs.length-1){
                    btn_welcome_start.setVisibility(View.VISIBLE);
                }else {
                    btn_welcome_start.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        btn_welcome_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches open HomeActivity. The first also stores IS_FIRST as true, which
                // StartActivity's loadHome reads to skip this screen later.
                if(!Tool.getBoolean(getApplicationContext(),MyContance.IS_FIRST,false)){
                    Intent intent=new Intent();
                    intent.setClass(WelcomeActivity.this,HomeActivity.class);
                    startActivity(intent);
                    Tool.putBoolean(getApplicationContext(),MyContance.IS_FIRST,true);
                }else {
                    Intent intent=new Intent();
                    intent.setClass(WelcomeActivity.this,HomeActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    private void iniData() {
        imgDatas=new ArrayList<>();
        for(int i=0;i<imgs.length;i++){
            ImageView iv=new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(imgs[i]);
            imgDatas.add(iv);

            View view=new View(this);
            // Each dot is 12 by 12 pixels. Every dot after the first gets a 15-pixel left gap, and
            // only the first starts in the selected style to match page 0.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(12,12);
            if(i!=0){
                params.leftMargin=15;
                view.setBackgroundResource(R.drawable.pointer_normal);
            }else {
                view.setBackgroundResource(R.drawable.pointer_select);
            }
            ll_welcome_container.addView(view,params);
        }
        vp_welcome_display.setAdapter(new MyAdapter());
        vp_welcome_display.setCurrentItem(0);
    }

    private void iniView() {
        setContentView(R.layout.activity_welcome);
        ll_welcome_container=(LinearLayout)findViewById(R.id.ll_welcome_container);
        vp_welcome_display=(ViewPager)findViewById(R.id.vp_welcome_display);
        btn_welcome_start=(Button)findViewById(R.id.btn_welcome_start);
    }

    /**
     * Serves the prebuilt ImageViews from imgDatas instead of creating new ones. instantiateItem
     * returns the view itself as the page key, which is why isViewFromObject compares by identity.
     */
    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imgs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }

        public void destroyItem(ViewGroup container, int position, Object object){
            // Removing the view from the pager lets the same ImageView be added again when its
            // page comes back into range.
            ImageView iv=imgDatas.get(position);
            vp_welcome_display.removeView(iv);
        }

        public Object instantiateItem(ViewGroup container,int position){
            ImageView iv=imgDatas.get(position);
            vp_welcome_display.addView(iv);
            return iv;
        }
    }
}
