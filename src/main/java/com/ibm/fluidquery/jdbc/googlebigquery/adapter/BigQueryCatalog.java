package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractCatalog;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.BaseSchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.BaseTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.NativeField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.UrlInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DataProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrTable;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of metadata Catalog for BigQuery data source.
 * It converts native BigQuery object structure into an internal catalog
 * representation for Phoenix functionality.
 *
 */
public class BigQueryCatalog extends AbstractCatalog
{
   /**
    * Base URL for GoogleBigQuery RESTful API calls.
    */
   static final String BASE_URL = "https://www.googleapis.com/bigquery";
   
   /**
    * Maximum length of VARCHAR field, from the "varcharlength" property.
    */
   final int varcharLength;

   /**
    * Construct catalog.
    * 
    * @param provider Dataprovider for this catalog creation
    * @param urlInfo  URL information from the JDBC connection string
    * @param props    Adapter properties
    */
   public BigQueryCatalog(DataProvider provider,
         UrlInfo urlInfo, ConnectionProperties props)
   {
      super(provider, urlInfo, props);
      this.varcharLength = props.getInt("varcharlength");
   }
   
   @Override
   public int getVersion() { return 1; }

   @Override
   protected void fillMetadata(Connection conn) throws DriverException
   {
      LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> schemaMap = fetchSchemaMap(conn);

      ArrayList<SchemaNode> tables = new ArrayList<>();
      SchemaNode collectTable = newTableNode();
      collectTable.setName(getProvider().getName().toUpperCase());
      tables.add(collectTable);
      collectTable.setDefault(true);
      SchemaNode implicitTable = collectTable;

      String defaultProj = conn.getProperties().getString("project");
      String defaultDataset = conn.getProperties().getString("dataset");

      for (Map.Entry<String, LinkedHashMap<String, LinkedList<String>>>
           projEntry : schemaMap.entrySet())
      {
         for (Map.Entry<String, LinkedList<String>>
              datasetEntry : projEntry.getValue().entrySet())
         {
            SchemaNode table = newTableNode();
            table.setName(projEntry.getKey() + ':' + datasetEntry.getKey());
            if (implicitTable != null)
            {
               if (projEntry.getKey().equals(defaultProj) &&
                   datasetEntry.getKey().equals(defaultDataset))
               {
                  implicitTable.setDefault(false);
                  table.setDefault(true);
                  implicitTable = null;
               }
            }

            tables.add(table);

            ArrayList<Table> tableNodes = new ArrayList<>();
            for (String tableName : datasetEntry.getValue())
            {
               Table gtable = buildTable(
                     conn, projEntry.getKey(), datasetEntry.getKey(),
                     tableName, table);
               if (gtable != null) tableNodes.add(gtable);
            }

            if (!tableNodes.isEmpty()) table.setTables(tableNodes);
         }
      }

      setSchemas(tables);
   }
   
   @Override
   protected SchemaNode newTableNode()
   {
      return new BaseSchemaNode(this) {
         @Override
         public BaseTable newTable() {
            return new ZephyrTable(this);
         }
      };
   }

   @Override
   public String getLiteralPrefix(int dataType)
   {
      switch (getSqlType(dataType)) {
      case Types.VARCHAR:
      case Types.BINARY:
      case DataType.ZONED_TIMESTAMP:
         return "'";
      case Types.DATE:
         return "DATE '";
      case Types.TIME:
         return "TIME '";
      case Types.TIMESTAMP:
         return "DATETIME '";
      default:
         return null;
      }
   }

   @Override
   public String getLiteralSuffix(int dataType)
   {
      switch (getSqlType(dataType)) {
      case Types.VARCHAR:
      case Types.BINARY:
      case DataType.ZONED_TIMESTAMP:
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
         return "'";
      default:
         return null;
      }
   }

