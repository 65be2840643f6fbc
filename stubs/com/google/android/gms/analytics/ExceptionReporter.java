// Working replacement for the analytics SDK (its implementation is not served here): an uncaught
// exception handler that sends a fatal exception hit describing the crash, dispatches it at once,
// then hands the crash on to the previous handler.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
  private final Tracker tracker;
  private final Thread.UncaughtExceptionHandler previous;
  private final Context context;

  public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
    this.tracker = tracker;
    this.previous = previous;
    this.context = context;
  }

  @Override public void uncaughtException(Thread thread, Throwable throwable) {
    StringBuilder description = new StringBuilder(throwable.getClass().getSimpleName());
    StackTraceElement[] trace = throwable.getStackTrace();
    if (trace.length > 0) {
      description.append(" (@").append(trace[0].getClassName()).append(':')
          .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
    }
    description.append(" {").append(thread.getName()).append('}');
    tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description.toString()).setFatal(true).build());
    GoogleAnalytics.getInstance(context).dispatchLocalHits();
    if (previous != null) {
      previous.uncaughtException(thread, throwable);
    }
  }
}
