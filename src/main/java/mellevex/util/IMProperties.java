package mellevex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Properties read from and written to record files: one <CODE>key = value</CODE> a line, lines
 * starting with '#' are comments. A key without value holds "".
 */
public class IMProperties extends java.util.Properties
{
	/**
	 * Adds the entries of a record file.
	 *
	 * @return false if the file cannot be read
	 */
	public boolean recRead(String file)
	{
		try (BufferedReader r = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = r.readLine()) != null)
			{
				String l = line.trim();
				if (l.length() == 0 || l.startsWith("#"))
				{
					continue;
				}
				int pos = l.indexOf('=');
				if (pos < 0)
				{
					setProperty(l, "");
				}
				else
				{
					setProperty(l.substring(0, pos).trim(), l.substring(pos + 1).trim());
				}
			}
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes all entries, sorted by key, into a record file; its folder is created.
	 *
	 * @return false if the file cannot be written
	 */
	public boolean recWrite(String file)
	{
		StringBuilder sb = new StringBuilder();
		for (Iterator<String> i = new TreeSet<String>(stringPropertyNames()).iterator(); i.hasNext();)
		{
			String key = i.next();
			sb.append(key).append(" = ").append(getProperty(key)).append("\n");
		}
		return Helper.writeTextFile(new File(file).getPath(), sb.toString());
	}
}
