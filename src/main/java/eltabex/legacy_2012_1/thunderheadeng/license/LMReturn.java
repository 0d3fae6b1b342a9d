/*
 * Immutable result of a license-manager call, built through two factories that fix the success
 * flag. The int is a return code on success or an error code on failure.
 */
package eltabex.legacy_2012_1.thunderheadeng.license;

public class LMReturn {

  private boolean d_success;
  private int d_err;
  private String d_msg;

  public static LMReturn createSuccess(int retCode, String msg) {
    return new LMReturn(true, retCode, msg);
  }

  public static LMReturn createFail(int errCode, String errorMsg) {
    return new LMReturn(false, errCode, errorMsg);
  }

  private LMReturn(boolean success, int err, String msg) {
    d_success = success;
    d_err = err;
    d_msg = msg;
  }

  public int getError() {
    return d_err;
  }

  /**
   * After a successful license removal, KillLicenseDlg uses this message as the confirmation code.
   */
  public String getMessage() {
    return d_msg;
  }

  public boolean success() {
    return d_success;
  }

}
