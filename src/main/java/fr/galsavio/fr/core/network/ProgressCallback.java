/*
 * Callback that adds progress(int) reports alongside success and failure.
 */
package fr.galsavio.fr.core.network;

public interface ProgressCallback<T> extends Callback<T> {

    void progress(int progress);

    void failure(BREDError error);

    void success(T result);
}
