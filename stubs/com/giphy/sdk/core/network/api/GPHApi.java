// Stand-in for com.giphy.sdk.core.network.api.GPHApi of the GIPHY core SDK 1.0.2 (trending and search only).
package com.giphy.sdk.core.network.api;

import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.response.ListMediaResponse;

import java.util.concurrent.Future;

public interface GPHApi {
    Future search(String searchQuery, MediaType type, Integer limit, Integer offset,
                  RatingType rating, LangType lang,
                  CompletionHandler<ListMediaResponse> completionHandler);

    Future trending(MediaType type, Integer limit, Integer offset, RatingType rating,
                    CompletionHandler<ListMediaResponse> completionHandler);
}
