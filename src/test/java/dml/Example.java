/*
 * main runs the single play test through JUnitCore, prints failure traces and exits with 0 or 1.
 * play echoes each input line with its result or error, then prints the Unity messages logged
 * since the previous line, tracked by the printed counter. call picks the first public static
 * method of the named dml class whose name and argument count fit the line, and convert turns each
 * word into that parameter's type.
 */
package dml;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Does Unity's part: launches OverrideActivity under Robolectric, with the Play Store's billing
 * stand-in installed, then calls "Class method arg..." lines from standard input as a game's
 * scripts would through AndroidJavaClass.CallStatic. The last parameter takes the rest of the line,
 * "" is an empty string and @ the value that the previous call returned.
 */
public class Example extends GameTest {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Example.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void play() throws Exception {
    installPlayStore(activity);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Object previous = null;
    int printed = 0;
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) {
        continue;
      }
      try {
        previous = call(line.trim(), previous);
        // Idling after each call lets posted work and its messages happen before the result and
        // messages are printed.
        idle();
        System.out.println(line.trim() + " -> " + previous);
      } catch (InvocationTargetException e) {
        System.out.println(line.trim() + " -> error: " + e.getCause());
      } catch (Exception e) {
        System.out.println(line.trim() + " -> error: " + e);
      }
      List<String> messages = messages();
      for (; printed < messages.size(); printed++) {
        System.out.println("  UnitySendMessage " + messages.get(printed));
      }
    }
  }

  static Object call(String line, Object previous) throws Exception {
    // Splitting into at most three parts keeps every argument in the third word: "IAP bind key
    // Shop" gives IAP, bind and "key Shop".
    String[] words = line.split("\\s+", 3);
    if (words.length < 2) {
      throw new IllegalArgumentException("expected: Class method arg...");
    }
    String rest = words.length > 2 ? words[2] : "";
    for (Method method : Class.forName("dml." + words[0]).getMethods()) {
      int count = method.getParameterCount();
      // Splitting the rest into count parts lets the last parameter keep its spaces: with two
      // parameters, "a b c" gives "a" and "b c".
      String[] parts = count == 0 ? new String[0] : rest.split("\\s+", count);
      // A method taking nothing needs an empty rest, one taking parameters needs exactly that many
      // parts; among overloads with the same count the first in getMethods order is used, and a
      // conversion error there is not retried on the next.
      if (!method.getName().equals(words[1]) || !Modifier.isStatic(method.getModifiers())
          || (count == 0 ? !rest.isEmpty() : rest.isEmpty() || parts.length != count)) {
        continue;
      }
      Object[] values = new Object[count];
      for (int i = 0; i < count; i++) {
        values[i] = convert(parts[i], method.getParameterTypes()[i], previous);
      }
      return method.invoke(null, values);
    }
    throw new NoSuchMethodException("dml." + words[0] + "." + words[1] + " taking " + rest);
  }

  static Object convert(String word, Class<?> type, Object previous) {
    // @ is checked before the "" marker and type conversion, so the previous result passes through
    // whatever its type.
    if (word.equals("@")) {
      return previous;
    }
    if (word.equals("\"\"")) {
      word = "";
    }
    if (type == int.class) {
      return Integer.parseInt(word);
    }
    if (type == long.class) {
      return Long.parseLong(word);
    }
    if (type == double.class) {
      return Double.parseDouble(word);
    }
    if (type == boolean.class) {
      return Boolean.parseBoolean(word);
    }
    // Any other parameter type gets the word as a String.
    return word;
  }
}
