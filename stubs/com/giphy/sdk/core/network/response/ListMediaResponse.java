// Stand-in for com.giphy.sdk.core.network.response.ListMediaResponse of the GIPHY core SDK 1.0.2.
package com.giphy.sdk.core.network.response;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.Pagination;

import java.util.List;

/**
 * Pagination is public here; the SDK exposes a getter.
 */
public class ListMediaResponse {
    private List<Media> data;
    public Pagination pagination;

    public ListMediaResponse(List<Media> data, Pagination pagination) {
        this.data = data;
        this.pagination = pagination;
    }

    public List<Media> getData() {
        return data;
    }
}
