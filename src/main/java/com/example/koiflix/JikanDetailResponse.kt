/*
 * Wraps one full anime detail object under data, which may be null.
 */
package com.example.koiflix

data class JikanDetailResponse(val data: JikanAnimeFull?)
