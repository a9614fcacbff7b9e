package branobex.connector;
import java.util.ArrayList;
import java.util.List;

import branobex.object.Filter;
import branobex.tools.GeneralException;

public class JDBCConnector extends AbstractConnector
{
    /**
     * This is an inner class that simplifies finding column information from a
     * SQL statement.
     */
    static class ParsedSQLStatement
    {
        /**
         * This is an inner class that represents a single column in a select statement.  It holds
         * information about the prefix, the column, and any alias (if specified).
         */
        public class Column
        {
            private String prefix;
            private String column;
            private String alias;

            /**
             * Constructor.
             *
             * @param  columnSpec  The column specification (eg - user.Firstname AS FirstName)
             *
             * @throws  ParseException  if there is a problem getting the column details from the SQL.
             */
            public Column(String columnSpec) throws ParseException
            {
                columnSpec = columnSpec.trim();
                String[] components = columnSpec.split(" ");
                if ( components.length > 1 ) {
                    if ( components.length > 3 ) {
                        throw new ParseException("Column definition has too many spaces: " + columnSpec);
                    }
                    if ( components.length == 3 ) {
                        // Should have AS column_alias.
                        if ( !"as".equalsIgnoreCase(components[1]) ) {
                            throw new ParseException("Expected 'AS' to alias a column: " + columnSpec);
                        }
                        alias = components[2];
                    } else if ( components.length == 2 ){
                        // Should have column_name column_alias (without AS).
                        alias = components[1];
                    }
                }

                // See if we have a prefix.
                String prefixAndCol = components[0];
                int dotIdx = prefixAndCol.indexOf('.');
                if (-1 != dotIdx) {
                    prefix = prefixAndCol.substring(0, dotIdx);
                    column = prefixAndCol.substring(dotIdx + 1);
                } else {
                    column = prefixAndCol;
                }
            }

            /**
             * Returns true if this column is referenced by the given column or alias.
             */
            public boolean isEqual(String columnOrAlias)
            {
                String cleanedAlias = clean(alias);
                String cleanedColumn = clean(column);
                return (((null != cleanedAlias) && cleanedAlias.equals(columnOrAlias)) || cleanedColumn.equals(columnOrAlias));
            }

            private String clean(String col)
            {
                if (null != col) {
                    if (col.startsWith("`") && (col.length() > 1)) {
                        col = col.substring(1);
                    }
                    if (col.endsWith("`") && (col.length() > 1)) {
                        col = col.substring(0, col.length() - 1);
                    }
                }
                return col;
            }

            public String getPrefix()
            {
                return this.prefix;
            }


            public String getColumn()
            {
                return this.column;
            }


            public String getAlias()
            {
                return this.alias;
            }

            /**
             * Format the select column for this column.  This puts the prefix on
             * if it exists.
             */
            public String formatSelectColumn()
            {
                String select = this.column;
                if (null != this.prefix) {
                    select = this.prefix + "." + select;
                }
                return select;
            }
        }

        /**
         * This is an exception class thrown if there is a problem parsing the SQL.
         */
        public class ParseException extends ConnectorException {
            /**
             * Constructor.
             *
             * @param  message  The exception message.  This will be suffixed with the SQL.
             */
            public ParseException(String message) {
                super(message + "; SQL = " + originalSQL);
            }
        }

        private String originalSQL;
        private String lowerCaseSQL;
        private List<Column> selectedColumns;

        /**
         * Constructor.
         *
         * @param  sql  The SQL to parse.
         */
        public ParsedSQLStatement(String sql) throws ParseException
        {
            // Strip off the ending ";" if it exists.
            sql = sql.trim();
            if ( sql.endsWith(";") ) {
                sql = sql.substring(0, sql.length()-1);
            }
            this.originalSQL = sql;
            this.lowerCaseSQL = sql.toLowerCase().trim();
            this.selectedColumns = new ArrayList<Column>();
            this.parse();
        }

        private void parse() throws ParseException
        {
            parseSelectColumns();
        }

        private void parseSelectColumns() throws ParseException
        {
            // The first set of non-whitespace after SELECT and (optional) DISTINCT.
            // IE - select DISTINCT tab.col1, tab.col2, col3 AS fullthing...
            if ( !lowerCaseSQL.startsWith("select") )
            {
                throw new ParseException("SQL must start with a SELECT keyword.");
            }

            // We probably should then find a FROM keyword, so lets figure out the
            // indexes we should search for columns between.
            int columnsStartIdx = "select".length();
            if ( !hasCountDistinct() ) {
              int distinctIdx = getKeywordIndex("distinct");
              if (-1 != distinctIdx) {
                  // Start after the DISTINCT.
                  columnsStartIdx = distinctIdx + "distinct".length();
              }
            }
            // Find the FROM.
            int fromIdx = getKeywordIndex("from", true);

            // Now get the substring and tokenize by comma.
            String columnsString = this.originalSQL.substring(columnsStartIdx, fromIdx);
            String[] columns = columnsString.split(",");
            for (String column : columns) {
                this.selectedColumns.add(new Column(column));
            }
        }

