package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper. The engine's renderer is not rebuilt and the
 * stand-in activity shows no GL surface, so no renderer name is known.
 */
public class Cocos2dxHelper {
    public static String getGPUInfo() {
        return "unknown";
    }
}
