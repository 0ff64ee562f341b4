package mellevex.imtables;

import mellevex.types.IMType;

import javax.servlet.http.HttpServletRequest;

/**
 * Field definitions with the conversion of input by the type of each field.
 */
public class IMFieldManager extends IMBaseFieldManager
{
	/** The fields of all tables */
	public IMFieldManager(String fieldsTbl, String typesTbl)
	{
		super(fieldsTbl, typesTbl, null);
	}

	public IMFieldManager(String fieldsTbl, String typesTbl, String table)
	{
		super(fieldsTbl, typesTbl, table);
	}

	/**
	 * The request's value of a field, converted by the field's type; null for an unknown field.
	 */
	public String convertInputField(HttpServletRequest request, String field)
	{
		if (getDbName(field) == null)
		{
			return null;
		}
		return IMType.getTypeFor(field, getVR(field)).convertInputField(request, field);
	}
}