        private boolean hasCountDistinct() throws ParseException
        {
            int searchFromIdx = 0;
            while ( true ) {
              // If we don't find DISTINCT then its not a count(distinct ...) statement
              // since that requires a DISTINCT somewhere.
              int distinctIdx = this.lowerCaseSQL.indexOf("distinct", searchFromIdx);
              if ( -1 == distinctIdx) {
                  return false;
              }

              if ( isPrecededByCount(distinctIdx) ) {
                return true;
              }

              // In case there's a column or alias with the distinct in it!
              searchFromIdx = distinctIdx + 1;
            }
          }


        private boolean isPrecededByCount(int distinctIdx) throws ParseException
        {
            // Walk backwards (before distinct) and see if we have a parentheses before
            // we have a space.
            StringBuilder collected = new StringBuilder();
            boolean foundParen = false;
            for ( int i=distinctIdx-1; i>-1; i-- ) {
                char c = this.lowerCaseSQL.charAt(i);
                if ( '(' == c ) {
                    if ( foundParen ) {
                        throw new ParseException("Found multiple parentheses at column " + (i+1));
                    }
                    foundParen = true;
                } else if ( Character.isWhitespace(c) ) {
                    if ( collected.length() > 0 ) {
                        // Found the end of the stuff between the opening ( and DISTINCT.
                        break;
                    }
                } else {
                    // Add it to our string in reverse.
                    collected.insert(0, c);
                }
            }

            // Should now have "count".  Return whether or not we have that.
            return "count".equals(collected.toString());
        }

        /**
         * Return the index of the given keyword lowercased within the lowercased SQL.
         * If its not found, -1 will be returned.
         *
         * @throws  ParseException  If the keyword is not surrounded by whitespace.
         */
        private int getKeywordIndex(String keyword) throws ParseException {
            return getKeywordIndex(keyword, false);
        }

        /**
         * Return the index of the given keyword lowercased within the lowercased SQL.
         * If its not found and required, a ParseException will be thrown.  Otherwise,
         * -1 will be returned.
         *
         * @throws  ParseException  If the keyword is not found and required, or is not
         *                          surrounded by whitespace.
         */
        private int getKeywordIndex(String keyword, boolean required) throws ParseException {
            int idx = this.lowerCaseSQL.indexOf(keyword.toLowerCase());
            if ( -1 == idx ) {
                if ( required ) {
                    throw new ParseException("SQL must contain the " + keyword + " keyword");
                }
                return -1;
            }

            // Ensure we have whitespace before it.
            if ( idx > 0 ) {
                ensureWhitespace(idx-1);
            }

            int endIdx = idx + keyword.length();
            if ( this.originalSQL.length() > endIdx ) {
                ensureWhitespace(endIdx);
            }
            return idx;
        }

        /**
         * Ensure that the character at the given index is whitespace.  If it is not, a
         * ParseException will be thrown.
         *
         * @throws  ParseException  If the character is not whitespace.
         */
        private void ensureWhitespace(int idx) throws ParseException {
            char c = this.originalSQL.charAt(idx);
            if ( !Character.isWhitespace(c) ) {
                throw new ParseException("Expected whitespace at column " + (idx+1));
            }
        }

        /**
         * Return the column statement for the select statement of the given column or alias.
         */
        public String getSelectColumn(String columnOrAlias) {
            for (Column col : this.selectedColumns) {
                if (col.isEqual(columnOrAlias)) {
                    return col.formatSelectColumn();
                }
            }

            // If we dont' find a match, just return what was sent in.
            return columnOrAlias;
        }

        public String addWhereCondition(String filterString) throws ParseException {
            String modifiedFilter = null;

            // Keywords that can come after the "where".
            int whereIdx = getKeywordIndex("where");
            int groupByIdx = getKeywordIndex("group by");
            int havingIdx = getKeywordIndex("having");
            int orderByIdx = getKeywordIndex("order by");
            int updatabilityIdx = getKeywordIndex("for read only");
            if(-1 == updatabilityIdx) {
                updatabilityIdx = getKeywordIndex("for update");
            }

            // Find the index of the next keyword.  Just default to the end of the string.
            int nextClauseIdx = getFirstIndex(groupByIdx, havingIdx, orderByIdx, updatabilityIdx);
            if(-1 == nextClauseIdx) {
                // No next clause - go to the end of the original statement.
                nextClauseIdx = this.originalSQL.length();
            }

            // If we have where, add to it and figure out the new string.  Otherwise,
            // insert a where clause before the next clause.
            if ( -1 != whereIdx) {
                // We have an existing where clause.  Insert the dynamic one in there.
                int currentFilterStartIdx = whereIdx + "where ".length();
                int currentFilterEndIdx = nextClauseIdx;
                String currentFilter = this.originalSQL.substring(currentFilterStartIdx, currentFilterEndIdx);
                currentFilter = currentFilter.trim();

                // Wrap the filters.
                String newFilter = filterString + " AND (" + currentFilter +") ";
                StringBuilder sb = new StringBuilder(this.originalSQL);
                sb.replace(currentFilterStartIdx, currentFilterEndIdx, newFilter);
                modifiedFilter = sb.toString();
            } else {
                // Insert a where clause at the next index.
                StringBuilder sb = new StringBuilder(this.originalSQL);
                sb.insert(nextClauseIdx, " WHERE " + filterString + " ");

                modifiedFilter = sb.toString();
            }

            // Strip whitespace off the end if necessary.
            return modifiedFilter.trim();
        }

