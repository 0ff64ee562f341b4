package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.tables.ExpandableResult;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;
import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
 * 
 * This class shows links for all possible table expansion modes to the user.
 * 
 */
public class ExpansionModesTopCell extends TopCell {
  /**
   * The TableDescriptor for display; its result must be an ExpandableResult.
   */
  TableDescriptor m_descriptor;

  /**
   * Constructor
   * 
   * @param td
   *          The TableDescriptor for the table display. Its {@link Result}-object must implement {@link ExpandableResult}.
   */
  public ExpansionModesTopCell(TableDescriptor td) {
    // No cell properties are passed with this constructor.
    super(td.getTableProperties(), null);
    m_descriptor = td;
  }

  /**
   * Constructor
   * 
   * @param td
   *          The TableDescriptor for the table display. Its {@link Result}-object must implement {@link ExpandableResult}.
   */
  public ExpansionModesTopCell(TableDescriptor td, Properties cellProps) {
    super(td.getTableProperties(), cellProps);
    m_descriptor = td;
  }

  /**
   * Prints one button per expansion mode.
   */
  public void printContent(IMSession im) throws IOException, IMException {
    JspWriter out = im.out;

    // The cast throws ClassCastException if the descriptor's result is not an ExpandableResult.
    ExpandableResult expRes = (ExpandableResult) m_descriptor.getResult();
    // The active mode comes from the cExpMode request parameter.
    Result.ExpandMode currentExpMode = Result.ExpandMode.getExpandModeFor(im.imRequest
        .digUpVal("cExpMode"));
    Result.ExpandMode[] availableModes = expRes.getExpandModes();
    // always display the no expansion button
    out.print(getPart(im, Result.ExpandMode.EXP_NONE, currentExpMode));
    for (int i = 0; i < availableModes.length; ++i) {
      // A separator comes before every available mode, so n modes produce n separators after the
      // "none" button.
      printSeparatorTD(im);
      out.print(getPart(im, availableModes[i], currentExpMode));
    }
  }

  /**
   * Get expansion button linking to a new expansion mode.
   * 
   * @param im
   * @param buttonMode
   *          The expansion mode the button activates
   * @param currentMode
   *          The currently active mode
   * @return The button code.
   */
  private String getPart(IMSession im, Result.ExpandMode buttonMode,
      Result.ExpandMode currentMode) {
    StringBuilder tooltipText = new StringBuilder(256);
    // Only real expansion modes get the "expanded by" prefix in the tooltip.
    if (buttonMode != Result.ExpandMode.EXP_NONE) {
      tooltipText.append(LocalizedMessage.getSimpleMessage("ALT_TEXT_EXPANDED_BY"));
      tooltipText.append(" ");
    }
    tooltipText.append(buttonMode.getLocalized());
    // The active mode is drawn as a plain button with the ".p" image variant and no link.
    if (buttonMode.equals(currentMode)) {
      return JSHelper.getJsButton(im, buttonMode.getImage() + ".p", 0, 0,
          tooltipText.toString());
    }

    // The code is URL-encoded because it is spliced into the query string passed to redirPage_Exp.
    return JSHelper.getJsButtonLink(im, "redirPage_Exp('&cExpMode="
        + Helper.URLEncode(buttonMode.getCode()) + "')",
        buttonMode.getImage(), 0, 0, tooltipText.toString());

  }
}
