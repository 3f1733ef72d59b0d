/*
 * Static helpers for the app's analytics and developer tools: opening a URI in another app,
 * truncating text, turning maps into JSON or a Bundle, inverting string maps, counting calendar
 * days between two timestamps and making random strings. The rest builds a developer dialog whose
 * list items open an ID view, three group pickers, a forced crash and a dump of several singletons
 * to the debug log. The dialogs and the browser launch are all built on the context that
 * TOSApplication.getActivityContext() returns. The group pickers write straight into fields of the
 * TOSAnalytics singleton, and the main dialog and the logger read those fields back.
 */
package com.elvenor.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds no fields of its own, and every method is static. The only state these helpers touch is
 * the shared preferences from TOSApplication and the public group and ID fields of the
 * TOSAnalytics singleton.
 */
public class TOSUtilities {

    // ==============================================================
    // Action
    // ==============================================================

    public static void goToUrl(String uriStr) {
        // Uri.parse does not validate the text, so a malformed string still yields a Uri and only
        // fails later, when the intent is launched.
        Uri uriUrl = Uri.parse(uriStr);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        // ACTION_VIEW lets the system pick the app that handles the URI, such as a browser for an
        // http link. If no app matches, startActivity throws ActivityNotFoundException.
        TOSApplication.getActivityContext().startActivity(launchBrowser);
    }

    // ==============================================================
    // Limiters
    // ==============================================================

    public static String limitStrTo100(String str) {
        // Delegates with a fixed limit, so a null input still comes back as the "tos_null" marker
        // rather than null.
        return TOSUtilities.limitStrToNChar(str, 100);
    }

    /**
     * Keeps the first charNum characters, so "abcdef" with charNum 3 gives "abc". A string of
     * charNum characters or fewer is returned as it is.
     */
    public static String limitStrToNChar(String str, int charNum) {
        // Null never passes through: callers get the fixed text "tos_null", so the result is never
        // null.
        if (str == null) {
            return "tos_null";
        }
        String strNew;
        if (str.length() > charNum) {
            strNew = str.substring(0, Math.min(str.length(), charNum));
        } else {
            strNew = str;
        }
        return strNew;
    }

    // ==============================================================
    // Converter
    // ==============================================================

    public static String jsonStringFromDict(Map<String, Object> dictData) {
        // A null map yields a small JSON object with an err_msg key instead of null or an
        // exception, so callers always get text to pass on.
        if (dictData == null) {
            return "{\"err_msg\":\"Data to serialize is nil.\"}";
        }
        Gson gsonObj = new GsonBuilder().create();
        String jsonStr;
        try {
            // Any exception Gson throws here, such as for a value it cannot serialize, is caught
            // below and its message is wrapped in the same err_msg shape as the null case.
            jsonStr = gsonObj.toJson(dictData);
        } catch (Exception err) {
            jsonStr = "{\"err_msg\":\"" + err.getMessage() + "\"}";
        }
        return jsonStr;
    }

