package mellevex.tables;

/**
 * The field definitions of one table: field id (colid) to database columns and value type.
 */
public abstract class FieldManager
{
	/** The SQL table. */
	public abstract String getTableName();

	/** The SQL table of a field. */
	public String getTableName(String field)
	{
		return getTableName();
	}

	/** The comma separated database columns of a field, null if unknown. */
	public abstract String getDbName(String colid);

	/** The value representation (VR) of a field, null if unknown. */
	public abstract String getVR(String colid);

	/** The name shown for a field. */
	public abstract String getUIName(String colid);

	/** All field ids of the table. */
	public abstract String[] getColids();
}
