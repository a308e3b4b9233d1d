// Stands in for com.scwang.smartrefresh 1.x's RefreshLayout interface (not served by any registry).
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh();
}
