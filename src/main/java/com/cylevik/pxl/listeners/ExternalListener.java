/*
 * Callback that receives a token string, or null, from the file search.
 */
package com.cylevik.pxl.listeners;

public interface ExternalListener {
    public void onTokenFound(final String token);
}
