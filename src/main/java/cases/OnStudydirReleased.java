package cases;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Handles a "study directory released" event<br>
 *
 * <p>Syntax:<br>
 *  OnStudydirReleased -t TYPE -e EVENT -i STUDYID
 * <p>Description:<br>
 *  Removes the repository resources, the study data directory, the lock file
 *  and the database entries of the released study.<br>
 * <p>Command line options:<br>
 *  t : event type "STUDYDIR"<br>
 *  e : event: "RELEASED"<br>
 *  i : study id<br>
 */
public class OnStudydirReleased extends IMScript
{
	static Syslog genLogger = new Syslog("OnStudydirReleased", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * Stores the options without checking their values; runCommand does that. Returns false on
	 * null args, an unknown option, a GetOpt error or any throwable while parsing.
	 */
	protected boolean parseArguments(String args[], java.util.Properties finalArgs)
	{
		if (null == args)
		{
			return false;
		}
		
		boolean bParamOK = true;
		try
		{
			GetOpt go = new GetOpt(args, "t:e:i:");
			String option = null;
			while (null != (option=go.getNextOption()))
			{
				if ("t".equals(option))
				{
					finalArgs.setProperty("type", go.getArgument());
				}
				else if ("e".equals(option))
				{
					finalArgs.setProperty("event", go.getArgument());				
				}	
				else if ("i".equals(option))
				{
					finalArgs.setProperty("id", go.getArgument());				
				}	
				else
				{
					// An unknown option marks the call as failed, but parsing goes on so the
					// remaining options are still stored.
					bParamOK = false;
				}
			}
			
			// Check for errors
			if (0 != go.getError())
			{
				bParamOK = false;
			}
		}
		catch(Throwable t)
		{
			bParamOK = false;
		}
		return bParamOK;
	}

	/**
	 * run the command handler
	 *
	 * @param finalArgs the normed arguments
	 * @return success code
	 */
	protected int runCommand(java.util.Properties finalArgs, int currentRetry, IMScriptContext context)
	{
		// get & check options
		String type = finalArgs.getProperty("type");
		String event = finalArgs.getProperty("event");
		String studyInstanceUid = finalArgs.getProperty("id");
		// Type and event must be exactly "STUDYDIR" and "RELEASED", and an id must be given.
		// Otherwise -3 is returned before anything is removed.
		if (!("STUDYDIR".equals(type) && "RELEASED".equals(event) && null != studyInstanceUid))
		{	
			// fail already now...
			genLogger.syslog(3, "Invalid argument: Type: " + type + "; Event: " + event + "; Study: " + studyInstanceUid);
			return -3;
		}

		try
		{
			StoreState ss = new StoreState(studyInstanceUid);
		
			// configuration:
			DotcomDevice topDevice = DotcomConfig.selfDevice();
			if (null == topDevice)
			{
				throw new IMException("Error getting device configuration from dotcom configuration");
			}
	
			// if there is a next device towards the study top, let it remove its reference to the study
			ss.load();
			// The store state is loaded before asking for the next device. A null result means no
			// child task is created.
			String toParent = ss.getNextToStudyTop(topDevice);
			if (null != toParent)
			{
				context.createChildTask(
						"SET_STUDY_PROPERTY", 
						Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SetStudyPrp -s \"" + studyInstanceUid + "\" -o removereference -H " + toParent,
						"class"
				);
			}
	
			// Evaluated before anything is removed. The value decides at the end whether a
			// synchronization task starts.
			boolean bIsOrder = StudyToolbox.isOrder(studyInstanceUid);
			genLogger.syslog(7, "isOrder(" + studyInstanceUid + "): " + bIsOrder);
	
			// remove: repository resources, data directory, lock file and DB entries
			RepositoryHandler.removeResource(RepositoryHandler.DATA, studyInstanceUid);
			RepositoryHandler.removeResource(RepositoryHandler.CACHE, studyInstanceUid);
			RepositoryHandler.removeResource(RepositoryHandler.CACHE, studyInstanceUid + ".ima");
			RepositoryHandler.removeResource(RepositoryHandler.PROCESSED, studyInstanceUid);
				
			Helper.removeDirectoryRecursively(IMEnvBase.getEnv("STUDY_DATA") + "/" + studyInstanceUid);
	
			// The result of delete is ignored, so a missing lock file is not treated as an error.
			new File(IMEnvBase.getEnv("LOCK_VAR") + "/r_" + studyInstanceUid).delete();
	
			// Table names come from the environment and are concatenated into the SQL. The study
			// uid is bound as a parameter.
			try (PreparedStatement studyStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?"))
			{
				studyStmt.setString(1, studyInstanceUid);
				studyStmt.executeUpdate();
			}
			try (PreparedStatement objectStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?"))
			{
				objectStmt.setString(1, studyInstanceUid);
				objectStmt.executeUpdate();
			}

			// reports are removed together with the study they were referenced with
			try (PreparedStatement reportStmt = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("REPORTTBL") + " where SRCSTUDY=?"))
			{
				reportStmt.setString(1, studyInstanceUid);
				reportStmt.executeUpdate();
			}
	
			// Non-Order cases only on parents: initiate a synchronization study task
			if (!bIsOrder)
			{
				// A sync task starts only for a non-order study, and only when the configuration
				// is parent-DB-only.
				if (DotcomConfig.isParentDbOnly())
				{
					// each parent
					genLogger.syslog(7, "Start syncstudy for " + studyInstanceUid);
					StudySynchronizer.startTask(context, studyInstanceUid, true);
				}
			}
		}
		catch(IMException ime)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + type + " / " + studyInstanceUid + " : " + Helper.throwable2String(ime));
			return 1;
		}
		catch(SQLException sqle)
		{
			genLogger.syslog(3, "Excpetion caught while releasing " + type + " / " + studyInstanceUid + " : " + Helper.throwable2String(sqle));
			return 1;
		}
		return 0;
	}

