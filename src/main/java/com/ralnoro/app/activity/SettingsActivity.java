/*
 * Settings hub that shows the current site's subDomain, shows either login or logout depending on
 * the stored cookie, opens other screens and handles app updates. On creation it posts the
 * installed version to "version". A 200 reply is kept in resultObj, and if the server version
 * differs the download label is changed and the url is saved. showUpdateContent lists resultObj's
 * details in a popup whose update button starts DownloadAPK. DownloadAPK streams the APK to
 * external storage, drives a progress dialog and then hands the file to an installer. The public
 * methods that take a View are layout click handlers.
 */
package com.ralnoro.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.DBUtils;
import com.ralnoro.app.utils.HttpUtils;
import com.ralnoro.app.utils.MyViewUtils;
import com.ralnoro.app.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Set in init before the toolbar is initialised.
     */
    public String title;
    private TextView clubName;
    private TextView downloadLastVersion;
    private String version;
    /**
     * Set only when the server version differs from the installed one; downloadLastApp passes it
     * to DownloadAPK.
     */
    private String appDownloadUrl;
    /**
     * The last successful version-check result; it stays null until a 200 reply arrives, which
     * showUpdateContent checks, and it is stored even when the versions match.
     */
    private JSONObject resultObj;
    private Button login;
    private Button logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = DBUtils.getCurrentSiteSubDomain(this);
        Log.d("url", "俱乐部信息 url ="+url);
        setContentView(R.layout.activity_settings);
        clubName = findViewById(R.id.club_name);
        clubName.setText(url);
        init();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // The subDomain is read again each time the screen becomes visible, so a site changed on
        // another screen shows on return.
        String url = DBUtils.getCurrentSiteSubDomain(this);
        Log.d("url", "俱乐部信息 url ="+url);
        clubName = findViewById(R.id.club_name);
        clubName.setText(url);
    }


    private void init(){
        title = getString(R.string.setting);
        login = findViewById(R.id.login);
        logout = findViewById(R.id.logout);
        downloadLastVersion = findViewById(R.id.download_last_version);
        version = MyViewUtils.getVersion(this);
        MyViewUtils.initToolbar(this, R.menu.menu_index);
        try {
            // A silent check: false means no toast when the app is already up to date, and errors
            // are only printed.
            toCheckUpdate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initLoginButton(){
        // A blank cookie counts as logged out; exactly one of the two buttons is visible either
        // way.
        if (StringUtils.isBlank(DBUtils.getCookie(this))){
            login.setVisibility(View.VISIBLE);
            logout.setVisibility(View.GONE);
        } else {
            logout.setVisibility(View.VISIBLE);
            login.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume so that returning from LoginActivity reflects a newly stored cookie.
        initLoginButton();
    }

    private void toCheckUpdate(final boolean noUpdateTip) throws Exception {
        // The installed version is sent as a raw form value without URL encoding.
        HttpUtils.doPostAsyn("version", "version=" + version, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(final String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A "-1" result is ignored silently, leaving resultObj and the label
                            // unchanged.
                            if (!"-1".equals(result)) {
                                JSONObject jsonObject = new JSONObject(result);
                                if ("200".equals(jsonObject.getString("code"))) {
                                    resultObj = jsonObject.getJSONObject("result");
                                    String version = resultObj.getString("version");
                                    // Versions are compared for inequality, not order, so any
                                    // different string is offered; installed "1.2" with server
                                    // "1.3" sets the label to end in "1.3".
                                    if (!SettingsActivity.this.version.equals(version)){
                                        String text =  "点击下载最新版本" + version;
                                        downloadLastVersion.setText(text);
                                        appDownloadUrl = resultObj.getString("url");
                                    } else if (noUpdateTip){
                                        Toast.makeText(SettingsActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // On a non-200 code the "result" field carries the message
                                    // that is shown.
                                    Toast toast = Toast.makeText(SettingsActivity.this, jsonObject.getString("result"), Toast.LENGTH_SHORT);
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

    /******************************* 以下是按钮事件绑定的方法 **********************************/
    public void toSwipeSite(View view){
        Intent intent = new Intent(this, SwipeSiteActivity.class);
        startActivity(intent);
    }

    public void toInfoSetting(View view){
        Intent intent = new Intent(this, InfoSettingActivity.class);
        startActivity(intent);
    }

    public void  toFeedback(View view){
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    public void toClearCache(View view){
        Intent intent = new Intent(this, ClearCacheActivity.class);
        startActivity(intent);
    }

    public void toCheckUpdate(View view) throws Exception {
        // Passes true so that a manual check confirms when nothing newer exists.
        toCheckUpdate(true);
    }

    public void toAbout(View view){
        Intent intent = new Intent(this, AboutAppActivity.class);
        startActivity(intent);
    }

    public void toLogin(View view){
        // Login is only offered once a site has been bound.
        if (DBUtils.bindSiteIsEmpty(this)){
            Toast.makeText(this, "请先绑定俱乐部", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /************************************* 下载app **************************************/

    private class DownloadAPK extends AsyncTask<String, Integer, String> {
        /**
         * file stays null after a failed download, and openFile checks for that before installing.
         */
        ProgressDialog progressDialog;
        File file;
        String version;
        Context context;

        /**
         * The dialog must already be showing; context is used to build the FileProvider URI and to
         * start the installer.
         */
        public DownloadAPK(ProgressDialog progressDialog, String version, Context context){
            this.progressDialog = progressDialog;
            this.version = version;
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // getContentLength gives -1 when the server sends no length, and the progress
                // updates below are then skipped.
                int fileLength = conn.getContentLength();//获取文件大小
                //用BufferedInputStream读取数据
                String filename = Environment.getExternalStorageDirectory().getPath() + "/bzl." + version + ".apk";
                bis = new BufferedInputStream(conn.getInputStream());
                file = new File(filename);
                if (!file.exists()){
                    //不存在就去创建 没有的文件夹也要创建
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                long total = 0;
                int len = 0;
                while ((len = bis.read(buffer)) != -1){
                    total += len;
                    if (fileLength > 0) {
                        // total is a long, so total*100 cannot overflow int; 2048 bytes of 8192
                        // gives 25.
                        publishProgress((int) (total*100/fileLength));
                    }
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing file makes onPostExecute skip the install after a partial or failed
                // download.
                file = null;
            }finally {
                if (fos != null){
                    try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (bis != null){
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so the dialog can be updated here.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread after doInBackground returns; the install intent is started
            // before the dialog is dismissed.
            openFile(file);
            progressDialog.dismiss();
        }
        private  void openFile(File file){
            if (file != null){
                Intent intent = new Intent(Intent.ACTION_VIEW);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //provider authorities
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri contentUri = FileProvider.getUriForFile(context, "com.beizhaila.app.fileprovider", file);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // 验证是否有匹配的Activity
                PackageManager packageManager = context.getPackageManager();
                // Starts the intent only if some activity can handle the APK type, which avoids
                // ActivityNotFoundException.
                List<ResolveInfo> list =packageManager.queryIntentActivities(intent, 0);
                if (list.size() > 0){
                    context.startActivity(intent);
                }
             }
        }
    }

    private void downloadLastApp(String version){

        // A horizontal dialog ranging from 0 to 100 that cannot be cancelled, matching the
        // percentages published by DownloadAPK.
        ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("正在下载...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        new DownloadAPK(progressDialog, version, SettingsActivity.this).execute(appDownloadUrl);
    }

    public void toLogout(View view){
        // Clearing the cookie gives the same button state that initLoginButton shows for a blank
        // cookie, so the buttons are switched directly.
        DBUtils.clearCookie(this);
        Toast.makeText(this, "退出成功", Toast.LENGTH_SHORT).show();
        login.setVisibility(View.VISIBLE);
        logout.setVisibility(View.GONE);
    }

    public void showUpdateContent(View view) throws JSONException {
        // While the version check is pending or has failed, tapping does nothing.
        if (resultObj == null) {
            return;
        }
        final String version = resultObj.getString("version");
        // Each entry of the details array becomes one row of the popup's list.
        JSONArray details = resultObj.getJSONArray("details");
        int contentLength = details.length();
        String[] updateContent = new String[contentLength];
        for (int i=0; i<contentLength; i++){
            updateContent[i] = details.getString(i);
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,R.layout.simple_list_item_2, updateContent);
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(LayoutInflater.from(this).inflate(R.layout.update_content, null));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        // A background drawable is set so the focusable popup can be closed with the back key on
        // older Android versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        final View popupView = popupWindow.getContentView();
        ListView listView = popupView.findViewById(R.id.update_content);
        listView.setAdapter(arrayAdapter);
        // Storage permission is checked before the buttons are wired; without it only a toast
        // appears and the popup is never shown.
        if(!SearchSiteActivity.hasStoragePermission()){
            Toast.makeText(getApplicationContext(), "获取存储空间权限失败", Toast.LENGTH_SHORT).show();
        }else{
            popupView.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    // Dismisses the popup first, then downloads using the version captured from
                    // resultObj.
                    downloadLastApp(version);
                }
            });
            popupView.findViewById(R.id.close_update_window).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            ((TextView)popupView.findViewById(R.id.update_window_title)).setText("新版本"+version+"更新内容");
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        }
    }
}
