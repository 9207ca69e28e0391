/*
 * Decides whether the user must change mobile settings before a page loads, and then either shows
 * a confirm dialog of numbered steps or calls back to the caller. The dialog's button opens system
 * Settings. checkAndShowApnTip is the entry point. It tests the locale, the SIM operator code
 * (from the configuration MCC/MNC or, on MTK dual-SIM builds, each slot's IMSI), the connection
 * type and the active APN, then picks dialog type 2, 3, 4 or 5. The shared instance keeps the
 * first context it receives, plus the callback and tab from the latest check, which the dialog and
 * its listeners read later.
 */
package com.qm.browser.apn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qm.browser.main.MainController;
import com.qm.browser.statistics.Statistics;
import com.qm.browser.tab.Tab;
import com.qm.browser.utils.DialogUtils;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Obtained only through getInstance; the private constructor keeps a single shared instance.
 */
public class ApnTipManager
{
  /**
   * Receives the outcome when no dialog is shown: a non-zhCN locale, no SIM with operator code 1,
   * or a mobile APN that is already cmwap.
   */
  public static interface ApnCallback
  {
    public abstract void onSwitchRequired();
  }

  private final String tipAccessPrefix = "若要正常访问该页面，请做如下操作：";
  private final String tipAccessPrefixAlt = "若要正常访问该页面，请做如下操作：";
  private final String tipSwitchToMobileSim = "请切换至移动sim卡";
  private final String tipEnableMobileData = "请开启移动数据网络";
  private final String tipApnCmwapWireless = "切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）";
  private final String tipSwitchToMobileSimAlt = "请切换至移动sim卡";
  private final String tipEnableMobileDataAlt = "请开启移动数据网络";
  private final String tipApnCmwapNetworkMore = "切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）";
  private final String positiveButtonText = "立即设置";
  private final String okButtonText = "确定";
  private final String negativeButtonText = "取消";
  private final String titleText = "提示";
  /**
   * Compared against the lowercased extra info of the active mobile network.
   */
  public final String cmwapApn = "cmwap";
  public final String cmnetApn = "cmnet";
  public final String ctwapApn = "ctwap";
  public final String apn3gwap = "3gwap";
  public final String uniwapApn = "uniwap";
  /**
   * Codes returned by getActiveNetworkType; netUnknown also covers non-mobile networks and missing
   * or unrecognized APN names.
   */
  public final int netNone = 0;
  public final int netCmwap = 1;
  public final int netCmnet = 2;
  public final int netOtherWap = 3;
  public final int netUnknown = 4;
  private final int dialogStepOne = 1;
  private final int dialogStepTwo = 2;
  private final int dialogStepThree = 3;
  private final int dialogStepFour = 4;
  private final int dialogStepFive = 5;
  private final String featureOptionClassName = "com.mediatek.featureoption.FeatureOption";
  private final String geminiSupportFlagName = "MTK_GEMINI_SUPPORT";
  private final String getSubscriberIdGeminiName = "getSubscriberIdGemini";
  private static ApnTipManager instance = null;
  /**
   * Replaced on each checkAndShowApnTip call and read by showApnDialog for type 5.
   */
  private ApnCallback callback = null;
  /**
   * Kept from the first non-null context; used for the active-network and IMSI lookups and to
   * start the Settings activity.
   */
  private Context context = null;
  /**
   * Tab from the latest check; its APN-dialog flag is cleared when the dialog is dismissed or its
   * positive button is pressed.
   */
  private Tab tab;

  private ApnTipManager(Context context)
  {
      this.context = context;
  }

  // Maps an IMSI prefix to an operator code (0 when none matches).
  private int getOperatorFromImsi(String imsi)
  {
      // Example: "460011234567890" fails the first three prefixes, matches 46001 and gives 2; a
      // null or empty IMSI gives 0.
      int operator = 0;
      if (!TextUtils.isEmpty(imsi))
      {
        if ((!imsi.startsWith("46000")) && (!imsi.startsWith("46002")) && (!imsi.startsWith("46007")))
        {
          if (imsi.startsWith("46001"))
          {
            operator = 2;
          }
          else if (imsi.startsWith("46003"))
          {
            operator = 3;
          }
        }
        else
        {
          operator = 1;
        }
      }
      return operator;
  }

