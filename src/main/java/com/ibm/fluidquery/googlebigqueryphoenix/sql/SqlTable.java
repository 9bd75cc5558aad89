package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;

/**
 * A table the engine reads: its table definition; its columns are keyed under its statement key.
 */
public class SqlTable {
    private final TableDefinition definition;

    public SqlTable(final Session session, final SqlKeys.StatementKey key, final TableDefinition definition) {
        this.definition = definition;
    }

    public TableDefinition getDefinition() { return definition; }
    public void setRowCount(final int rowCount) { }

    /**
     * Adds a column; its key is the table's key's child of the column's name.
     */
    public void addColumn(final Session session, final SqlKeys.StatementKey tableKey, final MetaColumn column) {
        session.keys.getOrCreateChild(tableKey, column.getName(), true, tableKey.level + 1);
    }
}