   /**
    * Fetch full schema structure of the BigQuery data source
    * filtered by the "schemaset" property.
    *
    * @param conn JDBC connection object to use.
    * @return Map of the accessible dataset objects: Mapping of
    *    project ids to dataset ids to table id list (native BigQuery IDs)
    */
   private final LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>> fetchSchemaMap(Connection conn)
         throws DriverException
   {
      // Initiate table map with a set of BigQuery objects (projects, datasets)
      String schemaSetProp = conn.getUrlProperties().getString("schemaset");

      String[] schemaSet = CoreUtil.isEmpty(schemaSetProp) ? null :
         CoreUtil.split(schemaSetProp, ',');

      LinkedHashMap<String, LinkedHashMap<String, LinkedList<String>>>
         projListMap = new LinkedHashMap<>();

      // Projects
      List<String> projList = fetchPagedList(
            conn, "/v2/projects", "projects", "id", "getProjectList");

      if (schemaSet != null) {
         for (String tableName : schemaSet) {
            int defIndex = tableName.indexOf(':');
            if (defIndex > -1) {
               tableName = tableName.substring(0, defIndex);
            }
            tableName = tableName.trim();
            if (!tableName.isEmpty() && !tableName.equals("*") &&
                !projList.contains(tableName)) {
               projList.add(tableName);
            }
         }
      }

      for (String projId : projList)
      {
         if (!isAllowed(projId, null, schemaSet)) continue;

         // Datasets
         List<String> datasetList = fetchPagedList(
               conn, "/v2/projects/" + projId + "/datasets", "datasets",
               "datasetReference/datasetId", "getDatasetList");

         for (String datasetId : datasetList)
         {
            if (!isAllowed(projId, datasetId, schemaSet)) continue;

            // Tables and views
            List<String> tableList = fetchPagedList(
                  conn, "/v2/projects/" + projId + "/datasets/" +
                        datasetId + "/tables", "tables",
                  "tableReference/tableId", "getTableList");

            LinkedHashMap<String, LinkedList<String>>
               datasetList_ = projListMap.get(projId);
            if (datasetList_ == null) {
               datasetList_ = new LinkedHashMap<>();
               projListMap.put(projId, datasetList_);
            }

            LinkedList<String> tableList_ = datasetList_.get(datasetId);
            if (tableList_ == null) {
               tableList_ = new LinkedList<>();
               datasetList_.put(datasetId, tableList_);
            }

            for (String tableId : tableList) {
               tableList_.add(tableId);
            }
         }
      }

      if (projListMap.isEmpty() && conn.getProperties().getInt(
            "schemaview").intValue() == 1)
      {
         throw ErrorFactory.create(10600, new Object[]{schemaSetProp});
      }

      return projListMap;
   }
   
   /**
    * Initiate building a database object from BigQuery Table object.
    * Performs a BigQuery API request to get the table definition with
    * field types.
    * Recursively build members of table/field structure.
    * 
    * @param conn       Google object top source connection
    * @param projectId  GoogleBigQuery project id of the table
    * @param datasetId  GoogleBigQuery dataset id of the table
    * @param tableId    GoogleBigQuery table id
    * @param parent     [+/-] Parent node to attach the build object to.
    * @return Constructed table, null if it has no fields
    */
   private final Table buildTable(Connection conn, String projectId,
         String datasetId, String tableId, SchemaNode parent)
   {
      HttpGet tableRequest = new HttpGet(BASE_URL+
            "/v2/projects/"+projectId+
            "/datasets/"+datasetId+
            "/tables/"+tableId);
         
      tableRequest.setHeader("User-Agent",
            "Progress Software GoogleBigQuery Driver (gzip)");
         
      JsonNode table = conn.execute(
            tableRequest, RequestKind.API, null,
            ResponseFormat.JSON, "getFields").getJson();
         
      JsonNode fields = CoreUtil.path(table, "schema/fields");
      if (fields == null || fields.size() == 0) return null;
         
      Table gtable = parent.newTable();
      gtable.setName(tableId);
      gtable.setType("VIEW".equals(
            CoreUtil.getText(table, "type")) ?
            TableType.VIEW : TableType.TABLE);
         
      // Table description
      String text = CoreUtil.getText(table, "friendlyName");
      if (text == null) text = CoreUtil.getText(table, "description");
      if (text != null) gtable.setRemarks(text);
         
      // Parse list of table fields
      addFields(gtable, fields, null, varcharLength);
      gtable.getChild(0).setPosition(0);

      return gtable;
   }
      
   /**
    * Parse BigQuery field definition recursively.
    * 
    * @param parent     [+/-] Database object to attach the field to.
    * @param fields     GoogleBigQuery field set to parse.
    * @param ddlBuilder Buffer for DDL script, null for top-level fields.
    */
   private static final void addFields(FieldContainer parent,
         JsonNode fields, StringBuilder ddlBuilder, int varcharLength)
   {
      for (int i=0; i<fields.size(); i++) {
         JsonNode field = fields.get(i);
         addField(parent, field, i, ddlBuilder, varcharLength);
      }
   }
   
