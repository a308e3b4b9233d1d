/*
 * A screen for creating a live activity. The user picks a start date and time, enters a name,
 * chooses horizontal or vertical mode, and can attach a cover image from the camera or the
 * gallery. Choosing a cover first checks storage and camera permissions. LiveApi.upload then
 * fetches upload parameters, and uploadFileData posts the file with OkHttp, leaving the
 * server-side path in mImageServerPath. Saving runs create(), which formats the start and an end
 * 72 hours later as UTC timestamps and posts them through LiveApi.creatActivity with the name,
 * mode and cover path.
 */
package com.upyun.shangzhibo.ui;

import android.Manifest.permission;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.net.LiveApi;
import com.upyun.shangzhibo.ui.base.BaseActivity;
import com.upyun.shangzhibo.util.Util;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddActivity extends BaseActivity implements View.OnClickListener {


    private static final String TAG = "AddActivity";
    private TextView saveTv;

    private TextView cancelTv;
    private TextView timeTv;
    private EditText nameEt;
    private TextView categoryTV;
    private ImageView img_cover;
    private View viewHorizontal;
    private View viewVertical;


    /**
     * Date and time parts of the chosen start, updated by the pickers. mMonth is zero-based, as
     * Calendar expects.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    /**
     * Holds the chosen start instant; create() reads it only after hasSetDate is true.
     */
    private Calendar mCalendar;
    /**
     * Server-side cover path; when null or empty, creatActivity sends no imgCover.
     */
    private String mImageServerPath;

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 22222;
    private static final int REQUEST_IMAGE_PICTURE = 22223;
    /**
     * Becomes true only when the time picker completes, so saving is blocked until the user has
     * gone through both pickers.
     */
    private boolean hasSetDate = false;
    /**
     * The image being previewed and uploaded. For the camera it is created before capture and
     * filled by the camera app.
     */
    private File mImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add);

        timeTv = findViewById(R.id.tv_time);

        findViewById(R.id.rl_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogPick(timeTv);
            }
        });

        cancelTv = findViewById(R.id.tv_cancel);


        saveTv = findViewById(R.id.tv_save);

        img_cover = findViewById(R.id.img_cover);
        nameEt = findViewById(R.id.et_name);


        cancelTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        img_cover.setOnClickListener(this);
        mCalendar = Calendar.getInstance();
        // Seeds the picker defaults only; this instant is never submitted unless the user confirms
        // a time, because hasSetDate stays false until then.
        mCalendar.setTimeInMillis(System.currentTimeMillis() + 3 * 60 * 1000); // 默认3分钟后
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
        mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMinute = mCalendar.get(Calendar.MINUTE);

        viewHorizontal = findViewById(R.id.view_horizontal);
        viewVertical = findViewById(R.id.view_vertical);
        // Horizontal is selected by default. The two views act as a toggle, and create() reads
        // only viewHorizontal.isSelected().
        viewHorizontal.setSelected(true);

        viewHorizontal.setOnClickListener(view -> {
            viewHorizontal.setSelected(true);
            viewVertical.setSelected(false);
        });

        viewVertical.setOnClickListener(view -> {
            viewHorizontal.setSelected(false);
            viewVertical.setSelected(true);
        });
    }


    /**
     * Chains two dialogs: the date callback records the date and opens the time picker, and the
     * time callback writes the label and commits all parts into mCalendar. Hours and minutes are
     * not zero-padded, so 9 and 5 display as "9:5".
     */
    private void showDialogPick(final TextView timeText) {
        // A fresh buffer on each call lets the time callback read the date text appended earlier
        // without carrying over text from an earlier pick.
        final StringBuffer date = new StringBuffer();
        final TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String dateTime = date + " " + hourOfDay + ":" + minute;
                timeText.setText(dateTime);

                mHour = hourOfDay;
                mMinute = minute;
                mCalendar.set(mYear, mMonth, mDay, mHour, mMinute);

                hasSetDate = true;
            }
        }, mHour, mMinute, true);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // The picker's month is zero-based, so 1 is added for display only; mMonth keeps
                // the zero-based value that Calendar.set needs.
                date.append(year + "-" + (month + 1) + "-" + day);
                timePickerDialog.show();
                mYear = year;
                mMonth = month;
                mDay = day;
            }
        }, mYear, mMonth, mDay);

        datePickerDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_save:
                create();
                break;
            case R.id.img_cover:
                onImgCoverClick();
            default:
                break;
        }
    }

    private void onImgCoverClick() {
        RxPermissions rxPermissions = new RxPermissions(this);
        // If both permissions are already held, the chooser opens at once. Otherwise both are
        // requested, and the chooser opens only if all are granted; a denial does nothing.
        if (rxPermissions.isGranted(permission.WRITE_EXTERNAL_STORAGE) && rxPermissions.isGranted(permission.CAMERA)) {
            showImgSelectDialog();
            return;
        }

        rxPermissions.request(permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA).subscribe((granted) -> {
            if (granted) {
                showImgSelectDialog();
            }
        });
    }

    /**
     * Bottom dialog with two choices; each choice dismisses the dialog before launching its
     * picker.
     */
    private void showImgSelectDialog() {
        final Dialog dialog = new Dialog(this, R.style.BottomDialog);
        dialog.setContentView(R.layout.dialog_select_img);
        TextView txtCamera = dialog.findViewById(R.id.txt_camera);
        TextView txtPic = dialog.findViewById(R.id.txt_picture);
        txtCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                toCameraActivity();
            }
        });
        txtPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                toGalleryActivity();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    private void toCameraActivity() {
        mImageFile = Util.createImageFile();
        // On a null result an error toast is shown and no camera is started.
        if (mImageFile == null) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        // The camera app receives a content URI from the FileProvider, not a file path; the
        // authority string must match the provider the app declares.
        Uri photoURI = FileProvider.getUriForFile(this, "com.upyun.shangzhibo.provider", mImageFile);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The captured image is written into mImageFile, which onActivityResult then previews and
        // uploads.
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    private void toGalleryActivity() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // setAction replaces ACTION_PICK, so the intent that is sent is ACTION_GET_CONTENT limited
        // to images.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_IMAGE_PICTURE);
    }

    private void create() {
        if (!hasSetDate) {
            toastShort("请设置活动开始时间!");
            return;
        }

        // Disabling save prevents a second submission while the request runs. Each failure path
        // below turns it back on, and success closes the screen.
        saveTv.setClickable(false);

        Date selectedDate = mCalendar.getTime();
        String name = nameEt.getText().toString();

        if (selectedDate == null || name.isEmpty()) {
            Toast.makeText(this, "请设置活动时间和名称!", Toast.LENGTH_LONG).show();
            saveTv.setClickable(true);
            return;
        }

        // Formats in GMT with a literal Z suffix, producing an ISO-8601 UTC timestamp; for
        // example, a local 20:30 at UTC+8 becomes 12:30:00.000Z.
        SimpleDateFormat startDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleTimeZone simpleTimeZone = new SimpleTimeZone(0, "GMT");
        startDateFormat.setTimeZone(simpleTimeZone);

        String start = startDateFormat.format(selectedDate);
        // 72 hours is 72*60*60*1000 = 259,200,000 ms, which fits in int arithmetic before it is
        // added to the long start time.
        long endInMills = selectedDate.getTime() + 72 * 60 * 60 * 1000;
        Date endDate = new Date(endInMills);
        String end = startDateFormat.format(endDate);

        showNotice(R.string.live_creating);
        String mode = viewHorizontal.isSelected() ? ChannelItem.MODE_HORIZONTAL : ChannelItem.MODE_VERTICAL;

        // If there is no cover or its upload failed, mImageServerPath is null and imgCover is
        // omitted.
        LiveApi.creatActivity(name, mImageServerPath, start, end, mode, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Skip if the screen is already closing.
                if (isFinishing()) {
                    return;
                }

                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A missing body becomes an empty array so that the logging and parsing below work
                // on a string.
                if (bytes == null) {
                    bytes = new byte[0];
                }
                Log.e(TAG, "创建活动失败：" + new String(bytes));
                dismissNotice();
                String msg = "";
                String jString = new String(bytes);
                if (!TextUtils.isEmpty(jString)) {
                    try {
                        JSONObject err = new JSONObject(jString);
                        // Reads status from the JSON body, not the HTTP code i; -1 means absent. A
                        // 401 ends the screen with a session-expired message.
                        int status = err.optInt("status", -1);
                        if (status == HttpStatus.SC_UNAUTHORIZED) {
                            toastShort("登录会话已过期,请重新登录");
                            finish();
                            return;
                        }
                        // If parsing fails, msg stays empty and the toast shows only its prefix.
                        msg = err.optString("message", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(AddActivity.this, "创建活动失败：" + msg, Toast.LENGTH_LONG).show();
                saveTv.setClickable(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed picker leaves the current cover untouched.
        if (resultCode != RESULT_OK)
            return;

        // The camera result carries no data; the image is already in mImageFile, which was set
        // before launch.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            showAndUploadImage();
        } else if (requestCode == REQUEST_IMAGE_PICTURE) {
            // A gallery result returns a content URI, which is turned into a file path so the file
            // can be uploaded.
            Uri selectedImage = data.getData();
            mImageFile = new File(Util.getRealPathFromURI(this, selectedImage));
            showAndUploadImage();
        }
    }

    private void showAndUploadImage() {
        if (mImageFile == null) {
            return;
        }

        // The preview is shown before the upload, so it appears even if the upload later fails.
        Glide.with(this).load(mImageFile).into(img_cover);

        String filePath = mImageFile.getAbsolutePath();
        if (TextUtils.isEmpty(filePath)) {
            Toast.makeText(this, getString(R.string.get_img_path_fail), Toast.LENGTH_LONG).show();
            return;
        }

        showNotice(R.string.upload_covering);

        final File file = new File(filePath);
        // A random UUID gives each upload request a distinct name; the local file name is sent
        // separately in the multipart part.
        String name = UUID.randomUUID().toString() + ".jpg";
        LiveApi.upload(name, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                if (isFinishing()) {
                    return;
                }

                String resp = new String(bytes);
                Log.i("upload", "resp:" + resp);
                String policy = "";
                String signature = "";
                String action = "";
                try {
                    // Expects a JSON object; optString returns an empty string for any missing
                    // field.
                    JSONObject uploadInfo = new JSONObject(resp);
                    policy = uploadInfo.optString("policy");
                    action = uploadInfo.optString("action");
                    signature = uploadInfo.optString("signature");
                    // Stored as soon as the parameters arrive, and cleared again if the file post
                    // fails. create() later sends this value as imgCover.
                    mImageServerPath = uploadInfo.optString("absolutePath");
                    // Performs the actual file transfer; the progress notice stays up until this
                    // call reports back.
                    uploadFileData(action, policy, signature, file);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AddActivity.this, getString(R.string.upload_cover_fail), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // With no response body, only the log line is written and no toast is shown.
                dismissNotice();
                Log.e("AddActivity", "上传封面失败：" + (bytes == null ? "" : new String(bytes)));
                if (bytes == null) {
                    return;
                }
                String message = null;
                String resp = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(AddActivity.this, getString(R.string.upload_cover_fail) + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the file as a multipart form to the action URL, with the policy and signature as form
     * fields and the upload API version sent in a header. The file part has no content type.
     */
    private void uploadFileData(String url, String policy, String signature, final File file) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(null, file))
                .addFormDataPart("policy", policy)
                .addFormDataPart("signature", signature)
                .build();
        Request request = new Request.Builder()
                .addHeader("x-upyun-api-version", "2")
                .url(url)
                .post(body)
                .build();
        // The call runs off the main thread, and its callbacks arrive on an OkHttp thread. Both
        // callbacks therefore post to img_cover to change UI and fields on the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (isFinishing()) {
                    return;
                }
                e.printStackTrace();
                img_cover.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissNotice();
                        mImageServerPath = null;
                        Toast.makeText(AddActivity.this, getString(R.string.upload_cover_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the 2xx result, then closes the response before switching threads, since
                // its body is not needed.
                boolean uploaded = response.isSuccessful();
                response.close();
                if (isFinishing()) {
                    return;
                }
                img_cover.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissNotice();
                        // Clearing the path on a non-2xx result keeps create() from sending a
                        // cover that was not stored.
                        if (!uploaded) {
                            mImageServerPath = null;
                        }
                        Toast.makeText(AddActivity.this, uploaded ? R.string.upload_cover_success : R.string.upload_cover_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

}
