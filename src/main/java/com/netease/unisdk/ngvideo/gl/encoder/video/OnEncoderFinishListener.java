package com.netease.unisdk.ngvideo.gl.encoder.video;

/**
 * Told when TextureMovieEncoder has finished its file.
 */
public interface OnEncoderFinishListener {
    void onEncoderFinish();
}
