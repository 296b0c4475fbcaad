package com.netease.utils.storage;

import java.io.File;

public class StorageUtil {

    /**
     * @return whether the volume that holds pFilePath (or its nearest existing folder) has
     * pBytes free
     */
    public static boolean canStore(String pFilePath, long pBytes) {
        File dir = new File(pFilePath).getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.getUsableSpace() >= pBytes;
    }
}
