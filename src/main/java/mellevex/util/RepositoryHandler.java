package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The repository of study resources (setting REPOSITORY): one folder per area, a resource is a
 * file or folder in it named after the study.
 */
public class RepositoryHandler
{
	/** the study data */
	public static final int DATA = 0;
	/** cached copies, e.g. &lt;uid&gt;.ima */
	public static final int CACHE = 1;
	/** processing results */
	public static final int PROCESSED = 2;

	/**
	 * Folder names of the areas, by area
	 */
	static final String[] AREA_FOLDERS = {"data", "cache", "processed"};

	/**
	 * Removes the file or folder name of an area; a missing one is no error.
	 *
	 * @param area DATA, CACHE or PROCESSED
	 */
	public static void removeResource(int area, String name)
	{
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("REPOSITORY") + "/" + AREA_FOLDERS[area] + "/" + name);
	}
}
