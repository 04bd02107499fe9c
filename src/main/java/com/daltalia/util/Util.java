/*
 * Static helpers with no state beyond two constants: they check and format phone number strings
 * and money amounts, estimate distances between coordinates, convert degrees to and from integer
 * microdegrees offset by 125 in longitude and 33 in latitude, and wrap Android system services for
 * device identity, GPS, connectivity and bitmap encoding. The integer forms from
 * getLatitude(double) and getLongitude(double) use the same offsets that the four-long
 * ComparePositionRange adds back. The methods that take a Context look up their system service on
 * each call.
 */
package com.daltalia.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.Locale;

//-----------------------------------------------------------------------
// Descriptions	: 공용 함수
//-----------------------------------------------------------------------
public class Util {
	// 상수
	public static final double PI = 3.1415926538979;
	public static final double EQUATOR = 111.3170997; 	//적도상에서 1도의 거리

	// 전화번호 체크
	public static boolean isTel(String strTel)
	{
		boolean bRet = false;
		// '-' 를 제거한다.
		strTel = strTel.replaceAll("-", "");
		// An input made only of dashes, such as "---", becomes empty and is rejected. A non-empty
		// string passes whatever its length, so "02-123" is accepted.
		if(strTel.equals("")) {return bRet;}

		for(int i = 0; i < strTel.length(); i++)
		{
			// Only the digits '0' through '9' pass once the dashes are removed.
			if(strTel.charAt(i) < '0' || strTel.charAt(i) > '9')
			{
				return bRet;
			}
		}
		bRet = true;

		return bRet;
	}

	// 전화번호 표시형식 변환
	public static String formatTelNumber(String strTel) {
		strTel = strTel.replace("-", "").replace(" ", "");
		int nLen = strTel.length();
		String strResult = "";
		// Dashes and spaces are stripped first. Only lengths 5 to 12 produce output; any other
		// length returns an empty string.
		if(nLen < 13 && nLen > 8) //Number Type "-"
		{
			if(strTel.substring(0, 2).equalsIgnoreCase("02"))
			{
				strResult = strTel.substring(0, 2) + "-" + strTel.substring(2, nLen);
			}
			else if(strTel.substring(0, 3).equalsIgnoreCase("050"))
			{
				strResult = strTel.substring(0, 4) + "-" + strTel.substring(4, nLen);
			}
			else
			{
				strResult = strTel.substring(0, 3) + "-" + strTel.substring(3, (nLen == 10 ? 6 : 7)) + strTel.substring(nLen - 4, nLen);
			}
			// All three branches end in the last four digits, so dropping four characters and
			// appending "-" plus those digits splits them off. "0212345678" gives "02-1234-5678".
			strResult = strResult.substring(0, strResult.length() - 4) + "-" + strTel.substring(nLen - 4, nLen);
		}
		else if(nLen <= 8 && nLen > 4)
		{
			// Seven digits split 3-4 ("123-4567") and eight digits split 4-4 ("1234-5678").
			strResult = strTel.substring(0, nLen == 7 ? 3 : 4) + "-" + strTel.substring(nLen - 4, nLen);
		}

		return strResult;
	}

	// 돈표시형식 변환
	public static String formatMoney(int nMoney)
	{
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(3);
		String strResult = "";
		if(nMoney != 0)
		{
			// The amount is in hundredths, so integer division gives the whole part. 12345 formats
			// as "123" and then "123.45"; grouping separators follow the default locale.
			String strNum1 = nf.format(nMoney/100);
			int nNum2 = 0;

			// -0.xx 는 정수부가 0 이 되므로 부호를 직접 붙인다.
			if(nMoney > -100 && nMoney < 0)
			{
				strNum1 = "-0";
			}
			if(nMoney > 0)
			{
				nNum2 = nMoney%100;
			}
			else
			{
				// The remainder is taken on the positive value so the two digits print without a
				// sign. -12345 gives "-123.45".
				nNum2 = nMoney * -1 % 100;
			}
			strResult = String.format("%s.%02d", strNum1, nNum2);
		}
		else
		{
			// Zero skips the decimal part and shows only the locale's zero.
			strResult = nf.format(nMoney);
		}

		return strResult;
	}

	// 두지점간의 거리구하기
	public static int ComparePositionRange(double curX, double curY, double destX, double destY) {
		// RangeX is the length in km of one degree of longitude at latitude curY. The same scale
		// is applied to both axes. At latitude 37 it is about 88.9, so a 0.01-degree offset gives
		// about 889 m, since the result is multiplied by 1000 to give metres.
		float RangeX = (float) (EQUATOR * Math.cos((PI * curY) / 180));
		double disX = destX - curX;
		double disY = destY - curY;
		double range = Math.sqrt((disX * disX) + (disY * disY));
		int rit = (int) (float) (range * RangeX * 1000);
		return rit;
	}
	public static float ComparePositionRange(long longitude1, long latitude1, long longitude2, long latitude2)
	{
		// Inputs are microdegree offsets as produced by getLongitude(double) and
		// getLatitude(double), so the base values are added back before the haversine formula.
		double lng1 = (double)longitude1/1000000 + 125;
		double lat1 = (double)latitude1/1000000 + 33;
		double lng2 = (double)longitude2/1000000 + 125;
		double lat2 = (double)latitude2/1000000 + 33;

		final double d2r = Math.PI/180;

		double dLong = (lng2 - lng1) * d2r;

		double dLat = (lat2 - lat1) * d2r;

		double a = Math.pow(Math.sin(dLat/2.0), 2)+Math.cos(lat1*d2r)*Math.cos(lat2*d2r)*Math.pow(Math.sin(dLong/2.0),2);

		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

		// Uses an Earth radius of 6378 km, so the result is in kilometres.
		double d = 6378 * c;

		return (float)d;
	}
	
