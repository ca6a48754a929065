package ir.ralvovio.golestanict.ralvovio;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;
import com.github.clans.fab.FloatingActionMenu;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import app.db.AlarmNotifier;
import app.db.AppState;
import app.db.CarMarker;
import data.TrackerRepository;
import tiles.DataSource;

import org.json.JSONArray;

public class OfflineMapMain extends BaseActivity {

	public CountDownTimer countDownTimer;
	public boolean timerHasStarted = false;
	public final List<FloatingActionMenu> menus;
	public AppState apps;
	public TrackerRepository trackerRepository;
	public double centerLat;
	public ImageButton mapButton;
	public ImageButton refreshButton;
	public SharedPreferences GeneralPrefs,UserPrefs,AlertPrefs,AlarmPrefs,pref;
	public Boolean busyStatus;
	public String MapPath;
	public String mapFile;
	public Spinner carSpin;
	public long currentTimeHour;
	public DataSource tileSource;
	
	public class CarInfoTask extends AsyncTask<Boolean, Void, String> {
		public SQLiteDatabase SQLITE_CAR_HISTORY_Update;
		public String errorMsg, date, carname, expiredate, lastSerialServer, status, gpsfixed, gsmsignal;
		public double latitude;
		public double longitude;
		public float bearing;
		public int activecount = 0;
		public int expiredcount = 0;
		public int printCount = 0;
		public boolean refreshTypeIsAuto;

		public final ArrayList<String[]> carCollection = new ArrayList<String[]>();
		public final ArrayList<String[]> carAlarm = new ArrayList<String[]>();

