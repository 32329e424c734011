/*
 * No-op base for LocalFileSystemCallback: every hook does nothing and doBackground returns null,
 * so subclasses override only what they need.
 */
package de.solralor.fun.backend.FSBackend.callbacks;

public abstract class EmptyLocalFileSystemCallback<T> implements LocalFileSystemCallback<T> {

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onSuccess(T response) {

    }

    @Override
    public T doBackground() {
        return null;
    }

    @Override
    public void onResourceNull() {

    }

    @Override
    public void onPostExecute() {

    }
}