	// pad 함수
	public static String pad(int c) { 
		// Pads to two characters: 5 becomes "05" and 12 stays "12".
		return (c >= 10 ? "":"0") + String.valueOf(c); 
	}

	// 좌표를 MicroDegree 좌표로 변환 Y 좌표
	public static int getLatitude(double dY)
	{
		// The cast truncates toward zero. 37.5 gives 4500000.
		return (int) ((dY - 33) * 1E6);
	}
	// 좌표를 MicroDegree 좌표로 변환 X 좌표
	public static int getLongitude(double dX)
	{
		return (int) ((dX - 125) * 1E6);
	}

	// MicroDegree 를 좌표로 변환 Y 좌표
	public static double getLatitude(int nY)
	{
		// This reverses getLatitude(double): 4500000 gives 37.5.
		double dY = (((double) nY) / 1E6) + 33;
		return Double.parseDouble(String.valueOf(dY));
	}
	// MicroDegree 를 좌표로 변환 X 좌표
	public static double getLongitude(int nX)
	{
		double dX = (((double) nX) / 1E6) + 125;
		return Double.parseDouble(String.valueOf(dX));
	}

	/**
	 * 단말기 정보 얻기
	 */
	public static String getPhoneInfo(Context context)
	{
		TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The labelled fields are joined with no separators. Any getter that returns null shows as
		// "null" through string concatenation.
		String strDeviceId = "[DeviceId] : " + localTelephonyManager.getDeviceId();
		String strVersion = "[DeviceSoftwareVersion] : " + localTelephonyManager.getDeviceSoftwareVersion();
		String strLine1Number = "[Line1Number] : " + localTelephonyManager.getLine1Number();
		String strNetworkIso = "[NetworkContryIso] : " + localTelephonyManager.getNetworkCountryIso();
		String strNetworkOperator = "[NetworkOperator] : " + localTelephonyManager.getNetworkOperator();
		String strNetworkOPName= "[NetworkOperatorName] : " + localTelephonyManager.getNetworkOperatorName();
		String strPhoneType = "[PhoneType] : " + localTelephonyManager.getPhoneType();
		String strSimIso = "[SimCountryIso] : " + localTelephonyManager.getSimCountryIso();
		String strSimOperator = "[SimOperator] : " + localTelephonyManager.getSimOperator();
		String strSimOPName= "[SimOperatorName] : " + localTelephonyManager.getSimOperatorName();
		String strSimSerialNumber = "[SimSerialNumber] : " + localTelephonyManager.getSimSerialNumber();
		String strSimState = "[SimState] : " + localTelephonyManager.getSimState();
		String strSubscriberId = "[SubscriberId] : " + localTelephonyManager.getSubscriberId();
		String strVoiceNum = "[VoiceMailNumber] : " + localTelephonyManager.getVoiceMailNumber();
		String strRet = strDeviceId + strVersion + strLine1Number + strNetworkIso + strNetworkOperator + strNetworkOPName + strPhoneType
			+ strSimIso + strSimOperator + strSimOPName + strSimSerialNumber + strSimState + strSubscriberId + strVoiceNum;
		return strRet;
	}

	//단말기 인증 코드 얻기
	public static String getAuthCode(Context context)
	{
		TelephonyManager localTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// If either value is null, the word "null" becomes part of the code.
		String strCode = localTelephonyManager.getDeviceId()+localTelephonyManager.getSimSerialNumber();
		return strCode;
	}
	// GPS 설정 확인
	public static boolean isGps(Context context)
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
		return isGPSEnabled;
	}
	// GPS 설정 화면
	public static void settingGps(Context context)
	{
		// GPS 설정 화면
		Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// This flag is needed because startActivity is called on a Context that need not be an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	// 전화 번호 얻기
	public static String getPhoneNumber(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String strTel = mTelephonyMgr.getLine1Number();
		if(strTel != null)
		{
			// "+821012345678" becomes "01012345678". "+86" is removed without adding a leading 0.
			strTel = strTel.replace("+82", "0").replace("+86", "");
		}
		if(strTel == null) {strTel = "";}
		return strTel;
	}
	// 단말기 모델 명 얻기
	public static String getPhoneModel() {
		String strModel = Build.MODEL;
		return strModel;
	}

	// 언어 설정 얻기
	public static String getLanguage() {
		String strLanguage = Locale.getDefault().getLanguage();
		return strLanguage;
	}

	// NetWork 가능여부 체크
	public static boolean isNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo MobNet = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo WifiNet = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// a device without a mobile radio (or without wifi) has no info for it
		if ((MobNet != null && MobNet.isConnected()) || (WifiNet != null && WifiNet.isConnected())) {
			return true;
		}
		return false;
	}

	/**
	 * Bitmap 을 byte array 로 변환
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle)
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect. The bitmap must be
		// compressed before it is recycled, because a recycled bitmap can no longer be drawn from.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try
		{
			// Closing a ByteArrayOutputStream has no effect. The bytes were already copied on the
			// line above.
			output.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
