/*
 * Signs a user in by one of three routes: phone number plus password, phone number plus an SMS
 * code, or a scanned QR code carrying a login token and an activity id. The password and SMS
 * routes share one input field and one response handler, and the server call chosen depends only
 * on which tab indicator is visible. Until the app context reports that the user has accepted the
 * agreement, the login button opens a privacy dialog instead of logging in. Every route clears the
 * stored cookie before its request, calls initCookie on success, then opens the home screen and
 * finishes this activity.
 */
package com.upyun.shangzhibo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.upyun.shangzhibo.AppContext;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.business.Business;
import com.upyun.shangzhibo.net.LiveApi;
import com.upyun.shangzhibo.ui.base.BaseActivity;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private View root = null;
    private TextView btnLogin = null;
    private EditText etPhoneNumber = null;
    private EditText etPasscode = null;
    private TextView tv_statement;
    private ImageView checked;
    private TextView login_pwd;
    private View indicator_pwd;
    private TextView login_passcode;
    private View indicator_passcode;
    TextView bt_passcode;
    /**
     * Set from the code field on each login attempt and sent either as the SMS code or as the
     * password, depending on the current mode.
     */
    private String verifyCode;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.upyun.shangzhibo.R.layout.activity_login);
        root = findViewById(R.id.root);
        btnLogin = findViewById(com.upyun.shangzhibo.R.id.login);
        etPhoneNumber = findViewById(com.upyun.shangzhibo.R.id.phonenumber);
        etPasscode = findViewById(com.upyun.shangzhibo.R.id.passcode);
        checked = findViewById(R.id.checked);
        tv_statement = findViewById(R.id.tv_statement);
        //密码登录
        login_pwd = findViewById(R.id.login_pwd);
        indicator_pwd = findViewById(R.id.indicator_pwd);
        //短信登录
        login_passcode = findViewById(R.id.login_passcode);
        indicator_passcode = findViewById(R.id.indicator_passcode);
        bt_passcode = findViewById(R.id.bt_passcode);

        checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement checkbox keeps its state only in the view's selected flag, which
                // the login button reads.
                checked.setSelected(!checked.isSelected());
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order and stop at the first failure: empty code or
                // password, then empty phone number, then acceptance. With both fields empty, only
                // the code or password prompt appears.
                String passcode = etPasscode.getText().toString();
                String phonenumber = etPhoneNumber.getText().toString();
                if (passcode.isEmpty()) {
                    if (isPasscodeLogin()) {
                        toastShort("请输入验证码");
                    } else {
                        toastShort("请输入密码");
                    }
                    return;
                }
                if (phonenumber.isEmpty()) {
                    toastShort("请输入用户名");
                    return;
                }
                // When acceptance has not been recorded, the dialog appears even if the box is
                // ticked, and agreeing there logs in at once without checking the box.
                if (AppContext.getInstance().isUserAccept()){
                    if (checked.isSelected()) {
                        doLogin();
                    } else {
                        toastShort("请阅读并勾选页面底部协议");
                    }
                } else {
                    showPrivacyDialog();
                }
            }
        });

        findViewById(R.id.tv_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sign-up page in whatever app handles ACTION_VIEW for the URL, not
                // inside this app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://manage.streamhost.example/signup"));
                startActivity(intent);
            }
        });

        findViewById(R.id.img_scan).setOnClickListener(view -> {
            //扫码
            etPhoneNumber.clearFocus();
            etPasscode.clearFocus();
            root.requestFocus();
            Intent intent = new Intent(this, ScanActivity.class);
            // The scanned text comes back through onActivityResult, matched by this request code.
            startActivityForResult(intent, ScanActivity.REQ_SCAN);
        });

        login_pwd.setOnClickListener(view -> selectPwd());

        login_passcode.setOnClickListener(view -> selectPasscode());

        //短信验证
        bt_passcode.setOnClickListener(v -> {

            String phoneNumber = etPhoneNumber.getText().toString();
            // An empty phone number sends no request and shows no message.
            if (TextUtils.isEmpty(phoneNumber)) return;
            Log.e(TAG, "phonenumber:" + phoneNumber);

            showLoading();
            LiveApi.sms(phoneNumber, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // If the screen is closing when the response arrives, nothing is updated and
                    // the loading indicator stays as it is.
                    if (isFinishing()) return;
                    dismissLoading();

                    bt_passcode.setEnabled(false);
                    bt_passcode.setTextColor(Color.parseColor("#E4E5E6"));
                    bt_passcode.setText("重新获取(" + 60 + "s)");
                    // The ticker emits 0, 1, 2, … once a second starting at once, and the label
                    // shows 60 minus the tick: tick 0 gives 60s and tick 59 gives 1s.
                    Disposable disposable1 = io.reactivex.Observable.interval(0, 1, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(t -> {
                                // The guard stops the label from reading 0s if tick 60 is emitted
                                // before the 60-second timer below runs.
                                if (t < 60) {
                                    bt_passcode.setText("重新获取(" + (60 - t) + "s)");
                                }
                            });

                    // After 60 seconds this timer ends the ticker and gives the button back its
                    // normal colour and text.
                    Observable.timer(60, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(t -> {
                                // The ticker is disposed before the finishing check, so it stops
                                // even when the screen is closing.
                                disposable1.dispose();
                                if (isFinishing()) return;
                                bt_passcode.setEnabled(true);
                                bt_passcode.setTextColor(Color.parseColor("#3B86E9"));
                                bt_passcode.setText("获取验证码");
                            });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // toastError hides the loading indicator and shows the server's "message"
                    // field or a network prompt.
                    toastError(responseBody);
                }
            });
        });


    }

    /**
     * 密码登录
     */
    private void selectPwd() {
        // Does nothing if the password tab is already active, so tapping it again does not clear
        // the field.
        if (!isPasscodeLogin()) return;
        etPasscode.setHint(R.string.tips_passcode);
        // The field is cleared on each switch so text typed for one mode is not sent in the other.
        etPasscode.setText("");
        etPasscode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        indicator_passcode.setVisibility(View.INVISIBLE);
        indicator_pwd.setVisibility(View.VISIBLE);
        login_pwd.setTextColor(getResources().getColor(R.color.blue));
        login_passcode.setTextColor(getResources().getColor(R.color.grey_333));
        // The send-code button exists only in SMS mode.
        bt_passcode.setVisibility(View.GONE);
    }

    /**
     * 短信登录
     */
    private void selectPasscode() {
        // Does nothing if SMS mode is already active, so a code that has already been typed
        // survives a repeated tap.
        if (isPasscodeLogin()) return;
        etPasscode.setHint(com.upyun.shangzhibo.R.string.passcode);
        etPasscode.setText("");
        // A numeric keyboard, unmasked, for the SMS code.
        etPasscode.setInputType(InputType.TYPE_CLASS_NUMBER);
        indicator_pwd.setVisibility(View.INVISIBLE);
        indicator_passcode.setVisibility(View.VISIBLE);
        login_pwd.setTextColor(getResources().getColor(R.color.grey_333));
        login_passcode.setTextColor(getResources().getColor(R.color.blue));
        bt_passcode.setVisibility(View.VISIBLE);
    }

    private boolean isPasscodeLogin() {
        // The mode lives only in this indicator's visibility. isShown is also false when an
        // ancestor is hidden or the view is not attached, and in that case password mode is
        // assumed.
        return indicator_passcode.isShown();
    }

    private void doLogin() {
        // The stored cookie is cleared before the fields are checked, so it is cleared even if the
        // method returns early.
        AppContext.getInstance().clearCookie();
        String passcode = etPasscode.getText().toString();
        String phonenumber = etPhoneNumber.getText().toString();
        // Checked again here because agree() calls this method directly after the dialog, without
        // going through the button's checks.
        if (TextUtils.isEmpty(passcode) || TextUtils.isEmpty(phonenumber)) {
            return;
        }
        verifyCode = passcode;
        showLoading();
        if (isPasscodeLogin()) {
            LiveApi.loginSms(phonenumber, verifyCode,loginHandler);
        } else {
            LiveApi.login(phonenumber, verifyCode, loginHandler);
        }
    }

    /**
     * Shared by the password and SMS login calls; the QR route uses its own handler.
     */
    private AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] header, byte[] bytes) {
            // All UI work is posted to the main thread, whichever thread delivers this callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "登录成功");
                    AppContext.getInstance().initCookie();

                    dismissLoading();
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen, so pressing back on the home screen does
                    // not return here.
                    finish();
                }
            });
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            toastError(bytes);
        }
    };

    private void showPrivacyDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Neither the back key nor a tap outside closes the dialog, so only the agree or disagree
        // buttons end it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        View view = LayoutInflater.from(this).inflate(com.upyun.shangzhibo.R.layout.dialog_agreement_confirm, null);
        TextView tvTip = view.findViewById(com.upyun.shangzhibo.R.id.tv_tip);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getResources().getString(com.upyun.shangzhibo.R.string.agreement_tip));

        // The span covers characters 96 to 110 of the agreement_tip string. The string must be at
        // least 110 characters long or setSpan throws, and the offsets must be changed whenever
        // the text changes.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, StatementActivity.class);
                intent.setAction(StatementActivity.PRIVACY);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);//去除下划线
                ds.setColor(getResources().getColor(com.upyun.shangzhibo.R.color.agree_click));
            }
        }, 96, 110, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTip.setText(ssb);
        // Without LinkMovementMethod, taps on a ClickableSpan are not passed to its onClick.
        tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(com.upyun.shangzhibo.R.id.tv_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agree() runs before the dialog closes, so the login request is already on its
                // way when it disappears.
                agree();
                dialog.dismiss();
            }
        });

        view.findViewById(com.upyun.shangzhibo.R.id.tv_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining closes the login screen as well, not just the dialog.
                finish();
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.CENTER);
            // The custom layout is put on the window after show(), taking the place of the default
            // alert content. The transparent background leaves only the layout's own background
            // visible.
            dialog.getWindow().setContentView(view);
        }
    }

    /**
     * 同意
     */
    private void agree() {
        // Records acceptance, runs the setup that waits on it, then logs in with whatever the
        // fields hold now.
        AppContext.getInstance().setUserAccpet();
        AppContext.getInstance().initAfterUserAccept();
        doLogin();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The statement text and its links are rebuilt each time the screen starts.
        initStatementTxt();
    }

    /**
     * Shared by every failure callback in this class. It posts to the main thread and does nothing
     * if the screen is finishing.
     */
    final void toastError(byte[] data) {
        runOnUiThread(() -> {
            if (isFinishing()) return;

            // A null body becomes empty text. A body that is not JSON, or lacks "message", leaves
            // the generic failure message.
            String errorMsg = data == null ? "" : new String(data);
            Log.e(TAG, "登录失败:" + errorMsg);
            String message = "请求失败，请检查网络";
            try {

                message = new JSONObject(errorMsg).getString("message");
            } catch (JSONException ignored) {
            }
            // Every failure that reaches this point hides the loading indicator before the toast
            // appears.
            dismissLoading();
            toastLong(message + "");
        });
    }

    //设置协议文本
    private void initStatementTxt() {
        // Two clickable ranges of text_agreement, characters 7 to 13 and 14 to 20, open the terms
        // and the privacy pages. The resource must be at least 20 characters long.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getResources().getString(R.string.text_agreement));
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(0xff6A7FA5);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, StatementActivity.class);
                intent.setAction(StatementActivity.TERMSOFSERVICE);
                startActivity(intent);
            }
        }, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(0xff6A7FA5);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, StatementActivity.class);
                intent.setAction(StatementActivity.PRIVACY);
                startActivity(intent);
            }
        }, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text is set once here and again at the end, so the view's final text carries the two
        // colour spans added in between.
        tv_statement.setText(spannableStringBuilder);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_statement.setMovementMethod(LinkMovementMethod.getInstance());
        tv_statement.setText(spannableStringBuilder);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the scanner that has data is handled. A cancelled scan or
        // a closed scanner does nothing.
        if (resultCode == RESULT_OK && requestCode == ScanActivity.REQ_SCAN && data != null) {
            String scanResultStr = data.getStringExtra("QR");
            try {
                // The QR text must be a JSON object with string fields "token" and "activityId".
                // Text that is not JSON, or lacks either field, ends in the prompt to aim at the
                // broadcast QR code.
                JSONObject scanResultJson = new JSONObject(scanResultStr);
                String token = scanResultJson.getString("token");
                String activityId = scanResultJson.getString("activityId");

                AppContext.getInstance().clearCookie();
                LiveApi.loginToken(token, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (isFinishing()) return;
                        Log.e(TAG, "登录成功");
                        AppContext.getInstance().initCookie();

                        // The activity is fetched only after the token login succeeds and
                        // initCookie has run.
                        getActivityInfo(activityId);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        toastError(responseBody);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                toastShort("请对准开播二维码");
            }
        }
    }

    private void getActivityInfo(String activityId) {
        // The two requests run one after the other: the template request starts only once the
        // activity arrives. The template is then attached to the activity, and the activity is
        // passed to the home screen as the "activity" extra. A failure at either step shows its
        // own toast and keeps the user on this screen.
        Business.Instance.activity(activityId)
                .subscribe(activity -> {
                    if (isFinishing()) return;

                    Business.Instance.activityTemplate(activityId)
                            .subscribe(template -> {
                                if (isFinishing()) return;
                                dismissLoading();
                                activity.setTemplate(template);
                                Intent intent = new Intent(this, HomeActivity.class);
                                intent.putExtra("activity", activity);
                                startActivity(intent);
                                finish();
                            }, e -> {
                                if (isFinishing()) return;
                                toastShort("获取活动模板失败:" + e.getMessage());
                            });

                }, e -> {
                    if (isFinishing()) return;
                    toastShort("获取活动失败:" + e.getMessage());
                });
    }

}
