package mellevex.types.flag;

import mellevex.imsession.IMEnv;

/**
 * <pre>
 * User rights: a string of rights letters, one letter a right.
 *   R read studies and lists
 *   W write: change studies, orders and reports
 *   D delete
 *   E export and send studies
 *   A administration (users, settings)
 * </pre>
 */
public class IMTypeur
{
	/** every rights letter */
	private static final String RIGHTS = "RWDEA";

	/**
	 * @return all rights
	 */
	public static String fullRight()
	{
		return RIGHTS;
	}

	/**
	 * Adds the rights every user has: the letters of the entry forcedRights of security.rec.
	 *
	 * @param rights the user's rights, null counts as ""
	 * @return the rights with the forced letters that were missing appended
	 */
	public static String applyForcedRights(String rights)
	{
		StringBuilder sb = new StringBuilder((rights == null) ? "" : rights);
		String forced = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "forcedRights", "");
		for (int i = 0; i < forced.length(); i++)
		{
			if (sb.indexOf(forced.substring(i, i + 1)) < 0)
			{
				sb.append(forced.charAt(i));
			}
		}
		return sb.toString();
	}
}
