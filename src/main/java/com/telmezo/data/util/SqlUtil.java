/*
 * Builds SQL fragments: an IN clause with one placeholder per id, the matching string arguments,
 * and a join on a column name both tables share.
 */
package com.telmezo.data.util;

public final class SqlUtil {

    private SqlUtil() {}

    /**
     * E.g. "WHERE e.episode_id IN (?,?) " (ends with a space).
     */
    public static String generateSqlInCondition(String column, String keyword, int[] ids) {
        StringBuilder builder = new StringBuilder(keyword).append(' ').append(column).append(" IN (");
        for (int i = 0; i < ids.length; i++) {
            // Placeholders keep the id values out of the SQL text; three ids give "?,?,?".
            builder.append(i > 0 ? ",?" : "?");
        }
        return builder.append(") ").toString();
    }

    public static String[] generateSqlInParameters(int[] ids) {
        // Strings in the same order as the placeholders, the form Android's String[] selection
        // arguments take.
        String[] params = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            params[i] = String.valueOf(ids[i]);
        }
        return params;
    }

    /**
     * E.g. "LEFT JOIN episodes_likes el ON el.episode_id = e.episode_id".
     */
    public static String generateSqlJoinCondition(String joinType, String table, String alias, String column, String baseAlias) {
        // Both sides use the same column name, so the column must exist under that name in both
        // tables.
        return joinType + " JOIN " + table + " " + alias + " ON " + alias + "." + column + " = " + baseAlias + "." + column;
    }
}
