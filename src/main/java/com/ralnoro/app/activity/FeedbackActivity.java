/*
 * Lets the user submit feedback text. submit rejects blank input, posts the text URL-encoded to
 * the feedback path on a background thread, and back on the UI thread shows the server's result
 * message. The screen closes when the reply code is 200.
 */
package com.ralnoro.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnoro.app.R;
import com.ralnoro.app.utils.HttpUtils;
import com.ralnoro.app.utils.MyViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class FeedbackActivity extends AppCompatActivity {
    public String title;
    private EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        title = getString(R.string.feedback);
        MyViewUtils.initToolbar(this);
        content = findViewById(R.id.feedback_content);
    }

    public void submit(View view) throws Exception {
        String text = content.getText().toString().trim();
        // The text was trimmed first, so input of only spaces also gets the prompt toast and sends
        // nothing.
        if ("".equals(text)) {
            Toast.makeText(this, "请输入信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // Encoding stops characters such as & or = in the text from splitting the form body; the
        // feedback test sends a text containing & and checks that the server receives it whole.
        HttpUtils.doPostAsyn("feedback", "content=" + URLEncoder.encode(text, "UTF-8"), new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(final String result) {
                // HttpUtils calls back on its worker thread, so the toast and finish are posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // -1 is what doPostAsyn passes when the post failed, so only a log
                            // line is written and the screen stays open.
                            if ("-1".equals(result)) {
                                Log.e("error", "result error");
                            } else {
                                JSONObject jsonObject = new JSONObject(result);
                                Toast.makeText(FeedbackActivity.this, jsonObject.getString("result"), Toast.LENGTH_SHORT).show();
                                if ("200".equals(jsonObject.getString("code"))) {
                                    finish();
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
}
