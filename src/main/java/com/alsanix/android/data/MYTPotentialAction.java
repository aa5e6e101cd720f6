package com.alsanix.android.data;

/**
 * A link a collection item offers, such as a web page.
 */
public interface MYTPotentialAction {

    String getType();

    /**
     * The link target; getType gives the kind of action.
     */
    String getUrl();
}
