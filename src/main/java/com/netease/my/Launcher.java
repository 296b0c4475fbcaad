package com.netease.my;

/**
 * How the game was launched. Nothing in this client sets IsFromGameCenter: it stays false unless
 * a launch from the vivo game centre sets it.
 */
public class Launcher {
    public static boolean IsFromGameCenter = false;
}
