/*
 * Delivers an asynchronous outcome: a T result on success, or the Exception that ended the work.
 */
package com.evrania.sdk;

public interface AppInstallCallback<T> {
    void onSuccess(T result);
    void onFailure(Exception error);
}
