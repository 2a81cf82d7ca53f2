/*
 * Static helpers for an Android app: they read city names and codes from a local City table
 * through TowingDBCheck cursors, pull values out of XML text with the JDK DOM parser, and test
 * location permission, location providers and network state before a screen goes on. The query and
 * XML helpers catch every exception, print it and fall back to null or an empty string, so callers
 * check those return values instead of handling errors. The GPS and network checks that show
 * dialogs return at once, before the user answers, and the dialog buttons only open a system
 * settings page or close.
 */
package com.prisalin.towing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import tw.gov.prisalin.callservice.R;

/**
 * Holds no state, and every method is static, so the helpers can be called in any order from any
 * screen.
 */
public class UtilityLib {
    /** 取得縣市 */
    public static String[] setCitys(Context context) {
        // Returns CityName values in SortOrder, or null rather than an empty array when the table
        // has no rows or the query throws, so callers must test for null before indexing it.
        String[] result = null;
        try {
            ArrayList<String> opts = new ArrayList<String>();
            TowingDBCheck dba = new TowingDBCheck(context);
            String sql = "select CityName from City order by SortOrder asc";
            Cursor c = dba.getCursor(sql);
            if(c.getCount() > 0) {
                // The cursor starts before the first row, so each pass steps forward first and
                // then reads, stopping once the row just read is the last; with 3 rows it reads
                // positions 0, 1 and 2 and ends when isLast is true at 2.
                do {
                    c.moveToNext();
                    opts.add(c.getString(0));
                } while(!c.isLast());
                result = new String[opts.size()];
                opts.toArray(result);
            }
            dba.closeCursor();
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 取得縣市代碼 */
    public static String[] setCityCodes(Context context) {
        // Both this query and the one in setCitys sort by SortOrder, so when SortOrder values are
        // distinct, index i in the code array pairs with index i in the name array.
        String[] result = null;
        try {
            ArrayList<String> citycodes = new ArrayList<String>();

            TowingDBCheck dba = new TowingDBCheck(context);
            String cmd = "select CityCode from City order by SortOrder asc";
            Cursor c = dba.getCursor(cmd);
            if(c.getCount() > 0) {
                do {
                    c.moveToNext();
                    citycodes.add(c.getString(0));
                } while(!c.isLast());
                result = new String[citycodes.size()];
                citycodes.toArray(result);
            }
            dba.closeCursor();
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 用縣市中文取縣市代碼 */
    public static String getCityCode(String cityName, Context context) {
        // Returns the code of the first matching row, which is the lowest CityCode when several
        // rows share the name, and an empty string when nothing matches or the lookup fails.
        String result = "";
        try {
            // escape single quotes so the name cannot break out of the SQL literal
            String safeName = String.valueOf(cityName).replace("'", "''");
            // String.valueOf turns a null cityName into the text "null", which then just finds no
            // row; doubling quotes turns a name like a'b into a''b inside the literal.
            String sql = "select CityCode from City where CityName = '" + safeName + "' order by CityCode asc";
            TowingDBCheck dba = new TowingDBCheck(context);
            Cursor c = dba.getCursor(sql);
            if(c.getCount() > 0) {
                // A fresh cursor sits before its first row, so isLast is false here whenever a row
                // exists, and the first row is the one read.
                if(!c.isLast()) {
                    c.moveToNext();
                    result = c.getString(0);
                }
            }
            dba.closeCursor();
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 取得 xml 的值 */
    public static String getXMLNodeValue(String nodeName, String contents) {
        // Parses the whole text on each call and returns the value of the first child of the first
        // element named nodeName below the root; for "<r><a>5</a></r>" and "a" it returns "5". An
        // empty element, a missing tag or a parse error gives an empty string, and a first child
        // that is an element gives null, since DOM elements have no node value. The root itself is
        // never matched, because getElementsByTagName on an element searches only its descendants.
        String result = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references stay as reference nodes instead of being replaced by their text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            StringReader sr = new StringReader(contents);
            InputSource is = new InputSource(sr);
            Document doc = db.parse(is);
            Element e = doc.getDocumentElement();
            NodeList Nl = e.getElementsByTagName(nodeName);
            if(Nl != null && Nl.getLength() > 0) {
                NodeList n2 = Nl.item(0).getChildNodes();
                if(n2 != null && n2.getLength() > 0) {
                    result = n2.item(0).getNodeValue();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /** 取得解析過後的 XML */
    public static Element getXMLElement(String contents) {
        // Returns the root element so several tags can be read from one parse, or null when the
        // text is not well-formed XML or contents is null; the result is meant for getXMLNodeList.
        Element e = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            StringReader sr = new StringReader(contents);
            InputSource is = new InputSource(sr);
            Document doc = db.parse(is);
            e = doc.getDocumentElement();
        }  catch(Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }

    /** 用解析過後的 XML 取得 NodeList */
    public static NodeList getXMLNodeList(Element e, String nodeName) {
        // Returns every descendant element named nodeName, or null when there are none, so callers
        // test a single condition instead of both null and zero length; a null e also yields null
        // because the NullPointerException is caught.
        NodeList Nl = null;
        try {
            Nl = e.getElementsByTagName(nodeName);
            if(Nl == null || Nl.getLength() < 1) {
                Nl = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return Nl;
    }

    /** 判定定位權限及定位功能是否有打開 */
    public static boolean checkGPS(View view) {
        // Returns true only when fine-location permission is granted and the network location
        // provider is enabled; otherwise it shows one dialog and returns false right away, without
        // waiting for the user's choice.
        boolean result = true;

        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if(ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder locationDialog = new AlertDialog.Builder(view.getContext());
            locationDialog.setTitle("請開啟定位功能權限");
            locationDialog.setPositiveButton("前往設定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //開啟設定頁面
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // A context that is not an Activity can start an activity only in a
                            // new task, and view.getContext() is not guaranteed to be an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The package URI points the settings screen at this app's own details
                            // page, where its permissions can be switched on.
                            Uri uri = Uri.fromParts("package", view.getContext().getPackageName(), null);
                            intent.setData(uri);
                            view.getContext().startActivity(intent);
                        }
                    });
            // The negative listener is empty, so pressing this button only closes the dialog.
            locationDialog.setNegativeButton(R.string.notgoGPSsetting,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            locationDialog.create().show();
            result = false;
        } else {
            // Only the network provider is tested in this branch; the state of GPS_PROVIDER does
            // not affect this result.
            if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder stopGPS = new AlertDialog.Builder(view.getContext());
                stopGPS.setTitle("請開啟定位功能");
                stopGPS.setPositiveButton("前往設定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //開啟設定頁面
                                view.getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
                stopGPS.setNegativeButton(R.string.notgoGPSsetting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                stopGPS.create().show();
                result = false;
            }
        }

        return result;
    }

    /** 判定gps是否有打開。沒有提示視窗 */
    public static boolean checkGPSWithoutMessage(View view) {
        // Tests GPS_PROVIDER alone, shows nothing and does not look at permissions; false means
        // the GPS provider is off.
        boolean result = true;
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            result = false;
        }
        return result;
    }

    /** 判定網路是否通暢 */
    public static boolean checkNetWork(View view) {
        // Starts false, so every path that cannot confirm a connection, including no active
        // network and a thrown exception, ends in the dialog.
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info != null) {
            try {
                // The network counts as connected only if it is available, connected and in state
                // CONNECTED; any one failing test clears the flag.
                boolean connected = true;
                if (!info.isAvailable()) {
                    connected = false;
                }
                if (!info.isConnected()) {
                    connected = false;
                }
                if (info.getState() != NetworkInfo.State.CONNECTED) {
                    connected = false;
                }
                // A failover network leaves result false even when connected is true, so the
                // dialog still appears in that case.
                if (!info.isFailover()) {
                    result = connected;
                }
            } catch(Exception e) {
                // treated as not connected
            }
        }
        // The dialog offers the wireless settings page, but the caller has already received false
        // before the user responds.
        if(!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle("請先開啟網路連線");
            builder.setPositiveButton("前往設定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            view.getContext().startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.notgoGPSsetting,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        }
        return result;
    }

    /** 判定網路是否通暢 */
    public static boolean checkNetWork(Activity mActivity) {
        // Same tests and dialog as the View overload, but the Activity itself supplies the system
        // service, hosts the dialog and starts the settings screen.
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if(info != null) {
            try {
                boolean connected = true;
                if (!info.isAvailable()) {
                    connected = false;
                }
                if (!info.isConnected()) {
                    connected = false;
                }
                if (info.getState() != NetworkInfo.State.CONNECTED) {
                    connected = false;
                }
                if (!info.isFailover()) {
                    result = connected;
                }
            } catch(Exception e) {
                // treated as not connected
            }
        }
        if(!result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("請先開啟網路連線");
            builder.setPositiveButton("前往設定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.notgoGPSsetting,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        }
        return result;
    }

    /** 防呆使用(有時候,回空sql,得到的是null值,在使用setText會程式當掉)，回傳空字串 */
    public static String getString(Object value) {
        // Null becomes an empty string; anything else goes through its own toString, so an Integer
        // 5 gives "5".
        if(value == null) {
            return "";
        } else {
            return value.toString();
        }
    }
}
