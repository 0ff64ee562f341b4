package mellevex.lists;

import mellevex.imsession.IMEnvBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes which list a worklist shows. The state is a set of bits; 0 is a saved list.
 */
public class ListDescriptor
{
	/** A saved list of an owner */
	public static final int STATE_SAVED = 0;
	/** A folder of an owner */
	public static final int STATE_FOLDER = 1;
	/** A compound of several saved lists */
	public static final int STATE_COMPOUND = 2;
	/** The compound is defined by the request, not yet saved */
	public static final int STATE_NEWCOMPOUND = 4;
	/** The list is defined by the request (for a folder: its properties are changed by it) */
	public static final int STATE_CUSTOM = 8;

	private final int m_state;
	private final String m_owner;
	private final String m_name;
	private final List<ListDescriptor> m_compLists = new ArrayList<ListDescriptor>();

	public ListDescriptor(int state, String owner, String name)
	{
		m_state = state;
		m_owner = owner;
		m_name = name;
	}

	/** A saved list or folder. */
	public boolean isStateSaved()
	{
		return (m_state & ~STATE_FOLDER) == 0;
	}

	public boolean isStateFolder()
	{
		return (m_state & STATE_FOLDER) != 0;
	}

	public boolean isStateCompound()
	{
		return (m_state & STATE_COMPOUND) != 0;
	}

	public boolean isStateNewCompound()
	{
		return (m_state & STATE_NEWCOMPOUND) != 0;
	}

	public boolean isStateCustom()
	{
		return (m_state & STATE_CUSTOM) != 0;
	}

	public String getListOwner()
	{
		return m_owner;
	}

	public String getListName()
	{
		return m_name;
	}

	/** The list's record file: USERS_DATA/&lt;owner&gt;/filters/&lt;name&gt;.rec */
	public String getFileName()
	{
		return IMEnvBase.getEnv("USERS_DATA") + "/" + m_owner + "/filters/" + m_name + ".rec";
	}

	/** The sublists of a compound list. */
	public List<ListDescriptor> getCompLists()
	{
		return m_compLists;
	}
}
