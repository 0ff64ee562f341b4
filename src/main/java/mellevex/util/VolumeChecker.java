package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
* Contains statistics about volume of studies added to database during the last DAYS_COUNT days
*/
public final class VolumeChecker{
	
	/**
	 * Window length; the days covered are yesterday back to DAYS_COUNT days ago, never today.
	 */
	public static final int DAYS_COUNT = 14; 
	private static final String VOL_FILE_NAME = IMEnvBase.getEnv("VAR")+"/volume_info.prp";


/**
* Gets date in past
* @param back how many days from today, most recent is 1
* @return date string in format yyyy-MM-dd
*/ 	
	private static String getBackDate(int back) {
		// back 1 is yesterday. The result is zero-padded year-month-day, which is also the key
		// format in VOLUME_MAP and the file.
		Date now = new Date();
		
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(now);
		gc.add(GregorianCalendar.DATE, -1 * back);
		
		StringBuffer sb = new StringBuffer(String.valueOf(gc.get(GregorianCalendar.YEAR)));
		sb.append("-"+
			Helper.getIntWithZeros(gc.get(GregorianCalendar.MONTH) + 1, 2)  // Calendar month starts with 0 
			);
		sb.append("-"+
			Helper.getIntWithZeros(gc.get(GregorianCalendar.DAY_OF_MONTH), 2));
		return sb.toString();
	}
	
	private static String[] getBackVolume(int back) {
		String backDate = getBackDate(back);
		
		// Asks collectstudies.sh for totals of a single day, start and end both set to the same
		// date.
		String [] cmd = {"collectstudies.sh", "-t", "-s", backDate, "-e", backDate};
		cmd[0] = IMEnvBase.getEnv("LOG_HOME")+"/collectstudies.sh";
		RunCommandResult res = Helper.runCommandEx(cmd);
		if (res.exitCode != 0){
			Helper.DEBUG("VolumeChecker.getBackVolume", res + ""); 
			return null;
		}
		StringTokenizer st = new StringTokenizer(res.output, "\n");
		String first = st.nextToken(); 
		// The first output line is expected as: TOTAL <count> <size>
		
		StringTokenizer stFirst = new StringTokenizer(first);
		String totalWord = stFirst.nextToken();
		if (!"TOTAL".equals(totalWord)) {
			Helper.DEBUG("VolumeChecker.getBackVolume", res + ""); 
			return null;
		}
		// Index 0 is the study count, index 1 the size, kept as text and parsed in fillMap.
		String[] ret = new String[2]; 
		ret[0] = stFirst.nextToken();
		ret[1] = stFirst.nextToken();
		
		return ret;
	}
	
	private static Map <String, String[]> VOLUME_MAP = new HashMap();
	
	private static void fillMap() {
		String[] vals;
		
		boolean bNew = false;
		// Only dates still inside the window are carried over, so older days drop out and the
		// script runs only for days not cached.
		Map <String, String[]> old = VOLUME_MAP;
		VOLUME_MAP = new HashMap();
		
		// Sums are rebuilt from all days of the window on every fill.
		sumCount = 0; sumSize = 0;

		for (int i=1; i < (DAYS_COUNT + 1); i++){

			String key = getBackDate(i);
			if (old.containsKey(key)) 
				VOLUME_MAP.put(key, old.get(key));
			else {
				vals = getBackVolume(i);
				if (vals == null)
					continue; // not counted: the day stays out of the cache and the sums, and is asked for again
				VOLUME_MAP.put(key, vals);
				bNew = true;
			}
			sumCount += Long.parseLong(VOLUME_MAP.get(key)[0]);
			sumSize += Double.parseDouble(VOLUME_MAP.get(key)[1]);
				
		}
		
		// The file is rewritten only when a day was fetched, oldest day first.
		if (bNew) {
			StringBuffer sb = new StringBuffer(30*DAYS_COUNT); 
			for (int i=0; i < DAYS_COUNT; i++){
				
				String backDate = getBackDate(DAYS_COUNT - i);
				
				String res[] = VOLUME_MAP.get(backDate);
				
				if (res != null)
					sb.append(backDate + " " + res[0] + " " + res[1] + "\n");
			}
			
			Helper.writeTextFile(VOL_FILE_NAME, sb.toString());			
		}
		
	}	
	
	/**
	 * Must stay above the static block: initializers run in text order, and if these came after it
	 * they would reset the sums that fillMap just computed.
	 */
	private static double sumSize = 0;
	private static long sumCount = 0;
	
	static { // STATIC BLOCK - INITIALIZER
		// Each file line is "date count size", the same layout fillMap writes.
		String txt = Helper.readTextFile( VOL_FILE_NAME);
		
		if ( txt != null && txt.length() > 0) {
			StringTokenizer st = new StringTokenizer(txt, "\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				StringTokenizer stLine = new StringTokenizer(line);
				String date = stLine.nextToken();
				String valsCount = stLine.nextToken();
				String valsSize = stLine.nextToken();
				String[] vals = {valsCount, valsSize};
				VOLUME_MAP.put(date, vals);
			}
		}
		
		fillMap();
	}
	
	/**
	* 
	* @return total volume of studies for the last DAYS_COUNT days
	*/
	
	public static double getVolume() {
		// A refill happens only when yesterday is missing, that is, once the date has moved on
		// since the last fill, or yesterday could not be counted.
		String backDate = getBackDate(1);
		synchronized (VolumeChecker.class){ // fillMap replaces VOLUME_MAP and the sums
			if (!VOLUME_MAP.containsKey(backDate))
				fillMap();
			return sumSize;
		}
	}
	
	
	public static long getCount(){
		String backDate = getBackDate(1);
		synchronized (VolumeChecker.class){ // fillMap replaces VOLUME_MAP and the sums
			if (!VOLUME_MAP.containsKey(backDate))
				fillMap();
			return sumCount;
		}
	}
	
	public static long predictAnnualCount() {
		// Multiplying before dividing keeps precision in long arithmetic: 100 studies give
		// 100*365/14 = 2607, whereas dividing first would give 7*365 = 2555.
		return getCount()* 365/DAYS_COUNT;
	}
	
	public static double predictAnnualVolume() {
		return getVolume()*365.0/DAYS_COUNT;
	}
}
