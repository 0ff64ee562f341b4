package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.imsession.IMEnvBase;

/**
 * Where a study is stored: its record STUDY_DATA/&lt;uid&gt;/storestate.rec.
 * Recognized keys:
 * <pre>
 *	Top = name of the device at the top of the study's storage chain
 * </pre>
 */
public class StoreState
{
	String			m_studyUid;
	IMProperties	m_props = new IMProperties();

	public StoreState(String studyUid)
	{
		m_studyUid = studyUid;
	}

	/**
	 * Reads the study's record. A study without record is stored on this device only.
	 */
	public void load()
	{
		m_props.recRead(IMEnvBase.getEnv("STUDY_DATA") + "/" + m_studyUid + "/storestate.rec");
	}

	/**
	 * Gives the host of the next device from self towards the top of the study, its parent.
	 *
	 * @param self this device
	 * @return null when the study has no top, self is the top or self has no parent device
	 */
	public String getNextToStudyTop(DotcomDevice self)
	{
		String top = m_props.getProperty("Top", "");
		if (top.length() == 0 || top.equals(self.getName()))
		{
			return null;
		}
		DotcomDevice parent = DotcomConfig.getDevice(self.getParent());
		return (null == parent) ? null : parent.getHost();
	}
}