    /**
     * Swaps each key with its value, so {"a":"x","b":"y"} becomes {"x":"a","y":"b"}. A null map
     * throws NullPointerException at the loop.
     */
    public static Map<String, String> invertStringMap(Map<String, String> OG) {
        Map<String, String> inverted = new HashMap<>();
        for (Map.Entry<String, String> entry : OG.entrySet()) {
            // When two keys share a value, the entry visited later overwrites the earlier one.
            // Which key survives therefore depends on the iteration order of the map passed in.
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }

    /**
     * Counts calendar-day boundaries in the default time zone, not 24-hour spans. The result is
     * positive when A is before B and negative when A is after B. Null arguments throw on
     * unboxing.
     */
    public static int calendarDayDiff(Long ttsA, Long ttsB) {
        // Date takes milliseconds, so the arguments are read in units a thousand times finer, and
        // integer division drops the remainder. For example, 86_400_000_000 becomes 86_400_000 ms,
        // one day after the epoch.
        Date cDateA = new Date(ttsA / 1000);
        Date cDateB = new Date(ttsB / 1000);

        // A date-only pattern makes two instants on the same local day compare equal. For example,
        // 23:00 on one day and 01:00 on the next give different strings and a result of 1, though
        // they are only two hours apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getDefault());

        String calA = sdf.format(cDateA);
        String calB = sdf.format(cDateB);

        int i = 0;
        // Calendar.getInstance uses the default time zone, the same zone given to sdf, so each
        // step is a calendar day in the zone the strings are compared in.
        Calendar calStep = Calendar.getInstance();

        // Steps A forward or back one calendar day at a time until its formatted date matches
        // B's, so a 23- or 25-hour day around a daylight-saving change is never skipped. The
        // direction is fixed by the original timestamps, so i only ever moves one way.
        while (!calA.equals(calB)) {
            // Gives up after about 10,000 steps either way and returns 0, which is the same result
            // as a same-day pair.
            if (Math.abs(i) > 10000) {
                return 0;
            }
            if (ttsA < ttsB) {
                i++;
            } else {
                i--;
            }
            // Each pass restarts from the original date A and adds the whole offset i, rather than
            // adding one day to the previous step's result.
            calStep.setTime(cDateA);
            calStep.add(Calendar.DATE, i);
            calA = sdf.format(calStep.getTime());
        }

        return i;
    }

    /**
     * Copies each entry into a Bundle, choosing the type from the value: whole numbers as long,
     * decimals as double, anything else as a string. A null map throws at the loop.
     */
    public static Bundle analyticsMapToBundle(Map<String, Object> aMap) {
        Bundle aBundle = new Bundle();

        for (Map.Entry<String, Object> entry : aMap.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();
            if (obj instanceof Integer) {
                // Integers are widened to long, so whole numbers land under one numeric type
                // whichever boxed type the caller used.
                aBundle.putLong(key, (Integer) obj);
            } else if (obj instanceof Long) {
                aBundle.putLong(key, (Long) obj);
            } else if (obj instanceof BigDecimal) {
                // BigDecimal is narrowed to double, so digits beyond double precision are rounded.
                // For example, a BigDecimal of 0.1 is stored as the nearest double.
                aBundle.putDouble(key, ((BigDecimal) obj).doubleValue());
            } else if (obj instanceof Double) {
                // Only Double takes this branch. A Float or Short falls to the string case below,
                // so 1.5f is stored as the text "1.5".
                aBundle.putDouble(key, (Double) obj);
            } else {
                // Every other type is stored as its text, so a Boolean gives "true" or "false",
                // while a null value is stored as a null string.
                aBundle.putString(key, obj != null ? obj.toString() : null);
            }
        }

        return aBundle;
    }


    // ==============================================================
    // Generator
    // ==============================================================

    public static String randomStringWithLength(int len) {
        // The alphabet has 62 characters, digits and upper and lower case letters, and each
        // position picks one uniformly through nextInt(62).
        final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // A len of 0 gives an empty string. A negative len makes the StringBuilder constructor
        // throw.
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    // ==============================================================
    // Dev Mode Dialog
    // ==============================================================

    public static void showDevModeDialog() {
        // Use the Builder class for convenient dialog construction
        SharedPreferences prefs = TOSApplication.getSharedPrefs();
        // One editor is created up front and captured by the click listener, so Enable and Disable
        // both write through it. apply saves in the background and returns no result.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        String appVc = String.valueOf(7);
        int osV = Build.VERSION.SDK_INT;
        String osvr = Build.VERSION.RELEASE;
        // These values are read once, when the dialog is built, so the listed Dev Mode state and
        // groups do not refresh while the dialog stays open.
        boolean isDevMode = prefs.getBoolean("isDevModeEnabled", false);

        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        // List positions drive the switch below. Items 0 to 6 are read-only info rows with no
        // case, items 7 to 14 are actions, and item 15, Cancel, also has no case. Adding or
        // reordering entries shifts these indexes, and the switch must be changed to match.
        builder.setTitle("Dev Mode")
                .setItems(new CharSequence[] {
                            "App Version: " + "1.32",
                            "App Version Code: " + appVc,
                            "OS Version: " + osV,
                            "OS Version Release: " + osvr,
                            "TOSSDK Version: 1.1.6",
                            "Group/Sub/SubSub: "
                                + TOSAnalytics.getInstance().tosGroup
                                + "|"
                                + TOSAnalytics.getInstance().tosGroupSub
                                + "|"
                                + TOSAnalytics.getInstance().tosGroupSubSub,
                            "Dev Mode: " + isDevMode,
                            "Enable",
                            "Disable",
                            "IDs",
                            "Change Group",
                            "Change Group Sub",
                            "Change Group Sub Sub",
                            "Crash",
                            "Log Helper Properties",
                            "Cancel"
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 7:
                                // Only stores the flag. Within this method the flag is read back
                                // only the next time the dialog opens, to fill the "Dev Mode:"
                                // row.
                                prefsEditor.putBoolean("isDevModeEnabled", true);
                                prefsEditor.apply();
                                break;
                            case 8:
                                prefsEditor.putBoolean("isDevModeEnabled", false);
                                prefsEditor.apply();
                                break;
                            case 9:
                                TOSUtilities.showIDs();
                                break;
                            case 10:
                                TOSUtilities.changeGroup();
                                break;
                            case 11:
                                TOSUtilities.changeGroupSub();
                                break;
                            case 12:
                                TOSUtilities.changeGroupSubSub();
                                break;
                            case 13:
                                // The exception is not caught here, so it propagates out of the
                                // click callback as a deliberate test crash.
                                throw new RuntimeException("Test Crash");
                            case 14:
                                TOSUtilities.logHelperClassProperties();
                                break;
                        }
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showIDs() {
        // The AppsFlyer ID is fetched with the application context, while the view and dialog
        // below are built on the activity context.
        String afID = AppsFlyerLib.getInstance().getAppsFlyerUID(TOSApplication.getAppContext());
        TextView infoField = new TextView(TOSApplication.getActivityContext());
        infoField.setText(
                "AF_ID: " + afID + "\n"
                        + "TOS_ID: " + TOSAnalytics.getInstance().tosId
        );
        // Making the text selectable lets the shown IDs be copied out of the dialog.
        infoField.setTextIsSelectable(true);
        new AlertDialog.Builder(TOSApplication.getActivityContext())
                .setView(infoField)
                .setTitle("IDs")
                .setCancelable(true)
                .show();
    }

    /**
     * Index 0 shows the current group and index 11 is Cancel. Neither has a case, so picking
     * either leaves tosGroup unchanged.
     */
    public static void changeGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Group")
                .setItems(new CharSequence[] { "Current Group: " + TOSAnalytics.getInstance().tosGroup, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel" },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 1:
                                // Each case stores the number equal to its list index, so "3" at
                                // index 3 sets tosGroup to 3. The change lives only in the
                                // TOSAnalytics instance, since this method writes nothing to
                                // preferences.
                                TOSAnalytics.getInstance().tosGroup = 1;
                                break;
                            case 2:
                                TOSAnalytics.getInstance().tosGroup = 2;
                                break;
                            case 3:
                                TOSAnalytics.getInstance().tosGroup = 3;
                                break;
                            case 4:
                                TOSAnalytics.getInstance().tosGroup = 4;
                                break;
                            case 5:
                                TOSAnalytics.getInstance().tosGroup = 5;
                                break;
                            case 6:
                                TOSAnalytics.getInstance().tosGroup = 6;
                                break;
                            case 7:
                                TOSAnalytics.getInstance().tosGroup = 7;
                                break;
                            case 8:
                                TOSAnalytics.getInstance().tosGroup = 8;
                                break;
                            case 9:
                                TOSAnalytics.getInstance().tosGroup = 9;
                                break;
                            case 10:
                                TOSAnalytics.getInstance().tosGroup = 10;
                                break;
                        }
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the same layout as changeGroup. Index 0 is the current value and index 11 is Cancel,
     * both ignored, and indexes 1 to 10 set tosGroupSub to the same number.
     */
    public static void changeGroupSub() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Sub Group")
            .setItems(new CharSequence[] { "Current Sub Group: " + TOSAnalytics.getInstance().tosGroupSub, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel" },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            case 1:
                                TOSAnalytics.getInstance().tosGroupSub = 1;
                                break;
                            case 2:
                                TOSAnalytics.getInstance().tosGroupSub = 2;
                                break;
                            case 3:
                                TOSAnalytics.getInstance().tosGroupSub = 3;
                                break;
                            case 4:
                                TOSAnalytics.getInstance().tosGroupSub = 4;
                                break;
                            case 5:
                                TOSAnalytics.getInstance().tosGroupSub = 5;
                                break;
                            case 6:
                                TOSAnalytics.getInstance().tosGroupSub = 6;
                                break;
                            case 7:
                                TOSAnalytics.getInstance().tosGroupSub = 7;
                                break;
                            case 8:
                                TOSAnalytics.getInstance().tosGroupSub = 8;
                                break;
                            case 9:
                                TOSAnalytics.getInstance().tosGroupSub = 9;
                                break;
                            case 10:
                                TOSAnalytics.getInstance().tosGroupSub = 10;
                                break;
                        }
                    }
                }
            );
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the same layout as changeGroup. Index 0 and Cancel at index 11 are ignored, and indexes
     * 1 to 10 set tosGroupSubSub to the matching number.
     */
    public static void changeGroupSubSub() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TOSApplication.getActivityContext());
        builder.setTitle("Change Sub Sub Group")
                .setItems(new CharSequence[] { "Current Sub Sub Group: " + TOSAnalytics.getInstance().tosGroupSubSub, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Cancel" },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 1:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 1;
                                        break;
                                    case 2:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 2;
                                        break;
                                    case 3:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 3;
                                        break;
                                    case 4:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 4;
                                        break;
                                    case 5:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 5;
                                        break;
                                    case 6:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 6;
                                        break;
                                    case 7:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 7;
                                        break;
                                    case 8:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 8;
                                        break;
                                    case 9:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 9;
                                        break;
                                    case 10:
                                        TOSAnalytics.getInstance().tosGroupSubSub = 10;
                                        break;
                                }
                            }
                        }
                );
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ==============================================================
    // DEV logger
    // ==============================================================

