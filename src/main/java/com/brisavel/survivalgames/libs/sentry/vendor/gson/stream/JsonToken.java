package com.brisavel.survivalgames.libs.sentry.vendor.gson.stream;

import org.jetbrains.annotations.ApiStatus;

/**
 * Kinds of token met while reading a JSON stream. NAME appears only inside objects, one before
 * each property value.
 */
@ApiStatus.Internal
public enum JsonToken {

  /** The opening of a JSON array. */
  BEGIN_ARRAY,

  /** The closing of a JSON array. */
  END_ARRAY,

  /** The opening of a JSON object. */
  BEGIN_OBJECT,

  /** The closing of a JSON object. */
  END_OBJECT,

  /** The name of a JSON object property. */
  NAME,

  /** A JSON string. */
  STRING,

  /** A JSON number. */
  NUMBER,

  /** A JSON {@code true} or {@code false}. */
  BOOLEAN,

  /** A JSON {@code null}. */
  NULL,

  /** The end of the JSON stream. */
  END_DOCUMENT
}
