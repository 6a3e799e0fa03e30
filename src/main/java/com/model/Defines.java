/*
 * Shared helpers: a lazily built palette of four questionnaire colours, and parseJSON, which turns
 * a response stream into a JSONArray, JSONObject or plain string by its first character.
 */
package com.model;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Defines 
{
	public static ArrayList<Integer> mQuestionnaireColorList;

	
	/**
	 * Builds the list once on first call and returns the same instance afterwards, so a caller
	 * that modifies it changes it for everyone.
	 */
	public static ArrayList<Integer> getQuestionnaireColorList()
	{
		if (mQuestionnaireColorList == null)
		{
			mQuestionnaireColorList = new ArrayList<Integer>();
			
			mQuestionnaireColorList.add(Color.parseColor("#47a6bb"));// 蓝色
			mQuestionnaireColorList.add(Color.parseColor("#ffc02e"));// 黄色
			mQuestionnaireColorList.add(Color.parseColor("#99a939"));// 绿色
			mQuestionnaireColorList.add(Color.parseColor("#8da5f6"));// 紫色
		}
		
		return mQuestionnaireColorList;
	}
	

	public static Object parseJSON(InputStream inputStream)
	{
		Object object = null;
		StringBuffer sb = new StringBuffer();
		String line = "";
		try
		{
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			// Lines are appended without separators, so line breaks in the body are dropped.
			while ((line = bufferReader.readLine()) != null)
			{
				sb.append(line);
			}
			
			line = sb.toString().trim();
			
			if (line != null)
			{
				System.out.println("sbstring===" + sb.toString());
				if (line.startsWith("["))// JSONArray返回
				{
					object = new JSONArray(line);
				}
				else if (line.startsWith("{"))// JSONObject返回
				{
					object = new JSONObject(line);
				}
				else
				// XML或其他格式返回
				{
					// Anything else, including an empty body, is returned as the trimmed string; a
					// read or JSON parse failure returns null instead.
					object = line;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
}
