/*
 * Runs a metadata request as a statement and turns its answer into buffered rows. execute asks the
 * connection factory for a metadata result, then buildResult scans the request's table definition
 * through a ScanPlan cursor into RowBuffers, handing full buffers to the execution's row consumer
 * when one is attached. getMetaData describes the result without running it and caches it in the
 * same field that execute later replaces. executeMetadata is a separate path: it splits the
 * metadata name into parts and sends them to the matching catalog call on the connection factory.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.LifecycleContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.lib.StringUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.logging.Level;

public class MetadataStatement extends BaseStatement {
    /**
     * Filled either by getMetaData, which only describes, or by execute, which replaces it with
     * the built result; getMetaData only fetches when this is still null.
     */
    private ResultSet result;
    private ConnectionFactory connectionFactory;
    private Request request;
    private String metadataName;

    public MetadataStatement(Request request, String metadataName, ConnectionFactory connectionFactory) {
        super(85, 2003, connectionFactory.getContext().getStatementKey());
        this.connectionFactory = connectionFactory;
        this.request = request;
        this.metadataName = metadataName;
        this.mode = 2;
    }

    @Override
    public ResultSet execute(ExecutionContext context) {
        // buildResult reads this.result, so the factory's answer must be stored here before it is
        // called.
        this.result = this.connectionFactory.queryMetadata(context, request, metadataName);
        this.result.setStatement(this);
        // The returned result set is new, built around the scanned rows, and replaces the
        // factory's answer.
        this.result = this.buildResult(context);
        return this.result;
    }

    @Override
    final ResultSet buildResult(ExecutionContext context) {
        // With no fields, no plan is built and no cursor is opened, and the execution's row count
        // is left unchanged.
        if (this.result.metaData.fields.length == 0) {
            return this.result;
        }
        int rowsQueued = 0;
        RowBuffer buffer = new RowBuffer(context,this.result.metaData);
        // One key per result column, made from the column names in order; the ScanPlan below
        // receives them.
        SqlKeys.QueryText[] columnKeys = new SqlKeys.QueryText[this.result.metaData.getColumnCount()];
        for (int i=0;i<this.result.metaData.getColumnCount();i++) {
            columnKeys[i] = SqlKeys.create(this.result.metaData.columnNames[i],true);
        }
        // setup plan
        TableDefinition table = request.getTableDefinition();
        ScanPlan plan = new ScanPlan(table,null,null,columnKeys,new ParameterFactory.ParameterFactoryContext(context));
        // The selection array is sized by the table definition's column count, not the result's
        // column count, and every entry is set true.
        boolean[] columns = new boolean[table.columnCount];
        Arrays.fill(columns,true);
        plan.setSelectedColumns(columns);
        // This result set is created around the first buffer, but its rows are reassigned at the
        // end to whichever buffer is current then.
        ResultSet resultSet = ResultSet.create(buffer);
        resultSet.metaData = result.metaData;
        RowCursor cursor = plan.open(connectionFactory,request);
        // traverse cursor, handing full buffers to the consumer when one is attached
        {
            int batchRows = 0;
            // Without a consumer, every row collects in a single buffer that becomes the returned
            // rows.
            RowConsumer consumer = context.execution.rowConsumer;
            if (consumer != null) {
                consumer.owner = context.owner;
                // The consumer is opened with the metadata before any row reaches it.
                consumer.open(result.metaData);
            }
            while (cursor.next()) {
                buffer.add(cursor.getRow());
                context.execution.rowCount += 1;
                // The short-circuit keeps batchRows at zero when there is no consumer. With
                // batchSize 100, row 100 finishes the buffer, hands it over, starts a fresh one
                // and adds 100 to rowsQueued.
                if ((consumer!=null) && (++batchRows==consumer.batchSize)) {
                    rowsQueued += batchRows;
                    // swap buffers
                    buffer.finish();
                    consumer.accept(buffer);
                    buffer = new RowBuffer(context, result.metaData);
                    batchRows = 0;
                    // Cancellation is checked only right after a hand-off, so rows read after a
                    // cancel keep filling the buffer until the next full batch.
                    if (consumer.canceled) {
                        if (context.logger.isLoggable(Level.FINE)) {
                            context.logEntry.add("worker canceled").add("rowsQueued", rowsQueued);
                            context.logEntry.log(Level.FINE, "StatementNativeDMQL.getResult");
                        }
                        break;
                    }
                }
            }
        }
        // release resources
        buffer.finish();
        cursor.close();
        resultSet.rows = buffer;
        return resultSet;
    }

    @Override
    public ResultMetaData getMetaData() {
        if (this.result == null) {
            // Uses the factory's own context, because no execution context is available here;
            // resultKind is copied so the statement reflects the described result.
            this.result = this.connectionFactory.describeMetadata(this.connectionFactory.getContext(), request, metadataName);
            this.result.setStatement(this);
            this.resultKind = this.result.resultKind;
        }
        return this.result.metaData;
    }

    /**
     * No lifecycle work is needed, because buildResult opens and closes its own cursor.
     */
    @Override
    final void onBegin(LifecycleContext lic) {

    }

    @Override
    final void onEnd(LifecycleContext lic) {

    }

    // params[3] names the metadata call, the entries after it are its arguments
    public ResultSet executeMetadata() {
        // Entry 3 selects the call and entries from 4 on are its arguments; most are passed
        // through parseNullable.
        String[] params = MetadataNameParser.parse(this.metadataName);
        try {
            switch (params[3]) {
                case "CATALOGS":
                    return this.connectionFactory.getCatalogs();
                case "SCHEMAS":
                    // Fewer than six parts means no catalog or schema pattern, so both are passed
                    // as null.
                    if (params.length > 5) {
                        return this.connectionFactory.getSchemas(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]));
                    }
                    return this.connectionFactory.getSchemas(null, null);
                case "TABLETYPES":
                    return this.connectionFactory.getTableTypes();
                case "TABLES":
                    // The type list has a delimiter at each end, which substring drops;
                    // "[TABLE,VIEW]" becomes TABLE and VIEW. Spaces after commas are kept.
                    String typeList = StringUtils.parseNullable(params[7]);
                    String[] types = null;
                    if (typeList != null) {
                        typeList = typeList.substring(1, typeList.length() - 1);
                        types = typeList.split(",");
                    }
                    return this.connectionFactory.getTables(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), types);
                case "COLUMNS":
                    return this.connectionFactory.getColumns(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), StringUtils.parseNullable(params[7]));
                case "VERSIONCOLUMNS":
                    return this.connectionFactory.getVersionColumns(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "BESTROWIDENTIFIER":
                    // Integer.valueOf throws NumberFormatException on a non-numeric scope, and
                    // only the exact text "true" counts as true.
                    return this.connectionFactory.getBestRowIdentifier(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), Integer.valueOf(params[7]).intValue(), params[8].equals("true"));
                case "IMPORTEDKEYS":
                    return this.connectionFactory.getImportedKeys(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "EXPORTEDKEYS":
                    return this.connectionFactory.getExportedKeys(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "PRIMARYKEYS":
                    return this.connectionFactory.getPrimaryKeys(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "CROSSREFERENCE":
                    return this.connectionFactory.getCrossReference(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), StringUtils.parseNullable(params[7]), StringUtils.parseNullable(params[8]), StringUtils.parseNullable(params[9]));
                case "FUNCTIONS":
                    return this.connectionFactory.getFunctions(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "PROCEDURES":
                    return this.connectionFactory.getProcedures(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "FUNCTIONCOLUMNS":
                    return this.connectionFactory.getFunctionColumns(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), StringUtils.parseNullable(params[7]));
                case "PROCEDURECOLUMNS":
                    return this.connectionFactory.getProcedureColumns(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), StringUtils.parseNullable(params[7]));
                case "TABLEPRIVILEGES":
                    return this.connectionFactory.getTablePrivileges(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]));
                case "COLUMNPRIVILEGES":
                    return this.connectionFactory.getColumnPrivileges(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), StringUtils.parseNullable(params[7]));
                case "TYPEINFO":
                    return this.connectionFactory.getTypeInfo();
                case "INDEXINFO":
                    return this.connectionFactory.getIndexInfo(StringUtils.parseNullable(params[4]), StringUtils.parseNullable(params[5]), StringUtils.parseNullable(params[6]), params[7].equals("true"), params[8].equals("true"));
            }
            // A call name that matches no case yields null instead of an error.
            return null;
        } catch (SQLException e) {
            // Any SQLException from the factory surfaces as error 201 tagged with this method's
            // label.
            throw ErrorFactory.create(201, "StatementNativeDMQL:executeMetadata");
        }
    }
}
