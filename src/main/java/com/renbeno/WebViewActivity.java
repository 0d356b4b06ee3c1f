/*
 * Displays one of two hosted policy pages, chosen by the integer type extra, under a matching
 * title, with a back icon that closes the screen.
 */
package com.renbeno;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        // A missing extra defaults to 0, the privacy policy. Any value other than 0 selects the
        // user agreement, for both the title and the loaded page.
        int type = intent.getIntExtra("type", 0);
        // 1.找到组件
        WebView webview = findViewById(R.id.authWebView);

        // 2.设置设置
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);//允许使用js脚本
        webSettings.setDomStorageEnabled(true);//允许使用DOM存储

        webview.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing the
        // URLs to an external browser.
        webview.setWebViewClient(new WebViewClient());
        TextView textView = findViewById(R.id.title);
        textView.setText(type == 0 ? "隐私权政策" : "用户协议");
        webview.loadUrl(type == 0 ? "https://policy.example/privacy-policy.html" : "https://policy.example/agreement.html");
        ImageView back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
