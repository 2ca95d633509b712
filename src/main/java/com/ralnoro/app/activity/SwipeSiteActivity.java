/*
 * Lists the stored sites and lets the user pick which one is bound. Names come from
 * DBUtils.getSites, and the row at the saved bind position gets the check drawable while the
 * others are transparent. A click moves the mark, refreshes the adapter and saves the new
 * position, so the marked row always matches the stored position.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.MyViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwipeSiteActivity extends AppCompatActivity {
    public String title;
    private final static String SITE_NAME = "site_name";
    private final static String SITE_SELECT_TAG = "site_select_tag";
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swip_site);
        try {
            init();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void init() throws JSONException {

        title = getString(R.string.swipe_site);
        MyViewUtils.initToolbar(this, R.menu.menu_add);
        // Must be read before getData, which compares each row index with it.
        currentPosition = DBUtils.getBindSitePosition(this);
        ListView siteList = findViewById(R.id.site_list);
        final List<Map<String,Object>> dataList = getData();
        final SimpleAdapter simpleAdapter = new SimpleAdapter(this, dataList, R.layout.item_swipe_site, new String[]{SITE_NAME, SITE_SELECT_TAG}, new int[]{R.id.site_name, R.id.site_select_tag});
        siteList.setAdapter(simpleAdapter);
        siteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the old mark by index, so currentPosition must lie inside the list; with
                // 1 stored and a click on 3, row 1 turns transparent, row 3 gets the check and 3
                // is saved.
                dataList.get(currentPosition).put(SITE_SELECT_TAG, R.drawable.transparent);
                dataList.get(position).put(SITE_SELECT_TAG, R.drawable.swipe_site_right);
                currentPosition = position;
                simpleAdapter.notifyDataSetChanged();
                // Saved under the "int" type, the same key that getBindSitePosition reads in init.
                DBUtils.saveField(DBUtils.BIND_SITE_POSITION_KEY, position, "int", SwipeSiteActivity.this);
            }
        });
    }

    private List<Map<String,Object>> getData() throws JSONException {
        List<Map<String,Object>> list = new ArrayList<>();

        List<JSONObject> siteList = DBUtils.getSites(this);
        Map<String,Object> map;
        int length = siteList.size();
        for (int i=0; i<length; i++){
            map = new HashMap<>();
            map.put(SITE_NAME, siteList.get(i).getString("name"));
            // Only the row whose index equals currentPosition is marked.
            map.put(SITE_SELECT_TAG, (i == currentPosition)? R.drawable.swipe_site_right : R.drawable.transparent);
            list.add(map);
        }
        return list;
    }
}
