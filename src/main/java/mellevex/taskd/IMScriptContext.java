package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The running task of a script: queues its child tasks in the task table (TASKTBL).
 */
public class IMScriptContext
{
	/**
	 * The running task, written as PARENT of its child tasks (the script class).
	 */
	String m_parent;

	public IMScriptContext(String parent)
	{
		m_parent = parent;
	}

	/**
	 * Queues a child task of the running task.
	 *
	 * @param taskType the task type, e.g. "SET_STUDY_PROPERTY"
	 * @param command the command of the task, e.g. a script class with its options
	 * @param kind how the command is run, e.g. "class"
	 */
	public void createChildTask(String taskType, String command, String kind) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into " + IMEnvBase.getEnv("TASKTBL") + " (PARENT, TASKTYPE, COMMAND, KIND) values (?, ?, ?, ?)");
		ps.setString(1, m_parent);
		ps.setString(2, taskType);
		ps.setString(3, command);
		ps.setString(4, kind);
		ps.executeUpdate();
		ps.close();
	}
}
