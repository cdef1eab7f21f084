// Stand-in for com.giphy.sdk.core.models.Pagination of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.models;

public class Pagination {
    private final int totalCount;
    private final int count;
    private final int offset;

    public Pagination(int totalCount, int count, int offset) {
        this.totalCount = totalCount;
        this.count = count;
        this.offset = offset;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getCount() {
        return count;
    }

    public int getOffset() {
        return offset;
    }
}
