package com.taobao.weex.bridge;

/**
 * Stand-in for the hybrid-app runtime's Weex callback, which no registry serves: what a module
 * passes here reaches the JS callback. invoke answers once; invokeAndKeepAlive keeps the callback
 * usable for further answers.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
