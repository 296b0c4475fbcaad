/*
 * Bridges the native engine to the voice SDK, the message SDK and an ijkplayer live player, all
 * through static methods and static state. Voice and message calls catch every Throwable and
 * return 1 on failure. Voice results are also passed to native through nativeOnCCVoiceEvent, and
 * each fetched message goes to nativeOnGetCCMsg. Playback keeps one shared player: startLivePlay
 * and startLiveStream release any existing one, build a new one and return its texture name.
 * Player callbacks report to native through NativeInterface. onActivityCreate must run before
 * StartVoice, which reads the stored activity.
 */
package com.netease.my;

import android.util.Log;

import com.CCMsgSdk.CCMsgSdk;
import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;
import com.netease.neox.NativeInterface;

import java.io.IOException;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class LiveProxy {
    final private static String TAG = "LiveProxy";

    /**
     * Set by Init. StartVoice reads it for the application context, so it stays null until
     * onActivityCreate has run.
     */
    public static Client    _activity = null;

    private static LiveProxy _instance = null;

    private static int _live_tex = 0;
    private static int _video_width = 0;
    private static int _video_height = 0;

    private static boolean _live_started = false;
    private static boolean _camera_started = false;

    // ijkplayer
    private static IjkMediaPlayer _ijkplayer = null;

    private static boolean _player_texture_notified = false;
    private static IMediaPlayer.OnRequestUpdateTexture OnRequestRedrawFunc = new IMediaPlayer.OnRequestUpdateTexture() {
        @Override
        public void onRequestUpdateTexture() {
            NativeInterface.LiveProxyOnRequestUpdateTexture();
        }
    };
    public static void onActivityCreate(Client target_activity){
        Init(target_activity);
    }

    private static void Init(Client target_activity){
        _activity = target_activity;
        _live_started = false;
    }

    /**
     * Creates the shared instance on the first call. Every other member is static and does not go
     * through it.
     */
    public static LiveProxy getInstance() {

        if(_instance == null){
            _instance = new LiveProxy();
        }
        return _instance;
    }

    public static int StartVoice(boolean off_line)
    {
        // Starting at 1 means any Throwable, including an Error from a missing native library,
        // makes the method return 1.
        int ret = 1;
        try {
            ret = CCVoiceEngine.StartCCMini(_activity.getApplicationContext(),off_line);
        } catch (Throwable e) {
            Log.d(TAG, "StartVoice trace:" + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    public static int CloseVoice()
    {
        int ret = 1;
        try {
            ret = CCVoiceEngine.CloseCCMini();
        } catch (Throwable e) {
            Log.d(TAG, "CloseVoice trace:" + e.toString());
            e.printStackTrace();
        }
        return ret;
    }

    public static int ControlVoice(String cmd, int context)
    {
        int ret = 1;
        JNIRetObject retobj = null;
        try {
            retobj = CCVoiceEngine.ControlMini(cmd, context);
        } catch (Throwable e) {
            Log.d(TAG, "ControlVoice trace:" + e.toString());
            e.printStackTrace();
            // On failure retobj is still null, so the method returns here and native gets no voice
            // event.
            return ret;
        }

        // Event type 1 tags a ControlMini result. Native receives the result string and context
        // before retVal is returned to the caller.
        nativeOnCCVoiceEvent(1, retobj.retVal, retobj.result, retobj.context);

        return retobj.retVal;
    }

    public static int GetVoiceJsonData()
    {
        JNIRetObject retobj = null;
        try {
            retobj = CCVoiceEngine.GetJsonData();
        } catch (Throwable e) {
            Log.d(TAG, "GetVoiceJsonData trace:" + e.toString());
            e.printStackTrace();
            return 1;
        }
        // Type 2 keeps the GetJsonData result apart from ControlVoice's type 1 on the same native
        // callback.
        nativeOnCCVoiceEvent(2, retobj.retVal, retobj.result, retobj.context);
        return retobj.retVal;
    }

    public static int ControlCCMsg(String control_info, int arg)
    {
        int nRet = 1;
        try {
            // Returns whatever the SDK returns. 1 is returned only when the call throws.
            nRet = CCMsgSdk.shareInstance().control(control_info, arg);
        } catch (Throwable e) {
            Log.d(TAG, "ControlCCMsg trace:" + e.toString());
            e.printStackTrace();
        }
        return nRet;
    }

    public static void FetchCCMsg()
    {
        List<String> msg_list = null;

        try {
            // Both a null list and an exception end the call without any native callback.
            msg_list = CCMsgSdk.shareInstance().fetchMessage();
            if( msg_list == null )
                return;
        } catch (Throwable e) {
            Log.d(TAG, "FetchCCMsg trace:" + e.toString());
            e.printStackTrace();
            return;
        }

        int nMsgCnt = msg_list.size();

        // Messages go to native one at a time, in list order. An empty list makes no calls.
        for( int i = 0; i < nMsgCnt; i++ )
        {
            String msg = msg_list.get(i);

            Log.d("NATIVECALL", "nativeOnGetCCMsg 192 in");
            nativeOnGetCCMsg(msg);
            Log.d("NATIVECALL", "nativeOnGetCCMsg 192 out");
        }
    }



    public static void loginCCLive(boolean productMode, String InUrs, String InUrsToken, int InLiveTex, int InVoiceSize, int InScreenSize){
    }
    public static void startLive(int InKbps, int InOpt,int InLiveType){

    }
    
    public static void resetCCLiveToken(String InUrs, String InUrsToken)
    {
       
    }

    public static void onDraw(){

       
    }

    public static void stopLive(){
        
    }

    public static void onSurfaceCreated(){ 

       
    }

    public static boolean startCameraCapture(int InCameraIndex){
        return true;
    }

    public static void stopCameraCapture(){

    }

    public static boolean changeCameraFacing(int InCameraIndex){

        return true;
    }

    public static boolean getCameraSizeList(){

        return true;
    }

    public static boolean setCameraSize(int InWidth, int InHeight){

        return true;
    }

    public static int getCameraSizeW(){

        return 640;
    }

    public static int getCameraSizeH(){

        return 480;
    }

    public static boolean setCameraBeautyLevel(int InLevel){

        return true;
    }

    public static int getCameraTexture(){

        return 0;
    }

    /**
     * Reports the player's texture name and video size to native once per player, as soon as both
     * dimensions are positive, then updates the texture content on every call. Example: a call
     * while the size is 0x0 skips the report but still calls updateTextureContent. The first call
     * after a 1280x720 size is known reports 1280 and 720 and sets the flag, so later calls only
     * update.
     */
    public static void RequestUpdateTextureOnGLThread()
    {
        if(_ijkplayer != null)
        {
            if(!_player_texture_notified && _ijkplayer.getVideoWidth() > 0 && _ijkplayer.getVideoHeight() > 0)
            {
                Log.i(TAG, "onRequestUpdateTexturetextureid:" + _ijkplayer.getTextureName());
                Log.i(TAG, "onRequestUpdateTexturetexturew:" + _ijkplayer.getVideoWidth());
                Log.i(TAG, "onRequestUpdateTexturetextureh:" + _ijkplayer.getVideoHeight());
                
                Log.d("NATIVECALL", "nativeOnLivePlayerTextureUpdate 650 in");
                nativeOnLivePlayerTextureUpdate(_ijkplayer.getTextureName(), _ijkplayer.getVideoWidth(), _ijkplayer.getVideoHeight());
                Log.d("NATIVECALL", "nativeOnLivePlayerTextureUpdate 650 out");
               
                _player_texture_notified = true;
            }

            _ijkplayer.updateTextureContent();
        }
    }

    /**
     * Replaces any running player with a new one and returns its texture name. A channel id of 0
     * plays InLiveUrl directly. Any other id takes the channel-aware StartPlay, which also uses
     * the source, urs, uid, extid, bitrate and info arguments.
     */
    public static int startLivePlay(int _devmode, int _mediacodec, int InCCChannelId, String InCCChannelBitrate, int InCCChannelBitrateW, int InCCChannelBitrateH, String InLiveUrl, String InM2Ip,String InUrs,String InToken,String InExtid,String InInfo){
        Log.i(TAG, "startLivePlay");
        if(_ijkplayer != null){
            stopLivePlay();
        }
        Log.i(TAG, "startLivePlay dev_mode:" + _devmode);

        Log.i(TAG, "startLivePlay ccid:" + InCCChannelId);
        Log.i(TAG, "startLivePlay video_bitrate:" + InCCChannelBitrate);
        Log.i(TAG, "startLivePlay video_url:" + InLiveUrl);
        Log.i(TAG, "startLivePlay source:" + InM2Ip);
        Log.i(TAG, "startLivePlay urs:" + InUrs);
        Log.i(TAG, "startLivePlay uid:" + InToken);

        // stopLivePlay above has already set the field to null, so a new player is built here on
        // every call.
        if(_ijkplayer == null){
            _ijkplayer = new IjkMediaPlayer();

            // Both setDevMode overloads are called only when dev mode is 1.
            if(_devmode == 1){
                _ijkplayer.setDevMode(1);
                _ijkplayer.setDevMode(true);
            }

            if(_mediacodec == 1){
                _ijkplayer.setMediaCodecEnabled(true);
            }else{
                _ijkplayer.setMediaCodecEnabled(false);
            }

            // The listeners are set before StartPlay, so they are already in place for any event
            // raised while the player starts.
            _ijkplayer.setOnReportStatics(mReportStatics);
            _ijkplayer.setOnReUpdateTextureListener(OnRequestRedrawFunc);
            Log.i(TAG, "startLivePlay2");
            _ijkplayer.setOnGetVbrListListener(GetVbrListListenerFunc);
            Log.i(TAG, "startLivePlay21");
            _ijkplayer.setOnErrorListener(onErrorListener);
            Log.i(TAG, "startLivePlay22");
            _ijkplayer.setOnCompletionListener(onCompletionListener);
            Log.i(TAG, "startLivePlay23");
            int nRet = 0;

            if( 0 == InCCChannelId )
            {
                nRet = _ijkplayer.StartPlay(InLiveUrl);
            }
            else
            {
                // InToken must be a decimal integer, or parseInt throws NumberFormatException out
                // of this method before the player starts.
                int nUid = Integer.parseInt(InToken);
                nRet = _ijkplayer.StartPlay(InLiveUrl, InM2Ip, InUrs, nUid,InExtid, InCCChannelBitrate, InInfo);
            }

            // Any nonzero StartPlay result goes to native as event 23, with the code as the second
            // argument. The texture name is still returned.
            if( 0 != nRet )
            {
                Log.d("NATIVECALL", "nativeOnLiveEvent 795 in");
                nativeOnLiveEvent(23, nRet, 0, 0, 0, 0);
                Log.d("NATIVECALL", "nativeOnLiveEvent 795 out");
            }
        }
        Log.i(TAG, "startLivePlay4" + _ijkplayer.getTextureName());

        return _ijkplayer.getTextureName();
    }

    public static void setLiveVolume(float InLeft, float InRight)
    {
        // Without a player the volume is not stored, so a later player starts at its own default.
        if(_ijkplayer != null)
            _ijkplayer.setVolume(InLeft, InRight);
    }

    /**
     * Stops, releases and drops the player, then clears the texture flag so the next player
     * reports its texture again. With no player, it only clears the flag.
     */
    public static void stopLivePlay(){
        if(_ijkplayer != null){
            _ijkplayer.stop();

            _ijkplayer.release();
            _ijkplayer = null;
        }
        _player_texture_notified = false;
    }

    /**
     * Only logs the error. Nothing is forwarded to native here.
     */
    public static IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "OnErrorListener" + what + " " + extra);
            return false;
        }
    };


    /**
     * Completion is sent to native as event 28 through NativeInterface, not through the private
     * nativeOnLiveEvent.
     */
    public static IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(IMediaPlayer mp) {
            Log.i(TAG, "OnCompletionListener");
            Log.d("NATIVECALL", "LiveProxyNativeOnLiveEvent 680 in");
            NativeInterface.LiveProxyNativeOnLiveEvent(28, 0, 0,0 ,0, 0);
            Log.d("NATIVECALL", "LiveProxyNativeOnLiveEvent 680 out");
        }
    };

    /**
     * Passes at most four bitrate names, padding unused slots with empty strings. Example: a list
     * of six gives a count of 4 and the first four names. A list of two gives a count of 2, with
     * the third and fourth slots empty.
     */
    private static IMediaPlayer.onGetVbrListListener GetVbrListListenerFunc = new IMediaPlayer.onGetVbrListListener() {
        @Override
        public void setVbrList(List<String> lstVbr) {
            int nVbrCount = lstVbr.size();
            if(nVbrCount > 4)
                nVbrCount = 4;
            String strVbr1 = "";
            String strVbr2 = "";
            String strVbr3 = "";
            String strVbr4 = "";
            if( nVbrCount > 0 )
                strVbr1 = lstVbr.get(0);
            if( nVbrCount > 1 )
                strVbr2 = lstVbr.get(1);
            if( nVbrCount > 2 )
                strVbr3 = lstVbr.get(2);
            if( nVbrCount > 3 )
                strVbr4 = lstVbr.get(3);

            Log.d("NATIVECALL", "LiveProxyNativeOnGetVbrList 711 in");
            NativeInterface.LiveProxyNativeOnGetVbrList(nVbrCount, strVbr1, strVbr2, strVbr3, strVbr4);
        }
    };

    /**
     * Each HTTP statistics string goes to native as other-event type 1.
     */
    private static IMediaPlayer.onReportStatics mReportStatics = new IMediaPlayer.onReportStatics() {
      @Override
      public void reportHttpStatics(String strStatics) {
          Log.d("NATIVECALL", "LiveProxyNativeOnLiveOtherEvent 732 in");
          NativeInterface.LiveProxyNativeOnLiveOtherEvent(1, strStatics);
          Log.d("NATIVECALL", "LiveProxyNativeOnLiveOtherEvent 732 out");
      }
    };

    public static String getCurrentVbrName()
    {
        // An empty string stands for "no player" as well as for any empty name the player returns.
        if(_ijkplayer != null)
            return _ijkplayer.getCurrentPlayVbr();
        else
            return "";
    }

    /**
     * True exactly when getPreferH264Decoder names a decoder. A null result means none.
     */
    public static boolean hasHWDecoder()
    {
        boolean bRet = true;

        String _decoder = IjkMediaPlayer.getPreferH264Decoder();
        if(_decoder == null)
            bRet = false;

        return bRet;
    }

    /**
     * Plays an arbitrary URL through setDataSource and prepareAsync instead of StartPlay. Only the
     * redraw, error and completion listeners are attached, so no bitrate list or statistics reach
     * native on this path.
     */
    public static int startLiveStream(String input_url){
        Log.i(TAG, "startLiveStream");
        if(_ijkplayer != null){
            stopLivePlay();
        }

        if(_ijkplayer == null){
            _ijkplayer = new IjkMediaPlayer();

            _ijkplayer.setOnReUpdateTextureListener(OnRequestRedrawFunc);
            try {
                // Each checked or runtime exception from setDataSource is caught, logged and
                // printed.
                _ijkplayer.setDataSource(input_url);
            }catch(IllegalArgumentException e){
                Log.i(TAG, "startLiveStream IllegalArgumentException");
                e.printStackTrace();
            }catch(SecurityException e)
            {
                Log.i(TAG, "startLiveStream SecurityException");
                e.printStackTrace();}
            catch(IllegalStateException e)
            {Log.i(TAG, "startLiveStream IllegalStateException");
                e.printStackTrace();}
            catch(IOException e)
            {Log.i(TAG, "startLiveStream IOException");
                e.printStackTrace();}

            _ijkplayer.setOnErrorListener(onErrorListener);
            _ijkplayer.setOnCompletionListener(onCompletionListener);
            // prepareAsync returns before preparation finishes, so the texture name below is read
            // from a player that may not be playing yet.
            _ijkplayer.prepareAsync();
        }

        Log.i(TAG, "startLiveStream" + _ijkplayer.getTextureName());

        return _ijkplayer.getTextureName();
    }

    public static void onResume() {
        if (_ijkplayer != null) {
            // Pauses and resumes only the video display, and only for an existing player.
            _ijkplayer.resumeVideoDisplay();
        }
    }

    public static void onPause() {
        if (_ijkplayer != null) {
            _ijkplayer.pauseVideoDisplay();
        }
    }

    /**
     * Releases without calling stop. Any later start call builds a new player, which reports its
     * texture to native again.
     */
    public static void onDestroy() {
        if (_ijkplayer != null) {
            _ijkplayer.release();
            _ijkplayer = null;
        }
        _player_texture_notified = false;
    }

    /**
     * These are bound to native code. The player listeners above reach native through
     * NativeInterface instead, so native receives events on two routes.
     */
    private static native void  nativeOnLiveEvent(int EventType,int MsgType, int Arg1,int Arg2,int Arg3, int Arg4 );
    private static native void nativeOnLivePlayerTextureUpdate(int InTextureId,int Width, int Height);
    private static native void nativeOnCCVoiceEvent(int InEventType,int InRetVal,String InResult, int InContext );
    private static native void nativeOnGetCCMsg(String InResult);
}
