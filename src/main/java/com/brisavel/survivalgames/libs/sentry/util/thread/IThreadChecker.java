/*
 * Declares the queries a thread checker answers: whether a thread, given by id, by Thread or
 * SentryThread, or the current one, is the main thread, plus the current thread's name and system
 * id.
 */
package com.brisavel.survivalgames.libs.sentry.util.thread;

import com.brisavel.survivalgames.libs.sentry.protocol.SentryThread;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

@ApiStatus.Internal
public interface IThreadChecker {
  boolean isMainThread(long threadId);

  boolean isMainThread(@NotNull Thread thread);

  boolean isMainThread();

  boolean isMainThread(@NotNull SentryThread thread);

  @NotNull
  String getCurrentThreadName();

  long currentThreadSystemId();
}
