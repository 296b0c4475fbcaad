package com.netease.push.utils;

/**
 * Stand-in for the push SDK's constants: the bit of a day of the month in a month-repeat mask.
 */
public class PushConstants {
    /** Day 1 is bit 0, day 31 is bit 30. */
    public static int MONTH_DAY(int day) {
        return 1 << (day - 1);
    }
}
