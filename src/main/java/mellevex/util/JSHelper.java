package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Buttons of the pages that run JavaScript. Images are GIFs under /images.
 */
public class JSHelper
{
	/**
	 * A button image.
	 *
	 * @param width 0 for the image's own width
	 * @param height 0 for the image's own height
	 */
	public static String getJsButton(IMSession im, String image, int width, int height, String tooltip)
	{
		String tip = Helper.htmlEncode(tooltip);
		return "<img src=\"" + im.request.getContextPath() + "/images/" + image + ".gif\" border=0 alt=\"" + tip + "\" title=\"" + tip + "\""
			+ (width > 0 ? " width=" + width : "") + (height > 0 ? " height=" + height : "") + ">";
	}

	/** A button image that runs a JavaScript call when clicked. */
	public static String getJsButtonLink(IMSession im, String jsCall, String image, int width, int height, String tooltip)
	{
		return "<a href=\"javascript:" + Helper.htmlEncode(jsCall) + "\">" + getJsButton(im, image, width, height, tooltip) + "</a>";
	}
}
