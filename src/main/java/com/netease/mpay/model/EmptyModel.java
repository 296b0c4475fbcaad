package com.netease.mpay.model;

/** A result that carries nothing: the screen is done. */
public class EmptyModel extends ModelBase {
}
