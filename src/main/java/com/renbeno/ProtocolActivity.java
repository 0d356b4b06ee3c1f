/*
 * Shows a one-time privacy consent dialog at launch and then hands off to MainActivity. onCreate
 * reads the FIRST_APP flag through SharedPreferencesHelper, and that flag defaults to true when it
 * has never been saved. While the flag is true the dialog is built; otherwise the activity
 * forwards at once. In the dialog, two tappable ranges of the notice open WebViewActivity with a
 * type extra of 0 or 1, and both buttons go on to MainActivity. Only the agree button stores
 * FIRST_APP as false, so cancelling brings the dialog back on the next launch.
 */
package com.renbeno;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.renbeno.util.SharedPreferencesHelper;

// 隐私政策
public class ProtocolActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFirstEnterApp()) {
            startDialog();
        } else {
            // Starting MainActivity and then finishing takes this activity off the back stack, so
            // Back from MainActivity does not return here.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }


    private void startDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced, because an AlertDialog
        // installs its own layout when first shown and would overwrite a layout set earlier.
        dialog.show();
        // Back presses and outside taps cannot dismiss the dialog, so the user leaves it only
        // through one of the two buttons.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.activity_protocol);
            window.setGravity(Gravity.CENTER);
            TextView tv_notice = window.findViewById(R.id.tv_1);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);

            String privacyNotice = "    欢迎您使用喜提安康APP,我们依据最新的监管要求更新了喜提安康\n" +
                    "《隐私权政策》和《用户协议》特向您说明如下:\n" +
                    " 1.为了您能拍摄照片和上传头像，我们会申请相机和存储权限。\n" +
                    " 2.为了完善您的个人信息，基于您的位置获取位置信息，并且辅助定位，我们会申请位置权限和电话权限。\n" +
                    "我们将努力保护您的个人信息，同时我们尊重您的选择权，您可以前往设置修改您的授权。\n" +
                    "如您已阅读并同意政策，请点击\"同意\"开始使用我们的产品和服务！";
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(privacyNotice);
            // 设置字体颜色的span,以及是否有下划线
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(ProtocolActivity.this, WebViewActivity.class);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.red));
                    ds.setUnderlineText(false);
                }
            }, 36, 43, 0);
            // Offsets 44 to 50 cover the user-agreement title with both of its brackets, and type
            // 1 makes WebViewActivity show the agreement.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(ProtocolActivity.this, WebViewActivity.class);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.red));
                    ds.setUnderlineText(false);
                }
            }, 44, 50, 0);
            // Without LinkMovementMethod the TextView would not pass taps on to the
            // ClickableSpans.
            tv_notice.setMovementMethod(LinkMovementMethod.getInstance());
            tv_notice.setText(builder, TextView.BufferType.SPANNABLE);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    Intent intent = new Intent(ProtocolActivity.this, MainActivity.class);
                    startActivity(intent);
                    ProtocolActivity.this.finish();
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved before leaving, so isFirstEnterApp returns false and
                    // onCreate skips the dialog on every later launch.
                    saveFirstAppStatus();
                    dialog.cancel();
                    Intent intent = new Intent(ProtocolActivity.this, MainActivity.class);
                    startActivity(intent);
                    ProtocolActivity.this.finish();
                }
            });
        }
    }

    private boolean isFirstEnterApp() {
        return SharedPreferencesHelper.getInstance(getApplicationContext()).getBoolean("FIRST_APP", true);
    }

    private void saveFirstAppStatus() {
        SharedPreferencesHelper.getInstance(getApplicationContext()).putBoolean("FIRST_APP", false);
    }
}
