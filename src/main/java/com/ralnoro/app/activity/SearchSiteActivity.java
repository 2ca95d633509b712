/*
 * Lets the user identify a site by typed text or by a camera QR scan, and resolves it through an
 * asynchronous "query" POST. The submit button and a returned scan result both lead to bindSite.
 * Its callback moves to the UI thread, stores the returned site JSON through DBUtils and opens the
 * site's subDomain over http. Choosing the scan entry in the spinner starts the scanner at once
 * and relabels the submit button as re-scan. onResume puts the spinner back on the first entry.
 */
package com.ralnoro.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.HttpUtils;
import com.ralnoro.app.utils.JurisdictionUtils;
import com.ralnoro.app.utils.MyApplication;
import com.ralnoro.app.utils.MyViewUtils;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSiteActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    private Spinner bindType;
    private EditText keywordText;
    /**
     * One Toast is kept and reused, so repeated empty-input prompts only change its text instead
     * of creating a new toast on each click.
     */
    private Toast toast;
    private Button submit;
    /**
     * Positions in the bindTypes array built in initBindType, where the scan entry is third (index
     * 2); these constants must stay in step with that array.
     */
    private final int SCAN_TYPE_INDEX = 2;
    private final int SKIP_TYPE_INDEX = 3;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_site);
        init();
    }

    private void init(){
        initToast();
        initKeyword();
        initBindType();
        initSubmit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so after a scan the scanned text stays in the
        // keyword box while the spinner falls back to the first, typed entry.
        bindType.setSelection(0);
        submit.setText(R.string.ok);
    }

    @SuppressLint("ShowToast")
    private void initToast(){
        // Created with empty text because the text is set just before each show; the lint
        // suppression is there because show is not called here.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    private void initKeyword(){
        keywordText = findViewById(R.id.keyword);
    }

    private void initBindType(){
        bindType = findViewById(R.id.bindType);
        // The order sets positions 0, 1 and 2; positions 0 and 1 are not told apart in this class,
        // since both send the trimmed text as the same query parameter.
        String[] bindTypes = {"网站域名", "网站ID", "扫描网站二维码"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, bindTypes);
        bindType.setAdapter(adapter);
        bindType.setOnItemSelectedListener(this);
    }

    private void initSubmit(){
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan position starts the scanner again; every other position checks the
                // trimmed text, so "  abc " is sent as "abc" and "   " becomes "" and only shows
                // the prompt toast.
                switch (bindType.getSelectedItemPosition()) {
                    case SCAN_TYPE_INDEX :
                        scan();
                        break;
                    default :
                        String keyword = keywordText.getText().toString().trim();
                        if ("".equals(keyword)){
                            toast.setText("请输入信息");
                            toast.show();
                        } else {
                            try {
                                bindSite(keyword);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                }
            }
        });
    }

    private void skip(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void bindSite(String keyword) throws Exception{
        // The keyword is URL-encoded into a form body, so "a b" is sent as "param=a+b"; the
        // callback is wrapped in runOnUiThread because it touches views and starts an activity.
        HttpUtils.doPostAsyn("query", "param=" + URLEncoder.encode(keyword, "UTF-8"), new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // "-1" is the value this code treats as a failed request; it is only
                            // logged and the user sees nothing.
                            if ("-1".equals(result)) {
                                Log.e("error", "result error");
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                if ("200".equals(jsonObject.getString("code"))) {
                                    JSONObject resultObj = jsonObject.getJSONObject("result");
                                    // The site is stored before it is opened, so it is persisted
                                    // even if opening the page does not succeed.
                                    DBUtils.saveSite(resultObj.toString(), SearchSiteActivity.this);
                                    String subDomain = resultObj.getString("subDomain");
                                    MyViewUtils.openUrl("http://" + subDomain, SearchSiteActivity.this);
                                } else {
                                    // On a non-200 code the "result" field holds a message that is
                                    // shown to the user; this local toast hides the field of the
                                    // same name.
                                    Toast toast = Toast.makeText(SearchSiteActivity.this, jsonObject.getString("result"), Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void scan()  {
        String strPermission = Manifest.permission.CAMERA;
        // Only checks the camera permission and never requests it, so without it the user just
        // gets the failure toast; the scan result comes back through onActivityResult.
        boolean flag = JurisdictionUtils.hasPermission(MyApplication.getContext(), strPermission);
        Log.d("flag", "用户相机权限 flag= " + flag);
        if (flag) {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 0);
        }else{
            Toast.makeText(getApplicationContext(), "获取相机权限失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static and based on the application context, so SettingsActivity can call it without an
     * instance of this activity.
     */
    public static  Boolean hasStoragePermission() {
        String strPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean flag = JurisdictionUtils.hasPermission(MyApplication.getContext(), strPermission);
        Log.d("flag", "用户存储权限 flag= " + flag);
        return flag;
    }


    /**
     * 处理二维码扫描结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (resultCode == RESULT_OK) {
            // The scanned text is put in the keyword box so it can be resubmitted by hand, and it
            // is then bound straight away.
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            keywordText.setText(result);
            try {
                bindSite(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the scan entry starts the scanner immediately and renames submit to re-scan, so
        // pressing submit scans again; any other entry restores the ok label.
        switch (position){
            case SCAN_TYPE_INDEX :
                scan();
                submit.setText(R.string.re_scan);
                break;
            case SKIP_TYPE_INDEX :
                skip();
                break;
            default : submit.setText(R.string.ok);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
