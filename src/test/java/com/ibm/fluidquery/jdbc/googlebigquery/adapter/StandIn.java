package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.bigquerystub.BigQueryStub;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Transport;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Session;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The service stand-in on a loopback port, seeded with BigQuery SQL, and the host's part of a
 * connection to it: a transport pointed at it and a fresh service-account key file.
 */
public final class StandIn implements AutoCloseable
{
  public final BigQueryStub stub;
  public final Transport transport;
  public final GoogleBigQueryDriver driver = new GoogleBigQueryDriver();
  public final MetadataContext context = new MetadataContext("GoogleBigQuery");
  final String keyFile;

  public StandIn(Path dir, String... seed) throws Exception
  {
    stub = BigQueryStub.start(0, "demo");
    for (String sql : seed)
      stub.execute(sql);
    transport = new Transport("http://127.0.0.1:" + stub.port());

    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\\n"
        + Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
        + "\\n-----END PRIVATE KEY-----";
    keyFile = dir.resolve("sa.json").toString();
    Files.writeString(dir.resolve("sa.json"), "{\"private_key\":\"" + pem + "\"}");
  }

  /** Properties of the demo project with this key, then the name/value pairs given. */
  public ConnectionProperties props(String... pairs)
  {
    ConnectionProperties props = new ConnectionProperties();
    props.set("project", "demo");
    props.set("serviceAccountEmail", "sa@demo.iam.gserviceaccount.com");
    props.set("serviceAccountPrivateKey", keyFile);
    for (int i = 0; i < pairs.length; i += 2)
      props.set(pairs[i], pairs[i + 1]);
    return props;
  }

  public GoogleBigQuerySession connect(ConnectionProperties props, ConnectionProperties local)
  {
    return (GoogleBigQuerySession) driver.createConnection(transport, props, local, context);
  }

  /** An engine session on a new connection with the properties given. */
  public Session session(String... pairs)
  {
    return new Session(driver, connect(props(pairs), new ConnectionProperties()), context);
  }

  @Override
  public void close() throws Exception
  {
    transport.close();
    stub.stop();
  }
}
