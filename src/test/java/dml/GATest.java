/*
 * Tests compare the messages logged under the GAv4 tag with expected hit strings after GA calls:
 * which parameters each call is expected to add or leave out, how long hits wait before they
 * appear, and how the default uncaught exception handler is expected to be chained.
 */
package dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class GATest extends GameTest {

  static List<String> hits() {
    return logs("GAv4");
  }

  @Test
  public void hitsCarryTheirParameters() {
    GA.tracker = null;
    Tracker t = GA.newTracker("UA-1-1");
    // Empty strings and the zero value are expected to leave their parameters out of the hit, as
    // the first expected line shows.
    GA.sendEvent(t, "cat", "act", "", 0);
    GA.set(t, "&cd", "Title");
    GA.sendScreenView(t);
    // Setting &cd to an empty string is expected to drop the screen name from the next hit.
    GA.set(t, "&cd", "");
    GA.sendScreenView(t);
    GA.sendException(t, "boom", false);
    GA.sendSocialInteraction(t, "net", "like", "page");
    GA.sendTiming(t, "load", 250, "", "");
    // Each sale is expected to log two hits, a transaction and an item with quantity 1; an empty
    // last argument leaves iv out, while "Coins" adds it.
    GA.sendEcommerce(t, "T1", "shop", "p1", "Gem", 1.5, "USD", "");
    GA.sendEcommerce(t, "T2", "shop", "p2", "Coin", 2, "EUR", "Coins");

    assertEquals(List.of(
        "v=1&tid=UA-1-1&t=event&ec=cat&ea=act",
        "v=1&tid=UA-1-1&cd=Title&t=screenview",
        "v=1&tid=UA-1-1&t=screenview",
        "v=1&tid=UA-1-1&t=exception&exd=boom&exf=0",
        "v=1&tid=UA-1-1&t=social&sn=net&sa=like&st=page",
        "v=1&tid=UA-1-1&t=timing&utc=load&utt=250",
        "v=1&tid=UA-1-1&t=transaction&ti=T1&ta=shop&tr=1.5&tt=0.0&ts=0.0&cu=USD",
        "v=1&tid=UA-1-1&t=item&ti=T1&ic=p1&in=Gem&ip=1.5&iq=1&cu=USD",
        "v=1&tid=UA-1-1&t=transaction&ti=T2&ta=shop&tr=2.0&tt=0.0&ts=0.0&cu=EUR",
        "v=1&tid=UA-1-1&t=item&ti=T2&ic=p2&in=Coin&ip=2.0&iq=1&cu=EUR&iv=Coins"), hits());
  }

  @Test
  public void hitsWaitForTheDispatchPeriod() {
    Tracker t = GA.newTracker("UA-1-3");
    // Enabling advertising id collection is expected to add ate=1 to the hit.
    GA.setAdvertisingIdCollection(t, true);
    GA.setDispatchInterval(2.9);
    GA.sendScreenView(t);
    // Nothing may be logged after 1999 ms of idling, and the hit must be logged once one more
    // millisecond has passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
    assertEquals(List.of(), hits());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    GA.setDispatchInterval(0);
    assertEquals(List.of("v=1&tid=UA-1-3&ate=1&t=screenview"), hits());
  }

  @Test
  public void crashesAreReportedOnceTheFirstTrackerExists() {
    GA.tracker = null;
    GA.reporter = null;
    // The default handler is global to the JVM, so the original is saved and put back at the end.
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] handedOn = new Throwable[1];
    Thread.UncaughtExceptionHandler previous = (thread, e) -> handedOn[0] = e;
    Thread.setDefaultUncaughtExceptionHandler(previous);
    // Without a tracker, this call is expected to leave the default handler alone.
    GA.trackUncaughtExceptions();
    assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());

    // Creating the first tracker is expected to install the reporter as the default handler.
    GA.newTracker("UA-1-2");
    Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
    assertSame(GA.reporter, reporter);
    // A second call must not wrap the reporter again, so defaultHandler still holds the handler
    // that was default before it.
    GA.trackUncaughtExceptions();
    assertSame("installed once", previous, GA.defaultHandler);
    GA.reporter = null;
    Thread.setDefaultUncaughtExceptionHandler(previous);
    GA.trackUncaughtExceptions();
    reporter = Thread.getDefaultUncaughtExceptionHandler();
    assertSame("with a tracker, installed at once", GA.reporter, reporter);

    Throwable crash = new IllegalStateException("crash");
    // The reporter is expected to log an exception hit whose description starts with the
    // exception's class name and carries exf=1, then hand the same throwable to the previous
    // handler.
    reporter.uncaughtException(Thread.currentThread(), crash);
    assertTrue(hits().get(0), hits().get(0).matches("v=1&tid=UA-1-2&t=exception&exd=IllegalStateException.*&exf=1"));
    assertSame(crash, handedOn[0]);
    Thread.setDefaultUncaughtExceptionHandler(original);
  }
}
