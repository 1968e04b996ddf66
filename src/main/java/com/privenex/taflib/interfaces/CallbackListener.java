/*
 * Callback base class whose onFinish does nothing unless a subclass overrides it.
 */
package com.privenex.taflib.interfaces;

public class CallbackListener {
    public void onFinish(boolean success, Object data){}
}
