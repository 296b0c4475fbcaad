package com.dodola.rocoo;

/**
 * Stand-in for the RocooFix hot-fix marker class, which no registry serves. The account screens
 * name it only inside dead `if (Boolean.FALSE)` blocks, so it is empty.
 */
public class Hack {
}