		@Override
		public String doInBackground(Boolean... isAuto) {
			try {

				refreshTypeIsAuto = isAuto[0];
				if (busyStatus != true) {

					// get car serials
					if (AppState.getCarSerialsResponse() == null) {
						apps.loadCarSerialsAsync(OfflineMapMain.this);
					}

					String carLocationResponse=AppState.httpGet("MainGetAllTracker/GetTrackers?UserName="+URLEncoder.encode(UserPrefs.getString("UserName", "demo"),"UTF-8")+"&Password="+URLEncoder.encode(AlertPrefs.getString("Password", "demo"),"UTF-8")+"&",OfflineMapMain.this,false,2500);
					JSONArray jsonArray = new JSONArray(carLocationResponse);

					for (int i=0; i< jsonArray.length(); i++) {
						String serial=jsonArray.getJSONObject(i).getString("strTEID");
						String time=jsonArray.getJSONObject(i).getString("nTime");
						String lon=jsonArray.getJSONObject(i).getString("dbLon");
						String lat=jsonArray.getJSONObject(i).getString("dbLat");
						String speed=jsonArray.getJSONObject(i).getString("nSpeed");
						String mileage=jsonArray.getJSONObject(i).getString("nMileage");
						String carState=jsonArray.getJSONObject(i).getString("nCarState");
						String direction=jsonArray.getJSONObject(i).getString("nDirection");
						String teState=jsonArray.getJSONObject(i).getString("nTEState");
						String alarmState=jsonArray.getJSONObject(i).getString("nAlarmState");
						String gsmSignal=jsonArray.getJSONObject(i).getString("nGSMSignal");
						String gpsSignal=jsonArray.getJSONObject(i).getString("nGPSSignal");
						String fuel=jsonArray.getJSONObject(i).getString("nFuel");
						String temp=jsonArray.getJSONObject(i).getString("nTemp");

						carCollection.add(new String[] { serial, time, lon, lat, speed, mileage, carState, direction, teState, alarmState, gsmSignal, gpsSignal, fuel, temp });
					}
					
					//Get Alarms
					if(!pref.getString("LastSerials","").equalsIgnoreCase("") && AlarmPrefs.getBoolean("AlarmsService", true)==true)
					{
					String carAlarmResponse=AppState.httpGet("ServiceAlarm/GettrackersService?UserName="+URLEncoder.encode(UserPrefs.getString("UserName", "demo"),"UTF-8")+"&Password="+URLEncoder.encode(AlertPrefs.getString("Password", "demo"),"UTF-8")+"&Serials="+URLEncoder.encode(pref.getString("LastSerials", "0").replace("-", "_"), "utf-8")+"'&",OfflineMapMain.this,false,2500);
					JSONArray jsona = new JSONArray(carAlarmResponse);
					for (int i=0; i< jsona.length(); i++) {
						String serial=jsona.getJSONObject(i).getString("strTEID");
						String time=jsona.getJSONObject(i).getString("nTime");
						String lon=jsona.getJSONObject(i).getString("dbLon");
						String lat=jsona.getJSONObject(i).getString("dbLat");
						String speed=jsona.getJSONObject(i).getString("nSpeed");
						String mileage=jsona.getJSONObject(i).getString("nMileage");
						String carState=jsona.getJSONObject(i).getString("nCarState");
						String direction=jsona.getJSONObject(i).getString("nDirection");
						String teState=jsona.getJSONObject(i).getString("nTEState");
						String alarmState=jsona.getJSONObject(i).getString("nAlarmState");
						String gsmSignal=jsona.getJSONObject(i).getString("nGSMSignal");
						String gpsSignal=jsona.getJSONObject(i).getString("nGPSSignal");
						String fuel=jsona.getJSONObject(i).getString("nFuel");
						String temp=jsona.getJSONObject(i).getString("nTemp");
					carAlarm.add(new String[] { serial, time, lon, lat, speed, mileage, carState, direction, teState, alarmState, gsmSignal, gpsSignal, fuel, temp });
					}

					//Set Alarms
					SQLiteDatabase alarmDb = openOrCreateDatabase(
							AppState.dbName, SQLiteDatabase.OPEN_READWRITE, null);
					alarmDb.beginTransaction();
					 
					try {
						   for (int i = 0; i < carAlarm.size(); i++) {
							   Cursor c = alarmDb.rawQuery(
									   "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
									   new String[] { "tbl_" + carAlarm.get(i)[0].replace("-", "_") });
							   if (c.getCount() == 0) {
							    try {
										 alarmDb
												.execSQL("CREATE TABLE IF  NOT EXISTS "
														+ carTable(carAlarm.get(i)[0]) + " ("
														+ "     ID        INTEGER PRIMARY KEY,"
														+ "    Serial    TEXT    DEFAULT ( 0 ),"
														+ "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
														+ "    Lon       TEXT    DEFAULT ( 0.0 ),"
														+ "    Lat       TEXT    DEFAULT ( 0.0 ),"
														+ "    direction TEXT    DEFAULT ( 0 ),"
														+ "    Speed     TEXT    DEFAULT ( 0 ),"
														+ "    GsmSignal TEXT    DEFAULT ( 0 ),"
														+ "    GPSSignal TEXT    DEFAULT ( 0 ),"
														+ "    Fuel      TEXT    DEFAULT ( 0 ),"
														+ "    Mileage   TEXT    DEFAULT ( 0 ),"
														+ "    TEMP    TEXT    DEFAULT ( 0 ),"
														+ "    CarState  TEXT    DEFAULT ( 0 ),"
														+ "    NTEstate  TEXT    DEFAULT ( 0 ),"
														+ "    Alarm     TEXT    DEFAULT ( 0 ),"
														+ "    Other     TEXT    DEFAULT ( 0 ) );");
							    } catch (Exception ex) {
										String error = ex.getMessage()+"";
									}
							   }
							   c.close();
						   }
						   for (int i = 0; i < carAlarm.size(); i++) {
										Cursor c = alarmDb
												.rawQuery("SELECT Date "
														+ "FROM "
														+ carTable(carAlarm.get(i)[0]) + " "
														+ "WHERE Date "
														+ " = ?", new String[] { carAlarm.get(i)[1] });
										if (c.getCount() == 0) {
											try {
											 alarmDb
													.execSQL("INSERT INTO "
															+ carTable(carAlarm.get(i)[0])
															+ " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES ("
															+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
															+ "'')", carAlarm.get(i));
											} catch (Exception ex) {
												String error = ex.getMessage()+"";
											}
										}
									 
										c.close();
						   }
						   alarmDb.setTransactionSuccessful();
					   } catch (Exception e) {
						e.getStackTrace();
						}
						finally {
							alarmDb.endTransaction();
						}
					try {	
						if(carAlarm.size()>0)
						new AlarmNotifier().notifyAlarms(carAlarm, OfflineMapMain.this);
						
					} catch (Exception e) {
						String error = e.getMessage()+"";
						}
					}
					
					//Set Positions

					SQLITE_CAR_HISTORY_Update = openOrCreateDatabase(
							AppState.dbName, SQLiteDatabase.OPEN_READWRITE, null);
					SQLITE_CAR_HISTORY_Update.beginTransaction();
					 
					try {
						for (int i = 0; i < carCollection.size(); i++) {

						String query = "UPDATE "
								+ AppState.carTableName
								+ " SET "
								+ "Lat = ?,"
								+ "Lon = ?,"
								+ "Date = ?,"
								+ "AlarmState = ?,"
								+ "CarState = ?,"
								+ "Direction = ?,"
								+ "Mileage = ?,"
								+ "Speed = ?,"
								+ "TEState = ?,"
								+ "Fuel = ?,"
								+ "Temp = ?"
								+ " WHERE Serial = ?";
						String[] car = carCollection.get(i);
						try{
						   SQLITE_CAR_HISTORY_Update.execSQL(query, new Object[] { car[3], car[2], car[1], car[9],
								   car[6], car[7], car[5], car[4], car[8], car[12], car[13], car[0] });
						}catch(Exception e){
							String error = e.getMessage()+"";
						}
						}
						 
						   for (int i = 0; i < carCollection.size(); i++) {
							   Cursor c = SQLITE_CAR_HISTORY_Update.rawQuery(
									   "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
									   new String[] { "tbl_" + carCollection.get(i)[0].replace("-", "_") });
							   if (c.getCount() == 0) {
							    try {
										 SQLITE_CAR_HISTORY_Update
												.execSQL("CREATE TABLE IF  NOT EXISTS "
														+ carTable(carCollection.get(i)[0]) + " ("
														+ "     ID        INTEGER PRIMARY KEY,"
														+ "    Serial    TEXT    DEFAULT ( 0 ),"
														+ "    Date      TEXT    UNIQUE                      DEFAULT ( 0 ),"
														+ "    Lon       TEXT    DEFAULT ( 0.0 ),"
														+ "    Lat       TEXT    DEFAULT ( 0.0 ),"
														+ "    direction TEXT    DEFAULT ( 0 ),"
														+ "    Speed     TEXT    DEFAULT ( 0 ),"
														+ "    GsmSignal TEXT    DEFAULT ( 0 ),"
														+ "    GPSSignal TEXT    DEFAULT ( 0 ),"
														+ "    Fuel      TEXT    DEFAULT ( 0 ),"
														+ "    Mileage   TEXT    DEFAULT ( 0 ),"
														+ "    TEMP    TEXT    DEFAULT ( 0 ),"
														+ "    CarState  TEXT    DEFAULT ( 0 ),"
														+ "    NTEstate  TEXT    DEFAULT ( 0 ),"
														+ "    Alarm     TEXT    DEFAULT ( 0 ),"
														+ "    Other     TEXT    DEFAULT ( 0 ) );");
									 
							    } catch (Exception ex) {
										String error = ex.getMessage()+"";
									}
							   }
							   c.close();
						   }
						   for (int i = 0; i < carCollection.size(); i++) {
										Cursor c = SQLITE_CAR_HISTORY_Update
												.rawQuery("SELECT Date "
														+ "FROM "
														+ carTable(carCollection.get(i)[0]) + " "
														+ "WHERE Date "
														+ " = ?", new String[] { carCollection.get(i)[1] });
										if (c.getCount() == 0) {
											try {
											 SQLITE_CAR_HISTORY_Update
													.execSQL("INSERT INTO "
															+ carTable(carCollection.get(i)[0])
															+ " (Serial,Date,Lon,Lat,Speed,Mileage,CarState,Direction,NTEstate,Alarm,GsmSignal,GPSSignal,Fuel,Temp,Other) VALUES ("
															+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
															+ "'')", carCollection.get(i));
											} catch (SQLException ex) {
												String error = ex.getMessage()+"";
											}
										}
									 
										c.close();
						   }
						   SQLITE_CAR_HISTORY_Update.setTransactionSuccessful();
						    
					   }
						finally {
							SQLITE_CAR_HISTORY_Update.endTransaction();
						}

					}

			} catch (IllegalArgumentException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (ArrayIndexOutOfBoundsException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (IllegalStateException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (RuntimeException e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";

			} catch (Exception e) {
				new StringBuilder().append(e.getMessage()).append("");
				return "5";
			}
			return "5";

		}

		@Override
		public void onCancelled(String result) {

			try {
				if (refreshButton.isShown())
					refreshButton.setAnimation(null);
				if (result != null) {
					if (!result.equals("10")) {
						new StringBuilder().append(printCount).append("");
					}
					SQLITE_CAR_HISTORY_Update.close();

				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if(!timerHasStarted){
					OfflineMapMain.startRefreshTimer(OfflineMapMain.this, AppState.getRefreshInterval());
					timerHasStarted=true;
				}
				if (refreshButton.isShown())
					refreshButton.setAnimation(null);

			}
		}

		private String carTable(String serial) {
			String name = "tbl_" + serial.replace("-", "_");
			return "\"" + name.replace("\"", "\"\"") + "\"";
		}

		private void showCarToastSuccess(CarMarker gp) {
			Toast tst = Toast.makeText(OfflineMapMain.this, ""
					+ gp.title, 1);
			
			tst.show();

			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().d
					.f(gp.getPosition());
			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().d
					.f(gp.getPosition());
			carSpin.setSelection(OfflineMapMain.carIndexOf(OfflineMapMain.this, gp.serial));
		}

		private void showCarToast(CarMarker gp) {
			Toast tst = Toast.makeText(OfflineMapMain.this, gp.title, 0);
			
			tst.show();

			OfflineMapMain.getMapView(OfflineMapMain.this).getModel().d
					.f(gp.getPosition());
		}


	}
}
