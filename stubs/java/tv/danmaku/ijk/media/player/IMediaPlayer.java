package tv.danmaku.ijk.media.player;

import java.util.List;

/**
 * Stand-in for the player library's listener types (the CC build of ijkplayer, native code, not
 * rebuilt): only those the client sets.
 */
public interface IMediaPlayer {
    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> vbrList);
    }

    interface onReportStatics {
        void reportHttpStatics(String statics);
    }
}