    public static void logHelperClassProperties() {
        // Pretty printing spreads each dump over several lines in the log.
        // TOSGsonExclusionStrategy decides which fields are left out of every dump below.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .setExclusionStrategies(new TOSGsonExclusionStrategy())
                .create();

        // All dumps go to debug level under the tag DEVELOPER, so they can be filtered together in
        // logcat.
        Log.d("DEVELOPER", "Property Dump TOSLifecycle: \n" + gson.toJson(TOSLifecycle.getInstance()));
        Log.d("DEVELOPER", "Property Dump TOSUniques: \n" + gson.toJson(TOSUniques.getInstance()));
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: \n" + gson.toJson(TOSAnalytics.getInstance()));
        // Gson serializes fields, not method results, so these computed values are called and
        // logged one by one after the TOSAnalytics dump.
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cDaysSinceInstall " + TOSAnalytics.getInstance().cDaysSinceInstall());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cDaysSincePreviousSesh " + TOSAnalytics.getInstance().cDaysSincePreviousSesh());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cCurrentSeshTime " + TOSAnalytics.getInstance().cCurrentSeshTime());
        Log.d("DEVELOPER", "Property Dump TOSAnalytics: cLTSeshTime " + TOSAnalytics.getInstance().cLTSeshTime());
        Log.d("DEVELOPER", "Property Dump TOSLegal: \n" + gson.toJson(TOSLegal.getInstance()));
        Log.d("DEVELOPER", "Property Dump TOSAdalytics: \n" + gson.toJson(TOSAdalytics.getInstance()));
    }

}
