package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * Splits the name of a metadata call. The name is '|'-separated entries: three of a header (a
 * prefix, the data source and the catalog), the call (such as TABLES), then its arguments, "null"
 * for a missing one. For example "META|GoogleBigQuery|demo|TABLES|null|demo.sales|%|[TABLE,VIEW]".
 */
final class MetadataNameParser {
    private MetadataNameParser() {
    }

    static String[] parse(final String name) {
        return name.split("\\|", -1);
    }
}
