package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers shared by the pages, tables and scripts.
 */
public class Helper
{
	private static Syslog s_logger = new Syslog("Helper", 0, mellevex.imsession.IMEnvBase.getEnv("LOG_FACILITY"));

	/** Writes a debug line of the calling place. */
	public static void DEBUG(String where, String msg)
	{
		s_logger.syslog(7, where + ": " + msg);
	}

	/** Writes an error line of the calling place. */
	public static void ERRORLOG(String where, String msg)
	{
		s_logger.syslog(3, where + ": " + msg);
	}

	public static String URLEncode(String s)
	{
		return (s == null) ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Joins the array into "[a,b,c]"; null gives "null". */
	public static String array2String(String[] a)
	{
		return (a == null) ? "null" : "[" + String.join(",", a) + "]";
	}

	/** Gives the java package name of a script folder, its last path element. */
	public static String convertPathForJavaTask(String path)
	{
		return new File(path).getName();
	}

	/** Formats value with leading zeros to at least width digits, e.g. 7 and 2 give "07". */
	public static String getIntWithZeros(int value, int width)
	{
		StringBuilder sb = new StringBuilder(String.valueOf(value));
		while (sb.length() < width)
		{
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static String htmlEncode(String s)
	{
		return htmlEncode(s, false);
	}

	/**
	 * Encodes the HTML special characters; null gives "".
	 *
	 * @param noBreak spaces become non-breaking spaces
	 */
	public static String htmlEncode(String s, boolean noBreak)
	{
		if (s == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case ' ': sb.append(noBreak ? "&nbsp;" : " "); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Local date as yyyy-MM-dd, so string order is date order. */
	public static String longToDate(long millis)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	/** UTC date and time as "yyyy-MM-dd HH:mm:ss", the layout of the LASTSEEN column. */
	public static String longToDateTimeSeparatedUTC(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** Reads a whole text file; null if it cannot be read. */
	public static String readTextFile(String path)
	{
		try
		{
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Writes a whole text file, creating its folder; false on failure. */
	public static boolean writeTextFile(String path, String text)
	{
		try
		{
			File f = new File(path);
			if (f.getParentFile() != null)
			{
				f.getParentFile().mkdirs();
			}
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			ERRORLOG("Helper.writeTextFile", path + ": " + e);
			return false;
		}
	}

	/** Removes a file or a folder with all its content; true if nothing is left. */
	public static boolean removeDirectoryRecursively(String path)
	{
		File f = new File(path);
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File c : children)
			{
				removeDirectoryRecursively(c.getPath());
			}
		}
		return f.delete() || !f.exists();
	}

	/** Replaces every occurrence of find in s; a null replacement counts as "". */
	public static String replace(String s, String find, String replacement)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace(find, (replacement == null) ? "" : replacement);
	}

	/** Runs a command and collects its exit code and its output (stdout and stderr). */
	public static RunCommandResult runCommandEx(String[] cmd)
	{
		RunCommandResult res = new RunCommandResult();
		try
		{
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream())
			{
				in.transferTo(bos);
			}
			res.exitCode = p.waitFor();
			res.output = bos.toString(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			res.exitCode = -1;
			res.output = throwable2String(e);
		}
		return res;
	}

	public static String throwable2String(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
