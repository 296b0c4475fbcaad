/*
 * Lets the user pick an image from the system gallery as soon as it opens, turns the returned URI
 * into a file path, and decodes that file into an ARGB_8888 bitmap stored in the static
 * CameraData.photo. It then starts the editor activity named by CameraSettings and a string
 * resource. Both the gallery and the editor use the same request code, so every result comes back
 * to onActivityResult, where the result code decides whether to edit, close or pick again.
 */
package com.netease.cameralib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.netease.my.R;

public class GalleryActivity extends Activity {
    /**
     * The one request code used for both the gallery pick and the editor launch; onActivityResult
     * ignores results with any other code.
     */
    final int OrirequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        openGalleryBySystem();
    }

    //打开系统相册
    private void openGalleryBySystem() {
        //打开相册
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // resolveActivity returns null when no app can handle ACTION_PICK on images, so a toast
        // replaces a launch that would throw ActivityNotFoundException.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, OrirequestCode);
        } else {
            Toast.makeText(GalleryActivity.this, "你没有安装相册应用，无法选择", Toast.LENGTH_SHORT).show();
        }
    }

    public void goToEditorActivity(String path) {
        Log.d("CameraDBG","go to editor activity with photo picked.");
        Intent intent = new Intent();
        CameraSettings settings = CameraSettings.getCameraSettings();
        intent.setClassName(settings._package_name, getString(R.string.editor_activity_name));
        
        Bitmap bitmap;
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file can't be decoded, so CameraData.photo may be null
        // when the editor starts.
        bitmap=BitmapFactory.decodeFile(path,options);
        CameraData.photo=bitmap;
        // Reusing the request code sends the editor's result back through onActivityResult too.
        startActivityForResult(intent, OrirequestCode);
    }

    /**
     * The View parameter matches the signature of an XML onClick handler and is not used.
     */
    public void backToMainActivity(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != OrirequestCode) {
            return;
        }
        String temp = null;
        switch (resultCode) {
            case RESULT_OK: // 相片选择成功
                // data can be null even on RESULT_OK, so the URI falls back to null.
                Uri thisUri = data != null ? data.getData() : null;
                Log.d("CameraDBG", "Picture URI: "+thisUri);
                // Content URIs are turned into a file path through the DATA column; other schemes
                // use the URI path. No URI or no row leaves the path null, which decodes to no photo.
                if (thisUri != null && "content".equals(thisUri.getScheme())) {
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(thisUri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            temp = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                } else if (thisUri != null) {
                    temp = thisUri.getPath();
                }
                Log.d("CameraDBG", "Picture path: "+temp);
                //图片path传递到编辑窗口
                goToEditorActivity(temp);
                break;
            case RESULT_CANCELED: //取消选择
            case GalleryActivity.RESULT_FIRST_USER: //返回原窗口
                finish();
                break;
            // RESULT_FIRST_USER + 1, which is 2, reopens the gallery and starts the pick, decode
            // and edit cycle again.
            case GalleryActivity.RESULT_FIRST_USER + 1: // 返回重选
                //重新启动相册
                openGalleryBySystem();
                break;
        }
    }
}
