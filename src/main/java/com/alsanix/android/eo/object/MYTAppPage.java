/*
 * Represents one content page of an app, parsed from JSON or XML, and can be linked into a tree.
 * The tree is not built by parsing: callers group pages by getParentId and attach children through
 * addChildPage or setChildPages. Pages are equal when their mId values are equal, which also
 * collapses duplicate children in the set. Sorting uses compareTo on the position, with
 * unpositioned pages first.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="app-page", strict=false)
public class MYTAppPage implements Serializable, Comparable<MYTAppPage> {
    private static final long serialVersionUID = 4705196215757739372L;

    /**
     * Bound only from XML; a JSON parse leaves this null.
     */
    @Element(name="app-id", required = false)
    public Integer mAppId;

    @JsonProperty("id")
    @Element(name="id", required = false)
    public Integer mId;

    @JsonProperty("title")
    @Element(name="title", required = false)
    public String mTitle;

    @JsonProperty("body")
    @Element(name="body", required = false)
    public String mBody;

    /**
     * Null marks a top-level page; see isChildPage.
     */
    @JsonProperty("parent_id")
    @Element(name="parent-id", required = false)
    private Integer mParentId;

    @JsonProperty("position")
    @Element(name="position", required = false)
    private Integer mPosition;

    /**
     * JSON-only header images; both getters below return null when this object is absent.
     */
    @JsonProperty("images")
    private ImagesData mImagesData;

    private static class ImagesData implements Serializable {
        private static final long serialVersionUID = 2352932502400562023L;

        @JsonProperty("header_landscape")
        String mHeaderLandscape;

        @JsonProperty("header_portrait")
        String mHeaderPortrait;
    }

    @Nullable
    public String getHeaderImagePortrait() {
        return mImagesData == null ? null : mImagesData.mHeaderPortrait;
    }

    @Nullable
    public String getHeaderImageLandscape() {
        return mImagesData == null ? null : mImagesData.mHeaderLandscape;
    }

    /**
     * A LinkedHashSet keeps children in insertion order and drops a second page with the same mId,
     * using the equals and hashCode below.
     */
    private final Set<MYTAppPage> mChildPages = new LinkedHashSet<>();

    @NonNull
    public List<MYTAppPage> getChildPages() {
        // Returns a copy, so changing the returned list does not change this page's children.
        return new ArrayList<>(mChildPages);
    }

    /**
     * Replaces all children; duplicates by mId in the input keep only their first occurrence.
     */
    public void setChildPages(@NonNull List<MYTAppPage> childPages) {
        mChildPages.clear();
        mChildPages.addAll(childPages);
    }

    /**
     * A child whose mId equals an existing child's is ignored, and the original stays in place.
     */
    public void addChildPage(@NonNull MYTAppPage childPage) {
        mChildPages.add(childPage);
    }

    /**
     * Depends only on parent-id being present, not on whether this page is in any parent's child
     * set.
     */
    public boolean isChildPage() {
        return mParentId != null;
    }

    @Nullable
    public Integer getParentId() {
        return mParentId;
    }

    // ------------------------------------------------------
    // Equals & HashCode
    // ------------------------------------------------------
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        MYTAppPage that = (MYTAppPage)o;

        // Identity is mId alone, so a page without an id throws a NullPointerException when
        // compared here or hashed.
        return mId.equals(that.mId);
    }

    @Override
    public int hashCode() {
        // Matches equals: pages with the same mId hash alike, which the child set depends on.
        return mId.hashCode();
    }

    // ------------------------------------------------------
    // Comparable
    // ------------------------------------------------------

    @Override
    public int compareTo(@NonNull MYTAppPage another) {
        // Pages without a position come first; the rest are ordered by position. Equal positions,
        // or two missing positions, give 0.
        if (mPosition == null) return another.mPosition == null ? 0 : -1;
        if (another.mPosition == null) return 1;
        // Example: positions 3 and 1 give a positive result, so 3 sorts after 1. Pages with equal
        // positions but different ids compare as 0 while still being unequal, so a stable sort
        // such as Collections.sort keeps their input order.
        return mPosition.compareTo(another.mPosition);
    }
}
