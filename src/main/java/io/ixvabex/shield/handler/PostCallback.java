/*
 * Receives one JSON reply string; Requests calls it from the owner's lifecycleScope.
 */
package io.ixvabex.shield.handler;

public interface PostCallback {
    void onPostComplete(String response);
}
