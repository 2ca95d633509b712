/*
 * Shows the total size of the app's cache directory. The clear action empties both the WebView
 * cache and that directory, then shows the new size and a toast.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.MyViewUtils;

import java.io.File;

public class ClearCacheActivity extends AppCompatActivity {
    public String title;
    private TextView cacheSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_cache);
        title = getString(R.string.clear_cache);
        MyViewUtils.initToolbar(this);
        cacheSize = findViewById(R.id.cache_size);
        showCacheSize();
    }

    private void showCacheSize() {
        cacheSize.setText("缓存大小：" + Formatter.formatFileSize(this, sizeOf(getCacheDir())));
    }

    /**
     * Adds up file lengths recursively. listFiles returns null for a plain file, so its own length
     * is used, while a directory counts only its children; one 2048-byte file gives 2048 and an
     * empty directory gives 0.
     */
    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each child is emptied before child.delete() because File.delete fails on a
                // non-empty directory; the directory passed in is emptied but kept.
                delete(child);
                child.delete();
            }
        }
    }

    public void clearCache(View view) {
        new WebView(this).clearCache(true);
        delete(getCacheDir());
        showCacheSize();
        Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show();
    }
}
