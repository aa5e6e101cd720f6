/*
 * Pairs a language code with the list of pages for that language, as a serializable holder.
 */
package com.alsanix.android.eo.object;

import java.io.Serializable;
import java.util.List;

public class MYTAppPageParent implements Serializable {
    private static final long serialVersionUID = -716458075712716635L;

    public String mLanguage;
    public List<MYTAppPage> mPages;

    public MYTAppPageParent(String language, List<MYTAppPage> pages) {
        mLanguage = language;
        mPages = pages;
    }
}
