package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.PropertySet;

import org.junit.jupiter.api.Test;

class PropertyRulesTest
{
  /** A property set of the handlers under test, applied as a connection applies its sets. */
  private static final class HandlerSet extends PropertySet
  {
    HandlerSet()
    {
      super("test");
      getRegistry().register("project", true, true, true, (String)null, new ProjectPropertyHandler());
      getRegistry().register("serviceAccountPrivateKey", true, true, true, (String)null,
          ConnectionPropertyHandler.INSTANCE);
    }
  }

  private static ConnectionProperties apply(PropertySet set, String... pairs)
  {
    ConnectionProperties props = new ConnectionProperties();
    for (int i = 0; i < pairs.length; i += 2)
      props.set(pairs[i], pairs[i + 1]);
    set.apply(null, props);
    return props;
  }

  private static int error(Runnable r)
  {
    return assertThrows(DriverException.class, r::run).getErrorNumber();
  }

  @Test
  void projectAndKeyFileAreNormalizedAndValidated()
  {
    HandlerSet set = new HandlerSet();

    ConnectionProperties props = apply(set, "project", " my.proj ", "serviceAccountPrivateKey", " /k/sa.json ");
    assertEquals("my:proj", props.getString("project"));
    assertEquals("/k/sa.json", props.getString("serviceAccountPrivateKey"));

    assertEquals("", apply(set, "serviceAccountPrivateKey", "sa.p12").getString("project"));
    assertEquals(10601, error(() -> apply(set, "project", "a:b.c", "serviceAccountPrivateKey", "sa.p12")));
    // the suffix test is case-sensitive, and a missing key fails too
    assertEquals(10610, error(() -> apply(set, "project", "a", "serviceAccountPrivateKey", "sa.P12")));
    assertEquals(10610, error(() -> apply(set, "project", "a")));
  }

  @Test
  void localPropertiesHaveDefaultsAndBounds()
  {
    ConnectionProperties props = apply(GoogleBigQueryLocalProperties.INSTANCE);
    assertEquals(65535, props.getInt(GoogleBigQueryLocalProperties.VARCHAR_LENGTH));
    assertNull(props.getString(GoogleBigQueryLocalProperties.SCHEMA_SET));

    assertEquals(1, apply(GoogleBigQueryLocalProperties.INSTANCE, "varcharlength", "1").getInt("VARCHARLENGTH"));
    assertEquals(PropertySet.OUT_OF_RANGE, error(() -> apply(GoogleBigQueryLocalProperties.INSTANCE, "varcharlength", "0")));
  }
}