  public static ApnTipManager getInstance(Context context)
  {
      // Only the context from the first call is stored; later calls return the same instance and
      // ignore their argument.
      if (instance == null)
          instance = new ApnTipManager(context);
      return instance;
  }

  /**
   * Builds the message for dialogType and shows it on MainController.mMainContext; the context
   * argument is not read. Types 2 to 4 list three, two or one numbered steps and attach a Settings
   * intent. Type 1 has no steps and no intent. Type 5 only fires the callback, and any other value
   * gives an empty-step dialog with no intent.
   */
  private void showApnDialog(Context context, final int dialogType, final DialogInterface.OnClickListener cancelListener, final String url)
  {
    String prefix = "";
    StringBuffer steps = new StringBuffer();
    Intent settingsIntent = null;
    String positiveText = "立即设置";
    switch (dialogType)
    {
    case 1:
        prefix = "若要正常访问该页面，请做如下操作：";
        positiveText = "确定";
        break;
    case 2:
        prefix = "若要正常访问该页面，请做如下操作：\n";
        // Up to API 13 the steps name the wireless-settings path and open WIRELESS_SETTINGS; later
        // versions name the path under the extra options and open the top Settings screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            steps.append("1.").append("请切换至移动sim卡").append("\n").append("2.").append("请开启移动数据网络").append("\n").append("3.").append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）").append("\n");
            settingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
            break;
        }
        steps.append("1.").append("请切换至移动sim卡").append("\n").append("2.").append("请开启移动数据网络").append("\n").append("3.").append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）").append("\n");
        settingsIntent = new Intent("android.settings.SETTINGS");
        break;
    case 3:
        prefix = "若要正常访问该页面，请做如下操作：\n";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            steps.append("1.").append("请开启移动数据网络").append("\n").append("2.").append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）").append("\n");
            settingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
            break;
        }
        steps.append("1.").append("请开启移动数据网络").append("\n").append("2.").append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）").append("\n");
        settingsIntent = new Intent("android.settings.SETTINGS");
        break;
    case 4:
        prefix = "若要正常访问该页面，请做如下操作：\n";
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            steps.append("1.").append("切换APN接入点至cmwap（路径：无线和网络设置->移动网络->接入点名称->选择cmwap）").append("\n");
            settingsIntent = new Intent("android.settings.WIRELESS_SETTINGS");
            break;
        }
        steps.append("1.").append("切换APN接入点至cmwap（路径：无线和网络中更多选项->移动网络设置->接入点名称->选择cmwap）").append("\n");
        settingsIntent = new Intent("android.settings.SETTINGS");
        break;
    case 5:
        if (callback != null)
            callback.onSwitchRequired();
        return;
    default:
        break;
    }
    // Copied to a final local so the anonymous listener can capture it.
    final Intent launchIntent = settingsIntent;
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // When no intent was built (type 1 or an unknown type) or the manager has no context,
            // no activity starts and no statistic is recorded.
            if ((launchIntent != null) && (ApnTipManager.this.context != null))
            {
                if (tab != null)
                    tab.setAPNDialogShow(false);
                ApnTipManager.this.context.startActivity(launchIntent);
                Statistics.getInstance().recordEvent(17, 1, url, 1);
            }
        }
    };
    // Example for type 4: the prefix already ends in a newline, so a blank line separates it from
    // "1." and the APN step.
    String message = prefix + "\n" + steps.toString();
        // Without a main context no dialog appears and the tab's flag is left unchanged.
        if (MainController.mMainContext != null) {
        DialogUtils.showConfirmDialog(MainController.mMainContext,
                "提示",
                message, positiveText,
                "取消", positiveListener, cancelListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Clears the flag on every dismissal, including through the cancel button.
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (tab != null) {
                    tab.setAPNDialogShow(false);
                }
            }
        });
    }
  }

  /**
   * Used for type 5, where the listener is never read.
   */
  private void showApnDialogWithoutListener(Context context, int dialogType, String url)
  {
    showApnDialog(context, dialogType, null, url);
  }

  private boolean isNonChineseLocale()
  {
    // Example: language zh with country TW gives "zhTW" and counts as non-Chinese, while "ZHCN"
    // still matches because the comparison ignores case.
    return !getLocaleTag().equalsIgnoreCase("zhCN");
  }

  private String getLocaleTag()
  {
    return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
  }

  // Checks both SIM slots of a dual-SIM device for an operator code of 1.
  private boolean isMobileSimPresent()
  {
      boolean present = false;
      // Starts true so that a non-empty second-slot IMSI mapping to 1 sets the result; an empty
      // second IMSI copies present, which is false at that point.
      boolean secondSlotResult = true;
      TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
      if (telephonyManager != null)
      {
          try
          {
              // The slot-indexed subscriber ID method is called by reflection; on builds without
              // it, the exception leaves present false.
              String imsi = (String) telephonyManager.getClass().getMethod("getSubscriberIdGemini", int.class)
                      .invoke(telephonyManager, 0);
              if (!TextUtils.isEmpty(imsi))
              {
                  if (getOperatorFromImsi(imsi) == 1) {
                      present = true;
                  } else {
                      present = false;
                  }
              }
              else
              {
                  present = false;
              }
          }
          catch (Exception e)
          {
              e.printStackTrace();
              present = false;
          }
          // The second slot is read only when the first did not match. Example: slot 0 "46001…"
          // maps to 2 and slot 1 "46000…" maps to 1, so the result is true.
          if (!present)
          {
              try
              {
                  String imsi = (String) telephonyManager.getClass().getMethod("getSubscriberIdGemini", int.class)
                          .invoke(telephonyManager, 1);
                  if (!TextUtils.isEmpty(imsi))
                  {
                      if (getOperatorFromImsi(imsi) != 1) {
                          secondSlotResult = false;
                      }
                  }
                  else
                  {
                      secondSlotResult = present;
                  }
                  present = secondSlotResult;
              }
              catch (Exception e)
              {
                  // A failure here leaves present false.
                  e.printStackTrace();
              }
          }
      }
      return present;
  }

  /**
   * Reads the static MTK_GEMINI_SUPPORT flag by reflection; any failure, such as the class being
   * absent, gives false.
   */
  private boolean hasGeminiSupport()
  {
    boolean supported;
    try
    {
      Class featureOptionClass = Class.forName("com.mediatek.featureoption.FeatureOption");
      Field field = featureOptionClass.getDeclaredField("MTK_GEMINI_SUPPORT");
      Class classType = Boolean.TYPE;
      // Field.get ignores its argument for a static field, so the Class passed here has no effect.
      supported = ((Boolean)field.get(classType)).booleanValue();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      supported = false;
    }
    return supported;
  }

  /**
   * Returns the same operator codes as getOperatorFromImsi, but from the configuration MCC and
   * MNC; the subscriber ID only has to be non-empty. Without READ_PHONE_STATE, or with an MCC
   * other than 460, the result is 0.
   */
  private int getSimOperatorType(Context context)
  {
    if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
    {
      String subscriberId = ((TelephonyManager)context.getSystemService("phone")).getSubscriberId();
      if ((subscriberId != null) && (!subscriberId.equals("")))
      {
        Configuration configuration = context.getResources().getConfiguration();
        int mcc = configuration.mcc;
        int mnc = configuration.mnc;
        if (mcc == 460)
        {
          // Configuration uses MNC_ZERO for an MNC of "00" because 0 means undefined; both are
          // treated like 02 and 07.
          if ((mnc == 0) || (mnc == Configuration.MNC_ZERO) || (mnc == 2) || (mnc == 7))
            return 1;
          if (mnc == 1)
            return 2;
          if (mnc == 3)
            return 3;
          return 0;
        }
      }
    }
    return 0;
  }

    /**
     * For a non-zhCN locale the callback argument is invoked directly, before context is checked
     * and before the callback and tab are stored.
     */
    public void checkAndShowApnTip(String url, Context context, DialogInterface.OnClickListener cancelListener, ApnCallback callback, Tab tab) {
        if (isNonChineseLocale()) {
            callback.onSwitchRequired();
            return;
        }
        if (context == null) {
            return;
        }
        if (this.context == null) {
            this.context = context;
        }
        this.callback = callback;
        this.tab = tab;
        boolean mobileSim = false;
        if (getSimOperatorType(context) == 1) {
            mobileSim = true;
        }
        // Parses as (no match and gemini) ? no slot matches : no match. Without MTK support, a
        // configuration code other than 1 goes straight to type 5; with it, either SIM slot
        // holding code 1 lets the check continue.
        if (!mobileSim && hasGeminiSupport() ? !isMobileSimPresent() : !mobileSim) {
            showApnDialogWithoutListener(context, 5, url);
            return;
        }
        // 0 means no manager, no Wi-Fi or mobile connection, or a mobile connection without
        // READ_PHONE_STATE; 1 means Wi-Fi. Both get steps that include enabling mobile data, with
        // the SIM-switch step added only on gemini builds.
        int connectionType = getNetworkConnectionType(this.context);
        if ((connectionType == 0) || (connectionType == 1)) {
            if (hasGeminiSupport()) {
                showApnDialog(context, 2, cancelListener, url);
            } else {
                showApnDialog(context, 3, cancelListener, url);
            }
        } else {
            // A connected mobile network reaches this branch with code 2 or 3.
            int apnType = getActiveNetworkType(this.context);
            // The active mobile APN is already cmwap, so no dialog is shown and only the callback
            // fires.
            if (apnType == this.netCmwap) {
                showApnDialogWithoutListener(this.context, 5, url);
            } else if (hasGeminiSupport()) {
                // On dual-SIM builds any APN other than cmnet, including other WAP names and
                // netUnknown, also gets the SIM-switch steps; cmnet gets only the APN step.
                if (apnType != this.netCmnet) {
                    showApnDialog(this.context, 2, cancelListener, url);
                } else {
                    showApnDialog(this.context, 4, cancelListener, url);
                }
            } else {
                showApnDialog(this.context, 4, cancelListener, url);
                return;
            }
        }
    }

  /**
   * Reads the active network through the stored context, not the argument. Example: extra info
   * "CMWAP" lowercases to "cmwap" and gives netCmwap. Wi-Fi gives netUnknown, and a missing or
   * unavailable network gives netNone.
   */
  public int getActiveNetworkType(Context context)
  {
    int type = this.netUnknown;
    NetworkInfo activeNetworkInfo = ((ConnectivityManager)this.context.getSystemService("connectivity")).getActiveNetworkInfo();
    if ((activeNetworkInfo != null) && activeNetworkInfo.isAvailable())
    {
      if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        String extraInfo = activeNetworkInfo.getExtraInfo();
        if (extraInfo == null)
        {
            type = this.netUnknown;
        }
        else
        {
            String apn = extraInfo.toLowerCase();
            if (apn.equals(this.cmwapApn))
            {
                type = this.netCmwap;
            }
            else if ((apn.equals(this.apn3gwap)) || (apn.equals(this.ctwapApn)) || (apn.equals(this.uniwapApn)))
            {
                type = this.netOtherWap;
            }
            else if (apn.equals(this.cmnetApn))
            {
                type = this.netCmnet;
            }
        }
      }
    }
    else
    {
      type = this.netNone;
    }
    return type;
  }

  public int getNetworkConnectionType(Context context)
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
    int type;
    if (connectivityManager == null)
    {
      type = 0;
      return type;
    }
    // Wi-Fi takes priority, so when both Wi-Fi and mobile are connected the result is 1.
    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
    {
      type = 1;
      return type;
    }
    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
      return getMobileNetworkType(context);
    return 0;
  }

  /**
   * Maps TelephonyManager network types to 2 for GPRS, EDGE and CDMA and to 3 for UMTS, HSDPA,
   * HSPA, EVDO 0/A and any other type (LTE, HSUPA, EVDO B, ...). A missing permission gives 0.
   */
  public int getMobileNetworkType(Context context)
  {
    int type;
    if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
    {
      int networkType = ((TelephonyManager)context.getSystemService("phone")).getNetworkType();
      if ((networkType == TelephonyManager.NETWORK_TYPE_UMTS) || (networkType == TelephonyManager.NETWORK_TYPE_HSDPA) || (networkType == TelephonyManager.NETWORK_TYPE_HSPA))
        type = 3;
      else if ((networkType == TelephonyManager.NETWORK_TYPE_GPRS) || (networkType == TelephonyManager.NETWORK_TYPE_EDGE))
        type = 2;
      else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA)
        type = 2;
      else if ((networkType == TelephonyManager.NETWORK_TYPE_EVDO_0) || (networkType == TelephonyManager.NETWORK_TYPE_EVDO_A))
        type = 3;
      else
        type = 3;
    }
    else
    {
      type = 0;
    }
    return type;
  }
}
