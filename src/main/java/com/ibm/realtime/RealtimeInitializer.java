package com.ibm.realtime;

import javax.realtime.AsyncEvent;

/**
 * Class that creates an AsyncEvent when it is initialized.
 *
 */
public class RealtimeInitializer {

  static {
    // Creating an AsyncEvent forces that class to load and initialize when this class does; the
    // instance is discarded.
    new AsyncEvent();
  }
}
