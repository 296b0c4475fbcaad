/*
 * Forwards a JSON settings string to the unisdkdctool library and starts it. startDctool first
 * initializes the library with this object as listener and resets its document. It then passes
 * each required key to its setter, copies whichever optional keys are present as string
 * properties, and finally calls ntStart. The library reports back through onUploadID, which only
 * logs the id.
 */
package com.netease.my;

import android.content.Context;
import android.util.Log;

import com.netease.unisdk.dctool.unisdkdctool;
import com.netease.unisdk.dctool.unisdkdctoolListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Dctool implements unisdkdctoolListener{
	/**
	 * Context given to ntInitConfigOfdctool on every startDctool call.
	 */
	private Context m_context=null;
	
	public Dctool(Context context) {
		m_context = context;
	}
	
	/**
	 * params must be a JSON object text. A required key read with getString or getInt throws
	 * JSONException when absent, or for getInt when not a number. The catch then prints the stack
	 * trace and skips the remaining setters and ntStart, though init and reset have already run.
	 */
	public void startDctool(String params){
		// Initialization and reset come before parsing, so they run even if the JSON is malformed.
		unisdkdctool.ntInitConfigOfdctool(m_context, this);
		unisdkdctool.ntResetDocument();
		try {
			JSONObject param=new JSONObject(params);
			String openSLog=param.getString("OpenLog");
			// Only the exact lowercase text true turns logging on; a JSON boolean true also works
			// because getString turns it into the text true.
			unisdkdctool.ntSetLogOpen("true".equals(openSLog));	
			
			String strProductName=param.getString("ProductName");
			unisdkdctool.ntSetProduct(strProductName);
			
			String strChannelName=param.getString("ChannelName");
			unisdkdctool.ntSetChannelName(strChannelName);
			
			String strGroupId=param.getString("GroupId");
			unisdkdctool.ntSetGroupId(strGroupId);
			
			String strUserName=param.getString("UserName");
			unisdkdctool.ntSetUserName(strUserName);
			
			String strServerName=param.getString("ServerName");
			unisdkdctool.ntSetServerName(strServerName);
			String strServerIP=param.getString("ServerIP");
			unisdkdctool.ntSetServerIP(strServerIP);
			// ServerPort is read with getInt, so either a number or a numeric string is accepted.
			int inServerPort=param.getInt("ServerPort");
			unisdkdctool.ntSetServerPort(inServerPort);

			String strServerListURL = param.getString("ServerListURL");
			unisdkdctool.ntSetServerListURL(strServerListURL);
			
			String strPatchListURL=param.getString("PatchListURL");
			unisdkdctool.ntSetPatchListURL(strPatchListURL);
			String strPatchURL=param.getString("PatchURL");
			unisdkdctool.ntSetPatchURL(strPatchURL);
			
			String strStartType=param.getString("StartType");
			unisdkdctool.ntSetStartType(strStartType);
			
			int inChannelSDKInitial=param.getInt("ChannelSDKInitial");
			// Each of the three ChannelSDK flags is sent as true only for the value 1; 0 or any
			// other integer gives false.
			unisdkdctool.ntSetChannelSDKInitial(1==inChannelSDKInitial);
			int inChannelSDKSignIn=param.getInt("ChannelSDKSignIn");
			unisdkdctool.ntSetChannelSDKSignIn(1==inChannelSDKSignIn);
			int inChannelSDKPayment=param.getInt("ChannelSDKPayment");
			unisdkdctool.ntSetChannelSDKPayment(1==inChannelSDKPayment);
			
			int inScene=param.getInt("Scene");
			unisdkdctool.ntSetScene(inScene);

			// opt returns null only when the key is absent. Each present optional key is read as a
			// string and stored under the same property name, and absent keys are left unset.
			if(param.opt("urs_result")!=null)
			{
				String strURSResult=param.getString("urs_result");
				unisdkdctool.ntSetProp("urs_result", strURSResult);
			}
			
			if(param.opt("gas_result")!=null)
			{
				String strGASResult=param.getString("gas_result");
				unisdkdctool.ntSetProp("gas_result", strGASResult);
			}
			
			if(param.opt("loginserver_result")!=null)
			{
				String strLoginServerResult=param.getString("loginserver_result");
				unisdkdctool.ntSetProp("loginserver_result", strLoginServerResult);
			}
			
			if(param.opt("gameserver_result")!=null)
			{
				String strGameServerResult=param.getString("gameserver_result");
				unisdkdctool.ntSetProp("gameserver_result", strGameServerResult);
			}
			if(param.opt("time_cost")!=null)
			{
				String strTimeCost=param.getString("time_cost");
				unisdkdctool.ntSetProp("time_cost", strTimeCost);
			}
			if(param.opt("error_log")!=null)
			{
				String strErrorLog=param.getString("error_log");
				unisdkdctool.ntSetProp("error_log", strErrorLog);
			}
			if(param.opt("file_size")!=null)
			{
				String strFileSize=param.getString("file_size");
				unisdkdctool.ntSetProp("file_size", strFileSize);
			}
			if(param.opt("dl_speed")!=null)
			{
				String strDlSpeed=param.getString("dl_speed");
				unisdkdctool.ntSetProp("dl_speed", strDlSpeed);
			}
			if(param.opt("file_md5")!=null)
			{
				String strFileMD5=param.getString("file_md5");
				unisdkdctool.ntSetProp("file_md5", strFileMD5);
			}
			if(param.opt("patch_version")!=null)
			{
				String strPatchVersion=param.getString("patch_version");
				unisdkdctool.ntSetProp("patch_version", strPatchVersion);
			}
			if(param.opt("http_code")!=null)
			{
				String strHttpCode=param.getString("http_code");
				unisdkdctool.ntSetProp("http_code", strHttpCode);
			}
			if(param.opt("file_md5_result")!=null)
			{
				String strFileMD5Result=param.getString("file_md5_result");
				unisdkdctool.ntSetProp("file_md5_result", strFileMD5Result);
			}
			if(param.opt("scene_id")!=null)
			{
				String strSceneId=param.getString("scene_id");
				unisdkdctool.ntSetProp("scene_id", strSceneId);
			}
			if(param.opt("scene_location")!=null)
			{
				String strSceneLocation=param.getString("scene_location");
				unisdkdctool.ntSetProp("scene_location", strSceneLocation);
			}
			if(param.opt("lag_frame_rate")!=null)
			{
				String strLagFrameRate=param.getString("lag_frame_rate");
				unisdkdctool.ntSetProp("lag_frame_rate", strLagFrameRate);
			}
			if(param.opt("frame_rate_avg")!=null)
			{
				String strFrameRateAvg=param.getString("frame_rate_avg");
				unisdkdctool.ntSetProp("frame_rate_avg", strFrameRateAvg);
			}
			if(param.opt("play_stage")!=null)
			{
				String strPlayStage=param.getString("play_stage");
				unisdkdctool.ntSetProp("play_stage", strPlayStage);
			}
			if(param.opt("lag_time")!=null)
			{
				String strLagTime=param.getString("lag_time");
				unisdkdctool.ntSetProp("lag_time", strLagTime);
			}
			if(param.opt("url")!=null)
			{
				String strUrl=param.getString("url");
				unisdkdctool.ntSetProp("url", strUrl);
			}
			if(param.opt("file_num")!=null)
			{
				String strFileNum=param.getString("file_num");
				unisdkdctool.ntSetProp("file_num", strFileNum);
			}
			// Reached only after every required setter succeeded.
			unisdkdctool.ntStart();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUploadID(String uploadId) {
		Log.i("DcTool",uploadId);
	}
}
