/*
 * Shows three intro pages in a ViewPager with three indicator buttons, and selecting a page makes
 * its button fully opaque while dimming the others. toSearchSite, bound from the layout, records
 * in shared preferences that the welcome has been shown and opens SearchSite.
 */
package com.ralnoro.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.ralnoro.app.R;
import com.ralnoro.app.adapter.WelcomeAdapter;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.MyViewUtils;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends AppCompatActivity {
    private List<Button> pointers;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ViewPager viewPager = findViewById(R.id.welcome);
        List<View> viewList = new ArrayList<>();
        List<String> stringList = new ArrayList<>();
        viewList.add(View.inflate(this, R.layout.welcome1, null));
        viewList.add(View.inflate(this, R.layout.welcome2, null));
        viewList.add(View.inflate(this, R.layout.welcome3, null));
        final WelcomeAdapter adapter = new WelcomeAdapter(viewList, stringList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // onPageSelected is not called for the first page, so the initial indicator look
                // comes from the layout.
                activePointer(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Filled in the same order as the pages, b1 to b3 for welcome1 to welcome3, because
        // activePointer matches them by index.
        pointers = new ArrayList<>();
        pointers.add(findViewById(R.id.b1));
        pointers.add(findViewById(R.id.b2));
        pointers.add(findViewById(R.id.b3));
    }

    public void toSearchSite(View view){
        SharedPreferences sharedPreferences = getSharedPreferences(DBUtils.DEFAULT_SP_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is written before SearchSite is opened, so it is stored even if the user never
        // gets past that screen.
        editor.putBoolean("initializedWelcome", true);
        editor.apply();
        MyViewUtils.openActivity("SearchSite", this);
    }

    /**
     * For position 1, b2 gets alpha 1 while b1 and b3 are dimmed to 0.5.
     */
    private void activePointer(int position){
        for (int i=0; i<pointers.size(); i++){
            Button btn = pointers.get(i);
            if (i == position){
                btn.setAlpha(1);
            } else {
                btn.setAlpha(0.5F);
            }
        }
    }
}