   /**
    * Parse field definition recursively.
    * 
    * @param parent     [+/-] Database object to attach the field to.
    * @param field      GoogleBigQuery field to parse.
    * @param index      Ordinal position of the field in parent
    * @param ddlBuilder Buffer for DDL script, null for a top-level field.
    * @param varcharLength default length of the string field
    * 
    * @return Constructed DatabaseObject
    */
   static final FieldNode addField(FieldContainer parent,
         JsonNode field, int index, StringBuilder ddlBuilder, int varcharLength)
   {
      String fieldName = CoreUtil.getText(field, "name");
      String fieldMode = CoreUtil.getText(field, "mode");
      String fieldType = CoreUtil.getText(field, "type");
      String text = CoreUtil.getText(field, "description");
         
      FieldNode gfield = null;
      boolean array = "REPEATED".equals(fieldMode);
      StringBuilder ddl = ddlBuilder != null ? ddlBuilder : new StringBuilder();
         
      // Nested field: append its name to the parent's DDL
      if (ddlBuilder != null) {
         if (index > 0) ddl.append(',');
         ddlBuilder.append(fieldName).append(' ');
      }

      FieldContainer myParent = parent;
      if (array) {
         // Represent ARRAY as a LIST container holding the element field
         ComplexField field_ = new ComplexField(parent, ComplexKind.LIST, 0);
         myParent = field_;
         gfield = field_;
         field_.setName(fieldName);
         field_.setNullable(false);
         parent.addChild(field_);
         fieldName = "";
         ddl.append("ARRAY[");
      }
         
      boolean nativeType = true;
      ddl.append(fieldType);
         
      switch (fieldType) {
      case "INTEGER": fieldType="INT64"; break;
      case "FLOAT":   fieldType="FLOAT64"; break;
      case "BOOLEAN": fieldType="BOOL"; break;

      case "RECORD":
      case "STRUCT": {
         ddl.append('(');
         ComplexField udt = new ComplexField(myParent, ComplexKind.UDT, 0);
         udt.setName(fieldName);
         udt.setNullable("NULLABLE".equals(fieldMode));
         if (text != null) udt.setDescription(text);
         myParent.addChild(udt);
         if (parent == myParent) gfield = udt;
         
         // Parse list of table fields
         addFields(udt, field.get("fields"), ddl, varcharLength);
         nativeType=false;
         ddl.append(')');
         break; }
      }
         
      if (nativeType) {
         NativeField native_ = new NativeField(myParent, fieldType);
         native_.setName(fieldName);
         native_.setNullable("NULLABLE".equals(fieldMode) ||
               "REPEATED".equals(fieldMode));
         if (fieldType.equals("STRING") || fieldType.equals("GEOGRAPHY")) {
            native_.setLength(varcharLength);
         }
         if (text != null) native_.setDescription(text);
         myParent.addChild(native_);
         if (parent == myParent) gfield = native_;
      }
         
      if (array) ddl.append(']');
         
      // This call must follow the StringBuilder processing done above
      if (ddlBuilder == null) {
         gfield.setDefinition(ddl.toString());
      }
         
      return gfield;
   }

   /**
    * Perform paged get operation on a GoogleBigQuery list object in response.
    * For each row, parse identifier of the nested object and notify runner.
    *
    * @param conn       BQ connection to use.
    * @param path       GoogleBigQuery specific object path to apply GET action.
    * @param listField  Name of the field in response containing object list.
    * @param idPath     Relative path in list objects to ID node.
    * @param action     Runner notification action for the ID attribute.
    * @return List of names discovered in this level
    */
   private final List<String> fetchPagedList(Connection conn, String path,
         String listField, String idPath, String action)
   {
      LinkedList<String> names = new LinkedList<>();

      HttpGet request = new HttpGet(BASE_URL+path+"?maxResults=1000");
      request.setHeader("User-Agent",
            "Progress Software GoogleBigQuery Driver (gzip)");
      JsonNode response = conn.execute(request, RequestKind.API, null,
            ResponseFormat.JSON, action).getJson();

      for (;;) {
         JsonNode objectList = response.path(listField);
         for (int i=0; i<objectList.size(); i++)
         {
            String name = CoreUtil.getText(objectList.get(i), idPath);
            names.add(name);
         }

         String pageToken = CoreUtil.getText(response, "nextPageToken");
         if (pageToken == null) break;

         // Request next page
         request = new HttpGet(BASE_URL+path+"?maxResults=1000"+
               "&pageToken="+pageToken);

         request.setHeader("User-Agent",
               "Progress Software GoogleBigQuery Driver (gzip)");
         response = conn.execute(request, RequestKind.API, null,
               ResponseFormat.JSON, action+'/'+pageToken).getJson();
      }
      return names;
   }

   /**
    * Check if a BigQuery object is accessible in connection context.
    *
    * @param project  Name of the project
    * @param dataset  Name of the dataset, null if only project check needed
    * @param schemaSet Filter list of "schema set" portion of the connection URL
    * @return Object is accessible by the connection context
    */
   private final boolean isAllowed(String project, String dataset,
           String[] schemaSet)
   {
      if (schemaSet == null)
      {
         // When no schema set specified, everything is allowed.
         return true;
      }

      for (String tableName : schemaSet)
      {
         int pos = tableName.indexOf(':');
         if (pos == -1)
         {
            tableName = tableName.trim();
            if (tableName.isEmpty() ||
                tableName.equals("*") ||
                tableName.equals(project)) return true;
         } else
         {
            String project_ = tableName.substring(0, pos).trim();
            if (project_.isEmpty() || project_.equals("*") ||
                project_.equals(project))
            {
               String dataset_ = tableName.substring(pos+1).trim();
               if (dataset_.isEmpty() || dataset_.equals("*") ||
                   dataset_.equals(dataset) || dataset == null)
                     return true;
            }
         }
      }

      return false;
   }

   @Override
   public String getCatalogTerm() {
      return null;
   }

   @Override
   public String getSchemaTerm() { 
      return null;
   }

   @Override
   public String getProcedureTerm() {
      return null;
   }
}
