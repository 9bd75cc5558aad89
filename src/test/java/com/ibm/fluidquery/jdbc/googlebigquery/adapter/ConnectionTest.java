/*
 * Signs in with service-account settings and reads the id of the first project in the projects
 * list. It checks that a session keeps working after its tokens are revoked. It also checks that a
 * PKCS12 key file can be used, and that bad sign-in settings surface their error numbers to the
 * caller.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionTest
{
  @TempDir
  Path dir;
  StandIn standIn;

  @BeforeEach
  void start() throws Exception
  {
    standIn = new StandIn(dir);
  }

  @AfterEach
  void stop() throws Exception
  {
    standIn.close();
  }

  /**
   * Reads projects[0].id from the JSON answer to a GET of the projects list.
   */
  private static String firstProject(GoogleBigQuerySession c)
  {
    return c.execute(new HttpGet("https://www.googleapis.com/bigquery/v2/projects"), RequestKind.API, null,
        ResponseFormat.JSON, "projects").getJson().path("projects").get(0).path("id").asText();
  }

  private int error(String... pairs)
  {
    // The pairs become connection properties; the DriverException may come from connecting or from
    // the first request, and only its number is returned.
    return assertThrows(DriverException.class,
        () -> firstProject(standIn.connect(standIn.props(pairs), new ConnectionProperties()))).getErrorNumber();
  }

  @Test
  void signsInWithAServiceAccountAndAgainAfter401() throws Exception
  {
    GoogleBigQuerySession c = standIn.connect(standIn.props(), new ConnectionProperties());
    assertEquals("demo", firstProject(c));

    // Revoking the tokens makes the next request fail with 401; the request still succeeds because
    // the session signs in again.
    standIn.stub.revokeTokens();
    assertEquals("demo", firstProject(c));

    // a PKCS12 key under alias privatekey with the fixed password
    String p12 = dir.resolve("sa.p12").toString();
    // keytool from the running JDK writes the key; the waitFor check of 0 ensures the file exists
    // before the connection uses it.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
        "-keystore", p12, "-storepass", "notasecret", "-keypass", "notasecret", "-dname", "CN=sa")
        .inheritIO().start();
    assertEquals(0, keytool.waitFor());
    assertEquals("demo", firstProject(standIn.connect(standIn.props("serviceAccountPrivateKey", p12),
        new ConnectionProperties())));
  }

  @Test
  void signInErrorsReachTheCaller()
  {
    // An empty account email gives 10613, and a key file that does not exist gives 10607.
    assertEquals(10613, error("serviceAccountEmail", ""));
    assertEquals(10607, error("serviceAccountPrivateKey", dir.resolve("missing.json").toString()));
  }
}
