/*
 * Immutable holder for one recorded network request or response: an optional status code, an
 * optional size, an optional body and a header map, all fixed at construction and read back
 * through getters.
 */
package com.brisavel.survivalgames.libs.sentry.util.network;

import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class ReplayNetworkRequestOrResponse {
  private final @Nullable Integer statusCode;
  private final @Nullable Long size;
  private final @Nullable NetworkBody body;
  private final @NotNull Map<String, String> headers;

  public ReplayNetworkRequestOrResponse(
      final @Nullable Long size,
      final @Nullable NetworkBody body,
      final @NotNull Map<String, String> headers) {
    // Requests carry no status code, so this constructor leaves it null and passes the other
    // values to the full constructor.
    this(null, size, body, headers);
  }

  public ReplayNetworkRequestOrResponse(
      final @Nullable Integer statusCode,
      final @Nullable Long size,
      final @Nullable NetworkBody body,
      final @NotNull Map<String, String> headers) {
    this.statusCode = statusCode;
    this.size = size;
    this.body = body;
    // The header map is stored by reference, not copied, so later changes to the caller's map show
    // through getHeaders and toString.
    this.headers = headers;
  }

  public @Nullable Integer getStatusCode() {
    return statusCode;
  }

  public @Nullable Long getSize() {
    return size;
  }

  public @Nullable NetworkBody getBody() {
    return body;
  }

  public @NotNull Map<String, String> getHeaders() {
    return headers;
  }

  @Override
  public String toString() {
    return "ReplayNetworkRequestOrResponse{"
        + "statusCode="
        + statusCode
        + ", size="
        + size
        + ", body="
        + body
        + ", headers="
        + headers
        + '}';
  }
}
