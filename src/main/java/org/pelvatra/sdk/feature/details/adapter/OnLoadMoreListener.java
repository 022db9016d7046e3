/*
 * Declares a single callback, loadMoreData, that takes and returns nothing.
 */
package org.pelvatra.sdk.feature.details.adapter;

public interface OnLoadMoreListener {
    public void loadMoreData();
}
