package example;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Transport;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetadataContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.MetadataStatement;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Session;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQueryDriver;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;

/**
 * The host's part: connects the driver to the service at a base address (the stand-in on this
 * machine), loads the catalog and prints it, runs SQL with parameters and prints the rows, lists
 * the tables through a metadata call and scans one table.
 *
 * Usage: Example BASE_ADDRESS PROJECT [KEY_FILE [EMAIL]]. Without a key file a throwaway
 * service-account key is made, which only the stand-in accepts.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    String base = args.length > 0 ? args[0] : "http://127.0.0.1:9050";
    String project = args.length > 1 ? args[1] : "demo";

    ConnectionProperties props = new ConnectionProperties();
    props.set("project", project);
    props.set("serviceAccountEmail", args.length > 3 ? args[3] : "example@" + project + ".iam.gserviceaccount.com");
    props.set("serviceAccountPrivateKey", args.length > 2 ? args[2] : throwawayKey());
    props.set("jsonFormat", "json");

    GoogleBigQueryDriver driver = new GoogleBigQueryDriver();
    MetadataContext context = new MetadataContext("GoogleBigQuery");

    try (Transport transport = new Transport(base))
    {
      GoogleBigQuerySession connection = (GoogleBigQuerySession)
          driver.createConnection(transport, props, new ConnectionProperties(), context);
      Session session = new Session(driver, connection, context);

      session.execute("CREATE SCHEMA IF NOT EXISTS shop");
      session.execute("DROP TABLE IF EXISTS shop.orders");
      session.execute("CREATE TABLE shop.orders (id INT64, item STRING, placed DATE, buyer STRUCT<name STRING, city STRING>)");
      session.execute("INSERT INTO shop.orders VALUES (?, ?, ?, STRUCT('Ann', 'Oslo'))", 1L, "tea", LocalDate.of(2024, 5, 1));
      session.execute("INSERT INTO shop.orders VALUES (?, ?, ?, STRUCT('Bo', 'Lund'))", 2L, "cake", LocalDate.of(2024, 5, 2));

      print("SELECT", session.execute("SELECT id, item, placed, buyer FROM shop.orders WHERE id >= ? ORDER BY id", 1L));

      for (SqlTable schema : context.getView())
        for (SqlColumn table : schema.getColumns())
        {
          StringBuilder line = new StringBuilder("CATALOG ").append(schema.getName()).append(" / ").append(table.getName()).append(':');
          for (SqlField column : table.getFields())
            line.append(' ').append(column.getName()).append(' ').append(column.getType().getTypeName());
          System.out.println(line);
        }

      print("TABLES", new MetadataStatement(null, "META|GoogleBigQuery|" + project + "|TABLES|null|null|%|[TABLE,VIEW]",
          connection).executeMetadata());
      print("SCAN", new MetadataStatement(connection.getTableRequest(project + ".shop", "orders"),
          "META|GoogleBigQuery|" + project + "|SCAN", connection).execute(session.newContext()));
    }
  }

  private static void print(String what, ResultSet rs)
  {
    System.out.println(what + " " + Arrays.toString(rs.metaData.columnNames));
    for (int i = 0; i < rs.rows.size(); i++)
      System.out.println(what + " " + Arrays.toString(rs.rows.get(i)));
  }

  private static String throwawayKey() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    String pem = "-----BEGIN PRIVATE KEY-----\\n"
        + Base64.getEncoder().encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
        + "\\n-----END PRIVATE KEY-----\\n";
    Path file = Files.createTempFile("example-key", ".json");
    file.toFile().deleteOnExit();
    Files.writeString(file, "{\"private_key\":\"" + pem + "\"}");
    return file.toString();
  }
}
