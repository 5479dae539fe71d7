/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.github.CymChad), which no registry here serves:
 * a row whose sub-rows the adapter shows below it when expanded.
 */
package com.chad.library.adapter.base.entity;

import java.util.List;

public interface IExpandable<T> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    List<T> getSubItems();
}
