/*
 * Stores one photo request in the shared CameraSettings instance and then launches an activity of
 * the calling app. The activity's class name comes from a string resource. Both methods save the
 * callback, file name, size and edit flag before calling startActivity. Each also copies the data
 * URI of the caller's own intent, if there is one, into the new intent. Because the settings live
 * in one shared instance, each call overwrites the values left by the call before it.
 */
package com.netease.cameralib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.netease.my.R;

public class CameraLib {

	/**
	 * Width and height are truncated by the int cast, so 640.7 becomes 640. When
	 * CameraHelper.HaveCamera() returns false, nothing is stored or launched and the caller gets
	 * no error.
	 */
	public void openCamera(Context context,String fileName,float width,float height,boolean isNeedEditing,ProcessPhotoFunction process_photo_function) {
		if(CameraHelper.HaveCamera())
		{
			CameraSettings camera_settings = CameraSettings.getCameraSettings();
			camera_settings.setProcessPhotoFunction(process_photo_function);
			camera_settings.setInfo(fileName, (int)width, (int)height, isNeedEditing);
			// The package name is both the target package of the intent and a value kept in the
			// shared settings.
			camera_settings._package_name = context.getPackageName();
			Log.d("CameraLib","package name:"+camera_settings._package_name);
			Intent intent = new Intent();
			intent.setClassName(camera_settings._package_name, context.getString(R.string.camera_activity_name));
			
			try {
		        // When context is not an Activity, this cast throws ClassCastException. The catch
		        // swallows it, and the intent is launched without data.
		        Intent thisIntent = ((Activity)context).getIntent(); 
		        if(thisIntent != null)
		        {
		            Uri uriData = thisIntent.getData(); 
		            if(uriData != null)
		            {
		            	intent.setData(uriData);
		            }
		        }
	        } catch (Throwable th) {
	            th.printStackTrace();
	        }

	        // A failure to start the activity, for example when no activity matches, is logged and
	        // not rethrown, so the caller gets no signal.
	        try {
				context.startActivity(intent);
			} catch (Throwable ex) {
				Log.w("CameraLib","startActivity trace:"+ex.toString());
				ex.printStackTrace();
			}
			Log.d("CameraLib","openCamera end");
		}
	}

	
	/**
	 * Works like openCamera, but targets the gallery activity name and runs without checking for a
	 * camera.
	 */
	public void openGallery(Context context,String fileName,float width,float height,boolean isNeedEditing,ProcessPhotoFunction process_photo_function) {
		CameraSettings camera_settings = CameraSettings.getCameraSettings();
		camera_settings.setProcessPhotoFunction(process_photo_function);
		camera_settings.setInfo(fileName, (int)width, (int)height, isNeedEditing);
		camera_settings._package_name = context.getPackageName();
		Log.d("CameraLib","package name:"+camera_settings._package_name);
		Intent intent = new Intent();
		intent.setClassName(camera_settings._package_name, context.getString(R.string.gallery_activity_name));
		
		try {
	        Intent thisIntent = ((Activity)context).getIntent(); 
	        if(thisIntent != null)
	        {
	            Uri uriData = thisIntent.getData(); 
	            if(uriData != null)
	            {
	            	intent.setData(uriData);
	            }
	        }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        try {
			context.startActivity(intent);
		} catch (Throwable ex) {
			Log.w("CameraLib","startActivity trace:"+ex.toString());
			ex.printStackTrace();
		}
		Log.d("CameraLib","openGallery end");
	}
	
}
