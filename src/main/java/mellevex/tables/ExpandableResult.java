package mellevex.tables;

/**
 * A result that can expand beyond its own rows.
 */
public interface ExpandableResult
{
	/** The expansion modes offered, EXP_NONE left out. */
	Result.ExpandMode[] getExpandModes();
}
