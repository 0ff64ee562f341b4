package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * VolumeChecker with the shipped LOG_HOME/collectstudies.sh; STUDY_DATA must reach the script
 * through the environment.
 */
public class VolumeCheckerTest
{
	/** A study folder with bytes of data, dated at noon back days before today; gives the date. */
	static String study(String name, int back, int bytes)
	{
		File dir = new File(IMEnvBase.getEnv("STUDY_DATA"), name);
		Helper.writeTextFile(dir + "/1.dcm", "x".repeat(bytes));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -back);
		c.set(Calendar.HOUR_OF_DAY, 12);
		dir.setLastModified(c.getTimeInMillis());
		return Helper.longToDate(c.getTimeInMillis());
	}

	@Test
	public void testLastDays()
	{
		// VolumeChecker counts once, when its class is initialized: the folders and the cache come first
		Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA"));
		new File(IMEnvBase.getEnv("VAR") + "/volume_info.prp").delete();
		String day2 = study("vc.1", 2, 500000);
		study("vc.2", 14, 250000);
		study("vc.3", 14, 250000);
		study("vc.today", 0, 1000000);
		study("vc.old", 15, 1000000);

		assertEquals(3, VolumeChecker.getCount());
		assertEquals(1.0, VolumeChecker.getVolume(), 0.0001);
		assertEquals(78, VolumeChecker.predictAnnualCount());
		List<String> lines = Arrays.asList(Helper.readTextFile(IMEnvBase.getEnv("VAR") + "/volume_info.prp").split("\n"));
		assertEquals(14, lines.size());
		assertTrue(lines.toString(), lines.contains(day2 + " 1 0.500"));
	}

	@Test
	public void testDaysTheScriptCannotCountAreLeftOut() throws Exception
	{
		File script = new File(IMEnvBase.getEnv("LOG_HOME"), "collectstudies.sh");
		new File(IMEnvBase.getEnv("VAR") + "/volume_info.prp").delete();
		URL[] classPath = { new File("target/test-classes").toURI().toURL(), new File("target/classes").toURI().toURL() };
		script.setExecutable(false, false);
		// a VolumeChecker of its own, initialized while the script cannot run
		try (URLClassLoader loader = new URLClassLoader(classPath, null))
		{
			assertEquals(0L, loader.loadClass(VolumeChecker.class.getName()).getMethod("getCount").invoke(null));
		}
		finally
		{
			script.setExecutable(true, false);
		}
	}
}
