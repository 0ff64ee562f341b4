package mellevex.imsession;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mockito.MockedStatic;

/**
 * Hands the code of this thread the shared connection through a watcher that notes each
 * statement made on it, to tell which the code left open.
 */
public class StatementWatch implements AutoCloseable
{
	private final Map<Statement, String> m_statements = new LinkedHashMap<Statement, String>();
	private final MockedStatic<IMEnv> m_env;

	public StatementWatch() throws SQLException
	{
		Connection db = IMEnv.getDB();
		Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) ->
		{
			try
			{
				Object r = method.invoke(db, args);
				if (r instanceof Statement)
				{
					m_statements.put((Statement) r, (args == null || args.length == 0) ? method.getName() : String.valueOf(args[0]));
				}
				return r;
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
		m_env = mockStatic(IMEnv.class, CALLS_REAL_METHODS);
		m_env.when(IMEnv::getDB).thenReturn(watched);
	}

	/** The SQL of the statements not closed. */
	public List<String> open() throws SQLException
	{
		List<String> open = new ArrayList<String>();
		for (Map.Entry<Statement, String> e : m_statements.entrySet())
		{
			if (!e.getKey().isClosed())
			{
				open.add(e.getValue());
			}
		}
		return open;
	}

	@Override
	public void close()
	{
		m_env.close();
	}
}
