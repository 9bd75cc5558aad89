/*
 * Checks that a configured GoogleBigQueryDataSource survives JNDI storage: its settings go into a
 * Reference, the factory rebuilds a data source from that Reference, and the rebuilt one reports
 * both the set values and the defaults in its name-value string.
 */
package com.ibm.fluidquery.jdbcx.googlebigquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.naming.Reference;

import org.junit.jupiter.api.Test;

class GoogleBigQueryDataSourceTest
{
  @Test
  void propertiesGoThroughTheReferenceAndComeBack() throws Exception
  {
    GoogleBigQueryDataSource ds = new GoogleBigQueryDataSource();
    ds.setProjectId("demo");
    ds.setServiceAccountPrivateKey("/keys/sa.json");
    ds.setAllowLargeResults(true);
    ds.setJsonFormat("json");
    ds.setWsFetchSize(500);
    ds.setUseQueryCache(false);

    // The Reference holds every value as a string under the property names, such as project and
    // wsfetchsize, not under the setter names.
    Reference ref = ds.getReference();
    assertEquals(GoogleBigQueryDataSourceFactory.class.getName(), ref.getFactoryClassName());
    assertEquals("demo", ref.get("project").getContent());
    assertEquals("500", ref.get("wsfetchsize").getContent());
    assertEquals("false", ref.get("useQueryCache").getContent());
    // defaults and unset values are left out
    assertNull(ref.get("wstimeout"));
    assertNull(ref.get("syntax"));
    assertNull(ref.get("refreshSchemaForDDL"));
    assertNull(ref.get("dataset"));

    GoogleBigQueryDataSource back = (GoogleBigQueryDataSource)
        new GoogleBigQueryDataSourceFactory().getObjectInstance(ref, null, null, null);
    assertEquals("demo", back.getProjectId());
    assertEquals("/keys/sa.json", back.getServiceAccountPrivateKey());
    assertTrue(back.getAllowLargeResults());
    assertEquals("json", back.getJsonFormat());
    assertEquals(500, back.getWsFetchSize());
    assertFalse(back.getUseQueryCache());
    // wstimeout was never set and is not in the Reference, so 120 here is the default the rebuilt
    // data source fills in.
    assertEquals(120, back.getWsTimeout());

    String pairs = back.getPropertyNameValuePairs();
    assertTrue(pairs.contains("project=demo;"), pairs);
    assertTrue(pairs.contains("wstimeout=120;"), pairs);
    assertTrue(pairs.contains("syntax=standard;"), pairs);
    // A value that was never set still appears in the pairs, written as null, as with dataset.
    assertTrue(pairs.contains("dataset=null;"), pairs);
  }
}
