/*
 * Hooks for a background job producing a T, with doBackground computing the result.
 */
package de.solralor.fun.backend.FSBackend.callbacks;

public interface LocalFileSystemCallback<T> {

    void onPreExecute();

    void onSuccess(T response);

    T doBackground();

    void onResourceNull();

    void onPostExecute();
}
