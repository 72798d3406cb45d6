/*
 * Small static helpers that build random digit strings, split text while keeping trailing empty
 * fields, and parse integers that fall back to 0.
 */
package com.taltetro.utils;

import java.util.Random;

public class ExtUtils {
	 public static String getRandomString(int length)
	   {
	      StringBuilder buf=new StringBuilder("");
	      for(int i=0;i<length;i++)
	      {
	         buf.append( String.valueOf(new Random().nextInt(10)) );
	      }
	      return buf.toString();
	   }
	public static String[] RecvSplit(String recvString, String separate) {
		// Appending the separator plus a sentinel and then dropping the last element keeps
		// trailing empty fields that split would discard, e.g. "a,b," gives [a, b, ""]; the
		// separator is treated as a regex.
		String strTemp = recvString + separate + "End";
		String[] strArray = strTemp.split(separate);
		
		String[] strRtnArray = new String[strArray.length - 1];
		System.arraycopy(strArray, 0, strRtnArray, 0, strArray.length - 1 );
		return strRtnArray;
		
	}
	
	public static int parseInt(String str)
	{
		int retInt = 0;
		// Null, empty or unparsable input all yield 0, so a caller can't tell a real 0 apart from
		// a failure.
		if(null != str && !str.equalsIgnoreCase(""))
		{
			try
			{
				retInt = Integer.parseInt(str);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			retInt = 0;
		}
		
		return retInt;
	}
}
