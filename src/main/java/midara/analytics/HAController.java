/*
 * Passes analytics events to native code. The constructor calls init with an empty revision.
 * logEvent then stages each map entry with the push call that matches its type and ends with the
 * native logEvent. It holds the class lock throughout, so pushes from concurrent calls to this
 * method do not interleave.
 */
package midara.analytics;

import java.util.Map;

public class HAController
{
	public HAController(String appId, String apiKey, boolean debug)
	{
		init(appId, apiKey, debug, "");
	}
	
	public void logEvent(Map<String, Object> parameters)
	{
		synchronized(getClass())
		{
			for (Map.Entry<String, Object> entry : parameters.entrySet())
			{
				if (entry.getValue() instanceof Boolean)
				{
					pushBool(entry.getKey(), (Boolean) entry.getValue());
				}
				else if (entry.getValue() instanceof Integer)
				{
					pushInt(entry.getKey(), (Integer) entry.getValue());
				}
				else if (entry.getValue() instanceof Long)
				{
					pushLong(entry.getKey(), (Long) entry.getValue());
				}
				else if (entry.getValue() instanceof Float)
				{
					pushFloat(entry.getKey(), (Float) entry.getValue());
				}
				else if (entry.getValue() instanceof String)
				{
					pushString(entry.getKey(), entry.getValue().toString());
				}
				else
				{
					// Any other value, including Double or null, throws here after the earlier
					// entries were pushed, so the native logEvent is never reached.
					throw new UnsupportedOperationException();
				}
			}
			logEvent();
		}
	}

	private native void init(String appId, String apiKey, boolean debug, String appRevision);
	private native void pushInt(String key, int value);
	private native void pushLong(String key, long value);
	private native void pushFloat(String key, float value);
	private native void pushBool(String key, boolean value);
	private native void pushString(String key, String value);
	private native void logEvent();
	
	public native void allowSendSensitiveData(boolean allow);
	public native String getUserId();
	public native String getSessionId();
}
