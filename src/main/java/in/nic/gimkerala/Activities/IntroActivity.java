/*
 * Shows the intro slides in a ViewPager with a linked TabLayout as the page indicator. Selecting
 * the slide at index 2 enables the start button and gives it the mob_num_button background. The
 * start and skip buttons both record INTRO_ACTIVITY_SHOWN as true, open WelcomeActivity1 and
 * finish this activity. Each time it is created, it also resets DATE_OPTIMIZATION_COUNT to 0.
 */
package in.nic.gimkerala.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.nic.gimkerala.Gim.Application.GIMApplication;
import in.nic.gimkerala.R;

import app.core.BaseActivity;
import app.core.PreferenceStore2;
import app.core.IntroPagerAdapter;

/**
 * IntroActivity is a BaseActivity that hosts the View Pager with the start button.
 */
public class IntroActivity extends BaseActivity {

    public Button startButton;
    public ViewPager viewPager;
    public IntroPagerAdapter introPagerAdapter;

    /**
     * @param savedInstanceState previously saved if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden so the slides use the full screen.
        this.getSupportActionBar().hide();

        // Initialize the optimization count to 0
        PreferenceStore2.putInt("DATE_OPTIMIZATION_COUNT", 0, getApplicationContext());

        setContentView(R.layout.activity_introactivity);

        viewPager = this.findViewById(R.id.viewpager);
        startButton = findViewById(R.id.bt_start);
        introPagerAdapter = new IntroPagerAdapter(this);
        viewPager.setAdapter(introPagerAdapter);
        introPagerAdapter.notifyDataSetChanged();
        TabLayout tab = findViewById(R.id.tab_layout);
        // Passing true keeps the tabs rebuilt whenever the adapter's data changes.
        tab.setupWithViewPager(viewPager, true);

        // Enable the start button once the page at index 2 is selected
        ViewPager viewPagers = findViewById(R.id.viewpager);
        // This is the same ViewPager found above, looked up again by the same id.
        viewPagers.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The button is only ever enabled here; swiping back to an earlier slide does not
                // disable it again.
                if (position == 2) {
                    startButton.setEnabled(true);
                    startButton.setBackgroundResource(R.drawable.mob_num_button);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing this flag before leaving records that the intro has been seen.
                PreferenceStore2.putBoolean("INTRO_ACTIVITY_SHOWN", true, GIMApplication.getAppContext());
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
                startActivity(intent);
                finish();
            }
        });

        // Skip leaves the intro slides the same way as the start button
        findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceStore2.putBoolean("INTRO_ACTIVITY_SHOWN", true, GIMApplication.getAppContext());
                Intent intent = new Intent(getApplicationContext(), WelcomeActivity1.class);
                startActivity(intent);
                finish();
            }
        });
    }


}