	protected String toPrintString(java.util.Properties finalArgs)
	{
		String type = finalArgs.getProperty("type", "-");
		String event = finalArgs.getProperty("event", "-");
		String studyInstanceUid = finalArgs.getProperty("id", "-");
		
		return	"Handles 'study directory released' event" +
				": Type: " + type +
				"; Event: " + event +
				"; Study: " + studyInstanceUid;
	}

	protected DrWatson getWatsonMessage(Properties configuration, int currentRetry, int lastExitCode)
	{
		String study = configuration.getProperty("id", "UNKNOWN_STUDY");
		String errtext = "onstudydirreleased." + study;
		String msg = "handling study directory released event: " + study;

		// Exit code -1 always produces a FAILED message.
		if (-1 == lastExitCode)
		{
			return new DrWatson(
						errtext + ".failed", 
						1, 
						0,
						"FAILED: " + msg);
		}
		else if ((lastExitCode > 0) && (0 == (currentRetry % 10)))
		{
			return new DrWatson(
						errtext + "."+currentRetry, 
						1, 
						0,
						"ERROR: " + msg + " [Retry #" + currentRetry + "]");
		}
		// Empty message possibility: otherwise we would get a watson about that particular failure with every retry
		return null;
	}

	/**
	 * get the name to display in the process table
	 *
	 * @param configuration the current program configuration
	 * @return the display name
	 */
	protected String getDisplayName(java.util.Properties configuration)
	{
		return "Releases Study directory";
	}


	@Override
	protected String getProperty(String status, java.util.Properties finalArguments)
	{
		// For status "1PST" the study id is shown instead of the default property.
		if ("1PST".equals(status))
		{
			return finalArguments.getProperty("id", "Unknown study");
		}
		else
		{
			return super.getProperty(status, finalArguments);
		}
	}

  	protected List<String> getResources(java.util.Properties configuration)
  	{
  		// The task declares only the disk as the resource it needs.
  		ArrayList<String> resourceList = new ArrayList<String>();
  		resourceList.add("System.DISK");
  		return resourceList;
  	}
}
