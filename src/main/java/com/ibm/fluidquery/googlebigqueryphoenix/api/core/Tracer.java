package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one log entry of name/value pairs at a time and writes it to a JDK logger.
 */
public class Tracer
{
  private final Logger logger;
  private final StringBuilder entry = new StringBuilder();

  public Tracer(final Logger logger)
  {
    this.logger = logger;
  }

  public boolean isEnabled()
  {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isFineEnabled()
  {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isFinerEnabled()
  {
    return logger.isLoggable(Level.FINER);
  }

  /**
   * Starts a new entry.
   */
  public Tracer begin()
  {
    entry.setLength(0);
    return this;
  }

  public Tracer add(final String text)
  {
    entry.append(entry.length() == 0 ? "" : ", ").append(text);
    return this;
  }

  public Tracer add(final String name, final Object value)
  {
    return add(name + "=" + value);
  }

  /**
   * Writes the entry, headed by where it was made, and starts a new one.
   */
  public void log(final Level level, final String where)
  {
    logger.log(level, where + ": " + entry);
    entry.setLength(0);
  }
}
