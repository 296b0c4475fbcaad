package com.netease.neox;

import com.netease.unisdk.ngvideo.helper.FFmpegNativeHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the FFmpeg native libraries (libffmpeg, libngvideo) behind FFmpegNativeHelper's
 * native run: it runs this machine's ffmpeg (Debian's, /usr/bin/ffmpeg) with the given arguments,
 * the first being "ffmpeg" as a native main's argv has it, and returns its exit code. ffmpeg's
 * output is printed when it fails. Setenv is the device's setenv (Android's libcore.io.Os, which
 * FFmpegHelper reaches by reflection and a JVM lacks): it sets the variable in this process's
 * environment, which System.getenv reads and ffmpeg inherits. Both are registered in
 * robolectric.properties.
 */
@Implements(FFmpegNativeHelper.class)
public class ShadowFFmpegNativeHelper {
    @Implementation
    protected static int run(String[] commands) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(commands).redirectErrorStream(true);
        Process process = builder.start();
        process.getOutputStream().close();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        in.transferTo(log);
        int code = process.waitFor();
        if (code != 0) {
            System.out.println("[ffmpeg] " + Arrays.toString(commands) + " exit " + code + "\n" + log);
        }
        return code;
    }

    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class Setenv extends ShadowLinux {
        @Implementation
        @SuppressWarnings("unchecked")
        protected void setenv(String name, String value, boolean overwrite) throws Exception {
            Map<String, String> env = System.getenv();
            Field map = env.getClass().getDeclaredField("m"); // the unmodifiable view's map
            map.setAccessible(true);
            if (overwrite || !env.containsKey(name)) {
                ((Map<String, String>) map.get(env)).put(name, value);
            }
        }
    }
}
