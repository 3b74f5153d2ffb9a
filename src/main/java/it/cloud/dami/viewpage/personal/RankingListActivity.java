/*
 * Hosts three ranking pages in a ViewPager, in the order receiving, sending, tyrant, with a
 * three-button RadioGroup as tabs. A swipe checks the matching radio button, and checking a button
 * moves the pager to its page. Both paths run the same checked-change handler, which resets all
 * three buttons to white 18 sp text and then enlarges and tints the chosen one. The back bar
 * finishes the activity.
 */
package it.cloud.dami.viewpage.personal;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cloud.it.damiapatch.R;

import it.cloud.dami.viewpage.personal.rankinglistfragment.ReceivingFragment;
import it.cloud.dami.viewpage.personal.rankinglistfragment.SendFragment;
import it.cloud.dami.viewpage.personal.rankinglistfragment.TyrantFragment;

public class RankingListActivity extends FragmentActivity {

    private ViewPager mRankingViewPager;
    private RadioGroup mRadioGroup;
    private RadioButton mReceiveRadioButton;
    private RadioButton mSendRadioButton;
    private RadioButton mTyrantRadioButton;
    private LinearLayout mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_ranking_list);
        initView();
        setListener();
    }

    private void initView() {
        mRankingViewPager = (ViewPager) findViewById(R.id.lv_ranking);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg_rankingList);
        mReceiveRadioButton = (RadioButton) findViewById(R.id.rb_receive);
        mSendRadioButton = (RadioButton) findViewById(R.id.rb_send);
        mTyrantRadioButton = (RadioButton) findViewById(R.id.rb_tyrant);
        mBack = (LinearLayout) findViewById(R.id.ll_ranking_back);

        // Tints the first tab to match page 0, which the pager shows first; no size change is
        // applied here.
        mReceiveRadioButton.setTextColor(Color.argb(255, 91, 65, 65));

        // FragmentStatePagerAdapter asks getItem for a new fragment whenever a page needs one, and
        // it keeps the saved state of pages that are far from the current one.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Stays null only for positions above 2, which getCount's limit of 3 keeps from
                // being asked for.
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = new ReceivingFragment();
                        break;
                    case 1:
                        fragment = new SendFragment();
                        break;
                    case 2:
                        fragment = new TyrantFragment();
                        break;
                    default:
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
        mRankingViewPager.setAdapter(adapter);

        mRankingViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mRadioGroup.check(R.id.rb_receive);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.rb_send);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.rb_tyrant);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setListener() {
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to page 0 for any id not in the switch.
                int position = 0;
                switch (checkedId) {
                    case R.id.rb_receive:
                        clearColor();
                        clearTextSize();
                        position = 0;

                        mReceiveRadioButton.setTextColor(Color.argb(255, 91, 65, 65));
                        mReceiveRadioButton.setTextSize(20);
                        break;
                    case R.id.rb_send:
                        clearColor();
                        clearTextSize();
                        position = 1;

                        mSendRadioButton.setTextColor(Color.argb(255, 91, 65, 65));
                        mSendRadioButton.setTextSize(20);
                        break;
                    case R.id.rb_tyrant:
                        clearColor();
                        clearTextSize();
                        position = 2;

                        mTyrantRadioButton.setTextColor(Color.argb(255, 91, 65, 65));
                        mTyrantRadioButton.setTextSize(20);
                        break;
                    default:
                        break;
                }
                // When the change came from a swipe, this asks for the page the pager is already
                // showing.
                mRankingViewPager.setCurrentItem(position);
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Resets all three tabs to white before the selected one is tinted.
     */
    public void clearColor(){
        mReceiveRadioButton.setTextColor(Color.WHITE);
        mSendRadioButton.setTextColor(Color.WHITE);
        mTyrantRadioButton.setTextColor(Color.WHITE);
    }

    /**
     * Resets all three tabs to 18 sp, the size used for unselected tabs; the selected one is then
     * set to 20 sp.
     */
    public void clearTextSize(){
        mReceiveRadioButton.setTextSize(18);
        mSendRadioButton.setTextSize(18);
        mTyrantRadioButton.setTextSize(18);
    }
}
