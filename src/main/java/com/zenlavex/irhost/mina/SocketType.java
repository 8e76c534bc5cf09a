/*
 * Lists the ways of communicating; UDP is its only constant.
 */
package com.zenlavex.irhost.mina;

/**
 * 通讯方式
 */
public enum SocketType {
    UDP
}
