/*
 * Shows a single console progress bar driven by static state: start sets the total and redraw step
 * and draws the empty bar, advance counts units and redraws every step-th call, and finish
 * completes the bar and deactivates it. A total of -1 draws no bar and prints "ready." on finish.
 * Messages are buffered until flushMessages logs them at info level.
 */
package com.liferay.tools.patching.store;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Console progress bar for long-running operations, plus messages buffered for later logging.
 */
public class ProgressIndicator {

  private static Logger log = Logger.getLogger(ProgressIndicator.class);

  private static int total;
  private static boolean enabled = true;
  /**
   * Above zero, console output from start, progress drawing and finish is suppressed; enabled
   * separately controls printResource and newLine.
   */
  private static int quiet = 0;
  private static int current;
  private static List<String> messages = new ArrayList<String>();
  private static int step;
  private static boolean active = false;

  public static void advance () {
    if (!active) {
      return;
    }

    current++;

    // Extra advance calls cannot push the bar past 100%.
    if (current > total) {
      current = total;
    }

    if (current % step == 0) {
      printProgress(false);
    }
  }

  public static void addMessage (String message) {
    messages.add(message);
  }

  public static void start (String operationDescription, int total) {
    if (quiet < 1) {
      System.out.print(operationDescription);
    }

    ProgressIndicator.total = total;
    current = 0;
    // The bar redraws about 40 times per run, e.g. a total of 200 redraws every 5 advances; totals
    // below 40 redraw on every advance.
    step = total / 40;

    if (step == 0) {
      step = 1;
    }

    active = true;

    printProgress(true);
  }

  public static void flushMessages () {
    for (String message : messages) {
      log.info(message);
    }
    messages.clear();
  }

  public static void printResource (String resourceName) {
    if (enabled) {
      FileUtil.printResource(resourceName);
    }
  }

  public static void newLine () {
    if (enabled) {
      System.out.println();
    }
  }

  public static void finish () {
    current = total;
    if (total != -1) {
      printProgress(false);
    }
    else if (quiet < 1) {
      System.out.print("ready.");
    }

    if (quiet < 1) {
      System.out.println();
    }

    active = false;
  }

  public static void setEnabled (boolean enabled) {
    ProgressIndicator.enabled = enabled;
  }

  public static void suppress (int level) {
    quiet = 1;
  }

  private static void printProgress (boolean transparent) {
    if (quiet > 0) {
      return;
    }

    if (total == -1) {
      return;
    }

    if (!transparent) {
      // Twenty-two backspaces erase the previous bar: one bracket, 20 cells, one bracket.
      System.out.print("\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b[");
    }
    else {
      System.out.print("[");
    }

    int completionPercent = 100;
    // A total of zero counts as fully complete.
    if (total != 0) {
      completionPercent = current * 100 / total;
    }

    // Each dot is 5%, e.g. current 30 of total 40 gives 75%, so 15 dots and 5 spaces.
    for (int i = 0; i < (completionPercent / 5); i++) {
      System.out.print(".");
    }

    for (int i = (completionPercent / 5); i < 20; i++) {
      System.out.print(" ");
    }

    System.out.print("]");
  }

}