        private static int getFirstIndex(int ... indexes) {
            for (int idx : indexes) {
                if (idx > -1) {
                    return idx;
                }
            }
            return -1;
        }
    }

    /**
     * This is an inner class that simplifies dealing with the escaping java strings properly
     * within a SQL statement.
     */
    class SQLFilterVisitor extends Filter.BaseFilterVisitor
    {
        /** The string that holds the SQL filter string */
        private StringBuilder sb;

        /** Constructor. */
        public SQLFilterVisitor() {
            this.sb = new StringBuilder();
        }

        public String getStringValue() {
            return this.sb.toString();
        }

        @Override
        public void visitAnd(Filter.CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "AND");
        }

        @Override
        public void visitOr(Filter.CompositeFilter filter) throws GeneralException {
            visitComposite(filter, "OR");
        }

        @Override
        public void visitNot(Filter.CompositeFilter filter) throws GeneralException {
            // Negate the whole group, also when it has a single child.
            this.sb.append("NOT ");
            visitComposite(filter, "NOT");
        }

        private void visitComposite(Filter.CompositeFilter filter, String op) throws GeneralException {
            String conjunct = "";
            this.sb.append("(");
            for (Filter f : filter.getChildren()) {
                this.sb.append(conjunct);
                f.accept(this);
                conjunct = " " + op + " ";
            }
            this.sb.append(')');
        }

        @Override
        public void visitEQ(Filter.LeafFilter filter) {
            visitComparison(filter, "=");
        }

        @Override
        public void visitNE(Filter.LeafFilter filter) {
            visitComparison(filter, "!=");
        }

        @Override
        public void visitLT(Filter.LeafFilter filter) {
            visitComparison(filter, "<");
        }

        @Override
        public void visitGT(Filter.LeafFilter filter) {
            visitComparison(filter, ">");
        }

        @Override
        public void visitLE(Filter.LeafFilter filter) {
            visitComparison(filter, "<=");
        }

        @Override
        public void visitGE(Filter.LeafFilter filter) {
            visitComparison(filter, ">=");
        }

        private void visitComparison(Filter.LeafFilter filter, String op) {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());
            this.sb.append(property).append(" ").append(op).append(" ").append(val);
        }

        @Override
        public void visitIn(Filter.LeafFilter filter) throws GeneralException {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val =
                applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());

            if (!(val instanceof Iterable) && !(val instanceof Object[])) {
                throw new GeneralException("An 'in' filter must have an array " +
                        "or collection value.");
            }

            this.sb.append(property).append(" IN (");

            String sep = "";
            if (val instanceof Iterable) {
                for (Object current : (Iterable) val) {
                    this.sb.append(sep);
                    this.sb.append(applyJavaIgnoreCase(current, filter.isIgnoreCase()));
                    sep = ", ";
                }
            } else if (val instanceof Object[]) {
                Object[] objs = (Object[]) val;
                for (Object current : objs) {
                    this.sb.append(sep);
                    this.sb.append(applyJavaIgnoreCase(current, filter.isIgnoreCase()));
                    sep = ", ";
                }
            }

            this.sb.append(')');
        }

        @Override
        public void visitLike(Filter.LeafFilter filter) {
            String property = (String) applySQLIgnoreCase(filter.getProperty(), filter.isIgnoreCase());
            Object val = applyJavaIgnoreCase(escapeSQLValue(filter.getValue()), filter.isIgnoreCase());

            // Escape the value without quotes so it can be placed inside the LIKE pattern.
            val = escapeSQLValue(filter.getValue(), false);

            this.sb.append(property).append(" LIKE '");
            this.sb.append(filter.getMatchModeString((String)val, "%"));
            this.sb.append("'");
        }

        @Override
        public void visitIsNull(Filter.LeafFilter filter) {
            this.sb.append(filter.getProperty()).append(" IS NULL");
        }

        @Override
        public void visitNotNull(Filter.LeafFilter filter) {
            this.sb.append(filter.getProperty()).append(" IS NOT NULL");
        }
    }
}
