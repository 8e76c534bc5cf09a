/*
 * Dispatches brand and model lookups by a numeric device type: 5 uses a string array resource and
 * AirCompany, 6 uses TvCompany, and any other value leaves the result empty.
 */
package com.zenlavex.irhost.infrared;

import android.content.Context;
import android.content.res.Resources;

import com.zenlavex.irhost.R;

import java.util.ArrayList;
import java.util.List;

public class CompanyHelper {

	private static String TAG="CompanyHelper";

	/**
	 * Returns null for a null context or any type other than 5 or 6.
	 */
	public static String[] getAllCompanys(Context context,int cmdType){
		String[] companys=null;
		if(context==null){
			return null;
		}
		
		switch (cmdType) {
		case 5: // air conditioner
			Resources resources = context.getResources();
			companys = resources.getStringArray(R.array.companys);
			break;
		case 6: // TV
			companys=TvCompany.getTvCompanys(context);
			break;
		default:
			break;
		}
		
		return companys;
	}
	
	/**
	 * Returns null for any type other than 5 or 6; the position is passed through unchecked.
	 */
	public static List<String> getModelsByCompanyPosition(int cmdType, int tempPosition){
		List<String> modelsByCompany=null;
		switch (cmdType) {
		case 5: // air conditioner
			modelsByCompany=AirCompany.getModelsByCompanyPosition(tempPosition);
			break;
		case 6: // TV
			modelsByCompany = TvCompany.getModelsByCompanyPosition(tempPosition);
			break;
		default:
			break;
		}
		
		return modelsByCompany;
	}
	
	public static List<String> getCompanyByModel(Context context,int cmdType, String model){
		List<String> companyList=new ArrayList<String>();
		// The list starts with an empty string for null input, type 5 and unknown types; type 6
		// replaces the whole list with TvCompany's result, so the leading blank is not guaranteed
		// there.
		companyList.add("");
		if (context == null || model == null) {
			return companyList;
		}
		
		switch (cmdType) {
		case 5: // air conditioner
			companyList.add(AirCompany.getCompanyByModel(context,model));
			break;
		case 6: // TV
			companyList = TvCompany.getTvCompanysByModel(context,model);
			break;
		default:
			break;
		}

		return companyList;
	}
	
	
}
