/*
 * Holds the single, lazily created instance that carries the current photo request: output path,
 * target size, edit flag, caller package name and result callback. The request methods fill it
 * before launching an activity, and code elsewhere reads it back through the getters.
 */
package com.netease.cameralib;

public class CameraSettings {
	private static CameraSettings cameraSettings = null;
	
	private String _out_file_path;
	private int _photo_width;
	private int _photo_height;
	private boolean _photo_need_edit;
	
	public String _package_name;
	
	final static int UNKNOWN = -1;
	final static int PORTRAIT = 1;
	final static int LANDSCAPE_RIGHT = 2;
	final static int PROTRAIT_UPSIDEDOWN = 3;
	final static int LANDSCAPE_LEFT = 4;
	
	final public static int CAMERA_OK = 1;
	final public static int CAMERA_CANCEL = 2;
	
	private ProcessPhotoFunction processPhotoFunction;
	
	private CameraSettings() {
	}
	
	/**
	 * The first call creates the instance; every later call returns the same one.
	 */
	public static CameraSettings getCameraSettings() {
		if(cameraSettings == null) {
			cameraSettings = new CameraSettings();
		}
		return cameraSettings;
	}
	
	/**
	 * Replaces all four request values at once. Nothing from the previous request is kept.
	 */
	public void setInfo(String _out_file_path, int _photo_width, int _photo_height,
			boolean photo_need_edit) {
		this._out_file_path = _out_file_path;
		this._photo_width = _photo_width;
		this._photo_height = _photo_height;
		this._photo_need_edit = photo_need_edit;
	}
	
	public int GetPhotoWidth() {
		return _photo_width;
	}
	
	public int GetPhotoHeight() {
		return _photo_height;
	}
	
	/**
	 * A zero width or height counts as automatic aspect, so 640x0 gives true and 640x480 gives
	 * false.
	 */
	public boolean IsAutoAspect() {
		return ((_photo_width == 0) || (_photo_height == 0));
	}

	public ProcessPhotoFunction getProcessPhotoFunction() {
		return processPhotoFunction;
	}

	public void setProcessPhotoFunction(ProcessPhotoFunction processPhotoFunction) {
		this.processPhotoFunction = processPhotoFunction;
	}
}
