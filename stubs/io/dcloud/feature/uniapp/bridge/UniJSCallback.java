package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the hybrid-app runtime's uni callback, which no registry serves: what a module
 * passes here reaches the JS callback. invoke answers once; invokeAndKeepAlive keeps the callback
 * usable for further answers.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
